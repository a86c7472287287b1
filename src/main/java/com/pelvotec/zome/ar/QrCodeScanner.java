/*
 * Scans camera images from an ImageReader for QR codes with ML Kit. Each new raw value goes to
 * Flutter as {"value": ...} through the ArEventHandler's event sink. inFlightCount keeps at most
 * one image in processing: it is raised before scanning and lowered on every exit path, including
 * the task's completion listener. The active flag, exposed by getActive, pauses scanning; images
 * arriving while it is false are closed unread. seenCodes makes each distinct value reported only
 * once per scanner, and stop closes the ML Kit client.
 */
package com.pelvotec.zome.ar;

import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import io.flutter.plugin.common.EventChannel;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QrCodeScanner implements ImageReader.OnImageAvailableListener {
    /**
     * Is 0 when idle and 1 while a scan task holds an image.
     */
    private int inFlightCount;
    private BarcodeScanner barcodeScanner;
    private final ArEventHandler eventHandler;

    @Override
    public void onImageAvailable(ImageReader reader) {
        // While a scan is pending, this callback does nothing with the new image.
        if (inFlightCount < 1) {
            try {
                final Image image = reader.acquireLatestImage();

                if (image == null) {
                    return;
                }

                // Raised before the checks so each early return below can lower it and close the
                // image, keeping the count balanced.
                inFlightCount += 1;
                if (!active.get()) {
                    inFlightCount -= 1;
                    image.close();
                    return;
                }

                InputImage inputImage;
                try {
                    // Passed with rotation 0, so the image is scanned as delivered.
                    inputImage = InputImage.fromMediaImage(image, 0);
                } catch (NullPointerException e) {
                    inFlightCount -= 1;
                    image.close();
                    return;
                }

                // each new code is reported once to Flutter on the main thread
                Task<List<Barcode>> task = barcodeScanner.process(inputImage);
                task.addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public final void onSuccess(List<Barcode> barcodes) {
                        if (barcodes.isEmpty()) {
                            return;
                        }

                        for (Barcode barcode : barcodes) {
                            final String value = barcode.getRawValue();

                            if (seenCodes.contains(value)) {
                                continue;
                            }

                            // Recorded before posting, so the same code twice in one frame, or in
                            // later frames, is reported only once.
                            seenCodes.add(value);

                            // Posted to the main looper because Flutter event sinks must be called
                            // on the platform thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public final void run() {
                                    Map<String, String> map = Collections.singletonMap("value", value);
                                    if (eventHandler != null) {
                                        EventChannel.EventSink sink = eventHandler.getEventSink();
                                        if (sink != null) {
                                            sink.success(map);
                                        }
                                    }
                                }
                            });
                        }
                    }
                });

                task.addOnFailureListener(OnFailureLogger.instance);
                // cleanup: release the in-flight slot and close the image
                task.addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                    @Override
                    public void onComplete(Task<List<Barcode>> completedTask) {
                        // Runs after success or failure, so the slot is freed and the image closed
                        // either way.
                        inFlightCount -= 1;
                        image.close();
                    }
                });
            } catch (IllegalStateException e) {
                Log.e("ARCamera", "qrDetector acquire error: " + e);
            }
        }
    }

    /**
     * Starts true, so scanning runs until a caller sets it false.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);

    public final AtomicBoolean getActive() {
        return this.active;
    }

    /**
     * Insertion-ordered, and nothing here removes entries, so it lasts as long as the scanner.
     */
    private Set<String> seenCodes = new LinkedHashSet();

    public final void stop() {
        this.barcodeScanner.close();
    }

    public QrCodeScanner(ArEventHandler qrEventHandler) {
        this.eventHandler = qrEventHandler;

        BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder();
        // Restricts detection to QR codes; other barcode formats are not reported.
        builder.setBarcodeFormats(Barcode.FORMAT_QR_CODE);
        BarcodeScannerOptions options = builder.build();
        this.barcodeScanner = BarcodeScanning.getClient(options);
    }
}
