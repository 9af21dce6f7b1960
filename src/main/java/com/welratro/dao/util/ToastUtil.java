/*
 * Shows a short toast with the context given at construction, and each instance keeps that context
 * for its lifetime.
 */
package com.welratro.dao.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    private Context context;

    public ToastUtil(Context context) {
        this.context = context;
    }

    public void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
