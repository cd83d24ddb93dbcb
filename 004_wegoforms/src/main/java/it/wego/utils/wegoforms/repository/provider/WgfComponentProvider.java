/*
 * Marks a method as a component provider, kept at runtime for classpath scanning; the optional
 * value sets its id.
 */
package it.wego.utils.wegoforms.repository.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
public @interface WgfComponentProvider {

    String value() default "";

}
