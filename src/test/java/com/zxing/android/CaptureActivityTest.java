/*
 * Tests the barcode scanner activity under Robolectric: a scan started from the browser page
 * returns its text into the page editor, and a refused camera permission cancels the scan. The
 * scan helper starts the capture from the page's request and feeds it synthetic preview frames.
 * The first frame is blank and must not finish the activity; the second has a barcode drawn in and
 * must finish it. The helper then passes the result back to the browser activity.
 */
package com.zxing.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import xin.XBM_Browser.R;
import xin.XBM_Browser.TestSupport;
import xin.XBM_Browser.WebViewEx;
import xin.XBM_Browser.XBM_BrowserActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Test
    public void scannedCodeIsPutIntoThePageEditor() throws Exception {
        // Granted up front, so this test does not take the refusal path that the second test
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        XBM_BrowserActivity activity = TestSupport.startApp().get();
        // A 2D and a 1D format are scanned one after another in the same app session and page.
        scan(activity, BarcodeFormat.QR_CODE, "QR-Code 42");
        scan(activity, BarcodeFormat.CODE_128, "C128-4711");
    }

    @Test
    public void refusedCameraCancelsTheScan() {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
        // Replying to the camera request with a denial must finish the capture with
        // RESULT_CANCELED.
        capture.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }

    private static void scan(XBM_BrowserActivity activity, BarcodeFormat format, String text) throws Exception {
        WebView view = activity.findViewById(R.id.webViewer);
        ((WebViewEx) TestSupport.outer(view)).ScanBarcode("code");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());

        // A YUV 4:2:0 preview frame is width*height luma bytes followed by half as many chroma
        // bytes, 640*480*3/2 = 460800 bytes. Luma 255 is white and chroma 128 is neutral, so this
        // frame holds no code.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 255);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        // A clone is passed so that drawing into frame later does not change the frame already
        // handed over.
        shadowOf(capture.m_xxCamera).invokePreviewCallback(frame.clone());
        assertFalse(capture.isFinishing());

        // QR codes are encoded at 320x320 and CODE_128 at 320x120; both fit inside the 640x480
        // frame.
        BitMatrix code = new MultiFormatWriter().encode(text, format, 320, format == BarcodeFormat.QR_CODE ? 320 : 120);
        // Copies the code into the luma plane offset by 160 columns and 80 rows, black where the
        // matrix is set and white elsewhere; for example, module (0,0) lands at index 80*640+160 =
        // 51360.
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                frame[(y + 80) * WIDTH + x + 160] = code.get(x, y) ? 0 : (byte) 255;
        shadowOf(capture.m_xxCamera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // Hands the capture result back as the reply to the browser's original request; after
        // idling, the page must receive PutValue for the editor named code with the scanned text.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        TestSupport.idle();
        assertEquals("javascript: PutValue(\"code\", \"" + text + "\")", TestSupport.lastUrl(view));
    }
}
