/*
 * Runs the server in this JVM and acts as devices that talk to it over UDP port 1996, sending
 * comma-separated text. "1,code" is a heartbeat and "2,code,data" is data for the device with that
 * code. Each test checks the replies, the Heart_Beat table and the Cache contents.
 * Acknowledgements from a target go to port 1995. All tests share one server and one database, so
 * each uses its own code and port pair.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import cache.Cache;
import util.DBUtils;

/**
 * Starts server_2 as the program does and acts as devices over loopback:
 * a sender on 127.0.0.1:P and its target on 127.0.0.2:P, since the server
 * forwards to the target's IP at the sender's port.
 */
public class ServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The thread is a daemon so that it does not keep the JVM alive after the tests.
        Thread server = new Thread(() -> server_2.main(new String[0]));
        server.setDaemon(true);
        server.start();
        // While nothing listens on 1996, the connected probe socket sees the ICMP refusal as
        // PortUnreachableException. A receive timeout is taken to mean the server took the packet,
        // so the method returns. 100 tries of 300 to 400 ms bound the wait to roughly 40 s.
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getLoopbackAddress(), 1996);
            probe.setSoTimeout(300);
            for (int i = 0; i < 100; i++) {
                probe.send(packet("0,probe"));
                try {
                    probe.receive(new DatagramPacket(new byte[16], 16));
                } catch (PortUnreachableException e) {
                    Thread.sleep(100);
                } catch (SocketTimeoutException e) {
                    return;
                }
            }
        }
        throw new IllegalStateException("server is not up on UDP 1996");
    }

    @Test
    public void heartbeatIsStoredAndAnswered() throws Exception {
        try (DatagramSocket device = device("127.0.0.1", 41001)) {
            heartbeat(device, "HB1");
        }
        try (Connection conn = DBUtils.getConnection();
             PreparedStatement ps = conn.prepareStatement("select IP from Heart_Beat where code=?")) {
            // If no row exists, rs.next() is false and getString throws, which fails the test.
            ps.setString(1, "HB1");
            ResultSet rs = ps.executeQuery();
            rs.next();
            assertEquals("127.0.0.1", rs.getString(1));
        }
    }

    @Test
    public void dataIsForwardedToTarget() throws Exception {
        try (DatagramSocket sender = device("127.0.0.1", 41002);
             DatagramSocket target = device("127.0.0.2", 41002)) {
            // The target sends its heartbeat first so the server has its IP to forward to.
            heartbeat(target, "TR1");
            sender.send(packet("2,TR1,hello"));
            assertEquals("hello", receive(target));
            ack(target, "receiveOK");
            assertEquals("receiveOK", receive(sender));
            // a silent target is an error, not the last send's success, and port 1995 is let go
            sender.send(packet("2,TR1,unheard"));
            // Without an acknowledgement the server sends the same data three times before it
            // answers the sender.
            for (int i = 0; i < 3; i++) {
                assertEquals("unheard", receive(target));
            }
            assertEquals("ERROR", receive(sender));
            // Binding 1995 succeeds only if the server released it; otherwise a BindException
            // fails the test.
            new DatagramSocket(1995).close();
        }
    }

    @Test
    public void refusedDataIsSentThreeTimesThenError() throws Exception {
        try (DatagramSocket sender = device("127.0.0.1", 41003);
             DatagramSocket target = device("127.0.0.2", 41003)) {
            heartbeat(target, "RF1");
            sender.send(packet("2,RF1,hello"));
            for (int i = 0; i < 3; i++) {
                assertEquals("hello", receive(target));
                // Any answer other than receiveOK counts as a refusal, so three sends lead to
                // ERROR.
                ack(target, "busy");
            }
            assertEquals("ERROR", receive(sender));
        }
    }

    @Test
    public void cachedDataIsDeliveredOnNextHeartbeat() throws Exception {
        try (Connection conn = DBUtils.getConnection();
             PreparedStatement ps = conn.prepareStatement("replace into Heart_Beat values(?,?,?)")) {
            ps.setString(1, "CA1");
            ps.setString(2, "127.0.0.2");
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis() - 6 * 60 * 1000));
            ps.executeUpdate();
        }
        try (DatagramSocket sender = device("127.0.0.1", 41004);
             DatagramSocket target = device("127.0.0.2", 41004)) {
            for (String data : new String[]{"later", "again"}) {
                sender.send(packet("2,CA1," + data));
                assertEquals("receiveOK", receive(sender));
            }
            // data for a code with no heartbeat at all waits too, rather than going to this host
            String unknown = "UN" + System.currentTimeMillis();
            sender.send(packet("2," + unknown + ",later"));
            assertEquals("receiveOK", receive(sender));
            // Cache can be read directly because the server runs in this JVM.
            assertEquals(Arrays.asList("later"), Cache.getList(unknown));
            // The heartbeat releases the queued data in the order it was sent.
            heartbeat(target, "CA1");
            for (String data : new String[]{"later", "again"}) {
                assertEquals(data, receive(target));
                ack(target, "receiveOK");
            }
            // The pause gives the server time to clear the delivered queue.
            Thread.sleep(3000);
            assertNull(Cache.getList("CA1"));
        }
    }

    private static DatagramSocket device(String ip, int port) throws Exception {
        // Binding the exact loopback IP lets two devices share one port number.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, port));
        // A missing reply fails after 30 s instead of blocking the run.
        socket.setSoTimeout(30000);
        return socket;
    }

    private static DatagramPacket packet(String text) throws Exception {
        byte[] bytes = text.getBytes();
        return new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 1996);
    }

    private static String receive(DatagramSocket socket) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        socket.receive(p);
        // Only getLength bytes are decoded, so unused buffer bytes are dropped; a datagram over
        // 2048 bytes would be cut short.
        return new String(p.getData(), 0, p.getLength());
    }

    private static void heartbeat(DatagramSocket device, String code) throws Exception {
        device.send(packet("1," + code));
        assertEquals("receiveOK", receive(device));
    }

    /** The server listens for the ack on 1995 only after it has sent. */
    private static void ack(DatagramSocket target, String answer) throws Exception {
        // The 300 ms pause is the margin for the server to open 1995 after forwarding.
        Thread.sleep(300);
        byte[] bytes = answer.getBytes();
        target.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 1995));
    }
}
