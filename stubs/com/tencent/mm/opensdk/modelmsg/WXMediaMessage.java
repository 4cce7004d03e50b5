// Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelmsg.WXMediaMessage: the message
// carried by SendMessageToWX.Req.
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
	public String description;
	public IMediaObject mediaObject;

	public interface IMediaObject {
	}
}
