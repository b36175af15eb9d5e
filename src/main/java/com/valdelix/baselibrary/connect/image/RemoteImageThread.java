/*
 * Fetches one photo for a capture, falling back to the local screenshot. run reports onStart,
 * picks a SaveType, and then either saves the screenshot at once, connects and sends a request
 * without reading a reply, or connects, requests and reads the full image. Connection state, the
 * partly built image and its lengths live in fields shared by connectSocket, readRemoteImage and
 * close. The IOException and malformed-data paths call saveScreenshotsBitmap and close, so the
 * listener still gets a picture.
 */
package com.valdelix.baselibrary.connect.image;

import android.graphics.Bitmap;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseApplication;
import com.valdelix.baselibrary.listeners.onRemotePicturesListener;
import com.valdelix.baselibrary.utils.LogUtils;
import com.bravetra.utils.ObjectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class RemoteImageThread implements Runnable {

    private String mSavePath;

    private Bitmap mScreenshotsBitmap;

    private onRemotePicturesListener onRemotePicturesListener;

    private Socket mSocket;

    private InputStream inputStream;

    private OutputStream outputStream;

    /**
     * Start times of the connect and read phases, used only to log elapsed milliseconds.
     */
    private long connectTime;

    private long readTime;

    /**
     * Buffer of sumLength bytes allocated from the header; nowLength counts the bytes copied into
     * it so far.
     */
    private byte[] imageByte;

    private int nowLength;

    private int sumLength;

    /**
     * Timeouts in milliseconds for connect and for each blocking read; init may raise the read
     * timeout.
     */
    private int delayTimeConnect = 3000;

    private int delayTimeRead = 3000;

    public RemoteImageThread() {
        init();
    }

    public void start() {
        new Thread(this, this.getClass().getSimpleName()).start();
    }

    public void init() {
        // Listed device types and ids get a 6000 ms read timeout instead of 3000; others keep the
        // default.
        if (PlayInfo.deviceType == PlayInfo.DeviceType.FH8856_8812cu_4000_1280 ||
                PlayInfo.deviceType == PlayInfo.DeviceType.Mr100_ssv6x5x_4000_2048 ||
                PlayInfo.deviceType == PlayInfo.DeviceType.Mr100_ssv6x5x_4000_1920 ||
                PlayInfo.deviceType == PlayInfo.DeviceType.Mr100_ssv6x5x_4000_1280 ||
                PlayInfo.deviceType == PlayInfo.DeviceType.Mr100_8801_4000_2048 ||
                PlayInfo.deviceType == PlayInfo.DeviceType.Mr100_8801_4000_1920 ||
                PlayInfo.deviceType == PlayInfo.DeviceType.Mr100_8801_4000_1280
                || PlayInfo.deviceType == PlayInfo.DeviceType.HI25K || PlayInfo.deviceType == PlayInfo.DeviceType.HI4K
                || PlayInfo.deviceId == 3 || PlayInfo.deviceId == 6
                || PlayInfo.deviceId == 10 || PlayInfo.deviceId == 17
                || PlayInfo.deviceId == 41) {
            delayTimeRead = 6000;
        }
    }

    private void connectSocket() {
        try {
            mSocket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(PlayInfo.targetIpAddr, BaseApplication.TCP_PORT);
            connectTime = System.currentTimeMillis();
            LogUtils.d("开始连接socket", PlayInfo.targetIpAddr, BaseApplication.TCP_PORT);
            mSocket.connect(socketAddress, delayTimeConnect);
            // With the read timeout set, a read that waits longer throws SocketTimeoutException,
            // an IOException handled in readRemoteImage.
            mSocket.setSoTimeout(delayTimeRead);
            inputStream = mSocket.getInputStream();
            outputStream = mSocket.getOutputStream();
            // Chooses the request: one exact firVersion on UDP_1080 sends remote16, UDP_1080 with
            // firmwareVer at or after V3.1.6 sends remote17, and every other device sends remote.
            if (PlayInfo.firVersion.equals("V3.6.1") && PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080) {
                outputStream.write(RemoteImageHelper.remote16());
            } else if (compareVersion("V3.1.6", PlayInfo.firmwareVer) <= 0
                    && PlayInfo.deviceType == PlayInfo.DeviceType.UDP_1080) {
                outputStream.write(RemoteImageHelper.remote17());
            } else {
                outputStream.write(RemoteImageHelper.remote());
            }
            LogUtils.d("获取原图-连接状态", mSocket.isConnected());
        } catch (IOException e) {
            // On failure the screenshot is saved here and close nulls mSocket, so run's later
            // checks see no socket and do not save again.
            LogUtils.e("获取原图-连接Socket失败 " + (System.currentTimeMillis() - connectTime));
            e.printStackTrace();
            saveScreenshotsBitmap();
            close();
        }
    }

    /**
     * 按数字逐段比较固件版本（V3.1.10 在 V3.1.6 之后）
     */
    private static int compareVersion(String a, String b) {
        // Characters other than digits and dots are stripped before splitting, so V3.1.10 becomes
        // the parts 3, 1 and 10.
        String[] x = a.replaceAll("[^0-9.]", "").split("\\."), y = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < x.length && i < y.length; i++) {
            if (!x[i].equals(y[i])) {
                // Parts compare first by digit count, then as text. For V3.1.6 against V3.1.10,
                // the third parts 6 and 10 differ in length, giving 1 - 2 = -1, so a is earlier.
                // When one list is a prefix of the other, the longer one counts as later.
                return x[i].length() != y[i].length() ? x[i].length() - y[i].length() : x[i].compareTo(y[i]);
            }
        }
        return x.length - y.length;
    }

    private void readRemoteImage() {
        if (mSocket == null || inputStream == null) {
            return;
        }
        readTime = System.currentTimeMillis();
        LogUtils.d("开始读取数据");
        try {
            byte[] tempbuffer;
            byte[] buffer = new byte[1024 * 1024];
            int mlength = 0;
            // Each chunk is copied out of the 1 MB buffer, then treated either as a header that
            // starts a new image or as a continuation appended at nowLength.
            while ((mlength = inputStream.read(buffer, 0, buffer.length)) != -1) {
                tempbuffer = new byte[mlength];
                System.arraycopy(buffer, 0, tempbuffer, 0, tempbuffer.length);
                // 以0xff 0xff开头的包为包头，后4字节为图片总长度
                if (tempbuffer.length < 6 || tempbuffer[0] != (byte) 0xff || tempbuffer[1] != (byte) 0xff) {
                    // A continuation before any header, or one that would run past the end of
                    // imageByte, aborts. For example, with sumLength 1000 and nowLength 900, a
                    // 150-byte chunk exceeds the 100 bytes left.
                    if (imageByte == null || tempbuffer.length > imageByte.length - nowLength) {
                        LogUtils.d("数据异常");
                        saveScreenshotsBitmap();
                        close();
                        break;
                    }
                    System.arraycopy(tempbuffer, 0, imageByte, nowLength, tempbuffer.length);
                    nowLength += mlength;
                } else {
                    sumLength = ObjectUtils.bytesToInt2(new byte[]{tempbuffer[2], tempbuffer[3],
                            tempbuffer[4], tempbuffer[5]});
                    // A negative length, or a first chunk already longer than the announced image,
                    // is rejected before allocation.
                    if (sumLength < 0 || tempbuffer.length - 6 > sumLength) {
                        LogUtils.d("数据异常");
                        saveScreenshotsBitmap();
                        close();
                        break;
                    }
                    imageByte = new byte[sumLength];
                    if (buffer.length > 6) {
                        System.arraycopy(tempbuffer, 6, imageByte, 0, tempbuffer.length - 6);
                        nowLength = tempbuffer.length - 6;
                    }
                }
                LogUtils.d("正在取原图", sumLength, nowLength);
                if (onRemotePicturesListener != null) {
                    // Progress is the percentage received; for example, 512 of 2048 bytes gives
                    // 25.
                    float progress = (float) nowLength / (float) sumLength;
                    onRemotePicturesListener.onProgress((int) (progress * 100));
                }
                // Completion is detected by exact length. Breaking here leaves mlength positive,
                // so the end-of-stream check below does not also save the screenshot.
                if (nowLength == sumLength) {
                    if (onRemotePicturesListener != null) {
                        LogUtils.d("取原图成功");
                        onRemotePicturesListener.onSuccess(imageByte, mSavePath);
                    }
                    close();
                    break;
                }
            }
            // 未收完整张图连接就已断开：改存截图
            if (mlength == -1) {
                saveScreenshotsBitmap();
            }
            close();
            LogUtils.d("读取原图结束", System.currentTimeMillis() - readTime);
        } catch (IOException e) {
            LogUtils.e("读取原图失败 " + (System.currentTimeMillis() - readTime));
            e.printStackTrace();
            saveScreenshotsBitmap();
            close();
        }
    }

    /**
     * Null checks let this run more than once, as the read path does; it also drops the partial
     * image, so the next capture starts from empty.
     */
    public void close() {
        imageByte = null;
        nowLength = 0;
        sumLength = 0;
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
        if (onRemotePicturesListener != null) {
            onRemotePicturesListener.onStart(mScreenshotsBitmap);
        }
        RemoteImageHelper.SaveType mSaveType = RemoteImageHelper.getDefaultSaveType();
        // LOCAL_REMOTE only sends the request over a fresh connection; no reply is read, and the
        // screenshot is saved locally.
        if (mSaveType == RemoteImageHelper.SaveType.LOCAL_REMOTE) {
            connectSocket();
            // 连接失败时connectSocket已存过截图
            if (mSocket != null) {
                close();
                saveScreenshotsBitmap();
            }
        } else if (mSaveType == RemoteImageHelper.SaveType.LOCAL_REMOTE_ORIGINAL) {
            connectSocket();
            // readRemoteImage returns at once when connectSocket failed, because the failed
            // connection already saved the screenshot.
            readRemoteImage();
        } else {
            saveScreenshotsBitmap();
        }
    }

    private void saveScreenshotsBitmap() {
        if (onRemotePicturesListener != null) {
            onRemotePicturesListener.onScreenshots(mScreenshotsBitmap, mSavePath);
        }
    }

    public void setSavePath(String mSavePath) {
        this.mSavePath = mSavePath;
    }

    public void setScreenshotsBitmap(Bitmap mScreenshotsBitmap) {
        this.mScreenshotsBitmap = mScreenshotsBitmap;
    }

    public void setOnRemotePicturesListener(com.valdelix.baselibrary.listeners.onRemotePicturesListener onRemotePicturesListener) {
        this.onRemotePicturesListener = onRemotePicturesListener;
    }
}
