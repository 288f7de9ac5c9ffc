/*
 * A popup that never takes focus or touches, so the press-to-talk gesture keeps going to the
 * button underneath. Its icon and text switch between the recording, cancel, too-short and
 * countdown states. While recording, the icon's drawable level follows the volume. The caller
 * shows and hides it.
 */
package xin.XBM_Browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 录音提示窗口：录音中(随音量变化)、上滑取消、时间太短、结束前倒计时
 */
public class RecordVoicePopWindow extends PopupWindow {
    private static final int MAX_VOLUME_DB = 90;   //MediaRecorder最大振幅约合90分贝

    private final ImageView mStateIcon;
    private final TextView mStateText;

    public RecordVoicePopWindow(Context context) {
        super(context);
        View xxView = LayoutInflater.from(context).inflate(R.layout.record_voice_pop, null);
        mStateIcon = xxView.findViewById(R.id.iv_record_state);
        mStateText = xxView.findViewById(R.id.tv_record_state);
        setContentView(xxView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(false);
        setOutsideTouchable(false);
        setTouchable(false);
    }

    public void showRecordingTipView() {
        mStateIcon.setImageResource(R.drawable.record_voice_level);
        // Resets the level so the fill from a previous recording is not carried over.
        mStateIcon.setImageLevel(0);
        mStateText.setText("手指上滑，取消发送");
    }

    public void showCancelTipView() {
        mStateIcon.setImageResource(R.drawable.record_voice_cancel);
        mStateText.setText("松开手指，取消发送");
    }

    public void showRecordTooShortTipView() {
        mStateIcon.setImageResource(R.drawable.record_voice_short);
        mStateText.setText("录音时间太短");
    }

    public void showTimeOutTipView(int counter) {
        // Changes only the text; the icon stays in its current state.
        mStateText.setText("还可以说" + counter + "秒");
    }

    //音量(分贝)显示为录音图标的填充高度
    public void updateCurrentVolume(int db) {
        int nLevel = Math.max(0, Math.min(db, MAX_VOLUME_DB));
        // Clamps dB to 0–90 and maps it onto levels 2000–10000: 45 dB gives 2000 + 45·8000/90 =
        // 6000. Silence still gives 2000, and multiplying before dividing keeps integer precision.
        mStateIcon.setImageLevel(2000 + nLevel * 8000 / MAX_VOLUME_DB);
    }
}
