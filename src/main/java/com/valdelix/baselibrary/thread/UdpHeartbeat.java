/*
 * Sends a 5-byte UDP heartbeat through BaseApplication once per second on a java.util.Timer, from
 * a singleton. setIpAddress fills the buffer with a leading 0x09 byte and four address bytes. Each
 * tick reads the same static array, so a later setIpAddress changes the next packets without a
 * restart.
 */
package com.valdelix.baselibrary.thread;

import com.valdelix.baselibrary.base.BaseApplication;
import com.bravetra.utils.ObjectUtils;

import java.util.Timer;
import java.util.TimerTask;

public class UdpHeartbeat {

    private static byte[] sendData = new byte[5];
    private static UdpHeartbeat instance;

    private Timer timer;

    private UdpHeartbeat() {
    }

    public void start() {
        if (timer != null) {
            timer.cancel();
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                BaseApplication.getInstance().writeUDPCmd(sendData);
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 0, 1000);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }


    public void setIpAddress(int ip) {
        sendData[0] = 0x09;
        byte[] ipBytes = ObjectUtils.intToByte(ip);
        // intToByte must return at least four bytes, or arraycopy throws.
        System.arraycopy(ipBytes, 0, sendData, 1, 4);

    }


    public static UdpHeartbeat getInstance() {
        if (instance == null) {
            instance = new UdpHeartbeat();
        }
        return instance;
    }


}
