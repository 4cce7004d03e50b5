// Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.openapi.IWXAPIEventHandler: receives
// what IWXAPI.handleIntent finds in an Intent from WeChat.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
