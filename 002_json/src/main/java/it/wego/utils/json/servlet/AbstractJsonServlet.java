package it.wego.utils.json.servlet;

import it.wego.utils.json.JsonBean;
import it.wego.utils.json.JsonBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet per la gestione del protocollo JSON
 * 
 * GET e POST chiamano handleJsonRequest con i parametri della richiesta ripuliti da
 * JsonBuilder.cleanParametersMap. Un JsonBean restituito e' scritto cosi' com'e', ogni altro
 * valore diventa il data di una buildResponse; un'eccezione diventa la risposta di errore.
 */
public abstract class AbstractJsonServlet extends HttpServlet {

	protected abstract Object handleJsonRequest(Map<String, Object> parameters) throws Exception;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}

	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter writer = response.getWriter();
		Object result;
		try {
			result = handleJsonRequest(JsonBuilder.cleanParametersMap(request.getParameterMap()));
		} catch (Exception ex) {
			JsonBuilder.newInstance().withWriter(writer).withError(ex).buildResponse();
			return;
		}
		if (result instanceof JsonBean) {
			JsonBuilder.getGson().toJson(result, writer);
			writer.flush();
		} else {
			JsonBuilder.newInstance().withWriter(writer).withData(result).buildResponse();
		}
	}
}
