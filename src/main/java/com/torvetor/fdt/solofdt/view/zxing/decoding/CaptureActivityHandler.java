// SKELETON - to be replaced
package com.torvetor.fdt.solofdt.view.zxing.decoding;

import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.torvetor.fdt.solofdt.MipcaActivityCapture;

import java.util.Vector;

public final class CaptureActivityHandler extends Handler {
    public CaptureActivityHandler(MipcaActivityCapture activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
    }

    public void quitSynchronously() {
    }
}
