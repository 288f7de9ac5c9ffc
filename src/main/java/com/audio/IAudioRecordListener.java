/*
 * Callbacks through which AudioRecordManager switches the tip view between states, reports volume
 * in decibels and delivers the finished file.
 */
package com.audio;

import android.net.Uri;

/**
 * 录音过程回调：提示窗口的各个状态、音量变化和录制结果
 */
public interface IAudioRecordListener {
    void initTipView();

    void setTimeoutTipView(int counter);

    void setRecordingTipView();

    void setAudioShortTipView();

    void setCancelTipView();

    void destroyTipView();

    void onStartRecord();

    void onFinish(Uri audioPath, int recordTime);

    void onAudioDBChanged(int db);
}
