/*
 * Base value in a tree of form values: a payload with an optional name and source component. The
 * list and map subclasses override only isMap, isList, asMap and asList. Every lookup and
 * conversion here is written in terms of those four, so it serves all three kinds. A plain value
 * has no children, so its asMap and asList are empty, and lookups can match only its own name.
 */
package it.wego.utils.wegoforms.parsing;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import it.wego.utils.wegoforms.data.MapBean;
import it.wego.utils.wegoforms.object.Component;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.beanutils.BeanUtils;

public class SimpleWgfValue<T> implements WgfValue<T> {

    private final Component component;
    private final T value;
    private final String name;

    public SimpleWgfValue(@Nullable Component component, @Nullable T value, @Nullable String name) {
        this.component = component;
        this.value = value;
        // An explicit name wins; otherwise the component's own name is used, and with neither the
        // name is null.
        this.name = (name != null) ? name : (component != null) ? component.getOwnName() : null;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public boolean hasName() {
        return !Strings.isNullOrEmpty(name());
    }

    @Override
    public Component getComponent() {
        return component();
    }

    @Override
    public Component component() {
        return component;
    }

    @Override
    public T getValue() {
        return value();
    }

    @Override
    public T value() {
        return value;
    }

    @Override
    public String asString() {
        // Null gives the empty string rather than "null".
        return value instanceof String ? (String) value : value == null ? "" : value.toString();
    }

    @Override
    public boolean isMap() {
        return false;
    }

    @Override
    public boolean isList() {
        return false;
    }

    @Override
    public Map<String, WgfValue> asMap() {
        return Collections.emptyMap();
    }

    @Override
    public List<WgfValue> asList() {
        return Collections.emptyList();
    }

    @Override
    public WgfValue get(String key) {
        // Keys are resolved in this order: a direct map entry, this value's own name, an all-digit
        // key used as a list index, and then a compound key split by MapBean.parseKeyPattern. For
        // example, "2" on a list gives its third element, and "x" on a plain value named x gives
        // the value itself.
        WgfValue value = asMap().get(key);
        if (value == null) {
            if (key.equals(name())) {
                value = this;
            } else if (key.matches("[0-9]+")) {
                value = get(Integer.valueOf(key));
            } else {
                String[] keys = MapBean.parseKeyPattern(key);
                if (keys.length > 1) {
                    // Only the first two parsed parts are used: the first is resolved on this
                    // value, the second on the result; a missing first part gives null.
                    WgfValue first = get(keys[0]);
                    value = first == null ? null : first.get(keys[1]);
                }
            }
        }
        return value;
    }

    @Override
    public WgfValue get(int index) {
        // An index past the end gives null instead of throwing.
        return asList().size() <= index ? null : asList().get(index);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("name", name())
                .add("value", value())
                .toString();
    }

    @Override
    public Map<String, String> asStringMap() {
        return Maps.newHashMap(Maps.transformValues(asMap(), WgfValueUtils.stringValueFunction()));
    }

    @Override
    public Map<String, String> toStringMap() {
        // Unlike asStringMap, a plain named value is first wrapped by toMap, so it yields a
        // one-entry map from its name to its string.
        return Maps.newHashMap(Maps.transformValues(toMap().asMap(), WgfValueUtils.stringValueFunction()));
    }

    @Override
    public MapBean toMapBean() {
        // Converts recursively. Map children become nested MapBeans, and list children become a
        // MapBean over a list whose elements go through this same function. Leaves give their raw
        // value.
        return MapBean.ofItem(Maps.transformValues(toMap().asMap(), new Function<WgfValue, Object>() {
            // Keeps a reference to this anonymous function so that the list branch can recurse
            // with it.
            private final Function fun = this;

            @Override
            public Object apply(WgfValue input) {
                if (input.isMap()) {
                    return input.toMapBean();
                } else if (input.isList()) {
                    return MapBean.ofItem(Lists.newArrayList(Lists.transform(input.asList(), fun)));
                } else {
                    return input.getValue();
                }
            }
        }));
    }

    /**
     * Unwraps each child to its raw value; asBean uses the result as its property source.
     */
    public Map<String, Object> asValueMap() {
        return Maps.newHashMap(Maps.transformValues(asMap(), WgfValueUtils.valueFunction()));
    }

    @Override
    public <E> E asBean(Class<E> clazz) {
        try {
            // The class needs an accessible no-arg constructor. Reflective failures are rethrown
            // as unchecked exceptions.
            E bean = clazz.newInstance();
            BeanUtils.copyProperties(bean, asValueMap());
            return bean;
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (InvocationTargetException ex) {
            throw new RuntimeException(ex);
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        }

    }

    @Nullable
    @Override
    public String getString(String key) {
        WgfValue value = get(key);
        return value == null ? null : value.asString();
    }

    @Override
    public List<WgfValue> getList(String key) {
        WgfValue value = get(key);
        return value == null ? null : value.asList();
    }

    @Override
    public WgfValue toMap() {
        if (isMap()) {
            return this;
        } else {
            // A non-map value needs a name to act as the key of its one-entry wrapper map; a
            // nameless one fails here with a NullPointerException.
            Preconditions.checkNotNull(getName());
            return WgfValueUtils.newMapWgfValue(getComponent(), ImmutableMap.of(getName(), this));
        }

    }
}
