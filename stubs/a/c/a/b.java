// Stand-in for the Kotlin runtime's default-constructor marker (kotlin.jvm.internal.DefaultConstructorMarker)
// under the shrunk name the decompiled Java files use; it is only ever passed as null.
package a.c.a;

public final class b {
    private b() {
    }
}
