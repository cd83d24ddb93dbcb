/*
 * A Supplier that can also return its data filtered by a map or by a single value.
 */
package it.wego.utils.wegoforms.data;

import com.google.common.base.Supplier;

import java.util.Map;

public interface FiltrableSupplier<T> extends Supplier<T> {

	T getBy(Map data);

	T getByValue(String value);

}
