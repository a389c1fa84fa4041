/*
 * Base camera activity that passes BoofCV camera frames to a QrProcessing instance and lets it
 * draw over the preview. Subclasses supply createNewProcessor, which runs on the UI thread 500 ms
 * after the camera opens; a processor is installed through setProcessing. Whichever of
 * setProcessing and onCameraResolutionChange runs last initialises the processor with the camera
 * size. Both do this under lockProcessor, which also guards the size fields and cameraInitialized.
 * processImage runs the processor outside that lock and tracks frame timing under lockTiming to
 * set triggerSlow; running out of memory closes the activity with a toast.
 */
package com.garnolio.icommunityqrcode.boofCVScanner;

import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceView;
import android.widget.Toast;

import boofcv.android.ConvertBitmap;
import boofcv.android.camera2.VisualizeCamera2Activity;
import boofcv.misc.MovingAverage;
import boofcv.struct.image.ImageBase;

import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;

public abstract class QrScannerActivity extends VisualizeCamera2Activity
{

    /**
     * Slow-frame limits in milliseconds, used by processImage.
     */
    protected static final double TRIGGER_SLOW = 400;
    protected static final double TRIGGER_HORIBLY_SLOW = 2000;
    private static final String TAG = "QrScannerActivity";
    protected final Object lockProcessor = new Object();
    protected final Object lockProgress = new Object();
    ProgressDialog progressDialog;
    protected iCommunityGate app;
    protected int cameraWidth, cameraHeight, cameraOrientation;
    protected int totalFramesProcessed;
    /**
     * Sticky once processImage sets it; cleared only when the camera resolution changes.
     */
    protected boolean triggerSlow;
    protected QrProcessing processor;
    protected boolean showProcessed = true;
    protected boolean cameraInitialized;
    protected MovingAverage periodProcess = new MovingAverage(0.8);
    protected MovingAverage periodRender = new MovingAverage(0.8);
    protected volatile boolean visualizationPending = false;
    protected boolean changeResolutionOnSlow = false;
    private Paint paintText = new Paint();
    private Rect bounds0 = new Rect();
    private Rect bounds1 = new Rect();
    private Rect bounds2 = new Rect();
    private final Matrix tempMatrix = new Matrix();

    public QrScannerActivity(Resolution target) {
        super();
        // Stored as a pixel count; for example, MEDIUM gives 640*480 = 307200.
        this.targetResolution = resolutionToPixels(target);
        bitmapMode = BitmapMode.UNSAFE;
        visualizeOnlyMostRecent = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        app = (iCommunityGate) this.getApplication();
        super.onCreate(savedInstanceState);

        // Sizes scale with screen density; at density 2.0 the text is 48 px.
        paintText.setStrokeWidth(3 * displayMetrics.density);
        paintText.setTextSize(24 * displayMetrics.density);
        paintText.setTextAlign(Paint.Align.LEFT);
        paintText.setARGB(0xff, 0xff, 0xB0, 0);
        paintText.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
    }

    @Override
    protected void onStop() {
        super.onStop();
        synchronized (lockProgress) {
            if( progressDialog != null ) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    protected boolean selectCamera(String cameraId, CameraCharacteristics characteristics) {
        return cameraId.equals(cameraId);
    }

    @Override
    protected int selectResolution(int widthPreference, int heightPreference, Size[] choices) {
        return super.selectResolution(widthPreference, heightPreference, choices);
    }

    @Override
    protected void onCameraResolutionChange(int width, int height, int cameraOrientation)
    {
        Log.i("Demo","onCameraResolutionChange called. "+width+"x"+height );
        super.onCameraResolutionChange(width, height, cameraOrientation);

        ACRA.getErrorReporter().putCustomData("Resolution", width + " x " + height);
        triggerSlow = false;
        QrProcessing p;
        // Only the reference and the size are taken under the lock, so initialising the processor
        // does not hold lockProcessor.
        synchronized (lockProcessor) {
            p = processor;
            cameraWidth = width;
            cameraHeight = height;
            this.cameraOrientation = cameraOrientation;
        }
        if( p != null ) {
            try
            {
                p.initialize(cameraWidth, cameraHeight, cameraOrientation);
            }
            catch (OutOfMemoryError e)
            {
                // Dropping the processor makes processImage and onDrawFrame skip it until a new
                // one is set.
                synchronized (lockProcessor)
                {
                    this.processor = null;
                }
                e.printStackTrace();
                Log.e(QrScannerActivity.TAG, "Out of memory. " + e.getMessage());

                runOnUiThread(() ->
                {
                    finish();
                    Toast.makeText(this, "Out of Memory. Try lower resolution", Toast.LENGTH_LONG).show();
                });
            }
        } else {
            Log.i("Demo","  processor is null");
        }
        // Set last, so setProcessing initialises a processor only once a size is known; a
        // processor set earlier was initialised above instead.
        synchronized (lockProcessor) {
            cameraInitialized = true;
        }
    }

    @Override
    protected void processImage(ImageBase image) {
        // Frames are skipped while visualizationPending is set; onDrawFrame clears it.
        if( visualizationPending ) {
            return;
        }

        if( !showProcessed ) {
            ConvertBitmap.boofToBitmap(image,bitmap,bitmapTmp);
        } else {
            QrProcessing _processor;
            // The processor is copied under the lock and run outside it, so setProcessing and
            // drawing are not blocked by a slow frame.
            synchronized (lockProcessor) {
                if (!cameraInitialized)
                    return;
                if (processor == null)
                    return;
                _processor = processor;
            }

            if (!_processor.isThreadSafe() && threadPool.getMaximumPoolSize() > 1)
                throw new RuntimeException("Process is not thread safe but the pool is larger than 1!");

            // Frames whose image type differs from the processor's are dropped.
            if (!_processor.getImageType().isSameType(image.getImageType()))
                return;

            // let's process the image
            long before = System.nanoTime();
            try {
                _processor.process(image);
            } catch (OutOfMemoryError e) {
                runOnUiThread(() ->
                {
                    finish();
                    Toast.makeText(this, "Out of Memory. Try lower resolution", Toast.LENGTH_LONG).show();
                });

                return;
            }
            long after = System.nanoTime();
            // Converts nanoseconds to milliseconds; for example, 450,000,000 ns gives 450 ms.
            double milliseconds = (after - before) * 1e-6;
            synchronized (lockTiming) {
                totalFramesProcessed++;
                // Example: frames 1 and 2 each set the flag only at 2000 ms or more; from frame 3
                // on, a moving average above 400 ms sets it.
                if (totalFramesProcessed >= 3) {
                    periodProcess.update(milliseconds);
                    triggerSlow |= (periodProcess.getAverage() > TRIGGER_SLOW);
                } else {
                    triggerSlow |= (milliseconds >= TRIGGER_HORIBLY_SLOW);
                }
            }
        }
    }

    @Override
    protected void onCameraOpened(CameraDevice device) {
        // Create the processor on the UI thread shortly after the camera opens
        Timer timer = new Timer();
        // The single task cancels its own timer so the timer's thread ends, then hops to the UI
        // thread to build the processor.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ends the timer's thread: it has no other task.
                timer.cancel();
                runOnUiThread(QrScannerActivity.this::createNewProcessor);
            }
        },500);
    }

    public abstract void createNewProcessor();

    @Override
    protected void onPause() {
        super.onPause();
        // The processor is stopped but kept in place after the pause.
        synchronized (lockProcessor) {
            if( processor != null )
                processor.stop();
        }
    }

    /**
     * processor must be non-null; the previous one is stopped before it is replaced, and the image
     * type is switched to match the new one.
     */
    public void setProcessing( QrProcessing processor ) {
        synchronized (lockProcessor) {
            if( this.processor != null ) {
                this.processor.stop();
            }
            setImageType(processor.getImageType(),processor.getColorFormat());
            this.processor = processor;
            if( cameraInitialized ) {
                Log.i("Demo","initializing processor "+cameraWidth+"x"+cameraHeight);
                processor.initialize(cameraWidth,cameraHeight,cameraOrientation);
            }
        }
        // Timing restarts so the new processor's first frames are judged by the single-frame
        // limit.
        synchronized (lockTiming) {
            totalFramesProcessed = 0;
            periodProcess.reset();
            periodRender.reset();
        }
    }

    @Override
    protected void onDrawFrame(SurfaceView view, Canvas canvas) {
        super.onDrawFrame(view, canvas);

        if( !showProcessed ) {
            if( bitmapMode == BitmapMode.NONE )
                canvas.drawBitmap(bitmap, imageToView, null);
        } else {
            QrProcessing _processor = null;
            // Nothing is drawn by the processor until the camera has reported its size.
            synchronized (lockProcessor) {
                if( cameraInitialized ) {
                    _processor = processor;
                }
            }
            if( _processor != null )
                _processor.onDraw(canvas,imageToView);
        }

        // Clearing the flag lets processImage accept frames again.
        visualizationPending = false;
    }

    public enum Resolution {
        LOW, MEDIUM, HIGH , MAX ,R320x240 , R640x480;
    }

    /**
     * LOW and R320x240 give 76800, MEDIUM and R640x480 give 307200, and HIGH gives 786432; MAX
     * uses Integer.MAX_VALUE, above any real pixel count.
     */
    public int resolutionToPixels( Resolution target ) {
        switch( target ) {
            case LOW:return 320 * 240;
            case R320x240:return 320 * 240;

            case R640x480:return 640 * 480;
            case MEDIUM: return 640*480;
            case HIGH:return 1024*768;
            case MAX: return Integer.MAX_VALUE;
            // Reached only by a constant that has no case above.
            default:throw new IllegalArgumentException("Unknown");
        }
    }
}
