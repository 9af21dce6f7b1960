/*
 * Robolectric tests of LoginActivity's WebView page and its native bridge. They cover the first
 * load, progress and title, link routing, the WeChat authorization round trip, navigation driven
 * by the page, confirm dialogs and the back key. Each test starts from AppTest's reset with a
 * stored config, so the login page lies under AppTest.MAIN. Bridge methods are called the way the
 * page calls them, on another thread. fromPage then pumps the main looper, so work they posted has
 * run before the assertions.
 */
package com.welratro.dao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.welratro.R;
import com.welratro.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Page that LoginActivity loads when started without a url extra.
     */
    static final String INDEX = AppTest.MAIN + "login/index.html";

    LoginActivity login;
    ShadowWebView page;

    @Before
    public void setUp() {
        // Reuses AppTest's reset of the shared statics, including the login screen and the WeChat
        // API object.
        new AppTest().setUp();
        AppTest.storeBean("1");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        page = shadowOf(login.webView);
    }

    /** Calls the bridge as the page does: off the UI thread, which posts back to it. */
    static void fromPage(Runnable call) throws Exception {
        Thread thread = new Thread(call);
        thread.start();
        // join makes sure the bridge call has posted its work before the looper is idled; idling
        // earlier could miss that work.
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensPageShowsProgressTitleAndWechatHint() {
        assertEquals(login.someToolUtil.formatUrlExtParams(INDEX), page.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, login.webView.getSettings().getMixedContentMode());
        // The install_wechat toast is expected on start in this environment.
        assertEquals(login.getString(R.string.install_wechat), ShadowToast.getTextOfLatestToast());
        View progressBar = login.findViewById(R.id.login_progressBar);
        // The progress bar is visible between onPageStarted and onPageFinished, and is then hidden
        // as INVISIBLE, not GONE.
        page.getWebViewClient().onPageStarted(login.webView, INDEX, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        page.getWebViewClient().onPageFinished(login.webView, INDEX);
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
        // The page title goes into the login_title view.
        page.getWebChromeClient().onReceivedTitle(login.webView, "登录");
        assertEquals("登录", ((TextView) login.findViewById(R.id.login_title)).getText().toString());

        String register = AppTest.MAIN + "login/register.html";
        // A url extra replaces the default page and is decorated the same way.
        LoginActivity other = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("url", register)).setup().get();
        assertEquals(login.someToolUtil.formatUrlExtParams(register), shadowOf(other.webView).getLastLoadedUrl());
    }

    @Test
    public void loginLinksStayOthersOpenHome() throws Exception {
        File cached = AppTest.cachePage("login/register.html");
        WebViewClient client = page.getWebViewClient();
        // A login link with a cached file loads the local copy in place and keeps ?from=1. A link
        // outside login opens TabActivity instead.
        client.shouldOverrideUrlLoading(login.webView, AppTest.MAIN + "login/register.html?from=1");
        assertEquals("file://" + cached.getPath() + "?from=1", page.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(login.webView, AppTest.MAIN + "index.html");
        assertEquals(TabActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wechatAnswerReachesPage() throws Exception {
        final IWXAPI wechat = Constants.wechat_api;
        final BaseReq[] sent = new BaseReq[1];
        // The proxy records the request passed to sendReq and still forwards every call to the API
        // object that LoginActivity left in place.
        Constants.wechat_api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent[0] = (BaseReq) args[0];
                    }
                    return method.invoke(wechat, args);
                });
        fromPage(() -> login.loginWechat("s1"));
        SendAuth.Req req = (SendAuth.Req) sent[0];
        // The request asks for the snsapi_userinfo scope and carries the page's state s1
        // unchanged.
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("s1", req.state);

        // A non-OK code runs no script. Code 0 passes code c1 and state s1 to the page through
        // authWechat as a JSON string.
        answerAsWechat(-2);
        assertNull(page.getLastEvaluatedJavascript());
        answerAsWechat(0);
        // The JSON is quoted again by JSONObject.quote, hence the escaped inner quotes.
        assertEquals("authWechat(\"{\\\"code\\\":\\\"c1\\\",\\\"state\\\":\\\"s1\\\"}\")", page.getLastEvaluatedJavascript());
    }

    private void answerAsWechat(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "c1";
        resp.state = "s1";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = login.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // Sends the response the way the SDK delivers it to this app, so the next started activity
        // is the intent WXEntryActivity receives.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // create alone runs onCreate, where the intent is handled and the activity finishes.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).create().get().isFinishing());
    }

    @Test
    public void successLoginOpensHomeAndPushOpensSiblingPage() throws Exception {
        // successLogin opens TabActivity, here called with an empty argument.
        fromPage(() -> login.successLogin(""));
        assertEquals(TabActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // push resolves the name beside the login index page. The extra can hold dot segments, so
        // it is normalized before comparing with login/register.html.
        fromPage(() -> login.push("register.html"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppTest.MAIN + "login/register.html", URI.create(next.getStringExtra("url")).normalize().toString());
    }

    @Test
    public void dialogsRunCallbackOnlyOnConfirm() throws Exception {
        fromPage(() -> login.confirmCallbackData("确定删除？", "onConfirm", "id7"));
        // Cancelling runs no callback; only the positive button evaluates onConfirm, with id7 as a
        // quoted string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.getLastEvaluatedJavascript());
        fromPage(() -> login.confirmCallbackData("确定删除？", "onConfirm", "id7"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onConfirm(\"id7\")", page.getLastEvaluatedJavascript());

        // alert shows its text as the message of a new dialog.
        fromPage(() -> login.alert("网络错误"));
        assertEquals("网络错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void firstBackOnIndexAsksAgain() {
        // On the index page, the first back press is consumed and shows the exit toast instead of
        // leaving.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(login.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
    }
}
