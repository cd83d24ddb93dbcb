/*
 * Registers two built-in entries. One is a supplier that maps simple component ids to their
 * descriptions. The other is a function that reports whether a string compiles as a regular
 * expression.
 */
package it.wego.utils.wegoforms.data;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.editor.ComponentEditors;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDataProvider extends DataProvider {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	public DefaultDataProvider() {
		// Memoized: the id-to-description map is built from the default form context's repository
		// on the first get, and the same map is returned on every later call.
		put("simpleComponentType_data", Suppliers.memoize(new Supplier() {
			@Override
			public Object get() {
				// Maps.asMap is a lazy view. Copying it into a HashMap looks up every description
				// at this point instead of on each read.
				return Maps.newHashMap(Maps.asMap(ComponentEditors.simpleComponentIds, new Function<String, String>() {
					private ComponentRepository componentRepository = FormContext.getDefaultFormContext().getComponentRepository();

					@Override
					public String apply(String input) {
						return componentRepository.requireComponentById(input).getDescription();
					}
				}));
			}
		}));

		put("regexpCheckSyntax", new Function<String, Object>() {
			@Override
			public Object apply(String input) {
				logger.debug("checking syntax for regexp = '{}'", input);
				// Returns Boolean true for a valid pattern, otherwise a String describing the
				// syntax error, so callers must handle both types.
				try {
					Pattern.compile(input);
					return true;
				} catch (PatternSyntaxException ex) {
					return "syntax error = " + ex.toString();
				}
			}
		});
	}

}
