/*
 * Launches AirLinkAct under Robolectric the way the system would, with bindService answered by a
 * real ScreenCastService, and keeps that service in a static field for other tests. The start test
 * prints what the Qt-facing statics report after launch. main runs that test through JUnit, prints
 * each failure's trace and exits with 0 on success or 1 otherwise.
 */
package com.talbevex.airlink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches AirLinkAct on Robolectric as Android launches it, with the real
 * ScreenCastService's binder handed to its bindService, and prints what Qt would read.
 */
@RunWith(RobolectricTestRunner.class)
public class AirLinkStart {

    /** The service that the last launch bound. */
    static ScreenCastService service;

    /** Creates, starts and resumes AirLinkAct with ScreenCastService bound. */
    public static ActivityController<AirLinkAct> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // create runs the service's onCreate; this instance is the one bound below.
        service = Robolectric.buildService(ScreenCastService.class).create().get();
        // Only a bind with an Intent equal to this one receives the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, ScreenCastService.class),
                new ComponentName(app, ScreenCastService.class), service.onBind(null));
        // setup takes the activity through create, start, postCreate, resume and visible.
        ActivityController<AirLinkAct> controller = Robolectric.buildActivity(AirLinkAct.class).setup();
        // Runs work posted to the main looper during launch, such as the service connection
        // callback, before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() {
        launch();
        System.out.println("AirLinkAct started: " + AirLinkAct.getPackageName(0)
                + " " + AirLinkAct.getVersionName()
                + ", display " + AirLinkAct.getDisplaySize_Width() + "x" + AirLinkAct.getDisplaySize_Height()
                + ", Wi-Fi enabled " + AirLinkAct.isWiFiEnable()
                + ", albums \"" + AirLinkAct.getPhotoAlbumInfo() + "\"");
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AirLinkStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
