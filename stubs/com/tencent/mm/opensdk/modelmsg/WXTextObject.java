// Stand-in for the WeChat OpenSDK's com.tencent.mm.opensdk.modelmsg.WXTextObject: plain text
// content of a WXMediaMessage.
package com.tencent.mm.opensdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
