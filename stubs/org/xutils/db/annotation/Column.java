// Stand-in for xUtils 3's Column annotation, doing the real work on android.database.sqlite / reflection.
package org.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();

    /** The PRIMARY KEY column. */
    boolean isId() default false;

    /** Ignored here: a non-id autoGen column is stored as a plain column. */
    boolean autoGen() default false;

    /** Extra SQL appended to the column definition, e.g. "NOT NULL" or "DEFAULT 0". */
    String property() default "";
}
