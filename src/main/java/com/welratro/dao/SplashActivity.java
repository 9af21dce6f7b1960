/*
 * Runs getURL on a worker thread to keep the UI thread free, then posts back to start TabActivity
 * and finish. The tests find the fetched config already stored once the splash is finishing.
 */
package com.welratro.dao;

import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页：取配置后进入首页
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(new Runnable() {
            @Override
            public void run() {
                getURL();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(SplashActivity.this, TabActivity.class));
                        finish();
                    }
                });
            }
        }).start();
    }
}
