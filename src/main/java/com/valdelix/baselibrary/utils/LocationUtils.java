/*
 * Wraps the system LocationManager to get the last known fix, start or stop location updates, and
 * compute great-circle distances.
 */
package com.valdelix.baselibrary.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;

/**
 * Description : 定位工具
 */
public class LocationUtils {

    private final LocationManager locationManager;
    /**
     * Equatorial Earth radius in metres, the WGS-84 value.
     */
    private static final double EARTH_RADIUS = 6378137.0;


    public LocationUtils(Context context) {
        // 获取系统服务
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    }

    /**
     * Returns the first non-null last-known fix from the enabled providers, in the order
     * getProviders lists them, or null if none has one.
     */
    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation() {
        // 这里还有隐患, Provider没有数据，定位出来也是空，有点BUG
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {// 从所有Provider中获取Location,有就跳出
            Location l = locationManager.getLastKnownLocation(provider);
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    @SuppressLint("MissingPermission")
    public void setLocationListener(LocationListener locationListener) {
        // Defaults to GPS updates at most every 1000 ms, with no minimum movement.
        this.setLocationListener(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    @SuppressLint("MissingPermission")
    public void setLocationListener(String provider, long minTime, float minDistance,
                                    LocationListener locationListener) {
        locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
    }

    public void removeLocationListener(LocationListener locationListener) {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * 通过经纬度获取距离(单位：米)
     *
     * @param startLng 起点经度
     * @param startLat 起点纬度
     * @param endLng   终点经度
     * @param endLat   终点纬度
     */
    public static double getDistance(double startLng, double startLat, double endLng,
                                     double endLat) {
        double radLat1 = rad(startLat);
        double radLat2 = rad(endLat);
        double latDifference = radLat1 - radLat2;
        double lngDifference = rad(startLng) - rad(endLng);

        // Haversine formula for the central angle between the points, in radians. Example: one
        // degree of latitude at the same longitude gives about 0.0174533 rad, which is 111319.49 m
        // after scaling by the radius.
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(latDifference / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(lngDifference / 2), 2)));
        distance = distance * EARTH_RADIUS;
        // Rounds to four decimals: 1234.56789 becomes 12345678.9, then rounds to 12345679, then
        // gives 1234.5679.
        distance = Math.round(distance * 10000) / 10000.0;
        return distance;
    }

    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

}
