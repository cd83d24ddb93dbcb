/*
 * Command-line launcher that builds one form component from its arguments and serves it over HTTP
 * with an embedded Jetty server. main loads repositories, the component id, instance data and
 * attributes into a FormContext, derives an anonymous component when extra attributes are given,
 * wraps it in an HtmlPage component, and passes it to startJettyServer. There a single handler
 * creates a FormEngine for each request and either parses a submit, prints an action result or
 * renders the page, while an optional web application behind it serves the lib/ paths.
 */
package it.wego.utils.wegoforms.main;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentBuilder;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormExecutor {
	private final static Logger logger = LoggerFactory.getLogger(FormExecutor.class);

	public static void main(String... args) throws Exception {
		FormContext context = new FormContext();

		logger.debug("args = {}", (Object)args);

		boolean wrapWithHtml = true;

		//TODO: use a better CLI parsing!!!
		for (String arg: args) {
			// Repositories are registered in their own first pass, so a -R= argument may come
			// after -C=. The greedy group splits at the last colon: -R=forms:/tmp/forms.xml gives
			// namespace forms and file /tmp/forms.xml.
			if (arg.startsWith("-R=")) {
				String namespace = arg.replaceFirst("-R=(.*):.*", "$1");
				String filename = arg.replaceFirst("-R=.*:(.*)", "$1");
				logger.debug("repository = {} : {}", namespace, filename);
				context.addComponentRepository(
						ComponentRepository.newComponentRepository(namespace, new File(filename).toURI().toURL()));
			}
		}

		context.putAttribute("COMPONENT_ACTION_URL", "http://localhost:1313/action");

		Map attrs = Maps.newHashMap();
		String componentId = null;
		for (String arg: args) {
			if (arg.startsWith("-C=")) {
				componentId = arg.substring(3);
				logger.debug("componentId = {}", componentId);
			} else if (arg.startsWith("-D=")) {
				arg = arg.substring(3);
				// The key is the leading run of letters, digits, '_' and '-', and the value is
				// whatever follows the single delimiter after it, so -D=name=Mario gives key name
				// and value Mario. A key with nothing after it makes substring throw.
				String key = arg.replaceFirst("[^a-zA-Z0-9_-].*", "");
				String value = arg.substring(key.length()+1);
				logger.info("instance data {} : {}", key, value);
				context.putInstanceDataValue(key, value);
			} else if (arg.startsWith("-A=")) {
				arg = arg.substring(3);
				String key = arg.replaceFirst("[^a-zA-Z0-9_-].*", "");
				String value = arg.substring(key.length()+1);
				logger.info("component attr {} : {}", key, value);
				attrs.put(key, value);
			}
		}

		Component component = context.getComponentRepository().requireComponentById(componentId);

		if (!attrs.isEmpty()) {
			component = ComponentBuilder.newComponentBuilder()
				.withParent(component)
				.withAttributes(attrs)
				.extendChildren()
				.buildComponent();
			context.getTemporaryComponentRepository().registerAnonymousComponent(component, true);
		}

		// wrapWithHtml is always true here, so any component that is not already an HtmlPage
		// becomes the only child of a new HtmlPage-derived component.
		if (wrapWithHtml && !component.isOfType("it.wego.utils.wegoforms.common.HtmlPage")) {
			component = ComponentBuilder.newComponentBuilder()
				.withParent(context.getComponentRepository().requireComponentById("it.wego.utils.wegoforms.common.HtmlPage"))
				.withAttribute("htmlPage-resourcesUrl", "http://localhost:1312")
				.withComponents(component)
				.extendChildren()
				.buildComponent();
			context.getTemporaryComponentRepository().registerAnonymousComponent(component, true);
		}

		// A null argument selects the URL overload, because null cannot convert to boolean, so no
		// web application is installed.
		startJettyServer(1313, component, context, null);
	}

	/**
	 * When lookupForWfwWar is true, a war that is missing, is not a file or cannot be read throws
	 * IllegalArgumentException before any server is created.
	 */
	public static Server startJettyServer(int port, Component component, FormContext formContext, boolean lookupForWfwWar) throws Exception {
		URL wegoFormsWebUrl = null;

		if (lookupForWfwWar) {
			//TODO: use a better method to acquire wfw
			File file = new File(
					System.getProperty("user.home"),
					".m2/repository/it/wego/utils/wego-forms-web/1.1-SNAPSHOT/wego-forms-web-1.1-SNAPSHOT.war");
			Preconditions.checkArgument(file.exists() && file.isFile() && file.canRead());
			wegoFormsWebUrl = file.toURI().toURL();
		}

		return startJettyServer(port, component, formContext, wegoFormsWebUrl);
	}

	/**
	 * Uses the port of the first connector created by Server(int); call this after start(), so
	 * that the connector is open.
	 */
	public static String getJettyUrl(Server server) {
		try {
			return "http://"+InetAddress.getLocalHost().getHostName()+":"+((ServerConnector)server.getConnectors()[0]).getLocalPort();
		} catch(UnknownHostException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static Server startJettyServer(
			int port, final Component component, final FormContext formContext, @Nullable URL wegoFormsWebUrl) throws Exception {
		Server server = new Server(port);

		List<Handler> handlers = Lists.newArrayList();

		// Handlers run in list order. This one comes first and marks what it answers as handled,
		// so the webapp, if any, comes after it and gets only the lib/ paths.
		handlers.add(new AbstractHandler() {
			@Override
			public void handle(String target,
					Request baseRequest,
					HttpServletRequest request,
					HttpServletResponse response) throws IOException, ServletException {

				// Returning without setHandled lets HandlerList try the next handler. matches()
				// needs the whole path, so /lib/app.js is passed on but /form/lib/x is not.
				if (
						// static resources under lib/ are not served by this handler
						Strings.nullToEmpty(request.getPathInfo()).matches("/?lib/.*")) {
					return;
				}

				logger.info("handling request = {}", target);
				baseRequest.setHandled(true);
				// This must come before getWriter, because the servlet API ignores an encoding
				// that is set after the writer is obtained.
				response.setCharacterEncoding("UTF-8");

				// The engine is new for each request, but formContext and component are shared by
				// every request.
				FormEngine thisFormEngine =
						formContext.newFormEngine()
							.withRequest(request)
							.withResponse(response);
				//TODO: review following hack
				Component thisComponent = component;
				if (thisComponent == null && formContext instanceof FormEngine) {
					thisComponent = ((FormEngine)formContext).getComponent();
				}
				// submit is tested before action, so a target that contains both words is treated
				// as a submit.
				if (target.contains("submit")) {
					//TODO: check some header?
					JsonBuilder jsonBuilder = JsonBuilder.newInstance().withWriter(response.getWriter());
					// Parse errors go into the JSON body instead of propagating, and buildResponse
					// runs in both cases, so the client always gets JSON.
					try {
						thisFormEngine
							.withComponent(thisComponent)
							.parseSubmit();
					} catch(Exception ex) {
						logger.error("error", ex);
						jsonBuilder.withError(ex);
					}
					jsonBuilder.buildResponse();
				} else if (target.contains("action")) {
					thisFormEngine.printResult();
				} else {
					thisFormEngine
							.withComponent(thisComponent)
							.printResult();
				}
			}

		});

		if (wegoFormsWebUrl != null) {
			WebAppContext context = new WebAppContext();
			context.setServer(server);
			context.setContextPath("/");
			context.setWar(wegoFormsWebUrl.toExternalForm());
			handlers.add(context);
			logger.debug("wfw resources from = {}", wegoFormsWebUrl);
		}

		HandlerList handlerList = new HandlerList();
		handlerList.setHandlers(handlers.toArray(new Handler[handlers.size()]));

		server.setHandler(handlerList);

		server.start();

		return server;
	}
}
