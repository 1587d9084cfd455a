package com.talbevex.airlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells Qt whether Wi-Fi is connected, on each Wi-Fi broadcast.
 */
public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TransToQtPixmap.SendWifiStateToQt(isConnected(context, ConnectivityManager.TYPE_WIFI));
    }

    /** A network type that the device lacks has no NetworkInfo, which counts as not connected. */
    static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }
}
