/*
 * Tries to start a Wi-Fi hotspot with a given name and pre-shared key. It switches Wi-Fi off
 * first, builds a WifiConfiguration, and calls the hidden setWifiApEnabled method through
 * reflection. Any failure is logged and reported as false.
 */
package com.valdelix.baselibrary.utils;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiUtils {
    public static boolean createHotspot(String ssid,String password,WifiManager wifiManager) {
        LogUtils.i(wifiManager.isWifiEnabled());
        if(wifiManager.isWifiEnabled()) //如果wifi打开就先关闭
            wifiManager.setWifiEnabled(false);
        //热点的配置类
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = password;
        // 4 为 WPA2_PSK 加密方式
        config.allowedKeyManagement.set(4);
        boolean flag=false;
        try {
            // 通过反射调用隐藏的 setWifiApEnabled 方法开启热点
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // The result is true only when the reflective call itself reports success. A missing
            // or refused method ends in the catch block and leaves flag false.
            boolean res = (Boolean) method.invoke(wifiManager, config, true);
            if (res) {
                flag=true;
            } else {
                LogUtils.i("创建失败");
            }
        }catch (Exception e){
            e.printStackTrace();
            LogUtils.i(e.toString()+"创建失败");
        }
        return flag;
    }
}
