/*
 * Building the handler starts the scan at once, so CameraManager must be initialized and its
 * driver open beforehand. Only one frame is in flight at a time. The camera's one-shot callback
 * posts a frame to decodeHandler, decode runs there and posts success or failure back to this
 * handler, and handleMessage then asks for the next frame. Both outcomes restart the cycle; only
 * quitSynchronously ends it.
 */
package com.torvetor.fdt.solofdt.view.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.torvetor.fdt.solofdt.MipcaActivityCapture;
import com.torvetor.fdt.solofdt.ResourceIds;
import com.torvetor.fdt.solofdt.view.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan: starts the preview, decodes its frames one at a time on a decode thread and
 * hands each code read, with a grayscale picture of its frame, to the activity's handleDecode.
 * Frames keep coming until the activity quits it.
 */
public final class CaptureActivityHandler extends Handler {
    private static final String BARCODE_BITMAP = "barcode_bitmap";

    private final MipcaActivityCapture activity;
    private final HandlerThread decodeThread = new HandlerThread("decode");
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();

    public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        // The main looper puts handleMessage, and so handleDecode, on the UI thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // A null or empty format list falls back to these ten formats.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats != null && !decodeFormats.isEmpty() ? decodeFormats
                : EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE));
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        // Each message here is a frame from CameraManager, with the bytes in obj and the width and
        // height in arg1 and arg2.
        decodeHandler = new Handler(decodeThread.getLooper(), message -> {
            decode((byte[]) message.obj, message.arg1, message.arg2);
            return true;
        });
        CameraManager.get().startPreview();
        CameraManager.get().requestPreviewFrame(decodeHandler, ResourceIds.Id.decode);
    }

    /** On the decode thread: reads one NV21 frame and reports success or failure to this handler. */
    private void decode(byte[] data, int width, int height) {
        // The whole frame is searched, not just the viewfinder's rectangle, and it is not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Message message = obtainMessage(ResourceIds.Id.decode_succeeded, result);
            Bundle bundle = new Bundle();
            bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(),
                    source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } catch (ReaderException e) {
            // A frame with no readable code counts as a failure, which only leads to the next
            // frame request.
            sendEmptyMessage(ResourceIds.Id.decode_failed);
        } finally {
            // Reset clears what the reader kept from this frame before the next one arrives.
            reader.reset();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == ResourceIds.Id.decode_succeeded) {
            activity.handleDecode((Result) message.obj, message.getData().getParcelable(BARCODE_BITMAP));
        }
        // This runs after a success too, so scanning carries on after each read.
        CameraManager.get().requestPreviewFrame(decodeHandler, ResourceIds.Id.decode);
    }

    /** Stops the preview and the decode thread, waiting for it, and drops the results still queued. */
    public void quitSynchronously() {
        CameraManager.get().stopPreview();
        // quit drops any queued frames, and join waits for a decode already in progress. That
        // decode may still post a result, which the removals below discard.
        decodeThread.quit();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        removeMessages(ResourceIds.Id.decode_succeeded);
        removeMessages(ResourceIds.Id.decode_failed);
    }
}
