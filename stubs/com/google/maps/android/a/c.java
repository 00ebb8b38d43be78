// SKELETON - to be replaced
package com.google.maps.android.a;

public class c<T extends b_2> {
}
