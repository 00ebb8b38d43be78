// Stand-in for xUtils 3's Event annotation, doing the real work on android.database.sqlite / reflection.
package org.xutils.view.annotation;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Event {
    /** View ids to attach the listener to. */
    int[] value();

    /** Listener interface; the view must have a public "set" + simple name method taking it. */
    Class<?> type() default View.OnClickListener.class;
}
