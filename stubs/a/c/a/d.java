// Stand-in for the Kotlin runtime's String companion (kotlin.jvm.internal.StringCompanionObject)
// under the shrunk name the decompiled Java files use; they only read its single instance.
package a.c.a;

public final class d {
    public static final d a = new d();

    private d() {
    }
}
