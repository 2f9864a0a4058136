/*
 * Follows the same pattern for payments. The launch intent goes to the shared API, whose onResp
 * callback appends the error code and message to Global's debug text and forwards PayResp results
 * to Global before closing.
 */
package com.tortaria.game.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tortaria.game.Global;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Wechat debug", "Pay activity onCreate");
		Global global = Global.getInstance(this);
		global.wechatApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof PayResp) {
			Global global = Global.getInstance(this);
			// This appends rather than replaces, so text from earlier payments builds up in the
			// same string.
			global.wechatPayDebugMessage += "微信回應: \nerrCode = " + resp.errCode + "\nerrStr = " + resp.errStr;
			Global.getInstance(this).notifyWechatPayFinish((PayResp) resp);
		}
		finish();
	}
}
