// Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelbase.BaseReq: a request sent to
// WeChat through IWXAPI.sendReq.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
	public String transaction;
	public String openId;

	public abstract int getType();
}
