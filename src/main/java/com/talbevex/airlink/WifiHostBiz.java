package com.talbevex.airlink;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

/**
 * The device's Wi-Fi hotspot.
 */
public class WifiHostBiz {

    private final WifiManager wifiManager;

    public WifiHostBiz(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * WifiManager.isWifiApEnabled is not public API, so it is reached by reflection. Any failure
     * answers false.
     */
    public boolean isWifiApEnabled() {
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
