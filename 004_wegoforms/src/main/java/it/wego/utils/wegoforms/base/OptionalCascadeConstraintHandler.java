/*
 * Links the autocomplete fields of the enclosing container into a cascade for the client. Each
 * field is turned into a map of its rendered main selector and reference name, and every field
 * except the last is given the list of fields after it. Only JS is produced, through the
 * optionalCascadeConstraint template.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import it.wego.utils.json.JsonMapTransformer;
import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.util.List;
import java.util.Map;

@WgfComponentHandler("it.wego.utils.wegoforms.base.OptionalCascadeConstraint")
public class OptionalCascadeConstraintHandler extends AbstractHtmlBuilder {

	@Override
	public RenderingResult doRender() throws Exception {
		// Order follows getComponentsOfType, and each field is rendered here to read its
		// "mainSelector" attribute.
		List<Map> fieldList = Lists.newArrayList(Iterables.transform(getComponent().getContainer()
				.getComponentsOfType("it.wego.utils.wegoforms.base.AutocompleteField"),
				new JsonMapTransformer<Component>() {

					@Override
					public void transformToMap(Component component) {
						put("fieldId",
								OptionalCascadeConstraintHandler.this.getFormEngine().getRenderingResult(component).getAttribute("mainSelector"));
						put("referenceName", component.getReferenceName());
					}
				}));
		// For fields A, B, C: A gets [B, C] and B gets [C]; the sublists are views sharing the
		// same maps.
		for (int i = 0; i < fieldList.size() - 1; ++i) {
			fieldList.get(i).put("nextComponentList", fieldList.subList(i + 1, fieldList.size()));
		}
		return new BuilderDomRenderingResult() {

			{
				OptionalCascadeConstraintHandler.this.logger.debug("rendering OptionalCascadeConstraintHandler for fields = {}", fieldList);
				// The last field is left out since nothing follows it; Math.max turns an empty
				// list into subList(0, 0) instead of a negative bound.
				getStringBuilderForStream("js").append(
						OptionalCascadeConstraintHandler.this.renderTemplate("js/optionalCascadeConstraint.js",
								ImmutableMap.of("fieldList", fieldList.subList(0, Math.max(0, fieldList.size() - 1)))));
			}
		};
	}
}
