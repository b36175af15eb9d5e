/*
 * Smooths incoming video frames by buffering them and releasing one per tick. addData queues
 * packets and, once LIMIT_SIZE are buffered, starts a single-thread scheduler whose ShowRunnable
 * hands one packet per tick to RendererManager. The queue and the volatile started flag are shared
 * between the two threads. After several empty ticks the scheduler shuts itself down, and later
 * data restarts it.
 */
package com.valdelix.baselibrary.utils;

import com.valdelix.baselibrary.egl.manager.RendererManager;
import com.valdelix.baselibrary.model.DataPacket;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CacheFrameHandler {

    /**
     * The period is in microseconds: 33333 µs is about 33.3 ms, roughly 30 frames per second.
     */
    public static long DELAYED_TIME = 33333;
    public static int LIMIT_SIZE = 2;  //缓存数 >= LIMIT_SIZE 开始播放
    public static long RESTART_COUNT = 3;  //初始化标志位 > RESTART_COUNT 并且正在播放，则停止播放，重新缓存
    public static int MAX_SIZE = LIMIT_SIZE + 10; //最大缓存数

    public final ArrayBlockingQueue<DataPacket> dataQueue = new ArrayBlockingQueue<>(50);

    private int restartCount;

    private ScheduledExecutorService scheduledExecutorService;

    private volatile boolean started = false;

    public CacheFrameHandler() {
        MAX_SIZE = LIMIT_SIZE + 10;
    }


    public void addData(DataPacket dataPacket) {
        if (dataQueue.size() >= LIMIT_SIZE) {
            // Older packets are rendered at once rather than discarded. With 5 queued, three go to
            // setFrameBuffer and two remain, then the new one makes three.
            while (dataQueue.size() > LIMIT_SIZE) { //只保留 LIMIT_SIZE 帧
                DataPacket packet = dataQueue.poll();
                RendererManager.getInstance().setFrameBuffer(packet);
            }
            if (!started) {
                started = true;
                scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                scheduledExecutorService.scheduleAtFixedRate(new ShowRunnable(), 0, DELAYED_TIME, TimeUnit.MICROSECONDS);
            }
        }
        dataQueue.offer(dataPacket);
    }


    public void release() {
        dataQueue.clear();
    }

    public int getQueueSize() {
        return dataQueue.size();
    }


    private class ShowRunnable implements Runnable {
        @Override
        public void run() {
            DataPacket dataPacket = dataQueue.poll();

            if (dataPacket != null) {
                RendererManager.getInstance().setFrameBuffer(dataPacket);
                restartCount = 0;
            } else {
                if (dataQueue.size() == 0) {
                    restartCount++;
                    // With RESTART_COUNT at 3, the fourth empty tick in a row shuts the scheduler
                    // down. addData restarts it only once LIMIT_SIZE packets have built up.
                    if (restartCount > RESTART_COUNT) {
                        if (started) {
                            scheduledExecutorService.shutdown();
                            started = false;
                        }
                    }
                }
            }

        }
    }

}
