/*
 * Turns an external link into a MainActivity page. The link's path without its leading slash, plus
 * its still-encoded query, is appended to the main H5 address. The from extra marks the scheme
 * origin, and this activity finishes at once.
 */
package com.welratro.dao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 外部链接 shopapp://app.shop.example/路径?参数 打开对应页面
 */
public class SchemeActivity extends BaseActivity {

    public static final int OPEN_FROM_SCHEME = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String query = uri.getEncodedQuery();
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("from", OPEN_FROM_SCHEME);
        intent.putExtra("url", Constants.getUrlMain() + uri.getEncodedPath().substring(1)
                + (query == null ? "" : "?" + query));
        startActivity(intent);
        finish();
    }
}
