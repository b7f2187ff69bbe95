/*
 * Attaches one required int value to a type or a field, readable by reflection at run time.
 */
package com.calrarix.gb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Resource {
    int value();
}
