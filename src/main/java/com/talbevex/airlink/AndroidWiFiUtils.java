/*
 * Reports whether Wi-Fi is switched on by asking the system WifiManager, which is looked up once,
 * through the application context, at construction.
 */
package com.talbevex.airlink;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi state, from WifiManager.
 */
public class AndroidWiFiUtils {

    private final WifiManager wifiManager;

    public AndroidWiFiUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }
}
