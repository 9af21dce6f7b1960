/*
 * Follows the app's launch chain under Robolectric, starting from the launcher intent. It builds
 * each activity, waits for it to start the next one, and prints its class, loaded page URL and
 * title. It then follows the intent that activity started. A config server runs for the whole walk
 * and is stopped in finally.
 */
package com.welratro.dao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ConfigServer;

/**
 * The start (not a test): boots the app from the manifest's launcher under Robolectric, beside the
 * backend stand-in, and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Serves config version 1 with Constants.H5 as the H5 root.
        HttpServer backend = ConfigServer.start("1", Constants.H5);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // An intent without a component ends the loop and is printed by its action. A screen
            // that starts nothing ends it with a null intent.
            while (intent != null && intent.getComponent() != null) {
                Activity screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // waitFor gives up after about five seconds (200 × 25 ms), so a screen that never
                // starts another is still printed.
                AppTest.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
                WebView page = screen instanceof MainActivity ? AppTest.pageView(screen) : null;
                System.out.println("screen: " + screen.getClass().getSimpleName()
                        + "  page: " + (page == null ? "-" : shadowOf(page).getLastLoadedUrl())
                        + "  title: " + screen.getTitle());
                intent = shadowOf(screen).getNextStartedActivity();
            }
            if (intent != null) {
                System.out.println("screen: " + intent.getAction());
            }
        } finally {
            backend.stop(0);
        }
    }
}
