/*
 * Runs BoofCV's QR detector on each gray frame, keeps the outline of the first code found and
 * draws it over the preview, and hands the decoded text to the callback on the main thread. A
 * detected flag latches after the first hit, so later frames bring no further callbacks until
 * clear() resets it. process and onDraw may run on different threads, so the shared outline and
 * flag are read and written under this object's lock.
 */
package com.garnolio.icommunityqrcode.boofCVScanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import boofcv.abst.fiducial.QrCodeDetector;
import boofcv.alg.color.ColorFormat;
import boofcv.alg.fiducial.qrcode.QrCode;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.struct.image.GrayU8;
import boofcv.struct.image.ImageBase;
import boofcv.struct.image.ImageType;
import georegression.struct.shapes.Polygon2D_F64;

/**
 * Looks for QR codes in the gray camera frames. The first code found is handed to the callback
 * once; later frames are ignored until clear().
 */
public class QrCodeProcessing implements QrProcessing
{
    /**
     * Built with the default configuration (null) for 8-bit gray images; it holds the detections
     * of the last frame it processed.
     */
    private final QrCodeDetector<GrayU8> detector = FactoryFiducial.qrcode(null, GrayU8.class);
    private final QrScanningCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint();
    /**
     * Outline in image coordinates; null while no code is latched, which makes onDraw draw
     * nothing.
     */
    private Polygon2D_F64 bounds;
    private boolean detected;

    public QrCodeProcessing(QrScanningCallback callback)
    {
        this.callback = callback;
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    @Override
    public void initialize(int imageWidth, int imageHeight, int sensorOrientation)
    {
        // nothing to do: the detector doesn't depend on the frame size
    }

    @Override
    public synchronized void onDraw(Canvas canvas, Matrix imageToView)
    {
        if (bounds == null)
        {
            return;
        }
        canvas.save();
        // Maps image coordinates to view coordinates for the lines; restore undoes the change for
        // whatever draws next.
        canvas.concat(imageToView);
        // j trails i by one and starts at the last corner, so the closing edge is drawn too: four
        // corners give edges 3-0, 0-1, 1-2 and 2-3.
        for (int i = 0, j = bounds.size() - 1; i < bounds.size(); j = i++)
        {
            canvas.drawLine((float) bounds.get(j).x, (float) bounds.get(j).y, (float) bounds.get(i).x, (float) bounds.get(i).y, paint);
        }
        canvas.restore();
    }

    @Override
    public void process(ImageBase image)
    {
        // Detection runs outside the lock, so drawing is not held up while a frame is processed.
        detector.process((GrayU8) image);
        synchronized (this)
        {
            if (detected || detector.getDetections().isEmpty())
            {
                return;
            }
            QrCode qr = detector.getDetections().get(0);
            // Copied so the kept outline stays as found after the detector processes later frames.
            bounds = qr.bounds.copy();
            detected = true;
            // Read into a local so the posted lambda never touches the detector from the main
            // thread.
            String message = qr.message;
            // Posted so the callback runs on the main thread, whatever thread process is called
            // on.
            mainHandler.post(() -> callback.onQrDetected(message));
        }
    }

    public synchronized void clear()
    {
        // Call after handling a result to allow the next detection; this also removes the drawn
        // outline.
        detected = false;
        bounds = null;
    }

    @Override
    public void stop()
    {
        // nothing to release: the detector holds no resource, and clear() resets the state
    }

    @Override
    public boolean isThreadSafe()
    {
        // Tells the caller not to run process concurrently on this instance, whose single detector
        // is used outside the lock.
        return false;
    }

    @Override
    public ImageType getImageType()
    {
        return ImageType.single(GrayU8.class);
    }

    @Override
    public ColorFormat getColorFormat()
    {
        return ColorFormat.GRAY;
    }
}
