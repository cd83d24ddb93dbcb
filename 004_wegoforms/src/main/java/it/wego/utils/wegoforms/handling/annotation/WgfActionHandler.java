/*
 * Marks a handler method. value is shorthand: with a dot it is a component id, otherwise an action
 * name.
 */
package it.wego.utils.wegoforms.handling.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface WgfActionHandler {

  String value() default "";

  String component() default "";

  String action() default "";

}
