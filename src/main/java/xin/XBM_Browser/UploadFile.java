/*
 * Uploads one file to the server and reports the outcome in a toast. The file path and the server
 * root come from the MESSAGE and URLADDR intent extras, and the activity finishes immediately if
 * either is missing. The upload runs on a background thread and sends the file as the raw POST
 * body. The result is then posted to the UI thread, which shows either the code the server
 * returned or a failure message, and finishes the activity.
 */
package xin.XBM_Browser;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * WPS保存文档后重新上传：MESSAGE 为文件路径，URLADDR 为服务器根地址
 */
public class UploadFile extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String strFile = getIntent().getStringExtra("MESSAGE");
        final String strRooter = getIntent().getStringExtra("URLADDR");
        if (strFile == null || strRooter == null) {
            finish();
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                final String strCode = Upload(strRooter, strFile);
                // The toast and finish must run on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (strCode != null) {
                            Toast.makeText(getApplicationContext(), "文件已上传：" + strCode, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "文件上传失败！", Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                });
            }
        }).start();
    }

    // 上传成功返回服务器给出的文件代码，否则返回null
    private String Upload(String strRooter, String strFile) {
        // Takes the last path segment as the file name; the root is concatenated directly, so it
        // must already end with '/'.
        String strName = strFile.substring(strFile.lastIndexOf("/") + 1);
        try {
            URL xxUrl = new URL(strRooter + "XBM_Service.bsp?UpFile&_File_=" + URLEncoder.encode(strName, "UTF-8"));
            HttpURLConnection xxOpts = (HttpURLConnection)xxUrl.openConnection();
            // Enables a request body; the file is streamed into it in 4096-byte chunks.
            xxOpts.setDoOutput(true);
            xxOpts.setUseCaches(false);
            xxOpts.setRequestMethod("POST");
            xxOpts.setRequestProperty("Content-Type", "application/octet-stream");

            byte []buf = new byte[4096];
            OutputStream os = xxOpts.getOutputStream();
            FileInputStream in = new FileInputStream(strFile);
            // read returns -1 at end of file, which ends the copy.
            int len = in.read(buf);
            while (len >= 0) {
                os.write(buf, 0, len);
                len = in.read(buf);
            }
            in.close();
            os.close();

            // The response is accumulated from the start of buf, up to 320 bytes per read.
            int nn = 0;
            InputStream xxStream = xxOpts.getInputStream();
            len = xxStream.read(buf, nn, 320);
            while (len >= 0) {
                nn += len;
                len = xxStream.read(buf, nn, 320);
            }
            xxStream.close();

            String strText = new String(buf, 0, nn, StandardCharsets.UTF_8);
            // Succeeds only when the reply starts with '1' and has more text: "1,AB12" gives
            // "AB12". Any other reply returns null.
            if (strText.length() > 1 && strText.charAt(0) == '1') {
                return strText.substring(2).trim();
            }
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
        }
        return null;
    }
}
