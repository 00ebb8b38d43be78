// Stand-in for xUtils 3's ContentView annotation, doing the real work on android.database.sqlite / reflection.
package org.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentView {
    /** Layout resource id. */
    int value();
}
