// SKELETON - to be replaced
package com.google.android.gms.maps;

public class c {
}
