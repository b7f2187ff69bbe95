// Stand-in for the Crosswalk web runtime, which no registry serves: marks the methods of an object
// given to XWalkView.addJavascriptInterface that page scripts may call. Kept at run time so that
// XWalkView can find the marked methods by reflection.
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
