package com.talbevex.airlink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Tells Qt whether Ethernet is connected, on each connectivity broadcast.
 */
public class EthernetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TransToQtPixmap.SendEthernetStateToQt(
                WifiReceiver.isConnected(context, ConnectivityManager.TYPE_ETHERNET));
    }
}
