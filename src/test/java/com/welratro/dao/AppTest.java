/*
 * Robolectric tests of the launch flow, config refresh and URL rules, plus static helpers that the
 * other test classes reuse. setUp clears static fields other tests may have set: the cached main
 * address, the WeChat API object and the registered login screen. storeBean writes a config
 * directly, so tests need no server. cachePage creates an empty file where replaceUrl looks for
 * local pages, pageView finds the WebView in the fragment container, and waitFor pumps the main
 * looper while background threads finish.
 */
package com.welratro.dao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.welratro.R;
import com.welratro.dao.util.SomeToolUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import backend.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static final String MAIN = "http://h5.test/app/";

    SomeToolUtil tool;

    @Before
    public void setUp() {
        tool = SomeToolUtil.getSomeToolUtil(RuntimeEnvironment.getApplication());
        // Starts each test with no main address, as urlRules checks first.
        Constants.URL_MAIN = null;
        Constants.wechat_api = null;
        LoginActivity.loginContext = null;
    }

    static void storeBean(String ver) {
        SomeToolUtil.getSomeToolUtil(MyApplication.mContext)
                .putSPData(Constants.APP_BEAN, "{\"ok\":1,\"ver\":\"" + ver + "\",\"h5\":\"http://h5.test/\"}");
    }

    static File cachePage(String path) throws Exception {
        File page = new File(Constants.HTML_PATH(MyApplication.mContext), path);
        // Parent folders come first so nested paths such as goods/detail.html work. The file stays
        // empty, because replaceUrl only checks that it is a file.
        page.getParentFile().mkdirs();
        page.createNewFile();
        return page;
    }

    static WebView pageView(Activity activity) {
        // Expects the WebView to be the first child of main_fragment_container.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.main_fragment_container)).getChildAt(0);
    }

    /** Runs the main looper until the condition holds, for background work that posts back to it. */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 25 ms, about five seconds, then it returns without failing;
        // callers assert afterwards.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            // Idling runs tasks posted with runOnUiThread, such as the splash's switch to
            // TabActivity.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launcherFetchesConfigThenOpensMainPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer backend = ConfigServer.start("7", "http://h5.test/");
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The manifest's launcher has to be SplashActivity.
            assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
            final Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // The splash finishes only after its worker thread posts back, so this also waits for
            // the config fetch.
            waitFor(() -> splash.isFinishing());
            assertEquals("7", new org.json.JSONObject(tool.getSPData(Constants.APP_BEAN)).getString("ver"));
            Intent home = shadowOf(splash).getNextStartedActivity();
            assertEquals(TabActivity.class.getName(), home.getComponent().getClassName());
            Activity tab = Robolectric.buildActivity(TabActivity.class, home).setup().get();
            assertEquals(tool.formatUrlExtParams(MAIN + "index.html"), shadowOf(pageView(tab)).getLastLoadedUrl());
        } finally {
            backend.stop(0);
        }
    }

    @Test
    public void restartStoresNewConfigAndClearsCacheOnlyWithWritePermission() throws Exception {
        storeBean("1");
        ActivityController<TabActivity> tab = Robolectric.buildActivity(TabActivity.class).setup();
        File page = cachePage("index.html");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        restart(tab, "2");
        assertFalse(page.exists());

        cachePage("index.html");
        restart(tab, "2");
        assertTrue("same ver keeps the cache", page.exists());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        restart(tab, "3");
        assertTrue(page.exists());
    }

    private int restarts;

    private void restart(ActivityController<TabActivity> tab, String ver) throws Exception {
        String before = tool.getSPData(Constants.APP_BEAN);
        // Each restart serves a new H5 root (1/, 2/, …), so the stored JSON always changes even
        // when ver stays the same, and the assertion shows getUrlMain follows the latest config.
        String h5 = "http://h5.test/" + ++restarts + "/";
        HttpServer backend = ConfigServer.start(ver, h5);
        try {
            // Cycling the lifecycle is the only action here. waitFor returns as soon as the stored
            // config string differs from before.
            tab.pause().stop().restart().resume();
            waitFor(() -> !tool.getSPData(Constants.APP_BEAN).equals(before));
            assertEquals(h5 + "app/", Constants.getUrlMain());
        } finally {
            backend.stop(0);
        }
    }

    @Test
    public void urlRules() throws Exception {
        // No config is stored yet, so there is no main address.
        assertNull(Constants.getUrlMain());

        String url = tool.formatUrlExtParams("http://h5.test/app/a.html");
        String cid = tool.getSPData(Constants.CUSTOMER_ID);
        assertNotEquals("", cid);
        // With no query, cid is joined with ?. With id=7 already present, it follows an &. The
        // same cid is reused for both calls.
        assertEquals("http://h5.test/app/a.html?cid=" + cid + "&target=gc&inner_ver=3.2.0", url);
        assertEquals("http://h5.test/app/a.html?id=7&cid=" + cid + "&target=gc&inner_ver=3.2.0",
                tool.formatUrlExtParams("http://h5.test/app/a.html?id=7"));

        storeBean("1");
        assertEquals(MAIN + "goods/detail.html?id=7", MainFragment.replaceUrl(MAIN + "goods/detail.html?id=7"));
        File page = cachePage("goods/detail.html");
        assertEquals("file://" + page.getPath() + "?id=7", MainFragment.replaceUrl(MAIN + "goods/detail.html?id=7"));
    }
}
