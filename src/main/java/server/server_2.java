/*
 * Listens for UDP packets on port 1996 in an endless loop and gives each one to a ServerThread on
 * a bounded thread pool. The single socket is shared by the listener and every handler for
 * replies. The cache is set up before the first packet arrives.
 */
package server;

import cache.Cache;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class server_2 {

    static PrintWriter pw = null;
    static FileWriter fw = null;
    private static DatagramSocket socket;   //udp通信socket

    private static Logger logger = Logger.getLogger(server_2.class);

    /**
     * 监听端口1996
     * 若收到数据包，开一个线程处理这个包数据
     */

    public static void main(String[] args) {
        // 100 threads at most plus a queue of 20; beyond that, DiscardPolicy silently drops new
        // tasks. Each packet takes two tasks, because ServerThread submits its own work to the
        // same pool.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(100, 100,
                2000, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(20), new ThreadPoolExecutor.DiscardPolicy());
        //设置线程池，并设置在线程池中的线程为2000毫秒内无任务就会被关闭
        executor.allowCoreThreadTimeOut(true);


        int port = 1996;


        //初始化cache
        Cache.getCache();

        try {


            socket = new DatagramSocket(port);
            while (true) {
                logger.debug("waiting for connection");

                // A new buffer for each packet, because handlers read it asynchronously and a
                // reused buffer would be overwritten while still being parsed.
                byte data[] = new byte[1024];
                DatagramPacket packet = new DatagramPacket(data, data.length);

                socket.receive(packet);
                logger.debug("received packet:" + data);


                //开启一个线程处理接收的数据
                executor.execute(new ServerThread(socket, executor, packet));

                logger.debug(executor.toString());

            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }


    }


}
