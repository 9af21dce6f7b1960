/*
 * Hosts one WebView that shows the store's H5 pages and links them with native code. Owners call
 * the three setters before the view is created, because onCreateView reads baseAddress, hasNavbar
 * and isFromScheme once, to pick the first page, the bottom padding and what pop does. Links the
 * page follows go through shouldOverrideUrlLoading: login paths leave for LoginActivity, and other
 * links load in place after replaceUrl swaps in a cached local file when one exists. Native code
 * talks to the page through javascriptCall. The page calls scan and pop off the UI thread, so both
 * post their work back to it.
 */
package com.welratro.dao;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welratro.dao.util.SomeToolUtil;
import com.welratro.dao.util.ThemeUtil;
import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONObject;

import java.io.File;

public class MainFragment extends Fragment {

    /**
     * Set only in onCreateView. becomeActive, refreshPage and the other page calls use it, so they
     * must come after the view exists.
     */
    private WebView webView;
    /**
     * Page to open first. When null, onCreateView uses the main H5 address plus index.html.
     */
    private String baseAddress;
    private boolean hasNavbar;
    /**
     * Chooses what pop does. True reopens TabActivity; false finishes the activity with the pop
     * result code.
     */
    private boolean isFromScheme;

    public void setBaseAddress(String address) {
        baseAddress = address;
    }

    public void setHasNavbar(boolean hasNavbar) {
        this.hasNavbar = hasNavbar;
    }

    public void setIsFromScheme(boolean isFromScheme) {
        this.isFromScheme = isFromScheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        SomeToolUtil someToolUtil = SomeToolUtil.getSomeToolUtil(activity);
        webView = new WebView(activity);
        initWebSettings(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches /login/ anywhere in the URL, query included. LoginActivity gets the
                // original URL, not the replaced one, and returning true stops this WebView from
                // loading it as well.
                if (url.contains("/login/")) {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else {
                    view.loadUrl(replaceUrl(url));
                }
                return true;
            }
        });
        // Page script sees this fragment as the object Native. Only the @JavascriptInterface
        // methods, scan and pop, can be called from it.
        webView.addJavascriptInterface(this, "Native");
        if (hasNavbar) {
            // Keeps page content clear of the navigation bar. The padding is 0 when the platform
            // defines no such dimension.
            webView.setPadding(0, 0, 0, ThemeUtil.getThemeUtil(activity).getNavBarHeight(activity));
        }
        String address = baseAddress == null ? Constants.getUrlMain() + "index.html" : baseAddress;
        // Only this first load gets cid, target and inner_ver added; links followed later are not
        // decorated here.
        webView.loadUrl(someToolUtil.formatUrlExtParams(address));

        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Skipped when write access is already granted, or when the stored flag for the write
        // permission equals IS_ASK, so the user is asked at most once.
        if (!someToolUtil.getGrantedWritePermission() && !Constants.IS_ASK.equals(someToolUtil.getSPData(writePermission))) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, writePermission}, 99);
        }
        return webView;
    }

    public static void initWebSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /**
     * 本地有H5资源时用本地文件
     */
    public static String replaceUrl(String url) {
        // The URL comes back unchanged when no main address is known yet or the URL lies outside
        // it.
        String urlMain = Constants.getUrlMain();
        if (urlMain != null && url.startsWith(urlMain)) {
            // Splits at the first question mark only. For main + goods/detail.html?id=7 this gives
            // goods/detail.html, looked up under HTML_PATH, and the query id=7.
            String[] pathAndQuery = url.substring(urlMain.length()).split("[?]", 2);
            File file = new File(Constants.HTML_PATH(MyApplication.mContext), pathAndQuery[0]);
            // isFile is false for folders and absent paths, so a page that is not cached still
            // loads from the network.
            if (file.isFile()) {
                return "file://" + file.getPath() + (pathAndQuery.length > 1 ? "?" + pathAndQuery[1] : "");
            }
        }
        return url;
    }

    public static void javascriptCall(WebView webView, String function, String data) {
        // JSONObject.quote makes the data an escaped JavaScript string literal, so an empty string
        // gives becomeActive(""). The function name is inserted as given and the result is
        // discarded.
        webView.evaluateJavascript(function + "(" + JSONObject.quote(data) + ")", null);
    }

    public void becomeActive() {
        javascriptCall(webView, "becomeActive", "");
    }

    public void scanSuccess(String text) {
        javascriptCall(webView, "scanSuccess", text);
    }

    public void clickPush(String content) {
        javascriptCall(webView, "clickPush", content);
    }

    public void alertMoor(String data) {
        javascriptCall(webView, "alertMoor", data);
    }

    public void startMoor(String data) {
        javascriptCall(webView, "startMoor", data);
    }

    /**
     * 打开客服页面
     */
    public void startMoor(String userId, String userName, String page, Activity activity) {
        // A null page means moor/index.html. Both values are URI-encoded, so a space becomes %20,
        // and the URL opens in a new MainActivity.
        String url = Constants.getUrlMain() + (page == null ? "moor/index.html" : page)
                + "?userId=" + Uri.encode(userId) + "&userName=" + Uri.encode(userName);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    public void refreshPage() {
        webView.reload();
    }

    @JavascriptInterface
    public void scan() {
        // The scanner is started from a posted task because bridge calls arrive off the UI thread;
        // the scan result returns to the hosting activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new IntentIntegrator(getActivity()).initiateScan();
            }
        });
    }

    @JavascriptInterface
    public void pop() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // From an external link, pop starts TabActivity with CLEAR_TOP, which removes any
                // activities above an existing TabActivity. Otherwise it finishes with
                // ACTIVITY_RESULT_POP_RESULTCODE for the caller to read.
                if (isFromScheme) {
                    Intent intent = new Intent(activity, TabActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    activity.setResult(Constants.ACTIVITY_RESULT_POP_RESULTCODE);
                    activity.finish();
                }
            }
        });
    }
}
