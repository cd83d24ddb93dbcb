/*
 * Computes a replacement value for one named attribute of a component.
 */
package it.wego.utils.wegoforms.object;

public interface AttributeTransformer<T,E> {
	public E apply(String attributeName, T value, Component component);
}
