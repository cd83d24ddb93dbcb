/*
 * Gives the JqTree template one extra parameter, treeConfig: a JSON string of the component's
 * jqtree- prefixed attributes plus the raw data value.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.collect.Maps;
import com.google.gson.Gson;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;

import java.util.Collections;
import java.util.Map;

@WgfComponentHandler(value = "it.wego.utils.wegoforms.base.JqTree")
public class JqTreeHandler extends FtlHandler {

	private final Gson gson = new Gson();

	@Override
	protected Map<String, Object> getTemplateModelExtraParams() {
		final Map<String, Object> treeConfig = Maps.newHashMap();
		treeConfig.putAll(getComponent().getAttributesByPrefix("jqtree-"));
		// Written last, so it overrides an attribute key named data.
		treeConfig.put("data", getRawValueFromData());
		return Collections.<String, Object> singletonMap("treeConfig", gson.toJson(treeConfig));
	}

}
