/*
 * Stand-in for an Orbeon Forms server, so that the Orbeon components of 004_wegoforms can be tried
 * and tested on this machine. It is not Orbeon Forms: it answers only what those components request
 * and the two pages they open, from a plain list of forms.
 *
 * Start (JDK 11 or later):  java stubs/orbeon/OrbeonStandIn.java <port> <forms-file>
 * Port 0 picks a free port. The first line printed is "listening on http://localhost:<port>/orbeon",
 * the orbeon-url to give the components. Every request it receives is logged on stderr.
 *
 * Forms file: one published form a line, "app|form|title"; blank lines and lines starting with #
 * are skipped. The file is read again on every request, so a form added to it is listed at once.
 *
 * Paths, under /orbeon (repeated slashes are merged, as a servlet container does):
 *   GET /fr/service/persistence/form  Form Metadata API, polled by OrbeonFormRepository:
 *       <forms><form> with application-name, form-name, title
 *   POST /fr/service/persistence/search/orbeon/builder  Search API over the Form Builder's form
 *       definitions, posted by OrbeonFormHandler: keeps the documents whose application-name and
 *       form-name equal the text of the <query> elements with a path ending in that name;
 *       answers <documents><document name="id"> with the details application-name, form-name
 *   GET /fr/orbeon/builder/edit/<id>  the Form Builder page of a form definition, opened by the
 *       editor's link (id: the SHA-1 hex of "app/form")
 *   GET /fr/<app>/<form>/new  the Form Runner page of a listed form, opened by the Orbeon
 *       component's iframe
 * Anything else answers 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OrbeonStandIn {

	static final String CONTEXT = "/orbeon";
	static final List<String> DETAILS = Arrays.asList("application-name", "form-name");

	private final Path formsFile;

	OrbeonStandIn(Path formsFile) {
		this.formsFile = formsFile;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java OrbeonStandIn.java <port> <forms-file>");
			System.exit(2);
		}
		final OrbeonStandIn standIn = new OrbeonStandIn(Paths.get(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				standIn.handle(exchange);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("listening on http://localhost:" + server.getAddress().getPort() + CONTEXT);
		System.out.flush();
	}

	/** One listed form: app, form, title. */
	List<String[]> readForms() throws IOException {
		List<String[]> forms = new ArrayList<String[]>();
		for (String line : Files.readAllLines(formsFile, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#")) {
				String[] parts = (line + "||").split("\\|", -1);
				forms.add(new String[] {parts[0].trim(), parts[1].trim(), parts[2].trim()});
			}
		}
		return forms;
	}

	static String builderId(String app, String form) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest((app + "/" + form).getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	void handle(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String received = exchange.getRequestURI().getRawPath();
		String method = exchange.getRequestMethod();
		System.err.println(method + " " + exchange.getRequestURI() + (body.length > 0 ? " (" + body.length + " bytes)" : ""));
		String path = received.replaceAll("/{2,}", "/");
		String[] p = path.split("/");
		try {
			List<String[]> forms = readForms();
			if (method.equals("GET") && path.equals(CONTEXT + "/fr/service/persistence/form")) {
				StringBuilder xml = new StringBuilder("<forms>");
				for (String[] f : forms) {
					xml.append("<form><application-name>").append(esc(f[0])).append("</application-name><form-name>").append(esc(f[1]))
							.append("</form-name><title>").append(esc(f[2])).append("</title></form>");
				}
				send(exchange, 200, "application/xml", xml.append("</forms>").toString());
			} else if (method.equals("POST") && path.equals(CONTEXT + "/fr/service/persistence/search/orbeon/builder")) {
				StringBuilder xml = new StringBuilder("<documents>");
				for (String[] f : search(forms, body)) {
					xml.append("<document name=\"").append(builderId(f[0], f[1])).append("\"><details><detail>").append(esc(f[0]))
							.append("</detail><detail>").append(esc(f[1])).append("</detail></details></document>");
				}
				send(exchange, 200, "application/xml", xml.append("</documents>").toString());
			} else if (method.equals("GET") && path.matches(CONTEXT + "/fr/orbeon/builder/edit/[^/]+")) {
				for (String[] f : forms) {
					if (builderId(f[0], f[1]).equals(p[6])) {
						sendPage(exchange, "Form Builder", "Form Builder: editing app " + f[0] + ", form " + f[1] + " (" + f[2] + ")");
						return;
					}
				}
				send(exchange, 404, "text/plain", "no form definition: " + received);
			} else if (method.equals("GET") && path.matches(CONTEXT + "/fr/[^/]+/[^/]+/new")) {
				for (String[] f : forms) {
					if (f[0].equals(p[3]) && f[1].equals(p[4])) {
						sendPage(exchange, f[2], "Form Runner: app " + f[0] + ", form " + f[1] + " (" + f[2] + "), new");
						return;
					}
				}
				send(exchange, 404, "text/plain", "no published form: " + received);
			} else {
				send(exchange, 404, "text/plain", "not found: " + method + " " + received);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(ex));
		}
	}

	/** The forms whose detail named by each query's path equals its text (queries without text are skipped). */
	static List<String[]> search(List<String[]> forms, byte[] body) throws Exception {
		List<String[]> found = new ArrayList<String[]>(forms);
		NodeList queries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getElementsByTagName("query");
		for (int i = 0; i < queries.getLength(); i++) {
			Element query = (Element) queries.item(i);
			String text = query.getTextContent().trim();
			if (text.isEmpty()) {
				continue;
			}
			String key = query.getAttribute("path");
			int d = DETAILS.indexOf(key.substring(key.lastIndexOf('/') + 1));
			List<String[]> kept = new ArrayList<String[]>();
			for (String[] f : found) {
				if (d >= 0 && f[d].equals(text)) {
					kept.add(f);
				}
			}
			found = kept;
		}
		return found;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void sendPage(HttpExchange exchange, String title, String text) throws IOException {
		send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(text) + "</h1></body></html>");
	}

	static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType.contains("charset") ? contentType : contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
