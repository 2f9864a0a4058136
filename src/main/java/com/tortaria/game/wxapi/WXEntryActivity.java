/*
 * Activity that the WeChat SDK opens to deliver results. onCreate passes its launch intent to the
 * shared API held by Global, which calls back onResp; login responses are forwarded to Global, and
 * the activity then closes.
 */
package com.tortaria.game.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tortaria.game.Global;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Wechat debug", "IWXAPIEventHandler onCreate");
		Global global = Global.getInstance(this);
		global.wechatApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			Global global = Global.getInstance(this);
			global.notifyWechatLoginFinish((SendAuth.Resp) resp);
		}
		// finish runs for every response type, not only logins, so this screen never stays open.
		finish();
	}
}
