package com.talbevex.airlink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Qt C++ side of AndriodScreenRecordAPI.sendH264DataToQt: a Robolectric shadow
 * that keeps the bytes Qt was handed.
 */
@Implements(AndriodScreenRecordAPI.class)
public class ShadowAndriodScreenRecordAPI {

    public static byte[] h264Data;

    @Implementation
    protected static void sendH264DataToQt(byte[] bs) {
        h264Data = bs;
    }
}
