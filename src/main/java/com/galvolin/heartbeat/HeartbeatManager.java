/*
 * Sends a UDP heartbeat on a timer and logs any datagrams that come back. startHeartbeat binds a
 * socket on local port 9505, starts a receiver thread running receiveLoop and starts a
 * ScheduledTimer whose ticks queue sendMessage work on a thread pool. Each send resolves the
 * heartbeat host and writes the message to its port 9505 through that same socket. The socket
 * field marks a running heartbeat: startHeartbeat returns early while it is set, and stopHeartbeat
 * clears running, closes and nulls the socket and cancels the timer.
 */
package com.galvolin.heartbeat;

import android.content.Context;

import com.galvolin.utils.Debug;
import com.galvolin.utils.DynamicConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import config.AppConfig;

/**
 * 心跳管理类
 */
public class HeartbeatManager {

    /**
     * Sized at five threads per reported processor, so 4 processors give 20 send threads.
     */
    private final ExecutorService sendExecutor;
    private DatagramSocket socket;
    private DatagramPacket packet;
    private Thread clientThread;
    /**
     * Receive buffer shared by every packet created in startHeartbeat; a reply longer than 1024
     * bytes is cut to fit it.
     */
    private final byte[] buffer = new byte[1024];
    private ScheduledTimer heartbeatTimer;
    private boolean running = false;

    public HeartbeatManager(Context context) {

        int cpuNumbers = Runtime.getRuntime().availableProcessors();

        Debug.d("HeartbeatManager", "cpuNumbers: " + cpuNumbers);

        sendExecutor = Executors.newFixedThreadPool(cpuNumbers * 5);
    }


    private void receiveLoop() {

        // The socket and packet this thread was started with: stopHeartbeat nulls the fields and a
        // restart sets new ones, which belong to the new thread.
        DatagramSocket socket = this.socket;
        DatagramPacket packet = this.packet;

        while (running) {

            try {

                if (socket != null) {
                    // receive blocks until a datagram arrives or the socket is closed; closing it
                    // raises an IOException, which ends this loop.
                    socket.receive(packet);
                }

                Debug.d("HeartbeatManager", "receive heartbeat packet success...");

            } catch (IOException e) {

                Debug.w("HeartbeatManager", "receive heartbeat packet failed...");

                // A receive error on the running heartbeat's socket tears down the whole
                // heartbeat, timer included. After stopHeartbeat closed it, the fields no longer
                // hold it, so a heartbeat started since then keeps running.
                if (socket == HeartbeatManager.this.socket) {
                    HeartbeatManager.this.stopHeartbeat();
                }

                break;

            }

            if (packet == null || packet.getLength() == 0) {
                Debug.d("HeartbeatManager", "heartbeat packet is empty");
                continue;
            }

            Debug.d("HeartbeatManager", new String(packet.getData(), 0, packet.getLength())
                    + " from " + packet.getAddress().getHostAddress()
                    + ":" + packet.getPort());

            if (packet != null) {
                // receive shrinks the packet length to the datagram just read, for example 12
                // bytes; resetting it to 1024 lets the next reply use the whole buffer.
                packet.setLength(1024);
            }

        }
    }

    private void startHeartbeatTimer(final String message) {


        heartbeatTimer = new ScheduledTimer();

        heartbeatTimer.setListener(new ScheduledTimer.TimerListener() {

            @Override
            public void onTick() {

                Debug.d("HeartbeatManager", "timer is onSchedule...");

                HeartbeatManager.this.sendMessage(message);

            }
        });

        // The heartbeat interval is read in seconds, so 30 becomes a 30000 ms period, with the
        // first send right away.
        heartbeatTimer.schedule(0, DynamicConfig.getHeartbeatInterval() * 1000L);

    }

    /**
     * 启动接收心跳回包的线程
     */
    private void startClientThread(final String message) {

        // A receiver thread that is already running is kept; only the first start after a stop
        // creates and starts a new one.
        if (clientThread == null) {

            clientThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    Debug.d("HeartbeatManager", "clientThread is running...");
                    receiveLoop();
                }

            });

            running = true;

            clientThread.start();
        }

    }


    /**
     * 获取心跳地址，未配置时返回null
     */
    public String getHeartbeatAddress() {

        if (AppConfig.hostAddress != null) {

            // The host name comes from the host address, e.g. "abc" gives "heartbeat.abc".
            return "heartbeat." + AppConfig.hostAddress;
        }

        return null;
    }

    public void sendMessage(final String message) {

        sendExecutor.execute(new Runnable() {

            @Override
            public void run() {

                // stopHeartbeat may have closed and nulled the socket since this send was queued.
                DatagramSocket socket = HeartbeatManager.this.socket;
                if (socket == null) {
                    return;
                }

                try {

                    String address = getHeartbeatAddress();

                    // A failed name lookup throws UnknownHostException, which is an IOException,
                    // so it is logged like a send failure and the next tick tries again.
                    InetAddress inetAddress = InetAddress.getByName(address);

                    byte[] bytes = message.getBytes();
                    DatagramPacket packet = new DatagramPacket(bytes, bytes.length, inetAddress, 9505);

                    socket.send(packet);

                    Debug.d("HeartbeatManager", "sendMessage " + message);

                } catch (IOException e) {

                    Debug.w("HeartbeatManager", e);
                }

            }
        });
    }

    public void startHeartbeat(final String message) {


        if (socket != null) {
            return;
        }

        try {

            Debug.d("HeartbeatManager", "heartbeat (re)started , send message: " + message + " , interval: " + DynamicConfig.getHeartbeatInterval() + " s");

            // Binding the fixed local port fails if another socket holds 9505; the exception is
            // caught below and the field stays null, so a later call tries again.
            socket = new DatagramSocket(9505);

            if (packet == null) {
                packet = new DatagramPacket(buffer, buffer.length);
            }

            startClientThread(message);

            startHeartbeatTimer(message);


        } catch (Exception e) {

            Debug.w("HeartbeatManager", e);
        }


    }

    public void stopHeartbeat() {

        try {

            Debug.d("HeartbeatManager", "stopHeartbeatLoop");

            running = false;

            packet = null;

            // Interrupting does not wake a blocked receive on this socket; closing the socket just
            // after is what ends it.
            if (clientThread != null) {

                clientThread.interrupt();

                clientThread = null;
            }

            if (socket != null) {

                socket.close();

                socket = null;

            }

            // The cancelled timer stays in the field; the next start replaces it with a new one.
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
            }

        } catch (Exception e) {
            Debug.w("HeartbeatManager", e);
        }
    }

}
