/*
 * Callback fired by a speech engine when playback ends.
 */
package com.elnovia.icsp.map;

public interface ICallBack {

    /**
     * 播放结束时的回调接口
     */
    public void onCompleted(int flag);
}
