/*
 * Mirrors the forms published by an Orbeon server into the in-memory repository. After init
 * resolves the parent component and starts a single-thread scheduler, a job runs every 5 seconds.
 * It fetches the form list over HTTP, parses the XML with XPath into OrbeonForm values, diffs them
 * against the previous snapshot and writes components only for forms not seen before.
 * synchronizeNow runs the same job on demand and blocks until it ends; shutdown stops the
 * schedule.
 */
package it.wego.utils.wegoforms.repository;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OrbeonFormRepository extends MemoryComponentRepository {

	public static final String ORBEON_NAMESPACE = "it.wego.utils.wegoforms.orbeon";

	public OrbeonFormRepository() {
		setNamespace(ORBEON_NAMESPACE);
	}

	/**
	 * Base URL of the Orbeon server; each built component records the value current when the job
	 * builds it.
	 */
	private String orbeonUrl = "http://localhost:8080/orbeon/";

	public String getOrbeonUrl() {
		return orbeonUrl;
	}

	public void setOrbeonUrl(String orbeonUrl) {
		this.orbeonUrl = orbeonUrl;
	}

	private List<OrbeonForm> getAvailableOrbeonFormsFromWs() throws IOException, ParserConfigurationException, SAXException, XPathExpressionException {
		final String	wsUrl = getOrbeonUrl() + "/fr/service/persistence/form";

		// Reads the whole response into memory; a connection or HTTP failure surfaces as
		// IOException to the job.
		byte[] response = IOUtils.toByteArray(URI.create(wsUrl));

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// External entities and entity expansion are turned off so the parser never fetches or
		// inlines content referenced from the response.
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setExpandEntityReferences(false);
		Document document = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(response));

		final List<OrbeonForm> orbeonFormList = Lists.newArrayList();

		XPath xpath = XPathFactory.newInstance().newXPath();

		NodeList formNodes = (NodeList) xpath.evaluate("/forms/form", document, XPathConstants.NODESET);
		for(int i = 0; i < formNodes.getLength(); i++) {
			Node node = formNodes.item(i);
			// XPath STRING evaluation yields an empty string, not null, when a child element is
			// missing, so the test below catches absent names; title[1] takes only the first title
			// element.
			final String appName = (String) xpath.evaluate("./application-name", node, XPathConstants.STRING);
			final String formName = (String) xpath.evaluate("./form-name", node, XPathConstants.STRING);
			final String formTitle =  (String) xpath.evaluate("./title[1]", node, XPathConstants.STRING);

			//escludo form orbeon
			if(!(Strings.isNullOrEmpty(appName) || Strings.isNullOrEmpty(formName)) && !Objects.equal(appName,"orbeon")){
				orbeonFormList.add(new OrbeonForm() {
					@Override
					public String getAppName() {
						return appName;
					}

					@Override
					public String getFormName() {
						return formName;
					}

					@Override
					public String getFormTitle() {
						return formTitle;
					}
				});
			}
		}

		return orbeonFormList;
	}

	/**
	 * A form identity defined only by its abstract getters; instances are anonymous subclasses
	 * capturing the XPath results.
	 */
	private abstract class OrbeonForm {
		public abstract String getAppName();
		public abstract String getFormName();
		public abstract String getFormTitle();

		public String getComponentId() {
			// Joins the repository's local namespace, the lowercased application name and the form
			// name with its first letter uppercased: app Sales and form order give the prefix
			// followed by sales.Order.
			return getNamespacingContext().getLocalNamespace() +  getAppName().toLowerCase() + "." + StringUtils.capitalize(getFormName());
		}

		@Override public boolean equals(Object obj) {
			if (obj instanceof OrbeonForm) {
				OrbeonForm other = (OrbeonForm) obj;
				// Equality includes the title, so a renamed form counts as new in the next diff
				// and is written again under the same component id.
				return other.getAppName().equals(getAppName()) && other.getFormName().equals(getFormName()) && other.getFormTitle().equals(getFormTitle());
			}
			return false;
		}

		@Override public int hashCode() {
			// Consistent with equals: equal forms concatenate to the same string.
			return (getAppName() + getFormName() + getFormTitle()).hashCode();
		}

		@Override public String toString() {
			return Objects.toStringHelper(this).add("app", getAppName()).add("form", getFormName()).toString();
		}
	}

	private final Function<OrbeonForm, Component> transformer = new Function<OrbeonForm, Component>() {
		@Override public Component apply(OrbeonForm orbeonForm) {
			// Relies on parent, so it must run only after init has set it. Each component is a
			// non-editable child of that parent whose description falls back to an empty string.
			return ComponentBuilder.newComponentBuilder().withParent(parent)
				.withAttribute("componentId", orbeonForm.getComponentId())
				.withAttribute("orbeon-app", orbeonForm.getAppName())
				.withAttribute("orbeon-form", orbeonForm.getFormName())
				.withAttribute("orbeon-url", getOrbeonUrl())
				.withAttribute("editable", false)
				.withAttribute("description", Strings.nullToEmpty(orbeonForm.getFormTitle()))
				.buildComponent();
		}
	};

	/**
	 * A single thread means scheduled runs and synchronizeNow calls never overlap, so the job's
	 * snapshot needs no locking.
	 */
	private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

	private final Runnable synchronizationJob = new Runnable() {

		// Snapshot of the forms last written; read and replaced only on the executor thread.
		private Set<OrbeonForm> orbeonFormSet = Sets.newLinkedHashSet();

		@Override
		public void run() {
			try {
				Set<OrbeonForm> newOrbeonFormSet = Sets.newLinkedHashSet(getAvailableOrbeonFormsFromWs());

				// Forms present now but not in the snapshot: with app A form f already known and A
				// form g newly published, only A form g is written.
				List<OrbeonForm> newForms = Lists.newArrayList(Sets.difference(newOrbeonFormSet, orbeonFormSet));

				if (!newForms.isEmpty()) {
					logger.debug("updating orbeon forms = {}", newForms);
					// Calls MemoryComponentRepository's updateComponents directly, skipping any
					// override in subclasses; the lazy transform builds each component while that
					// method iterates.
					OrbeonFormRepository.super.updateComponents(Iterables.transform(newForms, transformer));
					// The snapshot advances only when something new was written, so a run that
					// merely loses forms keeps the old snapshot.
					orbeonFormSet = newOrbeonFormSet;
				}
			} catch (Exception ex) {
				// The exception is swallowed so the fixed-delay schedule keeps running, since a
				// periodic task that throws is not rescheduled; errors after shutdown are not
				// logged.
				if (!scheduledExecutorService.isShutdown()) {
					logger.error("error calling orbeon ws", ex);
				}
			}
		}
	};

	private Component parent;

	/**
	 * Method injection: the injector calls this after construction. The parent component must
	 * already exist in the form context's repository. The first run starts after 5 seconds, with 5
	 * seconds between the end of one run and the start of the next.
	 */
	@Inject
	public void init(FormContext formContext) {
		parent = formContext.getComponentRepository().requireComponentById("it.wego.utils.wegoforms.base.OrbeonForm");
		scheduledExecutorService.scheduleWithFixedDelay(synchronizationJob, 5, 5, TimeUnit.SECONDS);
	}

	public void shutdown() {
		// Stops future scheduled runs; a run already in progress finishes.
		scheduledExecutorService.shutdown();
	}

	public Future synchronizeNow() throws InterruptedException, ExecutionException {
		final Future future = scheduledExecutorService.submit(synchronizationJob);
		// The job catches its own exceptions, so get returns normally even when the fetch failed;
		// after shutdown, submit throws RejectedExecutionException.
		future.get(); //waits for the synchronization job to complete
		return future;
	}
}
