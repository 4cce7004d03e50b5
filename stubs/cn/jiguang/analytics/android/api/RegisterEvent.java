// Stand-in for JAnalytics' RegisterEvent: an analytics event is only accepted, never sent.
package cn.jiguang.analytics.android.api;

public class RegisterEvent extends Event {
	public RegisterEvent(String registerMethod, boolean registerSuccess) {
	}
}
