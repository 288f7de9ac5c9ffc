/*
 * A prompt dialog assembled by the nested Builder. create inflates the custom layout, fills in the
 * title and message, and wires each of the two buttons only when its text was set, hiding it
 * otherwise. A button with text but no listener simply dismisses the dialog. With a listener, that
 * listener receives the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE and must dismiss the dialog
 * itself. Each create call builds a new dialog from the builder's current values, so changing the
 * builder afterwards does not affect dialogs already built.
 */
package xin.XBM_Browser;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 通用提示对话框：标题、内容以及确定、取消两个按钮
 */
public class CustomDialog extends Dialog implements android.content.DialogInterface {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * 构造提示对话框的建造器
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;

        private String positiveButtonText;
        /**
         * OnClickListener here is DialogInterface.OnClickListener, inherited through the enclosing
         * class, not the View listener.
         */
        private OnClickListener positiveButtonClickListener;

        private String negativeButtonText;
        private OnClickListener negativeButtonClickListener;

        private OnCancelListener mOnCancelListener;
        private OnDismissListener mOnDismissListener;
        private OnKeyListener mOnKeyListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        // 设置确定按钮以及相应的点击事件
        public Builder setPositiveButton(String positiveButtonText, OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        // 设置取消按钮以及相应的点击事件
        public Builder setNegativeButton(String negativeButtonText, OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            mOnCancelListener = onCancelListener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            mOnDismissListener = onDismissListener;
            return this;
        }

        public Builder setOnKeyListener(OnKeyListener onKeyListener) {
            mOnKeyListener = onKeyListener;
            return this;
        }

        // 创建对话框
        public CustomDialog create() {
            // Uses the same style resource as the loading dialog.
            final CustomDialog dialog = new CustomDialog(context, R.style.ActionSheetDialogStyle);
            View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
            ((TextView) layout.findViewById(R.id.title)).setText(title);
            ((TextView) layout.findViewById(R.id.message)).setText(message);

            Button xxButton = layout.findViewById(R.id.positiveButton);
            if (positiveButtonText != null) {
                xxButton.setText(positiveButtonText);
                xxButton.setOnClickListener(v -> {
                    if (positiveButtonClickListener != null) {
                        // The listener decides whether the dialog closes; nothing dismisses it
                        // automatically here.
                        positiveButtonClickListener.onClick(dialog, BUTTON_POSITIVE);
                    }
                    else {
                        dialog.dismiss();
                    }
                });
            }
            else {
                // 不设置确定按钮，则将其从布局中移除
                xxButton.setVisibility(View.GONE);
            }

            xxButton = layout.findViewById(R.id.negativeButton);
            if (negativeButtonText != null) {
                xxButton.setText(negativeButtonText);
                xxButton.setOnClickListener(v -> {
                    if (negativeButtonClickListener != null) {
                        negativeButtonClickListener.onClick(dialog, BUTTON_NEGATIVE);
                    }
                    else {
                        dialog.dismiss();
                    }
                });
            }
            else {
                xxButton.setVisibility(View.GONE);
            }

            // Cancel and dismiss listeners are applied even when null; the key listener is applied
            // only when set.
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setOnDismissListener(mOnDismissListener);
            if (mOnKeyListener != null) {
                dialog.setOnKeyListener(mOnKeyListener);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
