/*
 * String constants for paging, sorting and filter parameter names, plus the keys of a name and
 * value pair.
 */
package it.wego.utils.json;

public class ExtjsConst {
	public final static String PARAM_PAGE = "page";
	public final static String PARAM_START = "start";
	public final static String PARAM_LIMIT = "limit";
	public final static String PARAM_SORT = "sort";
	public final static String PARAM_FILTER = "filter";
	
	public final static String NAME = "name";
	public final static String VALUE = "value";
}
