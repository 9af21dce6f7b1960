/*
 * Shows the H5 login pages in a WebView and exposes this activity's bridge methods to page scripts
 * under the name Native. Navigation to a URL containing /login/ is reloaded in place through
 * MainFragment.replaceUrl. Any other URL ends the login flow by bringing TabActivity forward. For
 * WeChat login, loginWechat sets the static loginContext to this activity before sending through
 * the shared Constants.wechat_api, and closeLoginPage clears it again. successLoginWechat passes a
 * code and state back to the page's authWechat function. Each bridge method posts its work through
 * runOnUiThread, because the WebView calls these methods off the UI thread.
 */
package com.welratro.dao;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welratro.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    String address;
    /**
     * Static reference to the activity that started a WeChat request. loginWechat sets it and
     * closeLoginPage sets it back to null.
     */
    public static LoginActivity loginContext;
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long exitTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        webView = findViewById(R.id.login_webView);
        progressBar = findViewById(R.id.login_progressBar);
        titleView = findViewById(R.id.login_title);

        // Created and registered once per process, then shared by later LoginActivity instances.
        if (Constants.wechat_api == null) {
            Constants.wechat_api = WXAPIFactory.createWXAPI(this, Constants.WECHAT_APP_ID);
            Constants.wechat_api.registerApp(Constants.WECHAT_APP_ID);
        }
        // Only warns the user; the login page still loads.
        if (!Constants.wechat_api.isWXAppInstalled()) {
            toastUtil.showToast(getResources().getString(R.string.install_wechat));
        }

        // Pages opened through push() pass their own url. The first launch falls back to the login
        // index under the H5 root.
        address = getIntent().getStringExtra("url");
        if(address == null) {
            address = Constants.getUrlMain() + "login/index.html";
        }
        initRequest();
    }

    private void initRequest() {
        MainFragment.initWebSettings(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returns true, so the WebView never navigates on its own. Login pages are
                // loaded explicitly after replaceUrl, and any other target closes the login flow.
                if (!url.contains("/login/")) {
                    closeLoginPage(url);
                } else {
                    view.loadUrl(MainFragment.replaceUrl(url));
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                finishLoad(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitleView(title);
            }
        });

        // Makes every @JavascriptInterface method below callable from page scripts as Native.
        webView.addJavascriptInterface(this, "Native");

        // Only this first load goes through formatUrlExtParams; later login links go through
        // replaceUrl instead.
        String url = someToolUtil.formatUrlExtParams(address);
        webView.loadUrl(url);

    }

    private void finishLoad(String url) {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing TabActivity in the task forward and finishes the
     * activities above it, including this login screen.
     */
    private void closeLoginPage(String url) {
        loginContext = null;
        Intent intent = new Intent();
        intent.setClass(this, TabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void setTitleView(String title) {
        titleView.setText(title);
    }

    /**
     * Requests the snsapi_userinfo scope. The page-supplied string is sent as the request state.
     */
    @JavascriptInterface
    public void loginWechat(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = string;
                loginContext = LoginActivity.this;
                Constants.wechat_api.sendReq(req);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println(address);
        // The double-press exit applies only on the root login page; pushed login pages fall
        // through to normal back handling. Example: presses at 10,000 ms and 11,500 ms exit the
        // app, while presses at 10,000 ms and 12,500 ms just show the toast again.
        if (address.endsWith("login/index.html")) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    toastUtil.showToast(this.getResources().getString(R.string.exit));
                    exitTime = System.currentTimeMillis();
                } else {
                    // Above API 7 the app sends the user to the home screen and then ends the
                    // process with System.exit.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        System.exit(0);// 退出程序
                    } else {
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        am.restartPackage(getPackageName());
                    }
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 微信登录获取到授权
     */
    public void successLoginWechat(String code, String state) {
        // Builds {"code":…,"state":…} and hands it to MainFragment.javascriptCall with authWechat
        // as the function name.
        String data = "{\"code\":\"" + code + "\",\"state\":\"" + state + "\"}";
        MainFragment.javascriptCall(webView, "authWechat", data);
    }


    @JavascriptInterface
    public void successLogin(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeLoginPage(string);
            }
        });
    }

    @JavascriptInterface
    public void push(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops the query string and adds the relative path after "/../" so the WebView
                // resolves it against the current page. For example, …/login/index.html?x=1 with
                // bind.html becomes …/login/index.html/../bind.html, which resolves to
                // …/login/bind.html. Each push opens a new LoginActivity.
                String newAddress = address.split("[?]")[0] + "/../" + string;
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), LoginActivity.class);
                intent.putExtra("url", newAddress);
                startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void confirmCallbackData(final String text, final String callback, final String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("提示");
                builder.setMessage(text);
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainFragment.javascriptCall(webView, callback, data);
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();
            }
        });
    }

    @JavascriptInterface
    public void alert(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("提示");
                builder.setMessage(string);
                builder.setNegativeButton("确认", null);
                builder.show();
            }
        });
    }
}
