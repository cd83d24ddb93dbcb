/*
 * Builds value trees. fromObject wraps arbitrary objects by their shape, and the newXxx methods
 * construct the concrete value classes. The small Guava predicates and functions let callers
 * filter values by name or project names, strings and raw values over collections. The Iterable
 * form of newMapWgfValue merges a flat sequence of items into a single map value.
 */
package it.wego.utils.wegoforms.parsing;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import it.wego.utils.wegoforms.object.Component;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class WgfValueUtils {

    /**
     * Existing values pass through unchanged. Lists and maps are wrapped as they are, without
     * converting their elements. Anything else, null included, becomes a nameless plain value.
     */
    public static WgfValue fromObject(Object bean) {
        if (bean instanceof WgfValue) {
            return (WgfValue) bean;
        } else if (bean instanceof List) {
            return newListWgfValue(null, (List) bean, null);
        } else if (bean instanceof Map) {
            return newMapWgfValue(null, (Map) bean, null);
        } else {
            return newSimpleWgfValue(null, bean, null);
        }
    }

    public static <T> WgfValue<T> newSimpleWgfValue(@Nullable Component component, @Nullable T value, @Nullable String name) {
        return new SimpleWgfValue<T>(component, value, name);
    }

    public static <T> WgfValue<T> newSimpleWgfValue(@Nullable Component component, @Nullable T value) {
        return newSimpleWgfValue(component, value, null);
    }

    public static WgfValue<List<WgfValue>> newListWgfValue(@Nullable Component component, List<WgfValue> value, @Nullable String name) {
        return new ListWgfValue(component, value, name);
    }

    public static WgfValue<List<WgfValue>> newListWgfValue(@Nullable Component component, List<WgfValue> value) {
        return newListWgfValue(component, value, null);
    }

    public static MapWgfValue newMapWgfValue(@Nullable Component component, Map<String, WgfValue> value, @Nullable String name) {
        return new MapWgfValue(component, value, name);
    }

    public static MapWgfValue newMapWgfValue(@Nullable Component component, Map<String, WgfValue> value) {
        return newMapWgfValue(component, value, null);
    }

    public static MapWgfValue newMapWgfValue(@Nullable Component component, Iterable rawValues) {
        return newMapWgfValue(component, rawValues, null);
    }

    public static MapWgfValue newMapWgfValue(@Nullable Component component, Iterable rawValues, @Nullable String name) {
        Map map = Maps.newHashMap();
        // Each raw item is first wrapped by fromObject. Named items become entries keyed by their
        // name. Nameless items have their asMap entries merged in, so a nameless plain value adds
        // nothing. For example, a value named a plus an unnamed map {b: v} give keys a and b.
        List<WgfValue> values = Lists.newArrayList(Iterables.transform(rawValues, new Function() {
            @Override
            public Object apply(Object input) {
                return fromObject(input);
            }
        }));
        // uniqueIndex throws if two named items share a name. The nameless maps are merged
        // afterwards, so they overwrite any named entry with the same key.
        map.putAll(Maps.uniqueIndex(Iterables.filter(values, hasNamePredicate()), nameFunction()));
        for (WgfValue value : Iterables.filter(values, Predicates.not(hasNamePredicate()))) {
            map.putAll(value.asMap());
        }

        return newMapWgfValue(component, map, name);
    }

    public static Predicate<WgfValue> hasNamePredicate() {
        return new Predicate<WgfValue>() {
            @Override
            public boolean apply(WgfValue input) {
                return input.hasName();
            }
        };
    }

    public static Function<WgfValue, String> stringValueFunction() {
        return new Function<WgfValue, String>() {
            @Override
            public String apply(WgfValue input) {
                return input.asString();
            }
        };
    }

    public static Function<WgfValue, Object> valueFunction() {
        return new Function<WgfValue, Object>() {

            @Override
            public Object apply(WgfValue input) {
                return input.value();
            }
        };
    }

    public static Function<WgfValue, String> nameFunction() {
        return new Function<WgfValue, String>() {
            @Override
            public String apply(WgfValue wgfValue) {
                return wgfValue.name();
            }
        };
    }
    
    private static Map<String, WgfValue> getWgfValueMap(List<WgfValue> values) {
        Map<String, WgfValue> map = new HashMap<String, WgfValue>();
        for (WgfValue val : values) {
            map.put(val.getName(), val);
        }
        return map;
    }

    /**
     * Gives an empty map value with no name or component; its toMap returns itself and its string
     * maps are empty.
     */
    public static WgfValue newNullWgfValue() {
        return fromObject(Collections.emptyMap());
    }
}
