/*
 * Central holder of storage keys, paths and build values. Most fields copy BuildConfig. String
 * keys such as APP_BEAN, VER and CUSTOMER_ID name entries stored through SomeToolUtil. getUrlMain
 * builds the H5 page root from the app_bean JSON that BaseActivity.getURL saved. Static
 * initialisation reads MyApplication.mContext for FILEPROVIDER, so that context must be set before
 * this class is first used. wechat_api is shared mutable state that LoginActivity creates.
 */
package com.welratro.dao;

import android.content.Context;
import android.util.Log;

import com.welratro.BuildConfig;
import com.welratro.dao.util.SomeToolUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONObject;

public class Constants {

    /**
     * Last result of getUrlMain. When parsing fails it keeps its previous value, which starts as
     * null.
     */
    public static String URL_MAIN;
    //下载目录
    public static String APP_PATH(Context context) {
        return context.getExternalFilesDir(null) + "/" + BundleId + "//download/";
    }
    //所有html资源目录
    public static String HTML_PATH(Context context) {
        // BaseActivity.getURL appends a slash to this path and clears the folder when the server
        // version changes.
        return context.getExternalFilesDir(null) + "/" + BundleId + "//files";
    }

    public static String getUrlMain() {
        String appBean = SomeToolUtil.getSomeToolUtil(MyApplication.mContext).getSPData(Constants.APP_BEAN);
        try {
            JSONObject jsonBean = new JSONObject(appBean);
            URL_MAIN = jsonBean.getString("h5") + "app/";
        } catch (Exception e) {
            Log.e("Victory", "getUrlMain: " + e.toString());
        }
        return URL_MAIN;
    }

    /**
     * A JVM system property named welratro.base_url overrides the build's BASE_URL when it is set.
     */
    public static final String URL_VERSION = System.getProperty("welratro.base_url", BuildConfig.BASE_URL);

    public static final String BundleId = BuildConfig.APPLICATION_ID;

    public static final String APP_BEAN = "app_bean";

    public static final String USER_ADDRESS = "user_address";

    public static final String SELF_DATA = "selfData";

    public static final String INTENT_HOST = BuildConfig.INTENT_HOST;

    public static final String INTENT_SCHEME = BuildConfig.INTENT_SCHEME;

    public static final String WECHAT_APP_ID = BuildConfig.WECHAT_APP_ID;

    public static final String MINI_APP_ID = BuildConfig.MINI_APP_ID;

    public static final String MINI_ORG_ID = BuildConfig.MINI_ORG_ID;

    public static final String MSG_RECEIVER = BuildConfig.MSG_RECEIVER;

    public static final String UUID_PREFERENCE_NAME = "uuid";

    public static final String CUSTOMER_ID = "cid";

    public static final String USER_ID = "user_id";

    public static final String USER_NAME = "user_name";

    public static final String USER_ICON = "user_icon";

    public static final String H5 = BuildConfig.H5;

    public static final String IM_KEY = BuildConfig.IM_KEY;

    public static final String Target = BuildConfig.TARGET;

    public static final String INNER_VER = BuildConfig.INNER_VER;

    public static final String THEME_MAIN = "main";

    public static final String THEME_DEFAULT = "default";

    public static final String APP_OPEN_VER_KEY = "KlOpenVerKey";

    public static final boolean isDebug = false;


    public static final String HTML_DIR = BuildConfig.STORAGE_DIR + "/files";

    public static final String APP_DIR = BuildConfig.STORAGE_DIR + "/download/";

    public static final String DATE_VERSION = String.valueOf(BuildConfig.VERSION_CODE);

    /**
     * Evaluated during class initialisation, so it needs MyApplication.mContext to be non-null at
     * that point.
     */
    public static final String FILEPROVIDER = MyApplication.mContext.getPackageName() + ".fileprovider";

    /**
     * Created and registered once by LoginActivity and then reused by every later instance.
     */
    public static IWXAPI wechat_api;

    public static final String IS_ASK = "True";

    public static final String VER = "ver";

    public static final int FULLSCREEN_NONE = 0x00000000;
    public static final int FULLSCREEN_TOP = 0x00000001;
    public static final int FULLSCREEN_ALL = 0x00000002;

    /**
     * Shares the value 2 with FULLSCREEN_ALL, so these two groups of codes must only be compared
     * within their own use.
     */
    public static final int ACTIVITY_RESULT_POP_RESULTCODE = 0x00000002;

    public static final int ACTIVITY_RESULT_FILE_CHOOSE_SELECT = 0x00000064;
    public static final int ACTIVITY_RESULT_FILE_CHOOSE_CAMERA = 0x00000065;

    public static final int ACTIVITY_RESULT_REQUEST_CAMERA_SYS = 0x00000066;
    public static final int ACTIVITY_RESULT_REQUEST_CAMERA_SCAN = 0x00000067;

}
