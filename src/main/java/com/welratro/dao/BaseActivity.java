/*
 * Base for the app's activities. onCreate takes the application context and the shared helpers,
 * which subclasses use through public fields, then styles the status bar. Each time the activity
 * restarts from the stopped state, a background thread fetches the version endpoint. When the
 * server reports ok and its "ver" differs from the stored one, and write permission is granted,
 * the cached HTML folder is cleared and the new version is recorded. The whole response is saved
 * under APP_BEAN, which Constants.getUrlMain reads. The class also has helpers for permission
 * checks, a dismiss-only dialog and opening the app's system settings page.
 */
package com.welratro.dao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.welratro.R;
import com.welratro.dao.util.LogUtil;
import com.welratro.dao.util.SomeToolUtil;
import com.welratro.dao.util.ThemeUtil;
import com.welratro.dao.util.ToastUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * These are assigned in onCreate, so a subclass can use them only after calling
     * super.onCreate. mContext is the application context from MyApplication, not this activity.
     */
    public Context mContext;
    public SomeToolUtil someToolUtil;
    public ThemeUtil themeUtil;
    public ToastUtil toastUtil;
    public LogUtil logUtil;
    private boolean isReStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = MyApplication.mContext;
        someToolUtil = SomeToolUtil.getSomeToolUtil(mContext);
        themeUtil = ThemeUtil.getThemeUtil(mContext);
        toastUtil = new ToastUtil(mContext);
        logUtil = new LogUtil();
        // Runs after the helpers are assigned because it needs themeUtil; subclasses can override
        // it to change the bar styling.
        setBarColorAndText();
    }

    public void setBarColorAndText() {
        themeUtil.setBarTransparentAndText(this, true, this.getResources().getColor(R.color.white));
    }

    /**
     * Infers a navigation bar from the pixels left over below the visible window. Example: a 2340
     * px real height, a 2130 px visible frame and an 80 px status bar leave 130 px, so it returns
     * true. A gap of 2 px or less counts as no bar.
     */
    public boolean hasNavBar() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);
        int realHeight = dm.heightPixels;
        Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int appHeight = rect.height();
        int statusBarHeight = themeUtil.getStatusBarHeight(this);
        int navBarHeight = themeUtil.getNavBarHeight(this);
        int barHeight = realHeight - appHeight - statusBarHeight;
        Log.d("hasNavBar", barHeight + "," + navBarHeight);
        return barHeight > 2;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The network request must not run on the main thread, so every restart starts a new
        // thread for the version check; that path touches no views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getURL();
            }
        }).start();
    }

    /**
     * A blocking GET with 5 s connect and read timeouts. It carries the WeChat app id as a header
     * and runs off the UI thread.
     */
    protected void getURL() {
        try {
            String url = someToolUtil.formatUrlExtParams(Constants.URL_VERSION);
            URL realUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.addRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-WxAppId", Constants.WECHAT_APP_ID);
            connection.connect();
            // A non-200 response only disconnects; no stored data changes.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                String result = getStrFromInputStream(inputStream);
                inputStream.close();
                connection.disconnect();
                JSONObject jsonObject = new JSONObject(result);
                // Data is stored only when ok equals 1. If a key is missing, getInt or getString
                // throws and the catch below handles it.
                if (jsonObject.getInt("ok") == 1) {
                    // A version change deletes the cached HTML files and then records the new
                    // version. Both steps run only when write permission is granted, so without
                    // permission the mismatch stays and a later restart tries again.
                    if(!someToolUtil.getSPData(Constants.VER).equals(jsonObject.getString("ver"))) {
                        if(someToolUtil.getGrantedWritePermission()) {
                            someToolUtil.deleteFolderFile(Constants.HTML_PATH(mContext) + "/", "");
                            someToolUtil.putSPData(Constants.VER, jsonObject.getString("ver"));
                        }
                    }
                    // Saved whenever ok is 1, even when the version is unchanged, so getUrlMain
                    // always sees the latest h5 base.
                    someToolUtil.putSPData(Constants.APP_BEAN, result);
                }
            } else {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Timeouts, bad URLs and malformed JSON are only logged; previously stored values stay
            // as they were.
            logUtil.logE("testReStart", e.toString());
        }
    }

    /**
     * Joins the lines with no separator, so line breaks in the body are dropped. On a read error
     * it returns an empty string, which makes the JSONObject parse in getURL throw and be logged.
     */
    public String getStrFromInputStream(InputStream inputStream) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean selfPermissionGranted(String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;
        // The check uses the application context held in mContext rather than this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = ContextCompat.checkSelfPermission(mContext, permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(mContext, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    public String getUuid() {
        // Returns the stored customer id, whatever getSPData yields for that key.
        return someToolUtil.getSPData(Constants.CUSTOMER_ID);
    }

    /**
     * Returns a builder with a title, a message and a negative button that only dismisses. Callers
     * add the positive button and call show, as MainActivity does for denied permissions.
     */
    public AlertDialog.Builder getDialogBuilder(String button2String, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(content);
        builder.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder;
    }

    /**
     * Opens this package's system app-details screen so the user can grant permissions there.
     * NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the recents
     * list.
     */
    public void getPermission(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
