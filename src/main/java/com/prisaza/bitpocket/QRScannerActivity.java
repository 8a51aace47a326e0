/*
 * Scans one code with the camera and hands its text back to the caller. Decoding is armed once in
 * onCreate. The preview runs only while the activity is resumed and camera permission is held. A
 * grant arriving later restarts the preview, because onResume has already run without it.
 */
package com.prisaza.bitpocket;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Camera scanner: the first decoded text goes back as RESULT_OK with the extra SCAN_RESULT; Back
 * cancels.
 */
public class QRScannerActivity extends BaseActivity implements BarcodeCallback {
    private static final int REQUEST_CAMERA = 1;
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrscanner);
        barcodeView = findViewById(R.id.barcode_scanner);
        // decodeSingle delivers only the first decoded code to barcodeResult, so a second code in
        // view is not reported.
        barcodeView.decodeSingle(this);
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the grant arrives, onResume has already skipped resume for lack of permission, so
        // the preview is started here instead.
        if (requestCode == REQUEST_CAMERA && hasCameraPermission()) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing on every onPause releases the camera while the screen is in the background.
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
        finish();
    }
}
