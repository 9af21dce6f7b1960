/*
 * Shared helper over one private SharedPreferences file. The file holds a per-install customer id,
 * flags for permissions already asked and other string data. One instance is kept per application
 * context, so every caller reads and writes the same store. formatUrlExtParams decorates page URLs
 * with that id, getGrantedWritePermission and setReqPermissionFlags drive the one-time storage
 * request, and deleteFolderFile clears cached files.
 */
package com.welratro.dao.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.welratro.dao.Constants;

import java.io.File;
import java.util.UUID;

public class SomeToolUtil {

    private static SomeToolUtil someToolUtil;
    private Context context;
    private SharedPreferences sp;

    private SomeToolUtil(Context context) {
        this.context = context;
        sp = context.getSharedPreferences(Constants.BundleId, Context.MODE_PRIVATE);
    }

    public static synchronized SomeToolUtil getSomeToolUtil(Context context) {
        Context appContext = context.getApplicationContext();
        // Always keyed to the application context, so an activity passed in is never held. A new
        // instance is made only when that context differs.
        if (someToolUtil == null || someToolUtil.context != appContext) {
            someToolUtil = new SomeToolUtil(appContext);
        }
        return someToolUtil;
    }

    public String getSPData(String key) {
        // A missing key reads as an empty string, never null.
        return sp.getString(key, "");
    }

    public void putSPData(String key, String value) {
        // apply writes to disk in the background, but the next getSPData already sees the new
        // value.
        sp.edit().putString(key, value).apply();
    }

    public String formatUrlExtParams(String url) {
        String cid = getSPData(Constants.CUSTOMER_ID);
        // The first call makes and saves a random UUID, and later calls reuse that same cid.
        if (cid.isEmpty()) {
            cid = UUID.randomUUID().toString();
            putSPData(Constants.CUSTOMER_ID, cid);
        }
        // Uses & when a query already exists. a.html?id=7 becomes
        // a.html?id=7&cid=…&target=…&inner_ver=…, while a.html gets ?cid=… instead.
        return url + (url.contains("?") ? "&" : "?") + "cid=" + cid
                + "&target=" + Constants.Target + "&inner_ver=" + Constants.INNER_VER;
    }

    public boolean getGrantedWritePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void deleteFolderFile(String folder, String ending) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Recurses into subfolders and deletes only files whose names end with ending; the
                // folders themselves are kept.
                deleteFolderFile(file.getPath(), ending);
            } else if (file.getName().endsWith(ending)) {
                file.delete();
            }
        }
    }

    public void setReqPermissionFlags(String[] permissions) {
        for (String permission : permissions) {
            // Marks each permission as asked, which onCreateView checks before asking again.
            putSPData(permission, Constants.IS_ASK);
        }
    }

    public String getStringText(String permission, String fallback) {
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            // Only the write permission has its own text; every other permission gets the caller's
            // fallback.
            return "需要存储权限来缓存商城页面，请在设置中开启";
        }
        return fallback;
    }
}
