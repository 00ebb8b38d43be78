// SKELETON - to be replaced
package com.torvetor.fdt.solofdt.view.zxing.decoding;

import android.app.Activity;

public final class InactivityTimer {
    public InactivityTimer(Activity activity) {
    }

    public void onActivity() {
    }

    public void shutdown() {
    }
}
