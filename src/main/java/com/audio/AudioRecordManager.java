/*
 * Records microphone audio with MediaRecorder into a new temporary .m4a file under the save path
 * and reports each state change to an optional listener. startRecord prepares the recorder and
 * schedules the ticker on a main-thread handler. The ticker samples the volume every 150 ms,
 * drives the countdown and calls stopRecord once the maximum duration is reached. stopRecord frees
 * the recorder and then either hands over the file with its length in seconds or deletes it when
 * it was cancelled, failed or lasted under one second. A non-null mRecorder is what marks a
 * recording as active, and every public method checks it.
 */
package com.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;

/**
 * 录音管理器：用MediaRecorder把语音录进保存目录下的新文件，
 * 通过IAudioRecordListener驱动提示窗口，到达最长时间自动结束，
 * 取消或过短的录音直接删除。
 */
public class AudioRecordManager {
    private static final int MIN_VOICE_TIME = 1000;        //最短录制时间(毫秒)
    private static final int COUNTDOWN_TIME = 10;          //结束前开始倒计时的秒数
    private static final int TICK_TIME = 150;              //音量和时间的检查间隔(毫秒)
    private static final int SHORT_TIP_TIME = 1000;        //"时间太短"提示停留时间(毫秒)

    /**
     * Created lazily under the class lock; only the first caller's context is kept, reduced to its
     * application context.
     */
    private static AudioRecordManager mInstance;

    private final Context mContext;
    /**
     * Bound to the main looper, so the ticker and the delayed tip close always run on the main
     * thread, whichever thread starts the recording.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IAudioRecordListener mListener;
    private MediaRecorder mRecorder;
    private String mSavePath;
    private File mAudioFile;
    /**
     * Maximum length in seconds; the ticker stops the recording at this limit and onFinish clamps
     * the reported length to it.
     */
    private int mMaxVoiceDuration = 60;
    /**
     * Taken from elapsedRealtime only after start() succeeds, so wall-clock changes do not affect
     * measured durations.
     */
    private long mStartTime;
    /**
     * Set by willCancelRecord, cleared by continueRecord and at each start; stopRecord reads it to
     * decide between delivering and deleting the file.
     */
    private boolean mCancel;

    private AudioRecordManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AudioRecordManager getInstance(Context context) {
        if (mInstance == null) mInstance = new AudioRecordManager(context);
        return mInstance;
    }

    public void setAudioSavePath(String strPath) {
        mSavePath = strPath;
    }

    //最长录制时间(秒)
    public void setMaxVoiceDuration(int nSeconds) {
        mMaxVoiceDuration = nSeconds;
    }

    public void setAudioRecordListener(IAudioRecordListener listener) {
        mListener = listener;
    }

    public void startRecord() {
        // Drops a pending close from an earlier too-short attempt so it cannot close the tip view
        // of this new recording.
        mHandler.removeCallbacks(mDestroyer);
        if (mRecorder != null) {
            //上一次未结束的录音直接丢弃
            mHandler.removeCallbacks(mTicker);
            release();
            mAudioFile.delete();
        }
        mCancel = false;
        try {
            // mSavePath must be set beforehand; a null path throws inside the try, and the start
            // is abandoned.
            File xxDir = new File(mSavePath);
            if (!xxDir.exists()) xxDir.mkdirs();
            // createTempFile inserts a unique part between prefix and suffix, so every recording
            // gets its own file.
            mAudioFile = File.createTempFile("voice_", ".m4a", xxDir);
            mRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(mContext) : new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mAudioFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (mRecorder != null) mRecorder.release();
            mRecorder = null;
            if (mAudioFile != null) mAudioFile.delete();
            return;
        }
        mStartTime = SystemClock.elapsedRealtime();
        if (mListener != null) {
            mListener.initTipView();
            mListener.setRecordingTipView();
            mListener.onStartRecord();
        }
        mHandler.postDelayed(mTicker, TICK_TIME);
    }

    public void stopRecord() {
        // Returns early when nothing is recording, so a finger lift after an automatic stop at the
        // maximum length has no effect.
        if (mRecorder == null) return;
        mHandler.removeCallbacks(mTicker);
        // Measured before release; for example, a stop at 800 ms gives 800 < 1000, so the
        // recording counts as too short.
        long lTime = SystemClock.elapsedRealtime() - mStartTime;
        // False when stop() threw, which MediaRecorder does when no valid audio was captured.
        boolean bDone = release();

        if (mCancel || !bDone || lTime < MIN_VOICE_TIME) {
            mAudioFile.delete();
            if (mListener == null) return;
            // A cancel closes the tip at once; a short or failed recording shows the short tip,
            // and mDestroyer closes it 1000 ms later.
            if (mCancel) {
                mListener.destroyTipView();
            } else {
                mListener.setAudioShortTipView();
                mHandler.postDelayed(mDestroyer, SHORT_TIP_TIME);
            }
            return;
        }
        if (mListener != null) {
            mListener.destroyTipView();
            // Whole seconds, truncated: 59 900 ms gives 59. A late tick at 60 100 ms with a 60 s
            // maximum gives 60, which the clamp keeps.
            mListener.onFinish(Uri.fromFile(mAudioFile), (int) Math.min(lTime / 1000, mMaxVoiceDuration));
        }
    }

    //手指滑出按钮，松开即取消
    public void willCancelRecord() {
        if (mRecorder == null) return;
        mCancel = true;
        if (mListener != null) mListener.setCancelTipView();
    }

    //手指滑回按钮，继续录音
    public void continueRecord() {
        if (mRecorder == null) return;
        mCancel = false;
        if (mListener != null) mListener.setRecordingTipView();
    }

    //停止录音机，返回是否录到了有效数据
    private boolean release() {
        // stop() can throw right after start(); release() runs either way so the native recorder
        // is always freed.
        boolean bDone = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            bDone = false;
        }
        mRecorder.release();
        mRecorder = null;
        return bDone;
    }

    //定时读取音量，临近最长时间时倒计时，到时自动结束
    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            if (mRecorder == null) return;
            // Whole seconds left; with a maximum of 60 and 52 300 ms elapsed this is 60 - 52 = 8,
            // which falls inside the 10-second countdown.
            int nLeft = mMaxVoiceDuration - (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
            if (nLeft <= 0) {
                stopRecord();
                return;
            }
            if (mListener != null) {
                int nAmplitude = mRecorder.getMaxAmplitude();
                // Converts amplitude to decibels as 20·log10(amplitude): 1000 gives 60. Amplitudes
                // of 0 or 1 report 0, which avoids log10(0).
                mListener.onAudioDBChanged(nAmplitude > 1 ? (int) (20 * Math.log10(nAmplitude)) : 0);
                // The countdown text is skipped in the cancel state so the cancel tip stays
                // visible.
                if (nLeft <= COUNTDOWN_TIME && !mCancel) mListener.setTimeoutTipView(nLeft);
            }
            mHandler.postDelayed(this, TICK_TIME);
        }
    };

    /**
     * Closes the too-short tip after its delay; startRecord removes it if a new recording begins
     * first.
     */
    private final Runnable mDestroyer = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) mListener.destroyTipView();
        }
    };
}
