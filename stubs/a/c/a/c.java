// Stand-in for the Kotlin runtime's null and equality checks (kotlin.jvm.internal.Intrinsics) under
// the shrunk name the decompiled Java files call; each call is handed on to kotlin-stdlib.
package a.c.a;

import kotlin.jvm.internal.Intrinsics;

public final class c {
    private c() {
    }

    /** Checks that an expression's value is not null. */
    public static void a(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** Checks that a parameter is not null. */
    public static void b(Object value, String parameter) {
        Intrinsics.checkNotNullParameter(value, parameter);
    }

    /** Throws the NullPointerException of a failed !! . */
    public static void a() {
        Intrinsics.throwNpe();
    }

    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
