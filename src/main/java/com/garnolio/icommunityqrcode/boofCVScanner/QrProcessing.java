package com.garnolio.icommunityqrcode.boofCVScanner;

import android.graphics.Canvas;
import android.graphics.Matrix;

import boofcv.alg.color.ColorFormat;
import boofcv.struct.image.ImageBase;
import boofcv.struct.image.ImageType;

/**
 * Work done by QrScannerActivity on each camera frame, and drawn over the preview.
 */
public interface QrProcessing
{
    void initialize(int imageWidth, int imageHeight, int sensorOrientation);

    void onDraw(Canvas canvas, Matrix imageToView);

    void process(ImageBase image);

    void stop();

    boolean isThreadSafe();

    ImageType getImageType();

    ColorFormat getColorFormat();
}
