/*
 * Marks a handler class. Its component id comes from component, then value, then the class name.
 */
package it.wego.utils.wegoforms.handling.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface WgfComponentHandler {

  String value() default "";

  String component() default "";

}
