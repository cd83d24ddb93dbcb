/*
 * Runtime-retained marker read by DataProvider on public methods. A non-empty value replaces the
 * method name as the data key.
 */
package it.wego.utils.wegoforms.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface WgfDataSupplier {

	String value() default "";

}
