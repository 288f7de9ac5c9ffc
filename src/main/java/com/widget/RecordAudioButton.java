/*
 * A press-to-talk button that turns a touch gesture into four callbacks. A press starts the
 * recording, sliding above the top edge asks to cancel, sliding back continues, and a lift or a
 * cancelled gesture stops. It consumes every event so it keeps the whole gesture, and it relabels
 * itself on each change. The same stop callback ends both a finished and a cancelled recording;
 * the receiver tells them apart by the cancel calls that came before it.
 */
package com.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * 按住说话按钮：按下开始录音，松开结束，上滑出按钮准备取消，滑回继续，取消状态下松开即取消
 */
public class RecordAudioButton extends Button {
    private OnVoiceButtonCallBack mCallBack;
    /**
     * Whether the finger is above the button; callbacks fire only when this flag flips, so moves
     * within one area do not repeat them.
     */
    private boolean mCancel = false;

    public interface OnVoiceButtonCallBack {
        void onStartRecord();

        void onStopRecord();

        void onWillCancelRecord();

        void onContinueRecord();
    }

    public RecordAudioButton(Context context) {
        super(context);
    }

    public RecordAudioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordAudioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnVoiceButtonCallBack(OnVoiceButtonCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Still called so the button's pressed state and click handling work; its return value is
        // ignored.
        super.onTouchEvent(event);
        // Returns true even with no callback set, so the view still receives the rest of the
        // gesture.
        if (mCallBack == null) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCancel = false;
                setText("松开 结束");
                mCallBack.onStartRecord();
                break;
            case MotionEvent.ACTION_MOVE:
                //手指上滑出按钮
                boolean bOut = event.getY() < 0;
                if (bOut != mCancel) {
                    mCancel = bOut;
                    setText(bOut ? "松开手指，取消发送" : "松开 结束");
                    if (bOut) mCallBack.onWillCancelRecord();
                    else mCallBack.onContinueRecord();
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture, such as one taken over by a parent, stops the same way as a
            // lift, so no recording is left running.
            case MotionEvent.ACTION_CANCEL:
                setText("按住 说话");
                mCallBack.onStopRecord();
                break;
        }
        return true;
    }
}
