/*
 * Sends JPush alias requests through a single shared helper. handleAction first checks its input.
 * With a network it calls setAlias or deleteAlias with the caller's sequence. Without one, it
 * reposts itself on a main-thread handler with the same context, sequence and bean and a retry
 * count one higher. Only alias beans whose action is ACTION_SET or ACTION_DELETE reach JPush;
 * anything else is logged and dropped.
 */
package com.elnovia.icsp.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elnovia.icsp.netconn.NetCheckTool;
import com.elnovia.icsp.utils.LogCatUtil;

import cn.jpush.android.api.JPushInterface;

/**
 * 设置/删除极光推送别名（alias = 登录账号）。
 * Callers raise {@link #sequence} first and pass it to {@link #handleAction}, so every request carries a
 * new sequence number. A request sent while there is no network is kept and sent again after
 * {@link #DELAY_SEND_ACTION}, at most {@link #MAX_RETRY} times.
 */
public class TagAliasOperatorHelper {
    private static final String TAG = "TagAliasOperatorHelper";

    /** Kotlin callers use both TagAliasOperatorHelper.instance and TagAliasOperatorHelper.getInstance(). */
    public static final TagAliasOperatorHelper instance = new TagAliasOperatorHelper();

    public static TagAliasOperatorHelper getInstance() {
        return instance;
    }

    /**
     * These are instance fields, compared against TagAliasBean.action in handleAction.
     */
    public final int ACTION_SET = 2;
    public final int ACTION_DELETE = 3;

    /** 请求序号，调用方每次请求前自增 */
    public int sequence = 1;

    /**
     * Retries are 60 s apart. With MAX_RETRY 3, a request is attempted at most four times, the
     * last about three minutes after the first.
     */
    private static final long DELAY_SEND_ACTION = 60 * 1000;
    private static final int MAX_RETRY = 3;

    /**
     * Retries run on the main thread, whatever thread called handleAction.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The constructor is private, so instance is the only helper and its sequence counter is
     * shared by all callers.
     */
    private TagAliasOperatorHelper() {
    }

    public static class TagAliasBean {
        public int action;
        public String alias;
        public boolean aliasAction;

        public boolean isAliasAction() {
            return aliasAction;
        }

        public void setAliasAction(boolean aliasAction) {
            this.aliasAction = aliasAction;
        }

        @Override
        public String toString() {
            return "TagAliasBean{action=" + action + ", alias='" + alias + "', aliasAction=" + aliasAction + "}";
        }
    }

    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        // Public calls always start at retry 0.
        handleAction(context, sequence, tagAliasBean, 0);
    }

    private void handleAction(final Context context, final int sequence, final TagAliasBean tagAliasBean, final int retry) {
        if (context == null || tagAliasBean == null) {
            LogCatUtil.INSTANCE.e(TAG, "handleAction: context or tagAliasBean is null");
            return;
        }
        if (!tagAliasBean.aliasAction) {
            // only the alias is used by this app, tags are never set
            LogCatUtil.INSTANCE.e(TAG, "handleAction: not an alias action " + tagAliasBean);
            return;
        }
        // Only the application context goes into the delayed runnable, so a pending retry holds no
        // Activity.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!NetCheckTool.INSTANCE.isNetworkAvailable(appContext)) {
            // Retries 0, 1 and 2 reschedule; at retry 3 the request is dropped.
            if (retry < MAX_RETRY) {
                LogCatUtil.INSTANCE.e(TAG, "no network, retry in 60s: " + tagAliasBean);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A retry reuses the caller's sequence, so the request keeps the number it
                        // was given.
                        handleAction(appContext, sequence, tagAliasBean, retry + 1);
                    }
                }, DELAY_SEND_ACTION);
            } else {
                LogCatUtil.INSTANCE.e(TAG, "no network, give up: " + tagAliasBean);
            }
            return;
        }
        if (tagAliasBean.action == ACTION_SET) {
            // A set request with an empty or null alias is dropped without calling JPush.
            if (TextUtils.isEmpty(tagAliasBean.alias)) {
                LogCatUtil.INSTANCE.e(TAG, "handleAction: alias is empty");
                return;
            }
            JPushInterface.setAlias(appContext, sequence, tagAliasBean.alias);
        } else if (tagAliasBean.action == ACTION_DELETE) {
            // A delete request ignores the bean's alias field.
            JPushInterface.deleteAlias(appContext, sequence);
        } else {
            LogCatUtil.INSTANCE.e(TAG, "handleAction: unsupported action " + tagAliasBean.action);
        }
    }
}
