/*
 * Base for component action handlers: Guice injects the Component field, and Lombok exposes it
 * through getComponent().
 */
package it.wego.utils.wegoforms.base.abstracts;

import com.google.inject.Inject;

import it.wego.utils.wegoforms.object.Component;

import lombok.Getter;

@Getter
public abstract class AbstractComponentActionHandler<T> {

	@Inject
	private Component component;

}
