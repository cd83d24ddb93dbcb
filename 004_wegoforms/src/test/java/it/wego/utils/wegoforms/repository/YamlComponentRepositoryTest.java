package it.wego.utils.wegoforms.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.common.collect.Lists;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

public class YamlComponentRepositoryTest {

	private static FormContext formContext;

	@BeforeClass
	public static void addYamlThenJsonFile() throws Exception {
		formContext = new FormContext();
		formContext.addComponentRepository(ComponentRepository.newComponentRepository("yaml",
				YamlComponentRepositoryTest.class.getResource("/YamlPerson.yml")));
		// Adding the second file leaves the first, read from a stream, loaded.
		formContext.addComponentRepository(ComponentRepository.newComponentRepository("json",
				YamlComponentRepositoryTest.class.getResource("/YamlPerson.json")));
	}

	private static List<String> renderedFieldNames(String componentId) {
		Matcher matcher = Pattern.compile("<(?:input|select)[^>]* name=\"([^\"]*)\"")
				.matcher(formContext.newFormEngine().withComponentId(componentId).getResult());
		List<String> names = Lists.newArrayList();
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return names;
	}

	@Test
	public void yamlAndJsonFilesOfTheSameFormRenderTheSameFields() {
		assertEquals(Arrays.asList("person.fullName", "person.box.age", "person.city"), renderedFieldNames("yaml.Person"));
		assertEquals(renderedFieldNames("yaml.Person"), renderedFieldNames("json.Person"));
	}

	@Test
	public void yamlNestsListsAndSingleMapsResolvesTypesAndKeepsFileOrder() {
		ComponentRepository repository = formContext.getComponentRepository();
		Component person = repository.requireComponentById("yaml.Person");
		assertEquals(Arrays.asList("yaml.Name", "yaml.Box", "yaml.City"),
				Lists.transform(person.getComponentList(), ComponentUtils.getComponentToIdFunction()));
		assertEquals("yaml.Box", repository.requireComponentById("yaml.Age").getContainerId());
		assertEquals("it.wego.utils.wegoforms.common.Comune", repository.requireComponentById("yaml.City").getParentId());
		// A type found in neither base nor common is local.
		Component extra = repository.requireComponentById("yaml.Extra");
		assertEquals("yaml.Person", extra.getParentId());
		assertFalse(extra.hasContainer());
	}
}
