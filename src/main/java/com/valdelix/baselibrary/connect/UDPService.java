/*
 * Wraps one UDP socket bound to a system-chosen local port, with two background threads started by
 * the constructor. Callers queue outgoing datagrams with sendData, and a send thread drains the
 * queue onto the socket. The receive thread posts each incoming datagram to the supplied Handler
 * as a byte array. close stops both loops through the shared volatile flags and closes the socket,
 * which also unblocks a pending receive.
 */
package com.valdelix.baselibrary.connect;

import android.os.Handler;
import android.os.Message;

import com.valdelix.baselibrary.utils.LogUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

public class UDPService {

    public final static int UDP_RECEIVE_DATA = 10001;
    public final static int UDP_SERVER_INIT = 10002;// SOCKET服务器初始化完成

    /**
     * This is read when each instance builds its queue, so a change affects only services created
     * afterwards.
     */
    public static int QUEUE_CAPACITY = 2 * 1024;

    private DatagramSocket mUDPSocket;

    private Handler callBackHandler;

    private ReceiveThread receiveThread;

    private SendThread sendThread;

    /**
     * These loop flags are written by close and read by the worker threads; volatile makes the
     * change visible across threads.
     */
    private volatile boolean receiveData = true;
    private volatile boolean sendData = true;

    private ArrayBlockingQueue<DatagramPacket> sendQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);

    /**
     * If the socket cannot be created, no thread is started and the service never sends or
     * receives.
     */
    public UDPService(Handler handler) {
        this.callBackHandler = handler;
        try {
            mUDPSocket = new DatagramSocket();
            receiveThread = new ReceiveThread();
            sendThread = new SendThread();
            receiveThread.start();
            sendThread.start();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void sendData(byte[] data, InetAddress address, int port) {
        if (sendQueue != null && address != null) {
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, address, port);
            // offer returns false without waiting when the queue already holds QUEUE_CAPACITY
            // packets, so the packet is dropped.
            sendQueue.offer(sendPacket);
        }
    }


    public void close() {
        receiveData = false;
        sendData = false;
        receiveThread = null;
        sendThread = null;
        if (sendQueue != null) {
            sendQueue.clear();
        }
        if (mUDPSocket != null) {
            mUDPSocket.close();
        }

    }

    class ReceiveThread extends Thread {

        public ReceiveThread() {
        }

        public void run() {
            byte[] receiveData = new byte[1024 * 256];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            if (callBackHandler != null) {
                // This is posted once, before the first receive, to tell the handler the socket is
                // ready.
                callBackHandler.sendEmptyMessage(UDP_SERVER_INIT);
            }
            // 任何异常（包括关闭socket）都会结束接收
            try {
                while (UDPService.this.receiveData) {
                    mUDPSocket.receive(receivePacket);
                    // One 256 KB buffer is reused for every datagram, so each payload is copied
                    // into an array of exactly its length before being posted.
                    byte newdata[] = new byte[receivePacket.getLength()];
                    System.arraycopy(receivePacket.getData(), 0, newdata, 0, newdata.length);
                    if (callBackHandler != null) {
                        Message message = new Message();
                        message.obj = newdata;
                        message.what = UDP_RECEIVE_DATA;
                        callBackHandler.sendMessage(message);
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
    }

    class SendThread extends Thread {

        public void run() {
            super.run();
            while (true) {
                if (!UDPService.this.sendData) {
                    return;
                }
                // An empty queue is polled every 10 ms rather than blocking, so the stop flag is
                // rechecked at least that often.
                if (sendQueue == null || sendQueue.size() <= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                try {
                    DatagramPacket datagramPacket = sendQueue.poll();
                    if (datagramPacket != null) {
                        mUDPSocket.send(datagramPacket);
                    }
                } catch (IOException e) {
                }
            }
        }
    }
}
