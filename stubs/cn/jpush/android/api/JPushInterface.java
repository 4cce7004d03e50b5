// Stand-in for JPush's cn.jpush.android.api.JPushInterface (JPush Android SDK). There is no push
// server here: this keeps the stopped flag and the alias, answers setAlias with code 0, and shows
// local notifications through the NotificationManager. Opening one sends ACTION_NOTIFICATION_OPENED
// to the app's own receiver with the notification id and extras, as JPush does.
package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import cn.jpush.android.data.JPushLocalNotification;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static final String CHANNEL_ID = "jpush_local_notification";

	private static boolean pushStopped = false;
	private static String alias;

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Empty here; JPush's init starts its push service and registers the device.
	 */
	public static void init(Context context) {
	}

	public static void stopPush(Context context) {
		pushStopped = true;
	}

	public static void resumePush(Context context) {
		pushStopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return pushStopped;
	}

	/**
	 * JPush's ID comes from its server; this one is 19 hex digits of a package-name UUID, fixed
	 * per app.
	 */
	public static String getRegistrationID(Context context) {
		String name = context.getApplicationContext().getPackageName();
		return UUID.nameUUIDFromBytes(name.getBytes()).toString().replace("-", "").substring(0, 19);
	}

	/** Keeps the alias and answers code 0 on the main looper. */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		JPushInterface.alias = alias;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(0, alias, null);
				}
			});
		}
	}

	/**
	 * Reports nothing, unlike JPush, which sends the result to the app's JPushMessageReceiver;
	 * deleteAlias likewise.
	 */
	public static void setAlias(Context context, int sequence, String alias) {
		JPushInterface.alias = alias;
	}

	public static void deleteAlias(Context context, int sequence) {
		JPushInterface.alias = null;
	}

	/**
	 * Posted at once, whereas JPush waits for the broadcast time; builderId is ignored.
	 */
	public static void addLocalNotification(Context context, JPushLocalNotification notification) {
		Context app = context.getApplicationContext();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = (int) notification.getNotificationId();

		Intent opened = new Intent(ACTION_NOTIFICATION_OPENED);
		opened.setPackage(app.getPackageName());
		opened.putExtra(EXTRA_NOTIFICATION_ID, id);
		opened.putExtra(EXTRA_EXTRA, notification.getExtras());
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getBroadcast(app, id, opened, flags);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "JPush", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(app, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(app);
		}
		int icon = app.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getContent())
				.setWhen(notification.getBroadcastTime())
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		manager.notify(id, builder.build());
	}

	public static void removeLocalNotification(Context context, long notificationId) {
		NotificationManager manager = (NotificationManager) context.getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel((int) notificationId);
	}
}
