/*
 * A dialog subclass whose builder adds nothing, so Builder.create still returns a plain
 * CustomDialog.
 */
package xin.XBM_Browser;

import android.content.Context;

/**
 * 版本更新对话框，与通用提示对话框相同
 */
public class UpdateDialog extends CustomDialog {

    public UpdateDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder extends CustomDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
