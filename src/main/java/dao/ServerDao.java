/*
 * Records heartbeats from devices and forwards data to a device by UDP, with a cache as fallback.
 * receiveBeat writes the Heart_Beat row for a code with its ip and the current time. getIP reads
 * that row back and gives "timeOut" when there is no row, the query fails or the last beat is five
 * minutes old or more. transmitData and checkCache call sendData up to three times per payload.
 * sendData runs the send and acknowledgement wait on a worker thread and reads the shared flag
 * after 2.5 seconds. If the target is stale, the payload is cached and counted as delivered, and
 * checkCache retries it after the next heartbeat.
 */
package dao;

import cache.Cache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import util.DBUtils;

public class ServerDao implements ServerIdao {

    /**
     * Heartbeat freshness window: 5 * 60 * 1000 = 300000 ms.
     */
    private static final long DURATION = 5 * 60 * 1000;

    /**
     * Result slot shared by every instance: sendData resets it, the sender thread sets it, and
     * sendData reads it after its wait.
     */
    private static volatile Flag flag = new Flag();

    /**
     * Current sender thread; the sender's finally block or the 2-second watchdog, whichever runs
     * first, interrupts it and clears the field.
     */
    private Thread t;

    private static Logger logger = Logger.getLogger(ServerDao.class);

    /**
     * Acknowledgement socket, bound to port 1995 for each attempt and closed in the sender's
     * finally block.
     */
    DatagramSocket ackSocket;


    /**
     * 接收心跳包，记录单片机编码、ip和接收时间
     *
     * @param socket datagramsocket
     * @param code   上报心跳包的单片机编码
     * @param ip     单片机ip
     * @return 如果入库失败，则返回ERROR，否则返回"receiveOK"
     */

    @Override
    public String receiveBeat(DatagramSocket socket, String code, String ip) {

        Connection conn = DBUtils.getConnection();
        PreparedStatement ps = null;


        //向数据库中插入数据
        String insertSql = "replace into Heart_Beat values(?,?,?)";
        int count = 0;

        try {
            ps = conn.prepareStatement(insertSql);
            ps.setString(1, code.trim());
            ps.setString(2, ip);
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

            // REPLACE reports 1 when the code is new and 2 when an existing row was deleted and
            // reinserted, so both counts mean the beat was stored.
            count += ps.executeUpdate();


            if (count == 1 || count == 2) {
                return "receiveOK";
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return "ERROR";
        } finally {
            // Runs on every path, including the early returns, so the connection and statement are
            // always released.
            DBUtils.closeAll(conn, ps, null);

        }
        return "ERROR";
    }


    /**
     * 通过单片机编码查询ip
     *
     * @param code 单片机编码
     * @return 查询到的ip，无心跳记录、查询失败或心跳已超时则返回"timeOut"
     */
    private String getIP(String code) {
        Connection conn = DBUtils.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;


        //从数据库中查询ip和最近一次心跳时间
        String sql = "select IP,TIME from Heart_Beat where code=?";
        String ip = "";


        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, code);
            rs = ps.executeQuery();
            if (rs.next()) {
                ip = rs.getString(1);
                Timestamp t = rs.getTimestamp(2);
                // Example: a beat stored at T and read at T+299999 returns the ip; read at
                // T+300000 it falls through to "timeOut".
                if ((System.currentTimeMillis() - t.getTime()) < DURATION) {
                    return ip;
                }
            } else {
                return "timeOut";
            }

        } catch (SQLException e) {
            e.printStackTrace();
            return "timeOut";
        } finally {
            DBUtils.closeAll(conn, ps, rs);

        }
        return "timeOut";

    }


    /**
     * 用途:向数据库中查询指定单片机编码对应的ip,并将传输来的数据包发送出去
     * 若一次失败则多发两次
     *
     * @param socket   datagramsocket
     * @param data     收到的数据
     * @param to_code  目标单片机编码
     * @param port     被传输数据的端口号
     * @return 传输结果，类型为Boolean，true为传输成功，false为传输失败
     */
    @Override
    public Boolean transmitData(DatagramSocket socket, String data, String to_code, int port) {


        //一次失败多发两次
        for (int count = 0; count < 3; count++) {
            // Each attempt blocks for about 2.5 s, so three failures take about 7.5 s.
            if (sendData(socket, data, to_code, port)) {
                return true;
            }

        }
        return false;
    }


    // 在子线程中发送数据并在端口1995等待确认，2秒后中断该线程，2.5秒后返回结果
    private boolean sendData(DatagramSocket socket, String data, String to_code, int port) {
        // Both resets happen before the new thread starts, so a result from an earlier attempt
        // cannot leak into this one.
        ackSocket = null;
        flag.setFlag(false);
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] datas = data.getBytes();
                try {
                    String ip = getIP(to_code);
                    // With an unknown or stale target, the payload is queued and the flag is set
                    // to true, so callers stop retrying and report success.
                    if (ip.equals("timeOut")) {
                        System.out.println("超时");
                        Cache.addData(to_code, data);
                        flag.setFlag(true);

                        System.out.println("true");
                        return;

                    }
                    logger.debug("ip:" + ip);
                    InetAddress address = InetAddress.getByName(ip);
                    DatagramPacket packet = new DatagramPacket(datas,
                            0, datas.length, address, port);
                    socket.send(packet);
                    byte[] ackData = new byte[1024];
                    DatagramPacket ackPacket = new DatagramPacket(ackData, ackData.length);
                    ackSocket = new DatagramSocket(1995);
                    // Waits at most 2000 ms for an acknowledgement from any sender on port 1995.
                    ackSocket.setSoTimeout(2000);
                    ackSocket.receive(ackPacket);
                    // The whole 1024-byte buffer is converted, trailing zero bytes included, which
                    // is why contains is used rather than equals.
                    String s = new String(ackPacket.getData());
                    logger.debug("ack :" + s);
                    if (s.contains("receiveOK")) {
                        flag.setFlag(true);
                        return;
                    }
                    flag.setFlag(false);


                } catch (Exception e) {
                    System.out.println(e.toString());
                } finally {
                    if (ackSocket != null) {
                        ackSocket.close();
                        ackSocket = null;
                    }
                    if (t != null) {
                        t.interrupt();
                        t = null;
                    }
                }

            }
        });
        t.start();
        // Watchdog: after 2000 ms it interrupts the sender if the sender has not already cleared
        // t.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    if (t != null) {
                        t.interrupt();
                        t = null;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        try {
            // The caller always waits the full 2.5 s, even when the acknowledgement came early,
            // and then takes whatever the flag holds.
            Thread.sleep(2500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return flag.getFlag();
    }


    /**
     * 当触发心跳包检测后，检查指定单片机编码下对应的缓存队列，若存在队列，则发送，发送成功则删除该条缓存
     * @param socket datagramsocket
     * @param code   单片机编码
     * @param port   端口
     */
    @Override
    public void checkCache(DatagramSocket socket, String code, int port) {
        // Works on a snapshot, so RemoveData calls inside the loop do not disturb the iteration.
        ArrayList<String> list = Cache.getList(code);
        if (list != null) {
            for (String data : list) {
                for (int count = 0; count < 3; count++) {
                    if (sendData(socket, data, code, port)) {
                        // Removes one matching entry, then moves on to the next payload; a payload
                        // that fails three times stays cached.
                        Cache.RemoveData(code, data);
                        break;
                    }
                }
            }
        }


    }
}
