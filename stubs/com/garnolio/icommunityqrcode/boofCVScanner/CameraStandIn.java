/*
 * Stand-in for the device's camera, which the host (Robolectric) lacks: renders a QR code of the
 * given text as a gray frame and hands it to the scanner activity the way the camera pipeline of
 * BoofCV's VisualizeCamera2Activity does (resolution change, processor creation, processImage).
 */
package com.garnolio.icommunityqrcode.boofCVScanner;

import boofcv.alg.fiducial.qrcode.QrCodeEncoder;
import boofcv.alg.misc.ImageMiscOps;
import boofcv.alg.fiducial.qrcode.QrCodeGeneratorImage;
import boofcv.struct.image.GrayU8;

public class CameraStandIn
{
    private static final int FRAME_SIZE = 480;

    /** What the camera does once it is open: the frame size is known, then the processor is made. */
    public static void open(QrScannerActivity scanner)
    {
        scanner.onCameraResolutionChange(FRAME_SIZE, FRAME_SIZE, 0);
        scanner.createNewProcessor();
    }

    /** One camera frame showing a QR code of the text. */
    public static void showCode(QrScannerActivity scanner, String text)
    {
        QrCodeGeneratorImage generator = new QrCodeGeneratorImage(4);
        generator.setBorderModule(4);
        generator.render(new QrCodeEncoder().addAutomatic(text).fixate());
        GrayU8 code = generator.getGray();
        int size = Math.max(FRAME_SIZE, Math.max(code.width, code.height));
        GrayU8 frame = new GrayU8(size, size);
        ImageMiscOps.fill(frame, 255);
        frame.subimage(0, 0, code.width, code.height).setTo(code);
        scanner.processImage(frame);
    }
}
