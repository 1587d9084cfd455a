/*
 * Checks screen casting end to end: a loopback ServerSocket plays the receiver that startRecord
 * connects to, and the capture permission answer is fed back to the activity. A rotation broadcast
 * is expected to resize ScreenCastService's capture and hand the rotation index to Qt.
 */
package com.talbevex.airlink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ScreenCastTest {

    @After
    public void stopRecord() {
        AirLinkAct.stopRecord(); // AirLinkAct's statics outlive the test
    }

    @Test
    public void startRecordConnectsAndRefusalOrStopRecordCloses() throws Exception {
        // Port 0 takes any free port; the 5-second timeouts make a missing connect or close fail
        // the test instead of hanging it.
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            AirLinkAct act = AirLinkStart.launch().get();
            AirLinkAct.startRecord("127.0.0.1", receiver.getLocalPort());
            // startRecord connects before the permission is answered; the permission request uses
            // code 1222.
            Socket connection = receiver.accept();
            connection.setSoTimeout(5000);
            ShadowActivity.IntentForResult ask = shadowOf(act).getNextStartedActivityForResult();
            assertEquals(1222, ask.requestCode);
            shadowOf(act).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
            // End of stream: refusing capture must close the connection.
            assertEquals(-1, connection.getInputStream().read());

            // stopRecord first, so the second start begins from a stopped state.
            AirLinkAct.stopRecord();
            AirLinkAct.startRecord("127.0.0.1", receiver.getLocalPort());
            connection = receiver.accept();
            connection.setSoTimeout(5000);
            ask = shadowOf(act).getNextStartedActivityForResult();
            shadowOf(act).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
            // After an accepted capture, stopRecord must close the connection.
            AirLinkAct.stopRecord();
            assertEquals(-1, connection.getInputStream().read());
        }
    }

    @Test
    public void rotationResizesTheCaptureAndReachesQt() {
        AirLinkStart.launch();
        // At 90 degrees the capture turns landscape, 1280 by 720, and Qt gets rotation 1.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(1280, AirLinkStart.service.width);
        assertEquals(720, AirLinkStart.service.height);
        assertEquals(Integer.valueOf(1), ShadowTransToQtPixmap.rotation);

        // At 180 degrees the width is still expected to be 1280, and Qt gets 2.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(1280, AirLinkStart.service.width);
        assertEquals(Integer.valueOf(2), ShadowTransToQtPixmap.rotation);
    }
}
