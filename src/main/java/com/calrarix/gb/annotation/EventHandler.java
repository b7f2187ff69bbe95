/*
 * Marks a method as an event handler; its list of names defaults to empty and is readable at run
 * time.
 */
package com.calrarix.gb.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    String[] value() default {};
}
