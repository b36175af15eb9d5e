/*
 * Static helpers over one stored Application: init() keeps it and captures the screen size, and
 * the other methods query its package, resources and flags. Every method except isChinese
 * dereferences the stored application, so init() must run first or they throw
 * NullPointerException. Package lookups catch their exceptions and fall back to an empty string,
 * or to null for the package name.
 */
package com.valdelix.baselibrary.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.Locale;

public class AppUtils {

    private static Application application;

    /**
     * These are a snapshot taken in init(). getWidthPixels() and getHeightPixels() instead read
     * the current metrics on each call, so the two can differ after a configuration change.
     */
    public static int WIDTH_PIXELS;
    public static int HEIGHT_PIXELS;


    public static void init(Application app){
        application = app;
        DisplayMetrics dm = application.getResources().getDisplayMetrics();
        WIDTH_PIXELS = dm.widthPixels;
        HEIGHT_PIXELS = dm.heightPixels;
    }

    public static boolean isChinese() {
        // Only the language code is matched, so any Chinese locale, for example zh_CN or zh_TW,
        // returns true.
        return Locale.getDefault().getLanguage().contains("zh");
    }

    public static boolean isDebug() {
        return (application.getApplicationInfo() != null &&
                (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }


    public static Context getApplicationContext() {
        return application.getApplicationContext();
    }

    public static String getVersionName() {
        String versionName = "";
        try {
            PackageManager manager = application.getPackageManager();
            PackageInfo info = manager.getPackageInfo(application.getPackageName(), 0);
            versionName = info.versionName;
            // A null or empty versionName yields "", and a NameNotFoundException also yields ""
            // through the initial value.
            if (TextUtils.isEmpty(versionName) || versionName.length() <= 0) {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    public static String getAppName() {
        try {
            PackageManager packageManager = application.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            // If the app has no label resource, labelRes is 0 and getString throws, which the
            // catch turns into "".
            int labelRes = packageInfo.applicationInfo.labelRes;
            return application.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取应用程序包名
     */
    public static String getApplicationId() {
        // Stays null if the lookup throws, unlike the "" fallback of the other lookups.
        String packageName = null;
        try {
            /**
             * 获取PackageManager的实例
             */
            PackageManager packageManager = application.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            /**
             * 获取包名
             */

            packageName = packInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }


    /**
     * 屏幕宽
     */
    public static int getWidthPixels() {
        return getApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 屏幕高
     */
    public static int getHeightPixels() {
        return getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }
}
