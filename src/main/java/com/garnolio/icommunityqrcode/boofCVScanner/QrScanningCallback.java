package com.garnolio.icommunityqrcode.boofCVScanner;

public interface QrScanningCallback
{
    /**
     * Called on the main thread with the text of a QR code seen by the camera.
     */
    void onQrDetected(String qr);
}
