/*
 * Runs the device link over one TCP socket using worker threads. open connects on its own thread
 * and then notifies connect listeners. startReceivingPackets reads the socket and feeds the
 * parser; for each whole frame it logs the frame, passes it to packet listeners and checks whether
 * it answers the command at the head of the queue. startSendingPackets sends the head command,
 * arms a resend timer and waits. The sender wakes when a matching reply removes the head, when the
 * timer fires and the same head is resent, when commands are pushed, or when it is told to stop.
 * close stops the sender, closes the socket and notifies disconnect listeners.
 */
package com.garnovo.idso1070.models;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TCPConnector extends Connector {
    private static final String TAG = "TCPConnector";
    /**
     * These flags are static, so every TCPConnector shares them. Each start method creates its
     * thread only while its flag is false.
     */
    private static Boolean isReceivingRunning = false;
    private static boolean isSendingRunning = false;


    private Context context;
    private String ip;
    private int iPort;
    private Socket socket = null;

    private InetAddress oIP;
    private OutputStream oStream;
    private BufferedInputStream iStream;

    Thread receiveWorker;
    Thread sendWorker;


    private final List<CommandPacket> commands;
    /**
     * True while the receive loop runs; set to false when the loop ends.
     */
    public Boolean isReceiving = false;
    private final Object syncObject;
    /**
     * Guarded by syncObject: resumeSendThread sets it, and pauseSendThread clears it after any
     * wait.
     */
    private boolean resumeRequested = false;

    /**
     * The wake-up makes the sender re-read the flag; setting false lets it leave its loop.
     */
    public void setIsSendingRunning(boolean is) {
        TCPConnector.isSendingRunning = is;
        resumeSendThread();
    }


    public TCPConnector(String ip, int port) {
        this.ip = ip;
        try {
            oIP = InetAddress.getAllByName(this.ip)[0];
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        iPort = port;
        // This is a copy-on-write list, yet the compound steps (isEmpty then get, clear then
        // addAll, compare then remove) still lock on commands so the receive and send threads see
        // each step as a whole.
        commands = new CopyOnWriteArrayList<>();
        syncObject = new Object();
    }


    @Override
    public void open() {
        // The connect runs on its own thread because the Socket constructor blocks until the
        // connection succeeds or fails, and Android throws on network work on the main thread.
        Thread connectWorker = new Thread("Connection Init") {
            @Override
            public void run() {
                try {
                    socket = new Socket(ip, iPort);
                    // Turns off Nagle batching so each short command is sent at once.
                    socket.setTcpNoDelay(true);
                    // The Socket constructor returns only once connected, so this loop ends on its
                    // first pass.
                    while (true) {
                        if (socket.isConnected()) {
                            isConnected = true;
                            break;
                        }
                    }
                    // The streams are set before listeners hear of the connection, so a listener
                    // can start the receive and send threads right away.
                    oStream = socket.getOutputStream();
                    iStream = new BufferedInputStream(socket.getInputStream());
                    notifyConnectListeners();
                } catch (IOException e) {
                    Log.e(TAG, "IOException in socket open");
                    e.printStackTrace();
                    close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception in socket open");
                    e.printStackTrace();
                    close();
                }
            }
        };
        connectWorker.start();
    }

    @Override
    public void close() {
        // The resend timer is cancelled first so its callback cannot wake the sender during
        // shutdown. stopSendThread then waits for the sender to end, unless this is the sender.
        stopResendTimer();
        stopSendThread();
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Log.i(TAG, "Failed to properly close the socket");
            e.printStackTrace();
        }
        // With socket set to null, the receive loop stops at its next pass, and send hits a null
        // stream instead of writing to a closed one.
        socket = null;
        iStream = null;
        oStream = null;
        isConnected = false;
        notifyDisconnectListeners();
    }

    public void startReceivingPackets()
    {
        if(isReceivingRunning == false) {
            isReceivingRunning = true;

            receiveWorker = new Thread("Receiving Thread") {
                @Override
                public void run() {

                    Log.d(TAG, "TCP 接收线程开始工作");
                    try {
                        // 5090 bytes is ten 509-byte frames. One read may hold part of a frame or
                        // several frames, and the parser keeps any leftover bytes across reads.
                        byte buffer[] = new byte[5090];
                        isReceiving = true;
                        while (isReceivingRunning == true) {
                            if (socket != null) {
                                // Blocks until bytes arrive. A close from another thread makes
                                // this read throw IOException, which the catch below handles.
                                int Count = iStream.read(buffer);

                                // read returns -1 at end of stream, which is treated as a lost
                                // link and handled by closing.
                                if (Count > 0) {
                                    parser.addDataToParser(buffer, Count);
                                    ResponsePacket foundPacket = parser.parseNext();
                                    // Drains every whole frame buffered so far before the next
                                    // read. For each frame the order is: log it, notify listeners,
                                    // then match it against the queued command.
                                    while (foundPacket != null) {
                                        logResponse(foundPacket);
                                        notifyNewPacket(foundPacket);
                                        sendNextCommand(foundPacket);
                                        foundPacket = parser.parseNext();
                                    }
                                } else {
                                    Log.d(TAG, "aaaa");
                                    close();
                                    isReceivingRunning = false;
                                }
                            } else
                                isReceivingRunning = false;
                        }
                        isReceiving = false;
                    } catch (IOException e) {
                        Log.e(TAG, "IOException startReceivingPackets");
                        close();
                        isReceivingRunning = false;
                        isReceiving = false;
                    }
                    Log.i(TAG, "TCP 接收线程结束了");
                }
            };
            receiveWorker.start();
        }
    }
    public void startSendingPackets() {
        if (isSendingRunning == false) {
            isSendingRunning = true;

            sendWorker = new Thread("Sending Thread") {
                @Override
                public void run() {
                    Log.d(TAG, "TCP 发送线程开始工作");
                    // One pass per wake-up: send the head of the queue if there is one, then wait.
                    // An empty queue just goes back to waiting.
                    while (isSendingRunning == true) {
                        Log.d(TAG, "TCP 发送线程正在运转");
                        sendFirstCommand();
                        Log.d(TAG, "TCP 发送线程休息");
                        pauseSendThread();
                    }
                    Log.i(TAG, "TCP 发送线程结束了");
                }
            };
            sendWorker.start();
        }
    }

    @Override
    public void send(CommandPacket commandPacket) {
        // If the stream is null, because open has not finished or close has run, the
        // NullPointerException is only logged. The command stays queued and the resend timer armed
        // after this call tries it again.
        try {
            oStream.write(commandPacket.getPacket());
            Log.i(TAG, "命令发出：" + Utility.bytesToHexString(commandPacket.getPacket()));
        } catch (IOException e) {
            e.printStackTrace();
            close();
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException send");
        }
    }

    /**
     * 发送命令包。
     *
     * @param packets 待发送命令包集合。
     */
    @Override
    public void pushCommands(List<CommandPacket> packets) {
        // Replaces the whole queue, dropping any commands still waiting for a reply, then wakes
        // the sender to send the new head.
        synchronized (commands)
        {
            commands.clear();
            commands.addAll(packets);
        }
        resumeSendThread();
        this.isSendingCommands = true;
    }

    @Override
    public void pushCommand(CommandPacket commandPacket) {
        boolean startSendNow = false;
        synchronized (this.commands) {
            // Wakes the sender only when the queue was empty; otherwise the new command waits
            // until replies remove the commands ahead of it. Example: with queue [A], adding B
            // does not wake the sender; A's reply removes A and wakes the sender, which then sends
            // B.
            if (commands.isEmpty()) {
                startSendNow = true;
            }
            commands.add(commandPacket);
            if (startSendNow) {
                resumeSendThread();
            }
        }
    }

    private void logResponse(ResponsePacket rp) {
        String responseCommand = Utility.bytesToHexString(rp.getSentCommand()).toUpperCase();
        if (!responseCommand.equals(NetConfig.GET_DATA)) {
            Log.d(TAG, "收到回复：" + responseCommand);
        }
    }

    private void sendFirstCommand() {
        CommandPacket firstCommand;
        // The lock covers only reading the head. The command is not removed when sent, so a timer
        // wake-up resends the same head until a matching reply removes it.
        synchronized (this.commands) {
            if (commands.isEmpty()) {
                return;
            }
            firstCommand = this.commands.get(0);
        }
        if (firstCommand == null) {
            return;
        }
        send(firstCommand);
        // Each send posts one resend callback after getTimeouts milliseconds. A matching reply
        // cancels it in sendNextCommand.
        startResendTimer(firstCommand.getTimeouts());
    }

    private void sendNextCommand(ResponsePacket rp) {
        synchronized (this.commands) {
            if (!this.commands.isEmpty()) {
                byte[] firstCommand = this.commands.get(0).getPacket();
                // Compares the whole queued packet with the four reply bytes 3 to 6, so a match
                // needs the queued packet to be exactly those four bytes. A mismatch leaves the
                // queue and the timer as they are, and the timer later resends.
                byte[] sentCommand = Arrays.copyOfRange(rp.getBytes(), 3, 7);
                if (Arrays.equals(firstCommand, sentCommand)) {
                    Log.d(TAG, "收到了正确的回复，将会删除第一条待发送命令。");
                    // Removal, timer cancel and wake-up all happen under the commands lock, so a
                    // concurrent pushCommands cannot slip in between them.
                    this.commands.remove(0);
                    stopResendTimer();
                    if (!this.commands.isEmpty()) {
                        resumeSendThread();
                    }
                    else {
                        Log.d(TAG, "所有命令都发送成功了。");
                        // isSendingCommands becomes false only when the last queued command has
                        // been answered.
                        isSendingCommands = false;
                    }
                }
                else {
                    Log.d(TAG, "回复不正确");
                }
            }
        }
    }

    private void pauseSendThread() {
        synchronized (syncObject)
        {
            try {
                // A wake-up issued while the sender was not waiting is kept in resumeRequested, so
                // an answer that comes back before the sender waits still moves the queue on.
                if (!resumeRequested) {
                    // The wait happens while holding syncObject, so a notify from resumeSendThread
                    // cannot fall between the flag check and the wait.
                    syncObject.wait();
                }
                resumeRequested = false;
            } catch (InterruptedException e) {
                Log.e(TAG, "stopSendThread() error");
                e.printStackTrace();
            }
        }
    }

    private void resumeSendThread() {
        synchronized (syncObject) {
            resumeRequested = true;
            // notify wakes a single waiter; the sender is the only thread that calls
            // pauseSendThread and waits on syncObject.
            syncObject.notify();
        }
    }

    /**
     * new Handler() binds to the Looper of the thread that builds this object, so that thread must
     * have one. Resend callbacks run on that thread.
     */
    private Handler resendHandler = new Handler();

    private Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "重发时间到了。");
            // Only wakes the sender, which then resends the unchanged head of the queue.
            resumeSendThread();//重发
        }
    };

    private void startResendTimer(long interval) {
        resendHandler.postDelayed(resendRunnable, interval);
    }

    private void stopResendTimer() {
        // Removes every pending post of resendRunnable, not only the latest one.
        resendHandler.removeCallbacks(resendRunnable);
    }

    /**
     * The flag is cleared before the notify so the woken sender sees false and exits. An
     * interrupted join is retried until the thread has ended. Called on the sender itself (a
     * failed write), it does not wait for itself: the sender leaves its loop on return.
     */
    private void stopSendThread() {
        isSendingRunning = false;
        resumeSendThread();
        Boolean retry = true;
        while (retry) {
            try {
                if (sendWorker != null && sendWorker != Thread.currentThread()) {
                    sendWorker.join();
                }
                retry = false;
                Log.d(TAG, "TCP 发送线程优雅结束了");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared so that a later startSendingPackets builds a fresh thread, since
        // isSendingRunning is now false.
        sendWorker = null;
    }
}
