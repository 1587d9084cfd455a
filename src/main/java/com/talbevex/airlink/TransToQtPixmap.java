package com.talbevex.airlink;

/**
 * Hands things from Java to the Qt side, which implements these native methods.
 */
public class TransToQtPixmap {

    /** The path of the photo that the camera took. */
    public static native void OpenCameraGetImgPath(String path);

    /** The new display rotation (0 to 3). */
    public static native void SendDataToQt(int rotation);

    /** Whether Wi-Fi is now connected. */
    public static native void SendWifiStateToQt(boolean connected);

    /** Whether Ethernet is now connected. */
    public static native void SendEthernetStateToQt(boolean connected);
}
