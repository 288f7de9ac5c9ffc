/*
 * Scans barcodes from the camera preview with zxing and finishes with the first decoded text.
 * onCreate sets the decode hints, registers for surface events and requests camera permission if
 * needed. OpenCamera is called from onResume, surfaceCreated and a permission grant, but proceeds
 * only when a surface exists, no camera is open, permission is granted and the activity is not
 * finishing, so whichever of these comes last actually opens the camera. Each preview frame is
 * decoded; the first success closes the camera, sets the result and finishes. onPause and
 * surfaceDestroyed close the camera.
 */
package com.zxing.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import xin.XBM_Browser.R;

/**
 * Shows the camera preview, decodes its frames (NV21) with zxing and returns the first code found
 * as extra "codeContent" with RESULT_OK; back or a refused camera leaves RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final int REQUEST_CAMERA = 10;

    /**
     * One reader is reused for every frame: the hints are set once in onCreate, decodeWithState
     * relies on them, and reset runs after each frame.
     */
    private final MultiFormatReader m_xxReader = new MultiFormatReader();
    private SurfaceHolder m_xxHolder;
    /**
     * Null while closed; OpenCamera checks it to avoid opening twice.
     */
    Camera m_xxCamera;
    /**
     * Preview size read when the camera opens; it tells onPreviewFrame how to interpret each
     * frame's bytes.
     */
    private int m_nWidth;
    private int m_nHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);

        Map<DecodeHintType, Object> xxHints = new EnumMap<>(DecodeHintType.class);
        xxHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.ITF,
                BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.RSS_14));
        // Spends more time per frame in exchange for better detection.
        xxHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        m_xxReader.setHints(xxHints);

        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        // The request is asynchronous; until it is granted, OpenCamera returns without opening.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OpenCamera();
    }

    @Override
    protected void onPause() {
        // Closed before super.onPause so the camera is released while the activity is not in
        // front.
        CloseCamera();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial or an empty result (an interrupted request) finishes with the default
        // RESULT_CANCELED.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            OpenCamera();
        else
            finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        m_xxHolder = holder;
        OpenCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so OpenCamera cannot attach the camera to a destroyed surface.
        m_xxHolder = null;
        CloseCamera();
    }

    private void OpenCamera() {
        if (m_xxCamera != null || m_xxHolder == null || isFinishing()
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            m_xxCamera = Camera.open();
            Camera.Size xxSize = m_xxCamera.getParameters().getPreviewSize();
            m_nWidth = xxSize.width;
            m_nHeight = xxSize.height;
            m_xxCamera.setPreviewDisplay(m_xxHolder);
            // (450 - 90·rotation) % 360 maps display rotation 0, 1, 2, 3 to 90, 0, 270, 180
            // degrees.
            m_xxCamera.setDisplayOrientation((450 - 90 * getWindowManager().getDefaultDisplay().getRotation()) % 360);
            m_xxCamera.setPreviewCallback(this);
            m_xxCamera.startPreview();
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
            CloseCamera();
            finish();
        }
    }

    private void CloseCamera() {
        if (m_xxCamera != null) {
            // The callback is removed before stopping so no frame arrives after release.
            m_xxCamera.setPreviewCallback(null);
            m_xxCamera.stopPreview();
            m_xxCamera.release();
            m_xxCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // Reads the first width·height bytes, the luminance plane of the frame, as grayscale
            // over the full frame with no horizontal flip.
            Result xxResult = m_xxReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, m_nWidth, m_nHeight, 0, 0, m_nWidth, m_nHeight, false))));
            // Closed before finishing so no further frames are decoded after a success.
            CloseCamera();
            setResult(RESULT_OK, new Intent().putExtra("codeContent", xxResult.getText()));
            finish();
        }
        catch (ReaderException xxError) {
            // no code in this frame: keep scanning
        }
        finally {
            // Clears decoder state between frames whether or not a code was found.
            m_xxReader.reset();
        }
    }
}
