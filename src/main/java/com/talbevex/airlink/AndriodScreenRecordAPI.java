package com.talbevex.airlink;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * 此类用于为底层提供Java方法调用入口
 */
public class AndriodScreenRecordAPI {

    private static final String TAG = AndriodScreenRecordAPI.class.getName();

    /**
     * Copies bufferLength bytes from the buffer's current position and advances it. Throws
     * BufferUnderflowException if fewer bytes remain.
     */
    public static void transScreenRecordByteArrayToQt(ByteBuffer buffer,int bufferLength){
        Log.i(TAG, "public static void transScreenRecordByteArrayToQt(ByteBuffer buffer);in func");
        byte[] bytes = new byte[bufferLength];
        buffer.get(bytes, 0, bytes.length);
        sendH264DataToQt(bytes);
        Log.i(TAG, "sendH264DataToQt(bytes);");
    }

    private static native void sendH264DataToQt(byte[] bs);
}
