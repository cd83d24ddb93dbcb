package it.wego.utils.wegoforms;

import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;

/**
 * Loads one of the Resources*.json form files (named after the test class) beside the shipped
 * base, common and editor component files.
 */
public abstract class ResourcesTestSupport {

	protected FormContext context;

	protected abstract String formFile();

	@Before
	public void loadForms() throws Exception {
		context = new FormContext();
		context.addComponentRepository(ComponentRepository.newComponentRepository(formFile(), getClass().getResource("/" + formFile() + ".json")));
		context.putAttribute(FormContext.COMPONENT_ACTION_URL, "/act");
	}

	protected FormEngine engine(String id) {
		return context.newFormEngine().withComponentId(id.contains(".") ? id : formFile() + "." + id);
	}

	protected String action(FormEngine engine, String action, Object... keysAndValues) {
		return engine.withInstanceData(map(keysAndValues)).withActionCode(action).getActionResult().getResult();
	}

	protected static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** The localized message of the error that parsing the submit throws. */
	protected String submitError(String id, Object... keysAndValues) {
		try {
			engine(id).parseSubmit(map(keysAndValues));
		} catch (RuntimeException ex) {
			return context.getLocalizationContext().processText(ex.getMessage());
		}
		throw new AssertionError("submit accepted");
	}
}
