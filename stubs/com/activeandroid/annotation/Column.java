// Stands in for ActiveAndroid's com.activeandroid.annotation.Column (no registry serves the ORM).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /** The column name; empty means the field name. */
    String name() default "";

    boolean notNull() default false;

    boolean unique() default false;

    boolean index() default false;
}
