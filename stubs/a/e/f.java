// Stand-in for kotlin.text's String.equals(other, ignoreCase) with its default-argument bridge,
// under the shrunk name the decompiled Java files call; handed on to kotlin-stdlib.
package a.e;

import kotlin.text.StringsKt;

public final class f {
    private f() {
    }

    /** Compares two strings, ignoring case when told; mask bit 2 means ignoreCase was left out. */
    public static boolean a(String first, String second, boolean ignoreCase, int mask, Object marker) {
        return StringsKt.equals(first, second, (mask & 2) == 0 && ignoreCase);
    }
}
