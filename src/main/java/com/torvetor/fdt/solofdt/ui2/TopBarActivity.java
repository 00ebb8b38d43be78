/*
 * Base activity that lets subclasses show and fill a top bar's left image and title on request,
 * finding views through a per-activity cache keyed by id.
 */
package com.torvetor.fdt.solofdt.ui2;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetor.fdt.solofdt.R;
import com.torvetor.fdt.solofdt.ResourceIds;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public class TopBarActivity extends Activity {
    private HashMap _$_findViewCache;

    // Looks up a view once and caches it by id
    public View _$_findCachedViewById(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        // A null result is stored too, but get then returns null and the lookup runs again, so a
        // missing view is retried rather than remembered. A view found before the content view
        // changes stays cached.
        view = findViewById(i);
        this._$_findViewCache.put(Integer.valueOf(i), view);
        return view;
    }

    /**
     * The content view must already contain topLeftImg; otherwise the lookup gives null and
     * Intrinsics.throwNpe raises a NullPointerException.
     */
    public final void setTopLeftAction(View.OnClickListener onClickListener) {
        Intrinsics.checkNotNullParameter(onClickListener, "onClickListener");
        ImageView imageView = (ImageView) _$_findCachedViewById(ResourceIds.Id.topLeftImg);
        if (imageView == null) {
            Intrinsics.throwNpe();
        }
        imageView.setVisibility(View.VISIBLE);
        // Each step looks the view up again; after the first lookup these are cache hits.
        imageView = (ImageView) _$_findCachedViewById(ResourceIds.Id.topLeftImg);
        if (imageView == null) {
            Intrinsics.throwNpe();
        }
        imageView.setImageResource(R.drawable.back_black_img);
        imageView = (ImageView) _$_findCachedViewById(ResourceIds.Id.topLeftImg);
        if (imageView == null) {
            Intrinsics.throwNpe();
        }
        imageView.setOnClickListener(onClickListener);
    }

    /**
     * Follows the same null rule as setTopLeftAction for topText; a null title is rejected before
     * any lookup.
     */
    public final void setTopTitle(String title) {
        Intrinsics.checkNotNullParameter(title, "title");
        TextView textView = (TextView) _$_findCachedViewById(ResourceIds.Id.topText);
        if (textView == null) {
            Intrinsics.throwNpe();
        }
        textView.setVisibility(View.VISIBLE);
        textView = (TextView) _$_findCachedViewById(ResourceIds.Id.topText);
        if (textView == null) {
            Intrinsics.throwNpe();
        }
        textView.setText(title);
    }
}
