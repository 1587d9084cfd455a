/*
 * Exercises AirLinkAct's static entry points under Robolectric, each test first launching the
 * activity through AirLinkStart with ScreenCastService bound. System state is arranged through
 * Robolectric shadows before each call, and anything meant for Qt is read back from the static
 * fields of ShadowTransToQtPixmap and ShadowAndriodScreenRecordAPI. The tests cover lifecycle and
 * receivers, toasts, notifications and task moves, identity and display scaling, outgoing intents,
 * files and the camera round trip, H.264 bytes, album summaries and network state.
 */
package com.talbevex.airlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AirLinkActTest {

    /**
     * A launch must leave portrait orientation, keep-screen-on, a configuration-change receiver
     * and exactly one bound service, and destroy must undo the binding and every receiver.
     */
    @Test
    public void startBindsTheServiceAndDestroyReleasesAll() {
        ActivityController<AirLinkAct> controller = AirLinkStart.launch();
        AirLinkAct act = controller.get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(app.hasReceiverForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)));
        assertEquals(1, app.getBoundServiceConnections().size());

        // Registering the network receivers first shows that destroy removes them as well.
        AirLinkAct.registerNetworkReceiver();
        controller.destroy();
        assertEquals(0, app.getBoundServiceConnections().size());
        assertTrue(app.getRegisteredReceivers().isEmpty());

        // Destroy when Qt never called registerNetworkReceiver.
        AirLinkStart.launch().destroy();
        // A launch that never registered them must also end with no receiver left.
        assertTrue(app.getRegisteredReceivers().isEmpty());
    }

    @Test
    public void toastNotifyAndTask() {
        AirLinkAct act = AirLinkStart.launch().get();
        AirLinkAct.makeToast("hello");
        // The toast is checked only after the main looper has run its pending work.
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is expected to post an ongoing notification with icon_notify as small icon and the
        // given text.
        AirLinkAct.notify(1, "AirLink", "casting");
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(R.drawable.icon_notify, n.getSmallIcon().getResId());
        assertEquals("casting", shadowOf(n).getContentText());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Id 3, here with empty title and text, is expected to cancel notification 1.
        AirLinkAct.notify(3, "", "");
        assertNull(shadowOf(nm).getNotification(1));

        // Only the final move, to the back, is checked.
        AirLinkAct.moveTaskToFrount();
        AirLinkAct.mini();
        assertTrue(shadowOf(act).isTaskMovedToBack());
    }

    @Test
    public void identityAndDisplay() {
        AirLinkStart.launch();
        assertEquals("com.talbevex.airlink", AirLinkAct.getPackageName(0));
        assertEquals(1, AirLinkAct.getVersionCode());
        assertEquals("1.0", AirLinkAct.getVersionName());
        assertEquals(android.os.Build.MODEL, AirLinkAct.getDeviceModel());
        assertEquals(android.os.Build.MANUFACTURER, AirLinkAct.getDeviceManufacturer());
        // Accepts an empty string or exactly 17 hex digits and colons, such as 02:00:00:00:00:00.
        assertTrue(AirLinkAct.getMac(0).matches("|[0-9A-Fa-f:]{17}"));
        // getDeviceID is expected to return the telephony device ID set here.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("3567");
        assertEquals("3567", AirLinkAct.getDeviceID());

        // The display is 720 by 1280 here; 1920x1080 scales by 2/3 because 1280/1920 and 720/1080
        // are both 2/3, while 640x360 stays at 1.0 rather than being enlarged.
        assertEquals(720, AirLinkAct.getDisplaySize_Width());
        assertEquals(1280, AirLinkAct.getDisplaySize_Height());
        assertEquals(2.0 / 3, AirLinkAct.getScaleValue(1920, 1080), 1e-9);
        assertEquals(1.0, AirLinkAct.getScaleValue(640, 360), 0);
    }

    @Test
    public void intentsAndKeyboard() throws Exception {
        AirLinkAct act = AirLinkStart.launch().get();
        ShadowActivity shadow = shadowOf(act);
        // The install intent carries the APK MIME type and a file URI built from the path.
        AirLinkAct.installApk("/sdcard/a.apk", act);
        Intent install = shadow.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file:///sdcard/a.apk", install.getDataString());

        File image = File.createTempFile("img", ".png");
        // Paths are joined with |; the missing second file is left out, so the chooser's inner
        // intent holds one stream URI.
        AirLinkAct.shareImages("share", image.getPath() + "|/no/such.png", act);
        Intent images = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<?> uris = images.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        // A single image goes out as ACTION_SEND inside a chooser.
        AirLinkAct.shareImage("share", image.getPath(), act);
        Intent one = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());

        AirLinkAct.launchActivity();
        assertEquals(Settings.ACTION_SETTINGS, shadow.getNextStartedActivity().getAction());

        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // keyboardControl toggles, so the expected state is the opposite of whatever it was.
        boolean visible = shadowOf(imm).isSoftInputVisible();
        AirLinkAct.keyboardControl();
        assertEquals(!visible, shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void filesAndCamera() throws Exception {
        AirLinkAct act = AirLinkStart.launch().get();
        File text = File.createTempFile("text", ".txt");
        Files.write(text.toPath(), "line 1\nline 2".getBytes());
        // The newline between lines is kept and none is added at the end; an empty reader yields
        // an empty string.
        assertEquals("line 1\nline 2", AirLinkAct.loadFileAsString(text.getPath()));
        assertEquals("", AirLinkAct.loadReaderAsString(new StringReader("")));

        // With storage mounted, getSDPath is the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String sd = AirLinkAct.getSDPath();
        assertEquals(Environment.getExternalStorageDirectory().toString(), sd);
        // The camera is started for result with CAMERA_RESULT and an output file under AirLink
        // named IMG_, eight digits, an underscore, six digits and .jpg, which already exists
        // before any photo is taken.
        AirLinkAct.openSystemCamera(act);
        ShadowActivity.IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(AirLinkAct.CAMERA_RESULT, camera.requestCode);
        String path = ((android.net.Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        assertTrue(path, path.matches(sd + "/AirLink/IMG_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(path).exists());

        // Cleared first so the cancelled result is shown to hand nothing to Qt, and only RESULT_OK
        // passes the path on.
        ShadowTransToQtPixmap.imagePath = null;
        shadowOf(act).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowTransToQtPixmap.imagePath);
        shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(path, ShadowTransToQtPixmap.imagePath);
    }

    @Test
    public void screenRecordBytesReachQt() {
        // Reading 4 bytes from position 1 of 0, 0, 0, 1, 0x67, 0x42 must hand Qt 0, 0, 1, 103 and
        // leave the position at 5.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x42});
        buffer.position(1);
        AndriodScreenRecordAPI.transScreenRecordByteArrayToQt(buffer, 4);
        assertEquals("[0, 0, 1, 103]", java.util.Arrays.toString(ShadowAndriodScreenRecordAPI.h264Data));
        assertEquals(5, buffer.position());
    }

    @Test
    public void albumsGiveLastPathAndCountEach() {
        // Runs AsyncTasks inline, so the album load finishes during launch.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AirLinkStart.launch();
        // An empty media store gives an empty summary.
        assertEquals("", AirLinkAct.getPhotoAlbumInfo());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Each entry is bucket/name: A/a1 becomes a1.jpg under Pictures/A/ with bucket ID A, so
        // buckets A, B, A are inserted in that order.
        for (String image : new String[] {"A/a1", "B/b1", "A/a2"}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, image.substring(2) + ".jpg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + image.substring(0, 2));
            values.put(MediaStore.Images.Media.BUCKET_ID, image.substring(0, 1));
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // A new launch loads the albums again.
        AirLinkStart.launch();
        String info = AirLinkAct.getPhotoAlbumInfo();
        // Each album gives its last image path, a semicolon, its count and a # in first-seen
        // order: A ends in a2 with 2 images, then B with b1 and 1.
        assertTrue(info, info.matches("[^;#]*/A/a2[^;#]*\\.jpg;2#[^;#]*/B/b1[^;#]*\\.jpg;1#"));
    }

    @Test
    public void networkStateAndReceiversReachQt() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        AirLinkStart.launch();
        // isWiFiEnable follows WifiManager's switch, and the hotspot is expected off.
        wifi.setWifiEnabled(false);
        assertFalse(AirLinkAct.isWiFiEnable());
        wifi.setWifiEnabled(true);
        assertTrue(AirLinkAct.isWiFiEnable());
        assertFalse(AirLinkAct.isWifiApEnabled());
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("home");
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        // The SSID comes back wrapped in quotes.
        assertEquals("\"home\"", AirLinkAct.getConnectWifiSsid());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, network(ConnectivityManager.TYPE_ETHERNET, true));
        assertTrue(AirLinkAct.getEthernetStatus());

        // Once registered, RSSI and Wi-Fi state broadcasts report Wi-Fi to Qt and a connectivity
        // broadcast reports Ethernet, each read from ConnectivityManager.
        AirLinkAct.registerNetworkReceiver();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(true, ShadowTransToQtPixmap.wifiConnected);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(false, ShadowTransToQtPixmap.wifiConnected);
        assertEquals(true, ShadowTransToQtPixmap.ethernetConnected);
        // A missing NetworkInfo counts as disconnected, both in the receiver and in
        // getEthernetStatus.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(false, ShadowTransToQtPixmap.ethernetConnected);
        assertFalse(AirLinkAct.getEthernetStatus());
    }

    /**
     * Builds an available NetworkInfo of the given type and subtype 0, connected or disconnected.
     */
    private static NetworkInfo network(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(null, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
