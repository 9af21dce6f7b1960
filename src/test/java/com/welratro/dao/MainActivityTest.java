/*
 * Robolectric tests of MainActivity showing a MainFragment page. They cover loading and resume
 * calls, the one-time storage request, the push banner, scanning, deep links and in-page
 * navigation. open builds an activity from an intent and keeps its WebView, the WebView's shadow
 * and the fragment registered as Native, so each test can drive the native side and the page side
 * together. setUp opens a goods page with a stored config, so every URL lies under AppTest.MAIN.
 */
package com.welratro.dao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.welratro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starting page for most tests; the deep-link test expects SchemeActivity to produce exactly
     * this URL.
     */
    static final String GOODS = AppTest.MAIN + "goods/detail.html?id=7";

    ActivityController<MainActivity> controller;
    MainActivity main;
    WebView webView;
    ShadowWebView page;
    MainFragment bridge;

    @Before
    public void setUp() {
        new AppTest().setUp();
        AppTest.storeBean("1");
        open(new Intent().putExtra("url", GOODS));
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        webView = AppTest.pageView(main);
        page = shadowOf(webView);
        // The object registered as Native is the MainFragment itself, so bridge calls go straight
        // to its methods.
        bridge = (MainFragment) page.getJavascriptInterface("Native");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the next started activity is MainActivity, then returns its url extra.
     */
    private String startedPage(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    @Test
    public void showsPageAndWakesItOnResume() {
        assertEquals(main.someToolUtil.formatUrlExtParams(GOODS), page.getLastLoadedUrl());
        // Resuming calls becomeActive with an empty string, which is the last script evaluated
        // after setup.
        assertEquals("becomeActive(\"\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void storagePermissionAskedOnceThenReloadsAndOffersSettings() {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Request code 99, with the read and then the write storage permission, as MainFragment
        // asks.
        assertEquals(99, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // Even when both are denied, the page reloads once and a dialog shows the write-permission
        // text. Its positive button opens this app's details page in the system settings.
        main.onRequestPermissionsResult(99, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, page.getReloadInvocations());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.someToolUtil.getStringText(Manifest.permission.WRITE_EXTERNAL_STORAGE, ""),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        // A second activity asks nothing, because the first request left the asked flag that
        // MainFragment checks.
        open(new Intent());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void pushBannerShowsHidesAndHandsOnItsTap() throws Exception {
        View banner = main.findViewById(R.id.mainPushAlertView);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        // A second installed package gives a context that can send the same broadcast action from
        // outside this app.
        shadowOf(main.getPackageManager()).installPackage(other);
        main.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(Constants.MSG_RECEIVER).putExtra("title", "假订单"));
        idle();
        // The broadcast from the other package leaves the banner hidden.
        assertEquals(View.GONE, banner.getVisibility());
        long shown = java.time.Instant.now().toEpochMilli();
        main.sendBroadcast(new Intent(Constants.MSG_RECEIVER)
                .putExtra("title", "新订单").putExtra("detail", "已发货").putExtra("content", "order-7"));
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("新订单", ((TextView) main.findViewById(R.id.mainPushTitleView)).getText().toString());
        assertEquals("已发货", ((TextView) main.findViewById(R.id.mainPushDetailView)).getText().toString());
        // The banner hides by itself, and the elapsed check requires at least 4900 ms after it was
        // shown.
        AppTest.waitFor(() -> banner.getVisibility() == View.GONE);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(java.time.Instant.now().toEpochMilli() - shown >= 4900);

        main.sendBroadcast(new Intent(Constants.MSG_RECEIVER).putExtra("content", "order-7"));
        idle();
        // A tap hides the banner and passes its content to the page through clickPush.
        banner.performClick();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("clickPush(\"order-7\")", page.getLastEvaluatedJavascript());

        // A broadcast with moor ids calls alertMoor instead. Tapping then calls startMoor and
        // opens moor/index.html, with 张 三 percent-encoded as UTF-8 and %20 for the space.
        main.sendBroadcast(new Intent(Constants.MSG_RECEIVER)
                .putExtra("moorUserId", "u1").putExtra("moorUserName", "张 三"));
        idle();
        assertEquals("alertMoor(\"\")", page.getLastEvaluatedJavascript());
        banner.performClick();
        assertEquals("startMoor(\"\")", page.getLastEvaluatedJavascript());
        assertEquals(AppTest.MAIN + "moor/index.html?userId=u1&userName=%E5%BC%A0%20%E4%B8%89", startedPage(main));

        // After pause and stop, broadcasts no longer show the banner.
        controller.pause().stop();
        main.sendBroadcast(new Intent(Constants.MSG_RECEIVER).putExtra("title", "新订单"));
        idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void scanResultReachesPage() throws Exception {
        // Registers a scanner activity for the ZXing SCAN action so that IntentIntegrator finds an
        // app to start for a result.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, filter);

        LoginActivityTest.fromPage(() -> bridge.scan());
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android", scan.intent.getPackage());
        // After a cancelled scan the last script is still becomeActive; scanSuccess follows only
        // RESULT_OK with a SCAN_RESULT.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("becomeActive(\"\")", page.getLastEvaluatedJavascript());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "QR-7"));
        assertEquals("scanSuccess(\"QR-7\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void deepLinkOpensPageAndBackOrPopGoesHome() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("shopapp://app.shop.example/goods/detail.html?id=7"));
        // The manifest routes the shopapp link to SchemeActivity, which forwards the path and
        // query under MAIN and finishes.
        assertEquals(SchemeActivity.class.getName(),
                main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class, link).setup().get();
        assertTrue(scheme.isFinishing());
        Intent opened = shadowOf(scheme).getNextStartedActivity();
        assertEquals(GOODS, opened.getStringExtra("url"));

        // The forwarded intent marks the scheme origin. In that state the back key and pop both
        // open TabActivity instead of closing.
        open(opened);
        assertEquals(main.someToolUtil.formatUrlExtParams(GOODS), page.getLastLoadedUrl());
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(TabActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        LoginActivityTest.fromPage(() -> bridge.pop());
        assertEquals(TabActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenLoginOrLoadInPlaceAndPopCloses() throws Exception {
        // A login URL opens LoginActivity with the URL untouched. Other links load in place, and
        // cart.html stays unchanged because it has no cached file.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, AppTest.MAIN + "login/index.html");
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(AppTest.MAIN + "login/index.html", login.getStringExtra("url"));
        page.getWebViewClient().shouldOverrideUrlLoading(webView, AppTest.MAIN + "cart.html");
        assertEquals(AppTest.MAIN + "cart.html", page.getLastLoadedUrl());

        // Without a scheme origin, pop finishes with ACTIVITY_RESULT_POP_RESULTCODE.
        LoginActivityTest.fromPage(() -> bridge.pop());
        assertTrue(main.isFinishing());
        assertEquals(Constants.ACTIVITY_RESULT_POP_RESULTCODE, shadowOf(main).getResultCode());
    }
}
