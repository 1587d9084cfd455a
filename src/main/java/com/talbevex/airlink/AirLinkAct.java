/*
 * Runs the app's Qt activity and gives the Qt side static helpers, many of which reach the
 * activity through m_instance, set in the constructor. onCreate starts an album scan, locks
 * portrait, registers a configuration receiver, builds the network helpers and binds
 * ScreenCastService through sc. onDestroy undoes this. For screen capture, startRecord configures
 * the bound service and asks for projection permission, and onActivityResult hands the answer back
 * to the service. stopRecord clears m_targetIp so a new capture can start. Rotation changes go
 * from MyBroadcastReceive to the service and to Qt, and camera photos go back to Qt as a file
 * path.
 */
package com.talbevex.airlink;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class AirLinkAct extends QtActivity {

    private static final String TAG = AirLinkAct.class.getName();

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired on
     * the same object.
     */
    private MyBroadcastReceive broadcastReceive = null;
    /**
     * Last display rotation seen by the receiver. It starts at 0, so a configuration change that
     * leaves the display at rotation 0 sends nothing.
     */
    private int mRotation = 0;

    public static TransToQtPixmap m_transImageToQt;
    /**
     * Assigned by the constructor and read by the static helpers. A later instance replaces it, so
     * the helpers always act on the newest activity.
     */
    private static AirLinkAct m_instance = null;
    public WifiHostBiz wifiHostBiz;
    public WindowManager wm;
    /**
     * Looked up again on every keyboardControl call rather than cached at startup.
     */
    private static InputMethodManager imm;

    /**
     * Created in onCreate but registered only by registerNetworkReceiver, which must therefore run
     * after onCreate.
     */
    private static EthernetReceiver ethernetReceiver;
    private static WifiReceiver wifiReceiver;
    /**
     * Lets onDestroy skip unregistering the network receivers when they were never registered,
     * since unregisterReceiver throws IllegalArgumentException for an unknown receiver.
     */
    private boolean networkReceiverRegistered = false;

    /**
     * Filled asynchronously by the album helper's callback and null until it fires.
     */
    private static List<PhotoUpImageBucket> albumList;
    private PhotoUpAlbumHelper photoUpAlbumHelper;

    /**
     * Only getDisplaySize_Width and getDisplaySize_Height read these, and nothing in this class
     * changes them from 720x1280.
     */
    private int m_nWidth = 720;
    private int m_nHeight = 1280;

    /**
     * Set by openSystemCamera and read when the camera result arrives, so they must survive until
     * onActivityResult.
     */
    private File mPhotoFile;
    private String mPhotoPath;
    /**
     * Request code 1 for the camera, distinct from SCREENRECORD_REQUEST_CODE (1222), so
     * onActivityResult can tell the two results apart.
     */
    public final static int CAMERA_RESULT = 1;

    public AndroidWiFiUtils localWifiUtils;

    /**
     * Created together on the first notifyNew call and reused afterwards, so every notification
     * goes through one builder.
     */
    private static NotificationManager m_notificationManager;
    private static Notification.Builder m_builder;
    /**
     * A non-null value marks a capture session as started. startRecord refuses new sessions until
     * stopRecord sets it back to null.
     */
    static String m_targetIp = null;
    static int m_targetPort = 9564;

    /**
     * Set when the binding connects and cleared in stopScreenService. Each caller checks it for
     * null because the connection arrives asynchronously after bindService.
     */
    private ScreenCastService myService = null;
    private static MediaProjectionManager mMediaProjectionManager;
    private static ScreenCastService mRecorder = null;

    /**
     * The same ServiceConnection object must be passed to bindService and unbindService.
     */
    private ServiceConnection sc;
    private Intent screenCaptureIntent;

    /**
     * Runs before onCreate, so m_instance is available by the time any lifecycle callback or
     * static helper runs, and the service's skip flag starts false.
     */
    public AirLinkAct() {
        m_instance = this;
        toSkipTransScreenCapture(false);
    }

    /**************************************************************************
     * toast handler.
     **************************************************************************/
    private static Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message code 1 does anything. It shows msg.obj as a short toast with the
            // activity as context, and other codes are ignored.
            switch (msg.what) {
                case 1: {
                    Toast toast = Toast.makeText(m_instance, (String) msg.obj, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                }
            }
        }
    };

    public static void makeToast(String obj) {
        // obtainMessage(1, obj) sets what to 1 and obj to the text, which matches the single case
        // the handler acts on. Posting through the handler keeps Toast creation off the caller's
        // thread.
        m_handler.sendMessage(m_handler.obtainMessage(1, obj));
    }

    public static void mini() {
        // Passing true moves the whole task to the back even when this activity is not the task's
        // root.
        m_instance.moveTaskToBack(true);
    }

    public static void moveTaskToFrount() {
        // Asks the ActivityManager to raise the task only when isForeground finds the process is
        // not already in the foreground.
        if (!m_instance.isForeground(m_instance.getPackageName())) {
            ActivityManager am = (ActivityManager) m_instance.getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(m_instance.getTaskId(), 0);
        }
    }

    public static void notify(int icontype, String t, String s) {
        // Below ICS the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifyNew(icontype, t, s);
        }
    }

    /**************************************************************************
     * notifyNew().
     * ICS and newer
     **************************************************************************/
    public static void notifyNew(int icontype, String t, String s) {
        if (m_notificationManager == null) {
            m_notificationManager =
                    (NotificationManager) m_instance.getSystemService(NOTIFICATION_SERVICE);
            m_builder = new Notification.Builder(m_instance);
        }

        // Type 3 cancels notification id 1. Any other value posts or replaces that same id, so at
        // most one notification from here is ever visible.
        if (icontype == 3) {
            Log.i("AirLink", "cancel notify");
            m_notificationManager.cancel(1);
        } else {
            Intent notificationIntent = new Intent(m_instance, AirLinkAct.class);
            // SINGLE_TOP with CLEAR_TOP makes a tap return to the existing activity instance
            // instead of stacking a new one.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent = PendingIntent.getActivity(
                    m_instance, 0, notificationIntent, 0);
            m_builder.setContentIntent(intent);
            // Types 1 and 2 set the same icon. Any other type except 3 keeps whatever icon the
            // shared builder already holds.
            if (icontype == 1) {
                m_builder.setSmallIcon(R.drawable.icon_notify);
            } else if (icontype == 2) {
                m_builder.setSmallIcon(R.drawable.icon_notify);
            }
            m_builder.setContentTitle(t);
            m_builder.setContentText(s);
            // An ongoing notification cannot be swiped away by the user and stays until type 3
            // cancels it.
            m_builder.setOngoing(true);
            m_notificationManager.notify(1, m_builder.getNotification());
        }
    }

    /**************************************************************************
     * onCreate().
     **************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Starts the album scan early so albumList is likely filled before Qt asks for
        // getPhotoAlbumInfo.
        loadData();

        setScreenOrientation(1);
        broadcastReceive = new MyBroadcastReceive();
        IntentFilter filter = new IntentFilter();
        // Screen rotation raises CONFIGURATION_CHANGED, and the receiver compares the new rotation
        // against mRotation.
        filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
        this.registerReceiver(this.broadcastReceive, filter);

        wifiReceiver = new WifiReceiver();
        ethernetReceiver = new EthernetReceiver();
        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        localWifiUtils = new AndroidWiFiUtils(this);
        wifiHostBiz = new WifiHostBiz(this);
        sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast works only because ScreenCastService returns its LocalBinder from
                // onBind, and a different binder type would throw ClassCastException here.
                ScreenCastService.LocalBinder sBinder = (ScreenCastService.LocalBinder) service;

                //调用其中的方法
                int addResult = sBinder.add(3, 5);
                // The add call only feeds this log line. The service reference that the other
                // methods use is stored at the end of this callback.
                Log.v("onServiceConnected", "3 + 5 = " + addResult);
                Log.v("onServiceConnected", sBinder.getService().toString());
                Log.i("MainActivity", "robin:ServiceConnection:onServiceConnected");

                //获取到新创建的Service
                myService = sBinder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only logs, so myService keeps pointing at the old service object after an
                // unexpected disconnect.
                Log.i("MainActivity", "robin:ServiceConnection:onServiceDisconnected");
            }
        };
        // Built here after m_instance exists and reused by beginScreenService. It must be set
        // before onCreate calls beginScreenService.
        screenCaptureIntent = new Intent(m_instance, ScreenCastService.class);
        // Runs before beginScreenService so mMediaProjectionManager is ready before the service
        // can connect and startRecord can run.
        onCreate_screenrecord(savedInstanceState);
        beginScreenService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.broadcastReceive);
        // stopScreenService also clears myService, so late callbacks see the service as unbound.
        stopScreenService();
        if (networkReceiverRegistered) {
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(ethernetReceiver);
        }
    }

    /**
     * Registering the wifi and ethernet receivers is left to the caller. The flag set at the end
     * tells onDestroy to unregister them.
     */
    public static void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.RSSI_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        m_instance.registerReceiver(wifiReceiver, filter);

        IntentFilter etherfilter = new IntentFilter();
        etherfilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Both receivers get the two wifi state actions, and only ethernetReceiver also hears
        // CONNECTIVITY_CHANGE.
        etherfilter.addAction("android.net.wifi.STATE_CHANGE");
        etherfilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        m_instance.registerReceiver(ethernetReceiver, etherfilter);
        m_instance.networkReceiverRegistered = true;
    }

    /**************************************************************************
     * setScreenOrientation().
     **************************************************************************/
    private static void setScreenOrientation(int ori) {
        // 0 requests landscape, 1 portrait, and any other value lets the sensor decide.
        if (ori == 0) {//水平方向
            m_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (ori == 1) {//竖直方向
            m_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            m_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public static void toSkipTransScreenCapture(boolean bSkip) {
        // Writes a static field on the service class, so the flag is shared by every
        // ScreenCastService instance.
        ScreenCastService.skipTrans = bSkip;
    }

    // Ratio of the 1280x720 reference diagonal to the given diagonal, capped at 1.
    public static double getScaleValue(int width, int height) {
        // For example, 1280x720 has a diagonal of about 1468.6. A 2560x1440 target has about
        // 2937.2, giving scale 0.5. A 640x360 target would give 2.0, which is capped to 1. A 0x0
        // target divides by zero, and the infinite result is also capped to 1.
        int standardWidth = 1280;
        int standardHeight = 720;
        double standardLength = Math.sqrt(Math.pow(standardWidth, 2.0) + Math.pow(standardHeight, 2.0));
        double targetLength = Math.sqrt(Math.pow(width, 2.0) + Math.pow(height, 2.0));
        double scale = standardLength / targetLength;
        if (scale > 1.0 || scale <= 0) {
            scale = 1;
        }
        return scale;
    }

    public static int getDisplaySize_Width() {
        return m_instance.m_nWidth;
    }

    public static int getDisplaySize_Height() {
        return m_instance.m_nHeight;
    }

    /**
     * Returns this app's own package name from PackageManager, or an empty string if the lookup
     * throws NameNotFoundException.
     */
    public static String getPackageName(int i) {
        String name = "";
        PackageManager manager = m_instance.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(m_instance.getPackageName(), 0);
            name = info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    public static int getVersionCode() {
        // Stays 0 when the package lookup fails.
        int code = 0;
        PackageManager manager = m_instance.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(m_instance.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    public static String getVersionName() {
        String name = "";
        PackageManager manager = m_instance.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(m_instance.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    public static String getDeviceModel() {
        String mtype = "";
        try {
            mtype = android.os.Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mtype;
    }

    //设备厂商
    public static String getDeviceManufacturer() {
        String mtype = "";
        try {
            mtype = android.os.Build.MANUFACTURER;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mtype;
    }

    public static String getSerialNumber() {
        String serial = null;
        try {
            // Reads the ro.serialno system property through reflection on the hidden
            // android.os.SystemProperties class. Any failure leaves the result null instead of
            // throwing.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    public static String getDeviceID() {
        TelephonyManager tm = (TelephonyManager) m_instance.getSystemService(TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String getAndroidID() {
        // Reads ANDROID_ID through Settings.System, and the result is null when the setting is
        // absent.
        return Settings.System.getString(m_instance.getContentResolver(), Settings.System.ANDROID_ID);
    }

    public static String getConnectWifiSsid() {
        WifiManager wifiManager = (WifiManager) m_instance.getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo.getSSID returns a UTF-8 name wrapped in double quotes, and the value is passed
        // to Qt unchanged.
        Log.d("wifiInfo", wifiInfo.toString());
        Log.d("SSID", wifiInfo.getSSID());
        return wifiInfo.getSSID();
    }

    public static boolean getEthernetStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) m_instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null when the device has no ethernet network, and that case
        // reports false.
        NetworkInfo mEtherInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        return mEtherInfo != null && mEtherInfo.isConnected();
    }

    public static void installApk(String filePath, QtActivity activity) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(filePath);
        // A file URI with the package-archive MIME type lets the system installer handle the view
        // intent.
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    public static void shareImage(String title, String path, QtActivity activity) {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);
        share_intent.setType("image/png");

        // The path is sent as a file URI with a fixed image/png type, whatever the file's actual
        // format.
        Uri imageUri = Uri.fromFile(new File(path));
        share_intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        activity.startActivity(Intent.createChooser(share_intent, title));
    }

    public static void shareImages(String title, String imagesPath, QtActivity activity) {
        // The paths arrive as one string separated by "|", which must be escaped because split
        // takes a regex. For example, "a.png|missing|b.png" yields two URIs when only a.png and
        // b.png exist as files.
        String [] pathList = imagesPath.split("\\|");
        ArrayList<Uri> imagesUriList = new ArrayList<Uri>();
        for(int i=0;i<pathList.length;++i) {
            File file = new File(pathList[i]);
            if (file.isFile()) {
                Uri imageUri = Uri.fromFile(file);
                imagesUriList.add(imageUri);
            }
        }
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        share_intent.setType("image/*");

        share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imagesUriList);
        share_intent.putExtra(Intent.EXTRA_SUBJECT, title);//分享的主题
        activity.startActivity(Intent.createChooser(share_intent, title));
    }

    public static void keyboardControl() {
        imm = (InputMethodManager) m_instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
        // HIDE_NOT_ALWAYS leaves it up if it was forced open.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isWiFiEnable() {
        return m_instance.localWifiUtils.isWifiEnabled();
    }

    public static boolean isWifiApEnabled() {
        return m_instance.wifiHostBiz.isWifiApEnabled();
    }

    public static void launchActivity() {
        // Opens the top-level system settings screen.
        m_instance.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    private void loadData() {
        try {
            // The helper is obtained as a singleton and must be initialised with this context
            // before execute. Any exception during setup is only printed, which leaves albumList
            // null.
            photoUpAlbumHelper = PhotoUpAlbumHelper.getHelper();
            photoUpAlbumHelper.init(this);
            photoUpAlbumHelper.setGetAlbumList(new PhotoUpAlbumHelper.GetAlbumList() {

                @Override
                public void getAlbumList(List<PhotoUpImageBucket> list) {
                    albumList = list;
                }
            });
            photoUpAlbumHelper.execute(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getPhotoAlbumInfo() {
        String photoAlbumInfo = "";
        try {
            // Each album adds "lastImagePath;count#". For example, albums holding 3 images ending
            // in /a/3.jpg and 1 image /b/1.jpg give "/a/3.jpg;3#/b/1.jpg;1#". A null list or an
            // empty album throws, and the catch returns the text built up to that point.
            for (int i = 0; i < albumList.size(); i++) {
                List<PhotoUpImageItem> imageList = albumList.get(i).getImageList();
                int imageNum = imageList.size();
                String lastImagePath = imageList.get(imageNum - 1).getImagePath();
                photoAlbumInfo = photoAlbumInfo + lastImagePath + ";" + imageNum + "#";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoAlbumInfo;
    }

    public static String getMac(int i) {
        String str = "";
        String macSerial = "";

        try {
            // Reads the wlan0 address by running cat in a child process and keeps the first line,
            // trimmed.
            Process process = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            // str starts as an empty string so the loop runs at least once. It stops at the first
            // line read or when readLine returns null at end of output.
            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
            input.close();
            process.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Falls back to eth0 only when wlan0 gave nothing. That value is upper-cased and cut to 17
        // characters, the length of six hex pairs joined by colons, while a wlan0 value keeps its
        // original case.
        if (macSerial == null || "".equals(macSerial)) {
            try {
                macSerial = loadFileAsString("/sys/class/net/eth0/address")
                        .toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return macSerial;
    }

    /**
     * Read the content of the given file as a String.
     *
     * @return String content of the file.
     */
    public static String loadFileAsString(String fileName) throws Exception {
        // Any read error propagates to the caller, as the throws clause allows.
        FileReader reader = new FileReader(fileName);
        String text = loadReaderAsString(reader);
        reader.close();
        return text;
    }

    /**
     * Read the content of the given Reader as a String.
     *
     * @return String content of the Reader.
     */
    public static String loadReaderAsString(Reader reader) throws Exception {
        StringBuilder builder = new StringBuilder();
        // Reads in 4096-char chunks until read returns -1. A single read of 0 chars appends
        // nothing and the loop continues.
        char[] buffer = new char[4096];
        int readLength = reader.read(buffer);
        while (readLength >= 0) {
            builder.append(buffer, 0, readLength);
            readLength = reader.read(buffer);
        }
        return builder.toString();
    }

    /**
     * True only when a running process whose name equals packageName has foreground importance. A
     * null process list gives false.
     */
    private boolean isForeground(String packageName) {
        ActivityManager am = (ActivityManager)
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        boolean ret = false;
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo ri : list) {
                if (ri.processName.equals(packageName)
                        && ri.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /******拍照分享功能********/
    public static void openSystemCamera(QtActivity activity) {
        try {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The photo goes to <external storage>/AirLink/IMG_yyyyMMdd_HHmmss.jpg. The folder is
            // created first, and an empty file is created so the camera can write into it.
            m_instance.mPhotoPath = getSDPath() + "/AirLink/";
            File f = new File(m_instance.mPhotoPath);
            if (!f.exists()) {
                f.mkdirs();
            }
            // Stored on the instance because the camera answers later in onActivityResult, which
            // sends this path to Qt.
            m_instance.mPhotoPath = m_instance.mPhotoPath + m_instance.getPhotoFileName();
            m_instance.mPhotoFile = new File(m_instance.mPhotoPath);
            if (!m_instance.mPhotoFile.exists()) {
                boolean result;
                try {
                    result = m_instance.mPhotoFile.createNewFile();
                    if (!result) {
                        System.out.println("File already exists");
                    }
                } catch (IOException ex) {
                    System.out.println(ex);
                }
            }
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(m_instance.mPhotoFile));
            // The camera result returns under CAMERA_RESULT. Any exception while preparing the
            // file or intent is only printed, and no camera is started.
            activity.startActivityForResult(camera, CAMERA_RESULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("MainActivity", "robin:onActivityResult :" + requestCode + resultCode);
        // Results are told apart by request code. 1222 is the projection permission and 1 is the
        // camera.
        if (requestCode == SCREENRECORD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                onActivityResult_screenrecord(requestCode, resultCode, data);
            } else {
                // On refusal, the service is asked to drop the socket that startRecord prepared.
                // m_targetIp stays set, so startRecord returns early until stopRecord runs.
                myService.toBreakSocket();
                Log.i("MainActivity", "robin:onActivityResult false");
            }
        } else if (requestCode == CAMERA_RESULT) {
            if (resultCode == RESULT_OK) {
                // A cancelled camera result sends nothing, and the empty file created beforehand
                // is left in place.
                TransToQtPixmap.OpenCameraGetImgPath(mPhotoPath);
            }
        }
    }

    public static String getSDPath() {
        File sdDir = null;
        // Uses the primary external storage root only when its state is MEDIA_MOUNTED.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取跟目录
        }
        return sdDir.toString();
    }

    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quotes make IMG a literal prefix. Names have one-second resolution, so two photos
        // taken in the same second share a path, and openSystemCamera reuses the existing file.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Inner, non-static receiver, so it reads and updates the activity's mRotation and myService
     * directly. onCreate registers it for CONFIGURATION_CHANGED.
     */
    class MyBroadcastReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Acts only when the rotation differs from the last one seen. Rotation 0 sends
            // 720x1280 to the service, and 1 or 3 send 1280x720. Rotation 2 updates mRotation and
            // tells Qt but sends nothing to the service, and nothing is sent before it is bound.
            int orientation = getWindowManager().getDefaultDisplay().getRotation();
            Log.e(TAG, "MyBroadcastReceive...orientation = " + orientation);

            if (orientation != mRotation) {
                mRotation = orientation;
                if (myService == null) {
                    Log.i("MainActivity", "robin:myService not bind");
                } else if (Surface.ROTATION_0 == mRotation) {
                    Log.e("MainActivity", "hello");
                    myService.screenRotationChanged(720, 1280);
                } else if (Surface.ROTATION_90 == mRotation || Surface.ROTATION_270 == mRotation) {
                    Log.e("MainActivity", "world");
                    myService.screenRotationChanged(1280, 720);
                }

                try {
                    // Qt hears about every rotation change, including rotation 2 and changes made
                    // while the service is unbound. Any exception is printed so the receiver keeps
                    // running.
                    TransToQtPixmap.SendDataToQt(orientation);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

        }
    }

    /**
     * Request code for the projection permission dialog, checked in onActivityResult.
     */
    private static final int SCREENRECORD_REQUEST_CODE = 1222;


    public void onCreate_screenrecord(Bundle savedInstanceState) {
        // MEDIA_PROJECTION_SERVICE was added in API level 21
        final String t_strCurSdkVersion = Build.VERSION.SDK;
        // Parses the legacy string form of the SDK level. Below Lollipop, mMediaProjectionManager
        // is not assigned.
        if (Integer.parseInt(t_strCurSdkVersion) >= Build.VERSION_CODES.LOLLIPOP) {

            Log.e("MainActivity", "onCreate_screenrecord..");
            mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // onCreate has normally set wm already, so this lookup only fills it when it is
            // missing.
            if (wm == null) {
                wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            }
        }
    }

    protected void onActivityResult_screenrecord(int requestCode, int resultCode, Intent data) {
        Log.e("MainActivity", "onActivityResult..." + requestCode + "||" + resultCode + "||" + "-1");
        // Passes the result code and permission data to the service only if it is still bound, and
        // otherwise only logs.
        if (myService != null) {
            myService.onStartScreenCapture(resultCode, data);
        } else {
            Log.i("MainActivity", "robin:myService not bind");
        }
    }

    /**
     * Allows one capture session at a time. It returns early while m_targetIp is set (stopRecord
     * clears it), while mRecorder is non-null or while the service is not bound yet. After storing
     * the target, it configures the service and prepares its socket before asking the user for
     * projection permission. The answer arrives in onActivityResult under
     * SCREENRECORD_REQUEST_CODE.
     */
    public static void startRecord(String ip, int port) {
        Log.i("MainActivity", "startRecord..ip:" + ip + "  port:" + port);

        if (m_targetIp != null) {
            Log.i("MainActivity", "(m_targetIp != null), return");
            return;
        }
        if (m_targetPort == port && ip == m_targetIp) {
            Log.i("MainActivity", "(m_targetPort == port && ip == m_targetIp), return");
            return;
        }
        if (mRecorder != null) {
            Log.i("MainActivity", "(mRecorder != null), return");
            return;
        }

        if (m_instance.myService == null) {
            Log.i("MainActivity", "robin:m_instance.myService is null 2");
            return;
        }

        // The target is stored before the service is configured, so a repeat call during the
        // permission dialog returns early on the first check.
        m_targetIp = ip;
        m_targetPort = port;

        m_instance.myService.setIp(m_targetIp);
        m_instance.myService.setPort(m_targetPort);
        m_instance.myService.toReadyConnSocket();
        Log.i("MainActivity", "robin:startScreenCapture");
        m_instance.startActivityForResult(
                mMediaProjectionManager.createScreenCaptureIntent(),
                SCREENRECORD_REQUEST_CODE);
    }

    public static void stopRecord() {
        // Cleared first and without condition, so a new startRecord is allowed even when the
        // service is not bound.
        m_targetIp = null;
        Log.i("MainActivity", "robin:stopScreenCapture");
        if (m_instance.myService != null) {
            m_instance.myService.onStopScreenCapture();
        } else {
            Log.i("MainActivity", "robin:m_instance.myService is null 1");
        }
    }

    private static void beginScreenService() {
        Log.i("MainActivity", "robin:beginScreenService");
        // BIND_AUTO_CREATE creates the service if it is not running. myService stays null until
        // sc.onServiceConnected runs later on the main thread.
        m_instance.bindService(m_instance.screenCaptureIntent, m_instance.sc, Context.BIND_AUTO_CREATE);//bindService 开启Service的第二种方法。
    }

    /**
     * myService is cleared before unbinding, and the binding is released even if the connection
     * has not completed yet.
     */
    private static void stopScreenService() {
        Log.i("MainActivity", "robin:stopScreenService");
        m_instance.myService = null;
        m_instance.unbindService(m_instance.sc);
    }

}
