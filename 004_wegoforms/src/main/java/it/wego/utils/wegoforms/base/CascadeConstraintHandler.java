/*
 * Wires the container's Select fields into a cascade script. Each select becomes a map holding its
 * rendered html id and its reference name, kept in container order. The html id is read from the
 * form engine's rendering result for each select, so those selects need a rendering result before
 * this runs.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Predicate;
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

@WgfComponentHandler("it.wego.utils.wegoforms.base.CascadeConstraint")
public class CascadeConstraintHandler extends AbstractHtmlBuilder {

    @Override
    public RenderingResult doRender() throws Exception {
        final List<Map> fieldList = Lists.newArrayList(Iterables.transform(
                Iterables.filter(getComponent().getContainer().getFieldList(),
                new Predicate<Component>() {

                    @Override
                    public boolean apply(Component input) {
                        return input.isOfType("it.wego.utils.wegoforms.base.Select");
                    }
                }), new JsonMapTransformer<Component>() {
                    @Override
                    public void transformToMap(Component input) {
                        put("fieldHtmlId", CascadeConstraintHandler.this.getFormEngine().getRenderingResult(input).getAttribute("mainSelector"));
                        put("referenceName", input.getReferenceName());
                    }
                }));

        // each select knows the selects following it and the ones up to itself
        for (int i = 0; i < fieldList.size() - 1; i++) {
            // For example, with selects A, B and C: A gets next [B, C] and previous-and-self [A],
            // B gets [C] and [A, B], and C, the last, gets neither list.
            fieldList.get(i).put("nextComponentList", fieldList.subList(i + 1, fieldList.size()));
            fieldList.get(i).put("previousComponentListAndSelf", fieldList.subList(0, i + 1));
        }

        return new AbstractHtmlBuilder.BuilderDomRenderingResult() {

            {
                // The two lists are shifted by one, which pairs each select from the second onward
                // with the one before it: with A, B and C, fieldList1 is [B, C] and fieldList2 is
                // [A, B].
                getStringBuilderForStream("js").append(CascadeConstraintHandler.this.renderTemplate("cascadeConstraint.js", ImmutableMap.of("fieldList1", fieldList.subList(1, fieldList.size()),
                        "fieldList2", fieldList.subList(0, fieldList.size() - 1))
                ));
            }
        };
    }
}
