/*
 * Lays out a container's children on a grid for its FreeMarker template: children with both a row
 * and a column are placed into a row-by-column list of cells, and the rest are offered as an
 * off-grid list. Column headers come from the component's comma-separated label.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.object.Component;

import java.util.Collections;
import java.util.List;

@WgfComponentHandler("it.wego.utils.wegoforms.base.GridContainer")
public class GridContainerHandler extends FtlHandler {

    @Override
    public boolean shouldAppendSubComponentsAfterFtl() {
        // The grid template places the children itself, so the base class must never append them
        // after the template output.
        return false;
    }
    private final Predicate<Component> isOnGrid = new Predicate<Component>() {
        @Override
        public boolean apply(Component component) {
            // A component counts as on the grid only when both its row and its column are set.
            return component.getRow() != null && component.getCol() != null;
        }
    };

    //used in template
    @SuppressWarnings("unused")
    public List<String> getGridHeaders() {
        List<List<Component>> compGrid = getComponentsGridStructure();
        int width = compGrid.get(0).size();
        String label = Strings.nullToEmpty(getComponent().getDisplayLabel());
        // Headers are padded to the grid width with empty strings, e.g. label "Name,Age" on a
        // 3-column grid gives ["Name", "Age", ""]. Extra labels beyond the width are dropped.
        String[] split = label.split(",");
        List<String> headers = Lists.newArrayListWithCapacity(width);
        for (int i = 0; i < width; i++) {
            headers.add(i < split.length ? split[i] : "");
        }
        return headers;
    }

    protected Iterable<Component> getOngridComponents() {
        return Iterables.filter(getComponent().getComponentList(), isOnGrid);
    }

    //used by template method
    @SuppressWarnings("unused")
    public List<Component> getOffgridComponentList() {
        return Lists.<Component>newArrayList(Iterables.filter(getComponent().getComponentList(), Predicates.not(isOnGrid)));
    }

    //used by template method
    @SuppressWarnings("unused")
    public List<List<Component>> getComponentsGridStructure() {
        int width = 1;
        int height = 1;

        for (Component component : getOngridComponents()) {

            // The size is the furthest extent of any placed component, using a default span of 1.
            // For example, row 2, column 1, colspan 2 gives at least 3 rows and 3 columns. An
            // empty grid is still 1×1.
            height = Math.max(height, component.getRow() + Objects.firstNonNull(component.getRowspan(), 1));
            width = Math.max(width, component.getCol() + Objects.firstNonNull(component.getColspan(), 1));
        }

        logger.debug("grid size = {} x {}", width, height);

        List<List<Component>> res = Lists.newArrayListWithCapacity(height);
        for (int i = 0; i < height; i++) {
            // Every cell starts as null, so cells with no component stay null in the result.
            res.add(Lists.newArrayList(Collections.nCopies(width, (Component) null)));
        }

        // Each component occupies only its top-left cell, and a later component at the same
        // position replaces an earlier one.
        for (Component component : getOngridComponents()) {
            // TODO handle colspan and rowspan
            res.get(component.getRow()).set(component.getCol(), component);
        }

        return res;
    }
}
