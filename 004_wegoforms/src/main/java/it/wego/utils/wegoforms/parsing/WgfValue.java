/*
 * Contract for form values that are either a plain leaf, a list or a map of further values, each
 * with an optional name and source component. get, getString and getList navigate by key or index
 * and may return null. asMap, asList and the string-map methods expose the children in other
 * shapes.
 */
package it.wego.utils.wegoforms.parsing;

import it.wego.utils.wegoforms.data.MapBean;
import it.wego.utils.wegoforms.object.Component;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface WgfValue<T> {

    @Nullable
    String getName();

    @Nullable
    String name();

    @Nullable
    Component getComponent();

    @Nullable
    Component component();

    @Nullable
    T getValue();

    @Nullable
    T value();

    String asString();

    boolean isMap();

    boolean isList();

    Map<String, WgfValue> asMap();

    WgfValue toMap();

    List<WgfValue> asList();

    <E> E asBean(Class<E> clazz);

    @Nullable
    WgfValue get(String key);

    @Nullable
    WgfValue get(int index);

    @Nullable
    String getString(String key);

    @Nullable
    List<WgfValue> getList(String key);

    boolean hasName();

    Map<String, String> asStringMap();

    Map<String, String> toStringMap();

    MapBean toMapBean();
}
