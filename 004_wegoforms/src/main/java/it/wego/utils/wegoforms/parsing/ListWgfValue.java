/*
 * Wraps a list of child values. It reports itself as a list and returns that list from asList, so
 * the inherited get(int) and numeric-key get(String) reach its elements.
 */
package it.wego.utils.wegoforms.parsing;

import com.google.common.base.Objects;

import it.wego.utils.wegoforms.object.Component;

import java.util.List;

public class ListWgfValue extends SimpleWgfValue<List<WgfValue>> {

    public ListWgfValue(Component component, List<WgfValue> value, String name) {
        super(component, value, name);
    }

    @Override
    public List<WgfValue> asList() {
        return value();
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("name", name())
                .add("list", asList())
                .toString();
    }
}
