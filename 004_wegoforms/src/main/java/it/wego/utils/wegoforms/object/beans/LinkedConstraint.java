/*
 * Holds a target key and a set of accepted values, and checks a form context against them.
 * isEnabled reads the target's current value and passes when its string form is one of the
 * accepted values.
 */
package it.wego.utils.wegoforms.object.beans;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.object.Component;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LinkedConstraint {

    private final String target;
    private final Set<String> values;

    public LinkedConstraint(String target, String value) {
        super();
        this.target = target;
        // Splits on commas, strips each part and drops duplicates while keeping first-seen order;
        // e.g. "a, b,,a" gives [a, b, ""].
        this.values = Collections.unmodifiableSet(Sets.newLinkedHashSet((Iterables.transform(Arrays.asList(value.split(",")), new Function<String, String>() {
            @Override
            public String apply(String input) {
                return StringUtils.stripToEmpty(input);
            }
        }))));
    }

    public String getTarget() {
        return target;
    }

    public Collection<String> getValues() {
        return values;
    }

    public boolean isEnabled(FormContext formContext) {
        // The target is tried as a data key first; only when that gives null is it treated as a
        // component id, and that component's name is used instead.
        Object currentVal = formContext.getInstanceDataValue(getTarget());
        if (currentVal == null) {
            Component linkedComponent = formContext.getComponentRepository().findComponentById(getTarget());
            if (linkedComponent != null) {
                currentVal = formContext.getInstanceDataValue(linkedComponent.getName());
            }
        }
        // A missing value is compared as the empty string, so an empty entry in the value list
        // matches unset data.
        return values.contains(currentVal == null ? "" : String.valueOf(currentVal));
    }
}
