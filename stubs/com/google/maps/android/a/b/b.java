// SKELETON - to be replaced
package com.google.maps.android.a.b;

import android.content.Context;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.a.a_2;
import com.google.maps.android.a.b_2;
import com.google.maps.android.a.c;

public class b<T extends b_2> {
    public b(Context context, com.google.android.gms.maps.c map, c<T> manager) {
    }

    protected void a(a_2<T> cluster, MarkerOptions markerOptions) {
    }

    protected void a(T item, MarkerOptions markerOptions) {
    }
}
