/*
 * Builds the intent that opens a local file in the office app with package WPS_PACKAGE, and
 * decides by file extension which files to hand to it. The intent passes the file as a file URI
 * and asks the app for save and close broadcasts and to save back to the same path.
 */
package xin.XBM_Browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 用WPS打开文档：WPS保存后发送广播 cn.wps.moffice.broadcast.AfterSaved，保存的路径在 CurrentPath 中
 */
public class XBM_WpsService {
    public static final String WPS_PACKAGE = "cn.wps.moffice_eng";

    private static final String[] WPS_TYPES = {
            "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "wps", "et", "dps"
    };

    /**
     * Compares the lowercased text after the last dot with WPS_TYPES; for example, report.DOCX
     * gives docx and returns true. A name with no dot returns false, and a name ending in a dot
     * yields an empty type that matches nothing.
     */
    public static boolean IsWPSFile(File xxFile) {
        String strName = xxFile.getName();
        int nIndex = strName.lastIndexOf('.');
        if (nIndex < 0) {
            return false;
        }
        String strType = strName.substring(nIndex + 1).toLowerCase();
        for (String strItem : WPS_TYPES) {
            if (strItem.equals(strType)) {
                return true;
            }
        }
        return false;
    }

    // bReadOnly 为 true 时只读打开；strUser 为WPS中显示的修订用户名
    public static Intent getOpenIntent(Context context, String strPath, boolean bReadOnly, String strUser) {
        File xxFile = new File(strPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(WPS_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 文件以路径交给WPS，WPS才能保存回原文件（应用启动时已放开 StrictMode 的文件URI检查）
        intent.setData(Uri.fromFile(xxFile));

        // OpenMode is ReadOnly or Normal; ThirdPackage names this app's own package.
        intent.putExtra("OpenMode", bReadOnly ? "ReadOnly" : "Normal");
        intent.putExtra("SendSaveBroad", true);
        intent.putExtra("SendCloseBroad", true);
        intent.putExtra("ThirdPackage", context.getPackageName());
        intent.putExtra("SavePath", strPath);
        intent.putExtra("UserName", strUser);
        intent.putExtra("ClearTrace", true);
        return intent;
    }
}
