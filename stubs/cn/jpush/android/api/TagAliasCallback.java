// Stand-in for JPush's cn.jpush.android.api.TagAliasCallback (JPush Android SDK): the answer to
// JPushInterface.setAlias(Context, String, TagAliasCallback).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
