/*
 * Runs the Orbeon components against a stub server process from stubs/orbeon, which listens on a
 * free port and serves the forms listed in a temporary file, one "app|form|title" line each. Setup
 * reads the server's URL from its first output line, then synchronizes one shared repository into
 * a shared FormContext. The tests check which forms become components, the iframe a component
 * renders, the Form Builder link its editor builds, and the renderOrbeonFormBuilder action.
 * Teardown shuts the repository down before destroying the process.
 */
package it.wego.utils.wegoforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.repository.OrbeonFormRepository;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Orbeon components against the Orbeon stand-in (stubs/orbeon), started on a free port: the
 * forms the repository finds there, and the URLs the components build from what it answers.
 */
public class OrbeonTest {

	/**
	 * The id is the namespace, then the app, then the form name with its first letter uppercased,
	 * as "order" giving "Order" and "leave-request" giving "Leave-request" show.
	 */
	private static final String ORDER_ID = OrbeonFormRepository.ORBEON_NAMESPACE + ".acme.Order";

	private static Process standIn;
	private static File formsFile;
	private static String orbeonUrl;
	/** The Form Builder page of acme/order: the stand-in names a form definition by the SHA-1 of "app/form". */
	private static String orderBuilderUrl;
	private static FormContext formContext;
	private static OrbeonFormRepository repository;

	@BeforeClass
	public static void startStandInAndSynchronize() throws Exception {
		formsFile = File.createTempFile("orbeon-forms", ".txt");
		formsFile.deleteOnExit();
		// Two forms are listed, but the synchronization test expects only the acme one, so forms
		// of the app "orbeon" are skipped.
		Files.write("orbeon|bookshelf|Orbeon Forms Bookshelf\nacme|order|ACME Order Form\n", formsFile, Charsets.UTF_8);
		// Runs the source file directly with the current JVM's java binary. Port "0" lets the
		// server choose a free port, and the relative path needs the module directory as the
		// working directory.
		standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"../stubs/orbeon/OrbeonStandIn.java", "0", formsFile.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line; a null line means the process ended
		// without printing anything.
		String firstLine = new BufferedReader(new InputStreamReader(standIn.getInputStream(), Charsets.UTF_8)).readLine();
		assertNotNull("the Orbeon stand-in did not start", firstLine);
		orbeonUrl = StringUtils.removeStart(firstLine, "listening on ");
		orderBuilderUrl = orbeonUrl + "/fr/orbeon/builder/edit/" + DigestUtils.sha1Hex("acme/order");
		formContext = new FormContext();
		repository = newSynchronizedRepository(formContext);
	}

	@AfterClass
	public static void stopStandIn() {
		// The repository is stopped first so that no synchronization is left running against a
		// destroyed server.
		repository.shutdown();
		standIn.destroy();
	}

	private static OrbeonFormRepository newSynchronizedRepository(FormContext context) throws Exception {
		OrbeonFormRepository orbeonFormRepository = new OrbeonFormRepository();
		// ends with "/", like the default URL
		orbeonFormRepository.setOrbeonUrl(orbeonUrl + "/");
		context.addComponentRepository(orbeonFormRepository);
		// The tests read components right after this call, so they rely on it having loaded the
		// forms by the time it returns.
		orbeonFormRepository.synchronizeNow();
		return orbeonFormRepository;
	}

	private static Set<String> componentIds(OrbeonFormRepository orbeonFormRepository) {
		Set<String> ids = Sets.newHashSet();
		for (Component component : orbeonFormRepository.findAllComponents()) {
			ids.add(component.getId());
		}
		return ids;
	}

	@Test
	public void synchronizationAddsOneComponentPerPublishedFormSkippingOrbeonAppUntilShutdown() throws Exception {
		// Uses its own context and repository, so appending a form and shutting down do not touch
		// the shared repository the other tests use.
		FormContext context = new FormContext();
		OrbeonFormRepository orbeonFormRepository = newSynchronizedRepository(context);
		assertEquals(ImmutableSet.of(ORDER_ID), componentIds(orbeonFormRepository));
		Component order = context.getComponentRepository().requireComponentById(ORDER_ID);
		assertEquals(BaseComponents.ORBEON_FORM, order.getParentId());
		assertEquals("acme", order.getAttributeString("orbeon-app"));
		assertEquals("order", order.getAttributeString("orbeon-form"));
		assertEquals(orbeonUrl + "/", order.getAttributeString("orbeon-url"));

		// Appending to the forms file and synchronizing again is enough to make a new form appear
		// as a component.
		Files.append("hr|leave-request|Leave request\n", formsFile, Charsets.UTF_8);
		orbeonFormRepository.synchronizeNow();
		assertNotNull(context.getComponentRepository().findComponentById(OrbeonFormRepository.ORBEON_NAMESPACE + ".hr.Leave-request"));

		// After shutdown, synchronizeNow is refused with RejectedExecutionException, so
		// synchronization is submitted to an executor that no longer accepts work.
		orbeonFormRepository.shutdown();
		try {
			orbeonFormRepository.synchronizeNow();
			fail("synchronization ran after shutdown");
		} catch (RejectedExecutionException expected) {
		}
	}

	@Test
	public void renderingAnOrbeonComponentGivesAnIframeOnItsFormRunnerNewPage() throws Exception {
		String html = formContext.newFormEngine().withComponentId(ORDER_ID).getResult();
		assertTrue(html, html.startsWith("<iframe"));
		// The configured URL ends with "/", yet the src has no doubled slash before
		// "fr/acme/order/new".
		assertEquals(orbeonUrl + "/fr/acme/order/new", StringUtils.substringBetween(html, "src=\"", "\""));
	}

	@Test
	public void componentEditorLinksToFormBuilderWithRequestServerNameInPlaceOfLocalhost() throws Exception {
		Component order = formContext.getComponentRepository().requireComponentById(ORDER_ID);
		String html = formContext.newFormEngine().withComponent(order).prepareComponentEditorForComponent().getResult();
		assertTrue(html, html.contains("href=\"" + orderBuilderUrl + "\""));

		// With REQUEST_SERVER_NAME set, the link's "localhost" host is replaced by that name;
		// without it, the link keeps the URL the server printed.
		html = formContext.newFormEngine().withComponent(order).withInstanceDataValue(FormEngine.REQUEST_SERVER_NAME, "forms.example.org")
				.prepareComponentEditorForComponent().getResult();
		assertTrue(html, html.contains("href=\"" + orderBuilderUrl.replace("localhost", "forms.example.org") + "\""));
	}

	@Test
	public void renderOrbeonFormBuilderAnswersTheBuilderAsResponseDataAndFailsForAFormWithoutBuilder() throws Exception {
		// The action answers JSON whose "data" holds the builder markup, and the builder page is
		// named by the SHA-1 of "acme/order".
		String json = builderAction("order").getActionResult().getResult();
		Map<String, Object> response = JsonBuilder.getGson().fromJson(json, JsonBuilder.MAP_OF_OBJECTS);
		assertEquals(true, response.get("success"));
		assertEquals(orderBuilderUrl, StringUtils.substringBetween((String) response.get("data"), "src=\"", "\""));

		try {
			// For a form the server has no builder for, getActionResult throws
			// NullPointerException instead of answering a failure.
			builderAction("missing").getActionResult();
			fail("rendered a builder for a form that has none");
		} catch (NullPointerException expected) {
		}
	}

	/**
	 * The action takes the Orbeon URL, app and form from instance data, not from an Orbeon
	 * component.
	 */
	private FormEngine builderAction(String orbeonForm) {
		return formContext.newFormEngine().withComponentId(EditorComponents.ORBEON_FORM_EDITOR_FORM_BUILDER_LINK)
				.withActionCode("renderOrbeonFormBuilder").withInstanceDataValue("orbeon-url", orbeonUrl)
				.withInstanceDataValue("orbeon-app", "acme").withInstanceDataValue("orbeon-form", orbeonForm);
	}
}
