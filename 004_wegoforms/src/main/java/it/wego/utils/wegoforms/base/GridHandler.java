/*
 * Renders a repeating group as a table through the "grid" template: one header per child
 * component, and one row per entry of the multiple-field data, each holding the rendered output of
 * every child for that row index.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.parsing.WgfValueUtils;
import it.wego.utils.wegoforms.rendering.RenderingResult;
import it.wego.utils.wegoforms.rendering.StringRenderingResult;

import java.util.List;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Grid")
public class GridHandler extends MultipleFieldHandler {

    @Override
    public RenderingResult doRender() throws Exception {

        // The number of rows is taken from the multiple-field data, so no data gives a table with
        // headers only.
        final int rowNum = getMultipleFieldData().size();

        final List<String> headers = Lists.newArrayList();

        for (Component component : getComponent().getComponentList()) {

            headers.add(Strings.nullToEmpty(component.getDisplayLabel()));

        }

        final List<List<Object>> rows = Lists.newArrayList();

                for (int i = 0; i < rowNum; i++) {

                    final List<Object> row = Lists.newArrayList();
                    rows.add(row);

                    for (Component component : getComponent().getComponentList()) {

                        // Each child is adapted to row i, then rendered through a new form engine,
                        // and the cell holds that engine's result.
                        Component thisComponent = extendComponentForFieldIndex(i, component);

                        row.add(getFormEngine().newFormEngine().withComponent(thisComponent).getResult());
                    }
                }

        // The template receives the headers and rows under the names "tableHeaders" and
        // "tableRows".
        return new StringRenderingResult(renderTemplate("grid",ImmutableMap.of("tableHeaders",headers, "tableRows",rows)));
    }

    @Override
    @WgfActionHandler("PARSING_ACTION")
    public Object parseValue() {
        // Parsing reads no request values and always yields a simple value of null for this
        // component.
        return WgfValueUtils.newSimpleWgfValue(getComponent(), null);
    }
}
