/*
 * Wraps a map from names to child values. It reports itself as a map and returns that map from
 * asMap, so the inherited key lookups, string maps and toMap work directly on its entries.
 */
package it.wego.utils.wegoforms.parsing;

import com.google.common.base.Objects;

import it.wego.utils.wegoforms.object.Component;

import java.util.Map;

public class MapWgfValue extends SimpleWgfValue<Map<String, WgfValue>> {

    public MapWgfValue(Component component, Map<String, WgfValue> value, String name) {
        super(component, value, name);
    }

    @Override
    public Map<String, WgfValue> asMap() {
        return value();
    }

    @Override
    public boolean isMap() {
        return true;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("name", name())
                .add("map", asMap())
                .toString();
    }
}
