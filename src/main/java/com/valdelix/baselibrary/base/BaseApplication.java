/*
 * The app's side of the drone link. onCreate opens the UDP control link (UDPService) to
 * PlayInfo.targetIpAddr:UDP_PORT and starts UdpHeartbeat, which also probes for the drone. The
 * drone counts as connected from its first answer (the model query getDrone() is sent then), and
 * as lost when it has not answered for LINK_TIMEOUT ms. In transMode 1 the TCP command link on
 * TCP_PORT runs with TcpHeartbeat while the drone is connected. The drone's remote buttons reach
 * the AnalysisListener on the main thread. It installs ThreadGroup for uncaught exceptions and
 * ends the app (exitApp) when ActivityLifecycleListener reports that the last screen has stopped.
 */
package com.valdelix.baselibrary.base;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import android.app.Activity;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.connect.UDPService;
import com.valdelix.baselibrary.listeners.ActivityLifecycleListener;
import com.valdelix.baselibrary.listeners.AnalysisListener;
import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.model.DroneEnum;
import com.valdelix.baselibrary.thread.TcpHeartbeat;
import com.valdelix.baselibrary.thread.UdpHeartbeat;
import com.valdelix.baselibrary.thread.UdpRequestVideo;
import com.valdelix.baselibrary.utils.AppUtils;
import com.valdelix.baselibrary.utils.LogRecordUtils;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.utils.NetworkTransportControl;
import com.valdelix.baselibrary.utils.ThreadGroup;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseApplication extends Application {

    /** The drone's UDP control port. */
    public static final int UDP_PORT = 8090;
    /** The drone's TCP port: the transMode 1 command link and the original photo. */
    public static final int TCP_PORT = 8888;
    /** The link counts as lost when the drone has not answered for this long (ms). */
    public static final int LINK_TIMEOUT = 3000;

    /** UDP commands the code does not give: record {0x0C, 1 start / 0 stop}, I-frame {0x0D}, country {0x0E, ASCII code}. */
    public static final byte CMD_RECORD = 0x0C;
    public static final byte CMD_I_FRAME = 0x0D;
    public static final byte CMD_COUNTRY = 0x0E;
    /** TCP commands, framed as the heartbeat: {0..9, cmd, cmd}. */
    public static final byte TCP_RECORD_START = 0x21;
    public static final byte TCP_RECORD_STOP = 0x22;
    /** From the drone: {0x5A, b} is a remote button, AnalysisListener.data(2000 + b) (0x08 photo .. 0x0B record stop). */
    public static final byte MSG_REMOTE_KEY = 0x5A;
    /** From the drone: its model, "drone" and a number in hex (the answer to 'B'). */
    public static final String MSG_MODEL = "drone";

    private static final int CHECK_LINK = 1;

    public static String SAVE_PATH;
    public static DroneEnum droneEnum;
    public static String countryCode;

    private static BaseApplication instance;
    private static volatile boolean deviceConnected;

    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return onLinkMessage(msg);
        }
    });
    private volatile UDPService udpService;
    private InetAddress droneAddress;
    private volatile long lastAnswer;
    private volatile AnalysisListener analysisListener;
    private volatile ExecutorService tcpExecutor;
    private Socket tcpSocket;
    private ActivityLifecycleListener lifecycleListener;

    public static BaseApplication getInstance() {
        return instance;
    }

    public static boolean isDeviceConnected() {
        return deviceConnected;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        AppUtils.init(this);
        if (ConfigureInfo.CAUGHT_EXCEPTION)
            Thread.setDefaultUncaughtExceptionHandler(new ThreadGroup());
        lifecycleListener = new ActivityLifecycleListener(handler);
        registerActivityLifecycleCallbacks(lifecycleListener);
        initMainSaveFilePath();
        openLink();
        if (ConfigureInfo.NETWORK_TRANSPORT_CONTROL)
            NetworkTransportControl.getInstance().bindProcessToWifi();
    }

    /** Called by Robolectric when a test ends: closes the link. */
    @Override
    public void onTerminate() {
        closeLink();
        super.onTerminate();
    }

    public void initMainSaveFilePath() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
        if (dir == null)
            dir = new File(getFilesDir(), Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        SAVE_PATH = dir.getAbsolutePath();
    }

    private void openLink() {
        try {
            droneAddress = InetAddress.getByName(PlayInfo.targetIpAddr);
        } catch (IOException e) {
            LogUtils.e(e);
        }
        udpService = new UDPService(handler);
        UdpHeartbeat.getInstance().setIpAddress(phoneIp());
        UdpHeartbeat.getInstance().start();
        handler.sendEmptyMessageDelayed(CHECK_LINK, 500);
    }

    private void closeLink() {
        handler.removeCallbacksAndMessages(null);
        UdpHeartbeat.getInstance().stop();
        UdpRequestVideo.getInstance().stop();
        closeTcp();
        UDPService service = udpService;
        udpService = null;
        if (service != null)
            service.close();
        deviceConnected = false;
    }

    /** The phone's address on the drone's network, as an Android WifiInfo int (low byte first). */
    private int phoneIp() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(droneAddress, UDP_PORT);
            byte[] a = socket.getLocalAddress().getAddress();
            return (a[0] & 0xFF) | (a[1] & 0xFF) << 8 | (a[2] & 0xFF) << 16 | (a[3] & 0xFF) << 24;
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean onLinkMessage(Message msg) {
        switch (msg.what) {
            case UDPService.UDP_RECEIVE_DATA:
                onDroneData((byte[]) msg.obj);
                break;
            case ActivityLifecycleListener.EXIT_APP:
                exitApp();
                break;
            case CHECK_LINK:
                if (deviceConnected && System.currentTimeMillis() - lastAnswer > LINK_TIMEOUT) {
                    deviceConnected = false;
                    LogUtils.i("drone link lost");
                    LogRecordUtils.addLog("drone link lost");
                    closeTcp();
                }
                handler.sendEmptyMessageDelayed(CHECK_LINK, 500);
                break;
        }
        return true;
    }

    private void onDroneData(byte[] data) {
        lastAnswer = System.currentTimeMillis();
        if (!deviceConnected) {
            deviceConnected = true;
            LogUtils.i("drone connected", PlayInfo.targetIpAddr);
            LogRecordUtils.addLog("drone connected " + PlayInfo.targetIpAddr);
            if (PlayInfo.transMode == 1)
                openTcp();
            getDrone();
        }
        String text = new String(data, StandardCharsets.US_ASCII);
        if (data.length == 2 && data[0] == MSG_REMOTE_KEY) {
            AnalysisListener listener = analysisListener;
            if (listener != null)
                listener.data(2000 + data[1], data);
        } else if (text.startsWith(MSG_MODEL)) {
            droneEnum = DroneEnum.valueByString(text.trim());
            LogUtils.i("drone model", text.trim(), droneEnum);
            LogRecordUtils.addLog("drone model " + text.trim() + " " + droneEnum);
        }
    }

    /** The model query, sent once the drone answers; the app's own application class sends it. */
    protected void getDrone() {
    }

    public void setAnalysisListener(AnalysisListener listener) {
        this.analysisListener = listener;
    }

    public void writeUDPCmd(byte[] data) {
        UDPService service = udpService;
        if (service != null)
            service.sendData(data, droneAddress, UDP_PORT);
    }

    public void restartUDP() {
        UDPService old = udpService;
        udpService = new UDPService(handler);
        if (old != null)
            old.close();
    }

    public void requestVideoData(boolean request) {
        if (request) {
            UdpRequestVideo.getInstance().setIpAddress(phoneIp());
            UdpRequestVideo.getInstance().start();
        } else {
            UdpRequestVideo.getInstance().stop();
        }
    }

    public void requestIFrame() {
        writeUDPCmd(new byte[]{CMD_I_FRAME});
    }

    public void setCountryCode(String id) {
        byte[] code = id.getBytes(StandardCharsets.US_ASCII);
        byte[] cmd = new byte[code.length + 1];
        cmd[0] = CMD_COUNTRY;
        System.arraycopy(code, 0, cmd, 1, code.length);
        writeUDPCmd(cmd);
        countryCode = id;
    }

    public void udpStartRecord() {
        writeUDPCmd(new byte[]{CMD_RECORD, 1});
    }

    public void udpStopRecord() {
        writeUDPCmd(new byte[]{CMD_RECORD, 0});
    }

    public void tcpStartRecord() {
        writeTCPCmd(tcpCmd(TCP_RECORD_START));
    }

    public void tcpStopRecord() {
        writeTCPCmd(tcpCmd(TCP_RECORD_STOP));
    }

    private static byte[] tcpCmd(byte cmd) {
        return new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, cmd, cmd};
    }

    private void openTcp() {
        tcpExecutor = Executors.newSingleThreadExecutor();
        TcpHeartbeat.getInstance().start();
    }

    private void closeTcp() {
        TcpHeartbeat.getInstance().stop();
        ExecutorService executor = tcpExecutor;
        tcpExecutor = null;
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    closeTcpSocket();
                }
            });
            executor.shutdown();
        }
    }

    private void closeTcpSocket() {
        if (tcpSocket != null) {
            try {
                tcpSocket.close();
            } catch (IOException ignored) {
            }
            tcpSocket = null;
        }
    }

    /** Sends on the TCP link's own thread, (re)connecting first when needed; dropped while no link runs. */
    public void writeTCPCmd(final byte[] data) {
        ExecutorService executor = tcpExecutor;
        if (executor == null)
            return;
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tcpSocket == null) {
                            tcpSocket = new Socket();
                            tcpSocket.connect(new InetSocketAddress(PlayInfo.targetIpAddr, TCP_PORT), 1000);
                            LogUtils.i("tcp link open");
                        }
                        tcpSocket.getOutputStream().write(data);
                    } catch (IOException e) {
                        LogUtils.e("tcp link", e.getMessage());
                        closeTcpSocket();
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
        }
    }

    /** Ends the app: closes its screens and the link, keeps the log and ends the process. */
    public void exitApp() {
        for (Activity activity : new ArrayList<>(lifecycleListener.getActivities()))
            activity.finish();
        closeLink();
        LogRecordUtils.addLog("exit");
        LogRecordUtils.save();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
