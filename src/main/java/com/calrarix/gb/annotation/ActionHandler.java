/*
 * Marks a method as the handler for one or more action names, kept visible to reflection at run
 * time.
 */
package com.calrarix.gb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ActionHandler {
    String[] value();
}
