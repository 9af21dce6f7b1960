/*
 * Reads system bar sizes from the platform's own dimension resources, and sets the status bar
 * colour and the tone of its text. One shared instance is created lazily and holds no state, so
 * every caller gets the same object.
 */
package com.welratro.dao.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ThemeUtil {

    private static ThemeUtil themeUtil;

    public static ThemeUtil getThemeUtil(Context context) {
        if (themeUtil == null) {
            themeUtil = new ThemeUtil();
        }
        return themeUtil;
    }

    public int getStatusBarHeight(Activity activity) {
        return getSystemDimen(activity, "status_bar_height");
    }

    public int getNavBarHeight(Activity activity) {
        return getSystemDimen(activity, "navigation_bar_height");
    }

    private int getSystemDimen(Activity activity, String name) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an undefined name, so a missing dimension yields 0 pixels
        // instead of throwing.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public void setBarTransparentAndText(Activity activity, boolean darkText, int color) {
        Window window = activity.getWindow();
        // The translucent-status flag has to be cleared for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(color);
        // LAYOUT_FULLSCREEN lets content draw behind the status bar. The light-status-bar flag is
        // added only for darkText, and it gives dark icons on a light colour.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | (darkText ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0));
    }
}
