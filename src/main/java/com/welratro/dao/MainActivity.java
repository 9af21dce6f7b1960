/*
 * Hosts MainFragment, which renders the pages, and adds a push banner and permission handling on
 * top of it. onCreate gives the fragment the launch url, whether the launch came from
 * SchemeActivity, and whether a navigation bar was detected, all before the fragment is added. It
 * then registers MsgReceiver for Constants.MSG_RECEIVER broadcasts. While the activity is started,
 * a broadcast fills the banner and stores its data. Tapping the banner either calls the fragment's
 * startMoor with the stored user or passes the stored content to clickPush. Resume events, scan
 * results and permission results are all forwarded to the fragment.
 */
package com.welratro.dao;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welratro.R;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
    /**
     * How long the banner stays up before hiding itself, in milliseconds.
     */
    static int pushAlertViewTime = 5000;

    private MainFragment fragment;
    /**
     * True between onStart and onStop. Broadcasts that arrive outside that window are dropped.
     */
    private boolean isActive;

    private RelativeLayout pushAlertView;
    private TextView pushTitleView;
    private TextView pushDetailView;
    /**
     * 1 for a plain push and 2 when the broadcast carried a moorUserId; it decides what a banner
     * tap does.
     */
    private int alertType;
    private String moorUserId;
    private String moorUserName;
    private String pushContent;
    private MsgReceiver msgReceiver;
    private boolean isFromScheme = false;
    private long exitTime = 0L;
    private Timer pushTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setFullScreen();

        Intent intent = getIntent();
        // The "from" extra equals SchemeActivity.OPEN_FROM_SCHEME for scheme launches; when the
        // extra is missing it defaults to 0.
        isFromScheme = (intent.getIntExtra("from", 0) == SchemeActivity.OPEN_FROM_SCHEME);
        String pageAddress = intent.getStringExtra("url");
        boolean isSupport = hasNavBar();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        fragment = new MainFragment();
        // These setters run before commit, so the fragment is configured before it is attached.
        fragment.setHasNavbar(isSupport);
        fragment.setBaseAddress(pageAddress);
        fragment.setIsFromScheme(isFromScheme);
        transaction.add(R.id.main_fragment_container, fragment);
        transaction.commit();

        pushAlertView = findViewById(R.id.mainPushAlertView);
        pushTitleView = findViewById(R.id.mainPushTitleView);
        pushDetailView = findViewById(R.id.mainPushDetailView);

        pushAlertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePushAlertView();
                // A tap uses the fields that MsgReceiver wrote last, so a newer broadcast replaces
                // what an older banner would open.
                if (alertType == 2) {
                    fragment.startMoor("");
                    fragment.startMoor(moorUserId, moorUserName, null, MainActivity.this);
                } else {
                    fragment.clickPush(pushContent);
                }

            }
        });

        IntentFilter msgIntentFilter = new IntentFilter(Constants.MSG_RECEIVER);
        msgReceiver = new MsgReceiver();
        // Only senders that hold the package's MSG_RECEIVER permission can deliver to this
        // receiver. It is unregistered in onDestroy.
        this.registerReceiver(msgReceiver, msgIntentFilter, getPackageName() + ".permission.MSG_RECEIVER", null);

    }

    private void setFullScreen() {
        themeUtil.setBarTransparentAndText(this, true, Color.WHITE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // For scheme launches, back goes to TabActivity and finishes the activities above it
            // instead of only closing this screen.
            if (isFromScheme) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(this, TabActivity.class);
                startActivity(intent);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
        System.out.println("life onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
        System.out.println("life onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("activity onResume");
        fragment.becomeActive();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IntentIntegrator recognises only its own scan request. A null result means some other
        // request, which goes to the base class. A cancelled scan has null contents and is
        // ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if(result != null) {
            if(result.getContents() != null) {
                fragment.scanSuccess(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        someToolUtil.setReqPermissionFlags(permissions);
        for (int index = 0; index < permissions.length; index++) {
            String permission = permissions[index];
            // READ_EXTERNAL_STORAGE never triggers the settings prompt here.
            if (!Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                // denied with "don't ask again": offer the app settings page instead
                if(grantResults[index] == PackageManager.PERMISSION_DENIED && !showRationale) {
                    AlertDialog.Builder builder = getDialogBuilder("取消",someToolUtil.getStringText(permission, "缺少必要的系统权限"));
                    builder.setPositiveButton("去手动授权", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getPermission();
                        }
                    });
                    builder.show();
                }
            }
        }

        // Request code 99 reloads the fragment's page whatever the outcome, granted or denied.
        if (requestCode == 99) {
            fragment.refreshPage();
        }

    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    private void showPushAlertView(String title, String detail) {
        pushTitleView.setText(title);
        pushDetailView.setText(detail);
        pushAlertView.setVisibility(View.VISIBLE);
        // Cancelling the previous timer gives each new banner the full 5000 ms. Without it, a
        // second push arriving at 4 s would be hidden 1 s later by the first timer.
        if (pushTimer != null) {
            pushTimer.cancel();
        }
        pushTimer = new Timer();
        pushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so hiding the view has to be posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePushAlertView();
                    }
                });
            }
        }, pushAlertViewTime);
    }

    private void showMoorView(String title, String detail) {
        // Notifies the fragment first, then shows the same banner as a plain push.
        fragment.alertMoor("");
        showPushAlertView(title, detail);
    }

    private void hidePushAlertView() {
        pushAlertView.setVisibility(View.GONE);
    }

    class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isActive) {
                return;
            }
            System.out.println("MsgReceiver " + intent.toString());
            String title = intent.getStringExtra("title");
            String detail = intent.getStringExtra("detail");
            moorUserId = intent.getStringExtra("moorUserId");
            moorUserName = intent.getStringExtra("moorUserName");
            pushContent = intent.getStringExtra("content");
            // A missing moorUserId marks a plain push; if one is present, the banner opens
            // startMoor when tapped.
            if (moorUserId == null) {
                alertType = 1;
                showPushAlertView(title, detail);
            } else {
                alertType = 2;
                showMoorView(title, detail);
            }
        }
    }
}
