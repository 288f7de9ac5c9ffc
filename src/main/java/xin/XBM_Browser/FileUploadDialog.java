/*
 * Shows a dialog anchored to the bottom of the screen with up to three buttons, built through
 * Builder. The setters store texts and listeners. create() inflates the fileupload_dialog layout,
 * labels each button that has text, hides the parts for those without, and sends each click to the
 * caller's listener together with the dialog and a button code. Cancel, dismiss and key listeners
 * are passed on to the dialog when it is created.
 */
package xin.XBM_Browser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * 文件上传通用对话框，下方从2-3个按钮并带有取消按钮
 */
public class FileUploadDialog extends Dialog implements DialogInterface {
    /**
     * 根据 Style 构造 Dialog
     *
     * @param context 上下文
     * @param theme   Dialog style
     */
    public FileUploadDialog(Context context, int theme) {
        super(context, theme);
    }

    public FileUploadDialog(Context context) {
        super(context);
    }

    public FileUploadDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * 按钮点击事件，回调时传入对话框本身
     */
    public interface OnClickListener {
        /**
         * which is BUTTON_POSITIVE for the camera button, BUTTON_NEGATIVE for the select button
         * and BUTTON_NEUTRAL for the cancel button, as set in create().
         */
        void onClick(FileUploadDialog dialog, int which);
    }

    /**
     * 构造ActionSheet的建造器
     */
    public static class Builder {
        /**
         * Used to resolve text resources and to get the layout inflater service.
         */
        private Context context;

        /**
         * A null text makes create() hide the matching part of the layout.
         */
        private String cameraButtonText;
        private OnClickListener cameraButtonClickListener;

        private String selectButtonText;
        private OnClickListener selectButtonClickListener;

        private String cancelButtonText;
        private OnClickListener cancelButtonClickListener;

        /**
         * Both setView and setContentView write this one field.
         */
        private View contentView;
        /**
         * The cancel and dismiss listeners are passed to the dialog even when null; the key
         * listener is passed only when set.
         */
        private OnCancelListener mOnCancelListener;
        private OnDismissListener mOnDismissListener;
        private OnKeyListener mOnKeyListener;

        //在构造函数中获得上下文对象，用于获得系统服务。
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            contentView = view;
            return this;
        }

        public Builder setContentView(View v) {
            contentView = v;
            return this;
        }

        // 设置相机按钮以及相应的点击事件
        public Builder setCameraButton(int cameraButtonText, OnClickListener listener) {
            // Resolves the resource id at once through the Builder's context; whichever overload
            // is called last sets the text.
            this.cameraButtonText = (String) context.getText(cameraButtonText);
            this.cameraButtonClickListener = listener;
            return this;
        }

        // 设置相机按钮以及相应的点击事件
        public Builder setCameraButton(String cameraButtonText,
                                       OnClickListener listener) {
            this.cameraButtonText = cameraButtonText;
            this.cameraButtonClickListener = listener;
            return this;
        }

        // 设置选择按钮以及相应的点击事件
        public Builder setSelectButton(int selectButtonText, OnClickListener listener) {
            this.selectButtonText = (String) context.getText(selectButtonText);
            this.selectButtonClickListener = listener;
            return this;
        }

        // 设置选择按钮以及相应的点击事件
        public Builder setSelectButton(String selectButtonText,
                                       OnClickListener listener) {
            this.selectButtonText = selectButtonText;
            this.selectButtonClickListener = listener;
            return this;
        }

        // 设置取消按钮以及相应的点击事件
        public Builder setCancelButton(int cancelButtonText,
                                       OnClickListener listener) {
            this.cancelButtonText = (String) context.getText(cancelButtonText);
            this.cancelButtonClickListener = listener;
            return this;
        }

        // 设置取消按钮以及相应的点击事件
        public Builder setCancelButton(String cancelButtonText,
                                       OnClickListener listener) {
            this.cancelButtonText = cancelButtonText;
            this.cancelButtonClickListener = listener;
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
        public FileUploadDialog create() {
            // Each call builds a new dialog and inflates a fresh layout, so one Builder can
            // produce several independent dialogs.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The style is fixed here, whatever theme the other constructors would allow.
            final FileUploadDialog dialog = new FileUploadDialog(context, R.style.ActionSheetDialogStyle);
            View layout = inflater.inflate(R.layout.fileupload_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Places the window at the bottom of the screen, like an action sheet.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            // 设置相机按钮
            if (cameraButtonText != null) {
                ((Button) layout.findViewById(R.id.cameraButton)).setText(cameraButtonText);
                // A button that has text but no listener is still shown, and clicking it calls
                // nothing here.
                if (cameraButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.cameraButton))
                            .setOnClickListener(v -> cameraButtonClickListener.onClick(dialog, BUTTON_POSITIVE));
                }
            } else {
                // 如果不设置相机，则将相机以及其分割线从布局中移除
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }
            // 设置选择按钮
            if (selectButtonText != null) {
                ((Button) layout.findViewById(R.id.selectButton)).setText(selectButtonText);
                if (selectButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.selectButton))
                            .setOnClickListener(v -> selectButtonClickListener.onClick(dialog, BUTTON_NEGATIVE));
                }
            } else {
                // 如果不设置选择按钮，则将选择按钮从布局中移除
                layout.findViewById(R.id.selectButton).setVisibility(
                        View.GONE);
            }
            // 设置取消按钮
            if (cancelButtonText != null) {
                ((Button) layout.findViewById(R.id.cancelButton)).setText(cancelButtonText);
                if (cancelButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.cancelButton))
                            .setOnClickListener(v -> cancelButtonClickListener.onClick(dialog, BUTTON_NEUTRAL));
                }
            } else {
                // 如果不设置取消按钮，则取消按钮以及分割线从布局中移除
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }

            // Dialog.setCanceledOnTouchOutside(true) also switches cancelable back on, so after
            // these two calls both the back key and a touch outside cancel the dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(true);
            // Set even when null, so a Builder without a listener leaves the dialog with none.
            dialog.setOnCancelListener(mOnCancelListener);
            dialog.setOnDismissListener(mOnDismissListener);
            if(mOnKeyListener != null){
                dialog.setOnKeyListener(mOnKeyListener);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
