/*
 * Parses one received UDP packet as the comma-separated fields "type,code[,data]" and handles it
 * on a pool thread. For a heartbeat, the beat is stored, the result is sent back to the sender
 * after a 20-second delay, and then the cached payloads for that code are resent to the sender's
 * source port. For a transmit packet, the data is forwarded to the device with that code, and the
 * sender gets "receiveOK" or "ERROR". run only submits the work to the executor, so the Thread
 * itself finishes at once.
 */
package server;

import dao.ServerDao;
import dao.ServerIdao;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class ServerThread extends Thread {

    private DatagramSocket socket;
    private ThreadPoolExecutor executor;
    private DatagramPacket packet;

    public static final int length = 10;
    public static final int len_ip = 16;

    public static final int HEART_BEAT = 1;         // 心跳包包类型
    public static final int TRANSMIT_DATA = 2;      // 传输数据包类型
    private Thread t = this;


    ServerIdao dao = new ServerDao();

    private static Logger logger = Logger.getLogger(server_2.class);

    public ServerThread(DatagramSocket socket,
                        ThreadPoolExecutor executor,
                        DatagramPacket packet) {
        this.socket = socket;
        this.executor = executor;
        this.packet = packet;
    }


    @Override
    public void run() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only packet.getLength() bytes are decoded, leaving out unused buffer space;
                    // "2,A1,hello" gives type 2, code "A1" and data "hello".
                    String s = new String(packet.getData(), 0, packet.getLength());
                    System.out.println(s);
                    StringTokenizer st = new StringTokenizer(s, ",");
                    int type = Integer.parseInt(st.nextToken());
                    InetAddress address = packet.getAddress();
                    int port = packet.getPort();
                    logger.debug("port:" + port);
                    String code = st.nextToken();
                    String result = "";
                    switch (type) {
                        case HEART_BEAT:
                            // substring(1) strips the leading slash that InetAddress.toString puts
                            // before the literal address when no host name is known.
                            result = dao.receiveBeat(socket, code, address.toString().substring(1));
                            byte[] pack = result.getBytes();
                            DatagramPacket rPacket = new DatagramPacket(pack, 0, pack.length, address, port);
                            try {
                                // Holds the heartbeat reply for 20 s; this pool thread stays busy
                                // for that whole time.
                                Thread.sleep(20000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            socket.send(rPacket);
                            logger.debug("result:" + result);
                            // The heartbeat's source port is reused as the destination port when
                            // cached payloads are sent to the device.
                            dao.checkCache(socket,code,port);

                            break;
                        case TRANSMIT_DATA:

                            // The data field ends at the next comma, so "2,A1,x,y" forwards only
                            // "x".
                            String data = st.nextToken();

                            logger.debug("send:" + data);
                            if (dao.transmitData(socket, data, code, port)) {
                                result = "receiveOK";
                            } else {
                                result = "ERROR";
                            }
                            byte[] pack1 = result.getBytes();
                            DatagramPacket rPacket1 = new DatagramPacket(pack1, 0, pack1.length, address, port);
                            socket.send(rPacket1);
                            logger.debug("result:" + result);

                            break;
                        default:
                    }
                    // Clears only this handler's reference to the socket; the listener keeps using
                    // its own.
                    socket=null;
                    t.interrupt();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        });
    }

}
