/*
 * Test helpers that start the app as the system would. They grant both external storage
 * permissions on the shadow application and ask the package manager for this package's launch
 * intent. The activity class named by that intent's component is then loaded and built through
 * Robolectric. Tests can call the steps separately, to launch without storage or with extras added
 * to the intent.
 */
package com.drasavik.musicly.tiktok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does: the manifest's launcher activity, through the launcher intent. */
public class Launcher {

    public static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public static Intent launchIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher filter, so changing the launcher activity there
        // changes what every test starts.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded by name from the intent's component. setup() then runs create,
        // start, post-create, resume and visible.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
    }

    /** The launcher intent's activity, started and resumed, with storage granted as a user grants it. */
    public static Activity start() throws ClassNotFoundException {
        // Granting comes first so the activity already sees the permissions while it is being
        // created.
        grantStorage();
        return launch(launchIntent()).get();
    }
}
