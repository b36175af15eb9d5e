/*
 * Watches GPS fixes and reports when the device's reverse-geocoded country differs from an
 * expected country code. The constructor lowercases the code and registers this object for GPS
 * updates straight away. Each fix is looked up through ReverseGeocodingUtils and compared in
 * lowercase, and a mismatch goes to the listener. Updates are then removed whatever the result.
 * The listener is set separately after construction, so it should be attached before the first fix
 * arrives.
 */
package com.galvovo.geocodinglibrary.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.galvovo.geocodinglibrary.model.Country;

public class CountrySettingUtils implements LocationListener {

    private LocationManager locationManager;
    private Context context;
    private String countryCode;
    /**
     * May be null; a mismatch seen while no listener is set is simply dropped.
     */
    private DissimilarityListener dissimilarityListener;

    public void setDissimilarityListener(DissimilarityListener dissimilarityListener) {
        this.dissimilarityListener = dissimilarityListener;
    }

    /**
     * 需要依附 GPS模块使用
     * @param context
     * @param countryCode 需要检查的国家码
     * @throws SecurityException
     */
    public CountrySettingUtils(Context context, String countryCode) throws SecurityException {
        this.context = context;
        // A null countryCode throws NullPointerException here; lowercasing lets an expected "US"
        // match a looked-up "us".
        this.countryCode = countryCode.toLowerCase();

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            throw new SecurityException("该设备没有GPS模块");
        // Zero minimum time and distance ask for every GPS fix; the call can throw
        // SecurityException when location permission has not been granted.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {

        Country country = ReverseGeocodingUtils.getCountry(context, location);
        // When getCountry returns null the code stays null and no callback fires.
        String countryCode = country == null ? null : country.getId().toLowerCase();
        if (countryCode != null && !this.countryCode.equals(countryCode) && dissimilarityListener != null){
            dissimilarityListener.onDissimilarity(countryCode);
        }
        // Removal runs whether or not a mismatch was found, so later fixes are not checked by this
        // instance.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    public interface DissimilarityListener{

        void onDissimilarity(String countryCode);
    }
}
