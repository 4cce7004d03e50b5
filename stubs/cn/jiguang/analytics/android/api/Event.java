// Stand-in for JAnalytics' event base class: an analytics event is only accepted, never sent.
package cn.jiguang.analytics.android.api;

public abstract class Event {
}
