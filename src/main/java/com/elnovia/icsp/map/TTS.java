/*
 * Contract for a text-to-speech engine, covering init, play, stop, playing state, completion
 * callback and release.
 */
package com.elnovia.icsp.map;

public interface TTS {

    public void setCallback(ICallBack callback);

    public void playText(String playTxt);

    /**
     * 释放资源 : destroy synthesizer
     */
    public void destroy();

    /**
     * 初始化
     */
    public void init();

    public boolean isPlaying();

    /**
     * 停止播放
     */
    public void stopSpeak();
}
