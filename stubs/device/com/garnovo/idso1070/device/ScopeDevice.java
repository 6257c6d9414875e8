/*
 * Stand-in for the IDSO1070 oscilloscope itself, a device that can't be had here. It listens for
 * TCP, registers _easylink._tcp.local. over mDNS (both on the interface that jmdns's own setting
 * net.mdns.interface names, this machine's loopback without it) and answers each 4-byte command
 * with one 509-byte frame the way the app reads them. After a pull of samples it sends frames of
 * two fixed signals until the stop packet: CH1 a 1 kHz sine of 2 V peak, CH2 a 1 kHz square from
 * 0 to 1 V, sampled as the settings it was last sent say. It records the commands it receives.
 */
package com.garnovo.idso1070.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ScopeDevice {
    public static final String SERVICE_TYPE = "_easylink._tcp.local.";
    private static final int FRAME_SIZE = 509;
    private static final int PWM_BOTTOM = 400;
    private static final int PWM_TOP = 3600;
    private static final double SAMPLES_PER_DIV = 30;

    private final ServerSocket server;
    private final JmDNS jmdns;
    private final List<byte[]> received = new ArrayList<>();
    private final Random random = new Random();
    private volatile Socket client;
    private volatile OutputStream out;
    private volatile boolean streaming;
    private volatile int framesSent;

    // the settings, as the last commands set them
    private int channels = 0x00;
    private int packets = 8;
    private int sampleRate = 0;
    private int freqDivLow = 0;
    private int freqDivHigh = 0;
    private int triggerMode = 0x02;
    private int triggerSource = 0x91;
    private int postTrigger = 1000;
    private final int[] volts125 = {1, 1};
    private final double[] relayA = {1, 1};
    private final double[] relayB = {1, 1};
    private final String[] coupling = {"AC", "AC"};
    private final int[] zeroPwm = {pwmOf(188), pwmOf(68)};
    private int triggerPwm = pwmOf(188);

    /** Starts listening on the port that the setting scope.port names (a free one without it). */
    public ScopeDevice() throws IOException {
        InetAddress address = InetAddress.getByName(
                System.getProperty("net.mdns.interface", InetAddress.getLoopbackAddress().getHostAddress()));
        server = new ServerSocket(Integer.getInteger("scope.port", 0), 1, address);
        jmdns = JmDNS.create(address);
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, "IDSO1070", server.getLocalPort(), "scope stand-in"));
        thread("scope accept", this::accept);
        thread("scope frames", this::stream);
    }

    public static void main(String[] args) throws Exception {
        ScopeDevice device = new ScopeDevice();
        System.out.println("scope stand-in on port " + device.server.getLocalPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    /** The commands received so far, oldest first. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The last command received of this type and id, or null. */
    public byte[] lastReceived(int type, int id) {
        List<byte[]> all = received();
        for (int i = all.size() - 1; i >= 0; i--) {
            if ((all.get(i)[0] & 0xFF) == type && (all.get(i)[1] & 0xFF) == id) {
                return all.get(i);
            }
        }
        return null;
    }

    public void clearReceived() {
        synchronized (received) {
            received.clear();
        }
    }

    public int framesSent() {
        return framesSent;
    }

    /** Closes the connection, as a scope that is switched off does. */
    public void dropConnection() throws IOException {
        Socket socket = client;
        client = null;
        streaming = false;
        if (socket != null) {
            socket.close();
        }
    }

    public void close() throws IOException {
        dropConnection();
        server.close();
        jmdns.unregisterAllServices();
        jmdns.close();
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                dropConnection();
                out = socket.getOutputStream();
                client = socket;
                thread("scope commands", () -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] command = new byte[4];
            while (true) {
                in.readFully(command);
                synchronized (received) {
                    received.add(command.clone());
                }
                answer(command);
            }
        } catch (IOException e) {
            if (client == socket) {
                client = null;
                streaming = false;
            }
        }
    }

    private synchronized void answer(byte[] command) throws IOException {
        int type = command[0] & 0xFF;
        int id = command[1] & 0xFF;
        byte[] payload = new byte[FRAME_SIZE - 8];
        if (type == 0x55) {
            set(id, command[2] & 0xFF, command[3] & 0xFF);
            streaming = false;
        } else if (type == 0xEE) {
            eeromPage(command[2] & 0xFF, payload);
        } else if (type == 0x57) {
            payload[0] = (byte) (id == 0x03 ? 100 : 1);
        } else if (type == 0xAA && id == 0x04) {
            streaming = true;
            return;
        }
        send(frame(command, payload));
    }

    private void set(int id, int low, int high) {
        switch (id) {
            case 0x02: triggerMode = low; break;
            case 0x03: relay(low, high); break;
            case 0x05: triggerSource = low; break;
            case 0x06: volts125[0] = new int[]{1, 2, 5, 1}[low & 3]; volts125[1] = new int[]{1, 2, 5, 1}[(low >> 2) & 3]; break;
            case 0x08: postTrigger = low | high << 8; break;
            case 0x0B: zeroPwm[0] = low | (high & 0x0F) << 8; break;
            case 0x0C: zeroPwm[1] = low | (high & 0x0F) << 8; break;
            case 0x0D: triggerPwm = low | (high & 0x0F) << 8; break;
            case 0x11: sampleRate = low; break;
            case 0x12: freqDivLow = low | high << 8; break;
            case 0x13: freqDivHigh = low | high << 8; break;
            case 0x15: channels = low; break;
            case 0x16: packets = (high >> 4) + 1; break;
            default: break;
        }
    }

    private void relay(int value, int channel) {
        switch (value) {
            case 0x80: relayA[0] = 1; break;
            case 0x7F: relayA[0] = 0.1; break;
            case 0x02: relayB[0] = 1; break;
            case 0xFD: relayB[0] = 0.1; break;
            case 0x40: relayA[1] = 1; break;
            case 0xBF: relayA[1] = 0.1; break;
            case 0x04: relayB[1] = 1; break;
            case 0xFB: relayB[1] = 0.1; break;
            case 0x10: coupling[0] = "AC"; break;
            case 0xEF: coupling[0] = "DC"; break;
            case 0x01: coupling[1] = "AC"; break;
            case 0xFE: coupling[1] = "DC"; break;
            case 0xFF: coupling[channel == 1 ? 0 : 1] = "GND"; break;
            default: break;
        }
    }

    /** Page 0: one calibration pair for every division of both channels and the trigger. */
    private static void eeromPage(int page, byte[] payload) {
        if (page == 0) {
            for (int pair = 0; pair < 9 + 9 + 2; pair++) {
                putShort(payload, pair * 4, PWM_BOTTOM);
                putShort(payload, pair * 4 + 2, PWM_TOP);
            }
        } else if (page == 4) {
            // CH1 in its two-point mode, CH2 in its one-point mode: with the empty AD tables of
            // pages 7 to 12 neither changes a sample
            putShort(payload, 16 * 2, 1);
        }
    }

    private static void putShort(byte[] payload, int at, int value) {
        payload[at] = (byte) value;
        payload[at + 1] = (byte) (value >> 8);
    }

    private static byte[] frame(byte[] command, byte[] payload) {
        byte[] frame = new byte[FRAME_SIZE];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x01;
        System.arraycopy(command, 0, frame, 3, 4);
        System.arraycopy(payload, 0, frame, 7, payload.length);
        frame[FRAME_SIZE - 1] = (byte) 0xCE;
        return frame;
    }

    private void send(byte[] frame) throws IOException {
        OutputStream stream = out;
        if (stream != null) {
            synchronized (stream) {
                stream.write(frame);
            }
        }
    }

    private static int pwmOf(double level) {
        return (int) (PWM_BOTTOM + (level - 8) * (PWM_TOP - PWM_BOTTOM) / 240);
    }

    private static double levelOf(int pwm) {
        return 8 + (pwm - PWM_BOTTOM) * 240.0 / (PWM_TOP - PWM_BOTTOM);
    }

    private void stream() {
        while (!server.isClosed()) {
            try {
                if (streaming && client != null) {
                    sendFrame();
                }
                Thread.sleep(40);
            } catch (IOException | InterruptedException e) {
                streaming = false;
            }
        }
    }

    /** One capture: as many packets as the last 0x16 said, the enabled channels interleaved. */
    private void sendFrame() throws IOException {
        boolean[] on;
        synchronized (this) {
            on = new boolean[]{channels == 0x00 || channels == 0x08, channels == 0x00 || channels == 0x09};
        }
        int count = (on[0] ? 1 : 0) + (on[1] ? 1 : 0);
        if (count == 0) {
            return;
        }
        short[][] samples = new short[2][];
        boolean triggered;
        synchronized (this) {
            int perChannel = packets * 500 / count;
            double interval = (sampleRate & 0x02) != 0 ? 5e-9 : 10e-9 * ((freqDivLow | freqDivHigh << 16) + 1);
            int source = (triggerSource & 3) == 1 ? 0 : (triggerSource & 3) == 0 ? 1 : -1;
            double start = source < 0 ? Double.NaN : triggerTime(source, (triggerSource & 0x80) != 0);
            triggered = !Double.isNaN(start);
            if (!triggered) {
                if ((triggerMode & 0x02) == 0) {
                    return; // NORMAL and SINGLE wait for a trigger
                }
                start = random.nextDouble() * 1e-3;
            }
            start -= (perChannel - postTrigger) * interval;
            for (int c = 0; c < 2; c++) {
                samples[c] = new short[perChannel];
                for (int i = 0; i < perChannel; i++) {
                    samples[c][i] = sample(c, start + i * interval);
                }
            }
            if ((triggerMode & 0x04) != 0) {
                streaming = false; // SINGLE: one capture
            }
        }
        for (int p = 0; p < packets && client != null; p++) {
            byte[] payload = new byte[FRAME_SIZE - 8];
            payload[0] = (byte) (0x20 | (triggered ? 0x10 : 0) | p);
            for (int j = 0; j < 500; j++) {
                int c = count == 2 ? j % 2 : (on[0] ? 0 : 1);
                int index = count == 2 ? (p * 500 + j) / 2 : p * 500 + j;
                payload[1 + j] = (byte) samples[c][index];
            }
            send(frame(new byte[]{(byte) 0xAA, 0x04, 0, 0}, payload));
        }
        framesSent++;
    }

    private double voltsPerDiv(int c) {
        return volts125[c] * relayA[c] * relayB[c];
    }

    /** The input in volts at time t, after the coupling. */
    private double volts(int c, double t) {
        double phase = t * 1000 - Math.floor(t * 1000);
        if (coupling[c].equals("GND")) {
            return 0;
        }
        if (c == 0) {
            return 2 * Math.sin(2 * Math.PI * phase);
        }
        return (phase < 0.5 ? 1 : 0) - (coupling[c].equals("AC") ? 0.5 : 0);
    }

    private short sample(int c, double t) {
        double value = levelOf(zeroPwm[c]) + volts(c, t) / voltsPerDiv(c) * SAMPLES_PER_DIV;
        return (short) Math.max(0, Math.min(255, Math.round(value)));
    }

    /** A time within the first period when the source passes the trigger level, or NaN. */
    private double triggerTime(int source, boolean rising) {
        double level = (levelOf(triggerPwm) - levelOf(zeroPwm[source])) / SAMPLES_PER_DIV * voltsPerDiv(source);
        double before = volts(source, -1e-6);
        for (int step = 0; step < 1000; step++) {
            double t = step * 1e-6;
            double now = volts(source, t);
            if (rising ? before < level && now >= level : before > level && now <= level) {
                double from = t - 1e-6;
                for (int halving = 0; halving < 40; halving++) {
                    double middle = (from + t) / 2;
                    if (rising == volts(source, middle) >= level) {
                        t = middle;
                    } else {
                        from = middle;
                    }
                }
                return t;
            }
            before = now;
        }
        return Double.NaN;
    }
}
