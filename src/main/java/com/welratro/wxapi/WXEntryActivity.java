/*
 * Receives the WeChat callback intent, passes it to the shared API object when one exists, and
 * finishes at once. Only a successful authorization response is forwarded, as its code and state,
 * to the currently registered login screen. Any other response is dropped, as is every request.
 */
package com.welratro.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.welratro.dao.Constants;
import com.welratro.dao.LoginActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调：授权结果交给登录页
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Constants.wechat_api != null) {
            Constants.wechat_api.handleIntent(getIntent(), this);
        }
        // finish runs whether or not the intent was handled; the tests expect this activity to be
        // finishing right after create.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK
                && LoginActivity.loginContext != null) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            LoginActivity.loginContext.successLoginWechat(authResp.code, authResp.state);
        }
    }
}
