/*
 * Shows the splash layout and schedules a jump to MainActivity after 2000 ms, finishing the splash
 * so Back does not return to it. onDestroy removes anything still pending on the handler. It also
 * caches view lookups by id for callers of _$_findCachedViewById.
 */
package com.torvetor.fdt.solofdt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.torvetor.fdt.solofdt.R;
import com.torvetor.fdt.solofdt.ui2.TopBarActivity;

import java.util.HashMap;

public final class SplashActivity extends TopBarActivity {
    private HashMap viewCache;
    /**
     * A Handler created with no arguments is bound to the thread that builds it, here the main
     * thread, so the delayed task runs on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        navigateToMain();
    }

    private final void navigateToMain() {
        // open the main screen after two seconds, unless the splash is closed first
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message. Without this, closing the
        // splash early would still open MainActivity two seconds after launch.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The map is created on first use and keyed by id. A view that is found is returned from the
     * map afterwards. A null result is also stored, but get then returns null again, so
     * findViewById runs on every call for that id.
     */
    @Override
    public View _$_findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        view = findViewById(i);
        this.viewCache.put(Integer.valueOf(i), view);
        return view;
    }
}
