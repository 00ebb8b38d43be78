package com.torvetor.fdt.solofdt.ui

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's view between onCreateView and onDestroyView; support-fragment 28 has no
 * requireView of its own.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
