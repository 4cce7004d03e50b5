// Stand-in for JAnalytics' LoginEvent: an analytics event is only accepted, never sent.
package cn.jiguang.analytics.android.api;

public class LoginEvent extends Event {
	public LoginEvent(String loginMethod, boolean loginSuccess) {
	}
}
