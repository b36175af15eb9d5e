/*
 * Lazily created singleton that asks the system for an internet-capable wifi network and routes
 * the whole process through it while that network exists. bindProcessToWifi registers the request.
 * The callback binds the process in onAvailable, records the result in both logs and restarts UDP
 * through the application, then unbinds in onLost.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.valdelix.baselibrary.base.BaseApplication;

/**
 * Binds the process's socket traffic to wifi once a wifi network becomes available.
 */

public class NetworkTransportControl {

    private static NetworkTransportControl INSTANCE;
    private final ConnectivityManager connectivityManager;
    /**
     * bindProcessToNetwork exists only from API 23, so older devices make no request at all.
     */
    private static final int TARGET_VERSION = Build.VERSION_CODES.M;


    private NetworkTransportControl(){
        connectivityManager = (ConnectivityManager) AppUtils.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    public static NetworkTransportControl getInstance(){
        if(INSTANCE == null){
            INSTANCE = new NetworkTransportControl();
        }
        return INSTANCE;
    }

    public void bindProcessToWifi() {
        if (Build.VERSION.SDK_INT >= TARGET_VERSION) {

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest request = builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

            // Each call registers a further request with its own callback.
            connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // The result is only logged; UDP is restarted even when binding returns false.
                    boolean result = connectivityManager.bindProcessToNetwork(network);
                    LogUtils.i("wifi onAvailable", result);
                    LogRecordUtils.addLog("wifi onAvailable " + result);
                    BaseApplication.getInstance().restartUDP();
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    LogUtils.i("wifi onLost");
                    LogRecordUtils.addLog("wifi onLost");
                    // Passing null clears the binding, so traffic falls back to the default
                    // network.
                    connectivityManager.bindProcessToNetwork(null);
                }
            });

        }
    }


}
