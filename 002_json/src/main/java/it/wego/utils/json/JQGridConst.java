/*
 * String constants for paging, sorting and filter parameter names; sorting uses separate field and
 * order keys.
 */
package it.wego.utils.json;

public class JQGridConst {
	public final static String PARAM_ROWS = "rows";
	public final static String PARAM_PAGE = "page";
	public final static String PARAM_SORT_BY = "sidx";
	public final static String PARAM_SORT_ORDER = "sord";
	
	public final static String PARAM_FILTER = "search";
	
}
