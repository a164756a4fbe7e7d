package com.elralin.babysoother;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of Android that Robolectric leaves out, set up before each test: the app's data
 * folder (made at install on a device) and the BackgroundService that binding creates.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final File DATA = new File("data/data/" + Const.kPackageName);
    Application app;
    BackgroundService service;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        DATA.mkdirs();
        for (File f : DATA.listFiles()) f.delete();
        service = Robolectric.buildService(BackgroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), service.onBind(null));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T open(Class<T> screen, String data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data), RuntimeEnvironment.getApplication(), screen);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }
}
