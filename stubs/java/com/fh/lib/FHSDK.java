/*
 * Stand-in for the video SDK's player (outside code with native parts, not on Maven Central).
 * startPlay connects to the drone's video over TCP (PlayInfo.targetIpAddr:VIDEO_PORT), asks for
 * frames ('Y' = planar I420, or 'J' = JPEG for udpDevType 10/11, then the wanted width and height
 * as two big-endian ints) and reads frames (width, height, length as big-endian ints, then the
 * bytes). Each frame goes to the callbacks on the player's own thread: update(w, h) then
 * update(yuv), or StreamDataCallBack for JPEG frames; cb_data(4) asks for an I-frame when the
 * stream starts and cb_data(5) follows the first frame, then a frame each second (a screen opened
 * while the video runs hears it too). It reconnects until stopPlay. Once setPlayInfo has handed
 * it a playType other than 0, it plays PlayInfo.pbRecFilePath instead (LocalPlayer).
 */
package com.fh.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FHSDK {

    /** The drone's video port (TCP). */
    public static final int VIDEO_PORT = 8889;

    public static long handle;

    private static long nextHandle = 1;
    private static final Map<Long, Player> players = new ConcurrentHashMap<>();

    public static synchronized long createPlayHandle() {
        long h = nextHandle++;
        players.put(h, new Player());
        return h;
    }

    /** Hands the player PlayInfo's settings: a playType other than 0 plays pbRecFilePath (LocalPlayer). */
    public static int setPlayInfo(long handle, PlayInfo playInfo) {
        Player p = players.get(handle);
        if (p == null)
            return -1;
        p.localFile = PlayInfo.playType != 0 ? PlayInfo.pbRecFilePath : null;
        return 0;
    }

    public static int registerNotifyCallBack(long handle, Define.CbDataInterface callBack) {
        Player p = players.get(handle);
        if (p == null)
            return -1;
        p.notify = callBack;
        return 0;
    }

    public static int registerUpdateCallBack(long handle, Define.YUVDataCallBackInterface callBack) {
        Player p = players.get(handle);
        if (p == null)
            return -1;
        p.update = callBack;
        return 0;
    }

    public static int registerStreamDataCallBack(long handle, Define.StreamDataCallBackInterface callBack) {
        Player p = players.get(handle);
        if (p == null)
            return -1;
        p.stream = callBack;
        return 0;
    }

    public static int unRegisterNotifyCallBack(long handle) {
        return registerNotifyCallBack(handle, null);
    }

    public static int unRegisterUpdateCallBack(long handle) {
        return registerUpdateCallBack(handle, null);
    }

    public static int unRegisterStreamDataCallBack(long handle) {
        return registerStreamDataCallBack(handle, null);
    }

    public static int startPlay(long handle) {
        Player p = players.get(handle);
        if (p == null || p.thread != null)
            return -1;
        p.thread = new Thread(p, "FHSDK-play-" + handle);
        p.thread.setDaemon(true);
        p.thread.start();
        return 0;
    }

    public static int stopPlay(long handle) {
        Player p = players.get(handle);
        if (p == null)
            return -1;
        p.stop();
        return 0;
    }

    public static int cleanPlayHandle(long handle) {
        Player p = players.remove(handle);
        if (p != null)
            p.stop();
        return 0;
    }

    /** The time stamp of the last frame played (ms). */
    public static long getCurrentPts(long handle) {
        Player p = players.get(handle);
        return p == null ? 0 : p.pts;
    }

    static class Player implements Runnable {
        volatile Define.CbDataInterface notify;
        volatile Define.YUVDataCallBackInterface update;
        volatile Define.StreamDataCallBackInterface stream;
        volatile Thread thread;
        volatile boolean stopped;
        volatile Socket socket;
        volatile long pts;
        volatile String localFile;

        void stop() {
            stopped = true;
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void run() {
            while (!stopped) {
                if (localFile != null) {
                    LocalPlayer.play(this, localFile);
                    return;
                }
                try (Socket s = new Socket()) {
                    socket = s;
                    if (stopped)
                        return;
                    s.connect(new InetSocketAddress(PlayInfo.targetIpAddr, VIDEO_PORT), 1000);
                    play(s);
                } catch (IOException e) {
                    // the drone is not there (yet): try again
                }
                socket = null;
                sleep(500);
            }
        }

        private void play(Socket s) throws IOException {
            boolean jpeg = PlayInfo.udpDevType == 10 || PlayInfo.udpDevType == 11;
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeByte(jpeg ? 'J' : 'Y');
            out.writeInt(PlayInfo.frameWidth);
            out.writeInt(PlayInfo.frameHeight);
            out.flush();
            notifyApp(4);
            DataInputStream in = new DataInputStream(s.getInputStream());
            int width = -1, height = -1;
            long start = System.nanoTime();
            long notice = 0; // the pts at which cb_data(5) is sent next
            while (!stopped && localFile == null) {
                int w = in.readInt(), h = in.readInt(), len = in.readInt();
                byte[] data = new byte[len];
                in.readFully(data);
                pts = (System.nanoTime() - start) / 1000000;
                if (jpeg) {
                    Define.StreamDataCallBackInterface cb = stream;
                    if (cb != null)
                        cb.StreamDataCallBack(0, 0, new Define().new FrameHead(), data, len);
                } else {
                    Define.YUVDataCallBackInterface cb = update;
                    if (cb != null) {
                        if (w != width || h != height)
                            cb.update(w, h);
                        width = w;
                        height = h;
                        cb.update(data);
                    }
                }
                if (pts >= notice) {
                    notice = pts + 1000;
                    notifyApp(5);
                }
            }
        }

        void notifyApp(int type) {
            Define.CbDataInterface cb = notify;
            if (cb != null)
                cb.cb_data(type, null, 0);
        }

        static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
