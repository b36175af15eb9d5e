/*
 * Sends a fixed TCP heartbeat through BaseApplication on a java.util.Timer. It sends eleven times,
 * 100 ms apart, and then the task reschedules itself to a 1500 ms period until stop() is called.
 * start(), stop() and the task all lock the singleton's monitor, and sendCount decides which
 * period start() picks.
 */
package com.valdelix.baselibrary.thread;

import com.valdelix.baselibrary.base.BaseApplication;

import java.util.Timer;
import java.util.TimerTask;

public class TcpHeartbeat {

    private static byte[] SEND_DATA = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 37,37};

    private static TcpHeartbeat instance;

    private Timer timer;
    private int sendCount;

    private TcpHeartbeat() {
    }

    public synchronized void start() {
        if (timer != null) {
            timer.cancel();
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                BaseApplication.getInstance().writeTCPCmd(SEND_DATA);
                // 与stop()互斥：stop之后不再换成慢速定时器
                synchronized (TcpHeartbeat.this) {
                    // Trace from sendCount 0: runs 1 to 10 raise it to 10. Run 11 sends, sets it
                    // to 11 and calls start(), which cancels this timer and schedules the 1500 ms
                    // one. At 11 neither branch runs again.
                    if (sendCount < 10) {
                        sendCount++;
                    } else if (sendCount == 10) {
                        sendCount++;
                        start();
                    }
                }
            }
        };
        timer = new Timer();
        if (sendCount < 10) {
            timer.schedule(timerTask, 0, 100);
        } else {
            timer.schedule(timerTask, 0, 1500);
        }
    }


    public synchronized void stop() {
        // Resetting to 0 makes the next start() begin at the fast rate again.
        sendCount = 0;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    public static TcpHeartbeat getInstance() {
        if (instance == null) {
            instance = new TcpHeartbeat();
        }
        return instance;
    }
}
