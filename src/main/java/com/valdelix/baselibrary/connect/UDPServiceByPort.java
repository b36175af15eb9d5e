/*
 * Listens for UDP datagrams on a caller-given port through a blocking DatagramChannel and hands
 * each payload to a Handler as a byte array tagged UDP_RECEIVE_DATA. The constructor binds and
 * starts the receive thread. close interrupts the thread and closes the channel, and it also
 * undoes a failed bind.
 */
package com.valdelix.baselibrary.connect;

import android.os.Handler;
import android.os.Message;

import com.valdelix.baselibrary.utils.LogUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class UDPServiceByPort {

    public final static int UDP_RECEIVE_DATA = 20001;

    private DatagramChannel channel;

    private Handler callBackHandler;

    private ReceiveThread receiveThread;


    public UDPServiceByPort(Handler handler, int port) {
        this.callBackHandler = handler;
        try {
            channel = DatagramChannel.open();
            // Binding to an address with only a port listens on every local address; a port
            // already in use makes this throw, and the constructor then cleans up.
            channel.socket().bind(new InetSocketAddress(port));
            receiveThread = new ReceiveThread();
            receiveThread.start();
        } catch (IOException e) {
            e.printStackTrace();
            close();
        }
    }


    public void close() {
        try {
            if (receiveThread != null) {
                receiveThread.interrupt();
                receiveThread = null;
            }
            if (channel != null) {
                channel.close();
                channel = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class ReceiveThread extends Thread {

        public ReceiveThread() {
        }

        public void run() {
            final int BUF_SIZE = 10240;    // Accept datagram packet
            ByteBuffer packet = ByteBuffer.allocate(BUF_SIZE);
            try {
                // Interrupting this thread while it is blocked in receive closes the channel and
                // throws, which ends the loop through the catch.
                while (!isInterrupted()) {
                    //先清空packet里面的数据
                    ((Buffer) packet).clear();
                    channel.receive(packet);
                    ((Buffer) packet).flip();
                    // After flip the limit equals the bytes just received; a datagram larger than
                    // 10240 bytes is cut to the buffer size, and the channel discards the rest.
                    final int len = packet.limit();
                    byte[] data = new byte[len];
                    packet.get(data, 0, len);
                    if (callBackHandler != null) {
                        Message message = new Message();
                        message.obj = data;
                        message.what = UDP_RECEIVE_DATA;
                        callBackHandler.sendMessage(message);
                    }
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
    }
}
