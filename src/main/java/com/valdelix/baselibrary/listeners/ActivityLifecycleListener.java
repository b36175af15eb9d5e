/*
 * Listens to activity lifecycle callbacks to track which activities exist and how many are started
 * and not yet stopped. When that count falls to zero, it writes a marker to the log record, saves
 * it, and posts EXIT_APP to the handler after ConfigureInfo.exitAppDelayed milliseconds. Any later
 * onActivityStarted removes a pending EXIT_APP, so returning to the foreground before the delay
 * ends cancels it. What EXIT_APP triggers is up to the handler's owner.
 */
package com.valdelix.baselibrary.listeners;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.valdelix.baselibrary.model.ConfigureInfo;
import com.valdelix.baselibrary.utils.LogRecordUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleListener
        implements Application.ActivityLifecycleCallbacks {

    public static final int EXIT_APP = 1700001;
    private int activityCount = 0;
    private Handler handler;

    /**
     * Activities are added when created and removed when destroyed, so the list holds every
     * created activity that has not yet been destroyed.
     */
    private List<Activity> activities;

    public ActivityLifecycleListener(Handler h) {
        this.handler = h;
        activities = new ArrayList<>();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogRecordUtils.addLog("activityStarted:" + activity.getClass().getName());
        activityCount++;

        if (handler != null) {
            // Cancels an exit posted by an earlier drop to zero started activities.
            handler.removeMessages(EXIT_APP);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogRecordUtils.addLog("activityStopped:" + activity.getClass().getName());
        activityCount--;
        if (activityCount == 0) {
            LogRecordUtils.addLog("----Backstage----");
            LogRecordUtils.save();

            if (handler != null) {
                handler.sendEmptyMessageDelayed(EXIT_APP, ConfigureInfo.exitAppDelayed);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Returns the live list that the callbacks keep changing, not a copy.
     */
    public List<Activity> getActivities() {
        return activities;
    }
}
