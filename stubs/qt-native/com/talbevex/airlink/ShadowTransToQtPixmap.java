package com.talbevex.airlink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt C++ side of TransToQtPixmap's native methods: a Robolectric shadow that
 * keeps what Qt was handed.
 */
@Implements(TransToQtPixmap.class)
public class ShadowTransToQtPixmap {

    public static String imagePath;
    public static Integer rotation;
    public static Boolean wifiConnected;
    public static Boolean ethernetConnected;

    @Implementation
    protected static void OpenCameraGetImgPath(String path) {
        imagePath = path;
    }

    @Implementation
    protected static void SendDataToQt(int value) {
        rotation = value;
    }

    @Implementation
    protected static void SendWifiStateToQt(boolean connected) {
        wifiConnected = connected;
    }

    @Implementation
    protected static void SendEthernetStateToQt(boolean connected) {
        ethernetConnected = connected;
    }
}
