/*
 * Points a TCPConnector at a loopback ServerSocket and has the accepted peer abort the connection.
 * It then pushes one command and waits up to 10 s for the listener's disconnected callback; the
 * other two callbacks are left empty.
 */
package com.garnovo.idso1070;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garnovo.idso1070.models.CommandPacket;
import com.garnovo.idso1070.models.ConnectionListener;
import com.garnovo.idso1070.models.ResponsePacket;
import com.garnovo.idso1070.models.TCPConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** The TCP link's own error paths, with a peer on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

    @Test
    public void aFailedWriteClosesTheConnection() throws Exception {
        // Port 0 lets the system choose a free port, read back through getLocalPort; a backlog of
        // 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TCPConnector connector = new TCPConnector("127.0.0.1", server.getLocalPort());
            AtomicBoolean closed = new AtomicBoolean();
            connector.addConnectionListener(new ConnectionListener() {
                @Override
                public void connected() {
                }

                @Override
                public void disconnected() {
                    closed.set(true);
                }

                @Override
                public void newPacketFound(ResponsePacket rp) {
                }
            });
            connector.open();
            // the peer resets the connection, so the sender's next write fails
            Socket peer = server.accept();
            // A linger time of zero makes close send an RST instead of an orderly FIN.
            peer.setSoLinger(true, 0);
            peer.close();
            // Gives the reset time to reach the connector's socket before the first command is
            // written.
            Thread.sleep(200);
            connector.startSendingPackets();
            connector.pushCommand(new CommandPacket(new byte[]{0x57, 0x03, 0x00, 0x00}));
            long end = System.currentTimeMillis() + 10000;
            // The loop stops on the flag or the deadline, idling the main looper so work posted to
            // it runs; the assert then decides.
            while (!closed.get() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            assertTrue(closed.get());
        }
    }
}
