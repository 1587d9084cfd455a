package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's QtActivity, which loads the Qt app's native libraries and which no package
 * registry serves. Here it is an Activity and no more.
 */
public class QtActivity extends Activity {
}
