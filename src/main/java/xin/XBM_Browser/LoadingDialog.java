/*
 * Builds, without showing, a dialog from the loading layout with the given message; the back key
 * cancels it but touches outside do not. The caller shows and dismisses it.
 */
package xin.XBM_Browser;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * 加载中对话框：一个转圈的进度条和提示文字
 */
public class LoadingDialog {

    public static Dialog createLoadingDialog(Context context, String strMsg) {
        View xxLayout = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        TextView xxText = xxLayout.findViewById(R.id.loadingText);
        xxText.setText(strMsg);

        Dialog xxDialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        xxDialog.setCancelable(true);
        xxDialog.setCanceledOnTouchOutside(false);
        xxDialog.setContentView(xxLayout);
        return xxDialog;
    }
}
