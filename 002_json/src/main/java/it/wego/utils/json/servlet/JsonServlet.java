package it.wego.utils.json.servlet;

/**
 * Servlet per la gestione del protocollo JSON
 * 
 *
 */
public abstract class JsonServlet extends AbstractJsonServlet 
{
	
}
