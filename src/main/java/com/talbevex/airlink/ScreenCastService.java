/*
 * Runs a cast session in steps. setIp and setPort record the receiver, toReadyConnSocket opens the
 * TCP connection on a single worker thread, and onStartScreenCapture turns the capture permission
 * result into a MediaProjection whose virtual display draws into an H.264 encoder's input surface.
 * A dedicated thread drains the encoder and writes each buffer to the socket, which it shares with
 * the worker thread through a volatile field. onStopScreenCapture tears down in order: encoder
 * thread and encoder, then projection, then socket.
 */
package com.talbevex.airlink;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Captures the screen through a MediaProjection, encodes it as H.264 and writes the stream to a
 * TCP connection to the receiver. AirLinkAct binds it and reaches it through LocalBinder.
 */
public class ScreenCastService extends Service {

    private static final String TAG = ScreenCastService.class.getName();
    private static final String MIME_TYPE = "video/avc";

    /** Set by AirLinkAct.toSkipTransScreenCapture: while true, encoded frames are dropped. */
    static volatile boolean skipTrans = false;

    private final IBinder binder = new LocalBinder();
    // Connecting and closing run here, one after the other, off the main thread.
    private final ExecutorService socketExecutor = Executors.newSingleThreadExecutor();

    private String ip;
    private int port;
    /**
     * Written by the socket worker and read once per buffer by the encoder thread; null means
     * frames are dropped.
     */
    private volatile Socket socket;

    /**
     * Capture size in pixels, portrait by default; screenRotationChanged replaces them and
     * ScreenCastTest reads them.
     */
    int width = 720;
    int height = 1280;
    private MediaProjection mediaProjection;
    private MediaCodec encoder;
    private VirtualDisplay virtualDisplay;
    private Thread encoderThread;
    /**
     * Loop condition of the encoder thread, cleared by stopEncoding from another thread.
     */
    private volatile boolean encoding = false;

    public class LocalBinder extends Binder {
        public ScreenCastService getService() {
            return ScreenCastService.this;
        }

        public int add(int a, int b) {
            return a + b;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        onStopScreenCapture();
        // shutdown still runs the close that onStopScreenCapture just queued, then refuses new
        // tasks.
        socketExecutor.shutdown();
        super.onDestroy();
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void toReadyConnSocket() {
        // Copied now, so a later setIp or setPort does not change a connect already queued.
        final String targetIp = ip;
        final int targetPort = port;
        socketExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks on the worker thread until connected; on failure the field keeps its
                    // old value.
                    socket = new Socket(targetIp, targetPort);
                    Log.i(TAG, "connected to " + targetIp + ":" + targetPort);
                } catch (IOException e) {
                    Log.e(TAG, "connect to " + targetIp + ":" + targetPort + " failed", e);
                }
            }
        });
    }

    public void toBreakSocket() {
        socketExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Clears the field before closing, so the encoder thread sees null on its next
                // buffer; a write already under way may fail and is only logged.
                Socket s = socket;
                socket = null;
                if (s != null) {
                    try {
                        s.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void onStartScreenCapture(int resultCode, Intent data) {
        MediaProjectionManager manager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mediaProjection = manager.getMediaProjection(resultCode, data);
        // A null projection, as when the user refuses, leaves the encoder unstarted.
        if (mediaProjection == null) {
            Log.e(TAG, "no media projection");
            return;
        }
        startEncoding();
    }

    /**
     * Each step checks for null, so this can run when capture never started.
     */
    public void onStopScreenCapture() {
        stopEncoding();
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        toBreakSocket();
    }

    public void screenRotationChanged(int width, int height) {
        this.width = width;
        this.height = height;
        // While idle the new size only takes effect at the next startEncoding; while encoding, the
        // encoder and display are rebuilt at the new size.
        if (encoding) {
            stopEncoding();
            startEncoding();
        }
    }

    private void startEncoding() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // 4,000,000 bits per second at 30 frames per second, with a key frame every second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface is created after configure and before start, as MediaCodec
            // requires; the virtual display renders the screen into it at the capture size.
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG, width, height,
                    getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, encoder.createInputSurface(),
                    null, null);
            encoder.start();
        } catch (IOException e) {
            Log.e(TAG, "no H.264 encoder", e);
            // No thread starts and encoding stays false.
            return;
        }
        encoding = true;
        // The thread keeps this codec even if a restart replaces the encoder field.
        final MediaCodec codec = encoder;
        encoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drainEncoder(codec);
            }
        });
        encoderThread.start();
    }

    /** Writes each encoded buffer to the connection, in order, until encoding stops. */
    private void drainEncoder(MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (encoding) {
            // Waits at most 10,000 microseconds, so the loop rechecks encoding every 10 ms;
            // negative indexes (no buffer yet, format or buffer changes) are skipped.
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index < 0) {
                continue;
            }
            Socket s = socket;
            // Empty buffers, a missing connection and skipTrans all drop the frame but still
            // release the buffer below, so the encoder keeps getting output buffers back.
            if (s != null && info.size > 0 && !skipTrans) {
                ByteBuffer buffer = codec.getOutputBuffer(index);
                byte[] bytes = new byte[info.size];
                // Copies info.size bytes starting at info.offset; a failed write is logged and the
                // loop goes on to the next buffer.
                buffer.position(info.offset);
                buffer.get(bytes);
                try {
                    s.getOutputStream().write(bytes);
                } catch (IOException e) {
                    Log.e(TAG, "send failed", e);
                }
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    private void stopEncoding() {
        // The thread exits within one 10 ms wait and is joined before anything is released, so it
        // no longer touches the codec; the virtual display is released before the encoder it draws
        // into.
        encoding = false;
        if (encoderThread != null) {
            try {
                encoderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            encoderThread = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }
}
