package it.wego.utils.wegoforms.rendering;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.object.Component;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 *
 * Classe astratta che rappresenta il renderer di base
 * da estendere dagli altri renderer piu specifici
 *
 */
public abstract class ComponentRendererImpl implements ComponentRenderer {

    /**
     * Optional, so the component can be null. The value helpers below dereference it and need it
     * set.
     */
    @Inject(optional = true)
    private Component component;
    @Inject
    private FormEngine formEngine;

    @Override
    public Component getComponent() {
        return component;
    }

    protected FormContext getFormContext() {
        return formEngine;
    }

    protected FormEngine getFormEngine() {
        return formEngine;
    }

    @Override
    public abstract RenderingResult doRender() throws Exception;

    @Nullable
    public Object getRawValueFromData() {
        // Reads instance data through the static FormContext, not the injected engine. A null or
        // empty value parameter gives null.
        if (!Strings.isNullOrEmpty(getComponent().getValueParameter())) {
            return FormContext.getFormContext().getInstanceDataValue(getComponent().getValueParameter());
        }

        return null;
    }

    @Nullable
    public String getStringValueFromData() {
        Object value = getRawValueFromData();
        return value != null ? value.toString() : null;
    }

    @Nullable
    public Object getRawValueFromDataOrForm() {
        // Instance data takes precedence, and the component's own value is used only when that is
        // null. An empty string does not fall back.
        Object value = getRawValueFromData();
        if (value == null) {
            value = getComponent().getValue();
        }
        return value;
    }

    @Nullable
    public String getStringValueFromDataOrForm() {
        Object value = getRawValueFromData();
        if (value == null) {
            value = getComponent().getValue();
        }
        return value == null ? null : value.toString();
    }

    public String getClassNames(String... names) {

        // Non-null names are joined and split on spaces, so "a b" yields two classes. With
        // namespace "ns-", the arguments ("a", "b") give "a b ns-a ns-b": each class so found, and
        // no null or empty one, gets a namespaced copy.
        List<String> res = Lists.newArrayList(Joiner.on(" ").join(Iterables.filter(Arrays.asList(names), Predicates.notNull())).split(" "));
        final String namespace = Strings.emptyToNull(FormContext.getFormContext().getRenderingNamespace());
        if (namespace != null) {
            res.addAll(Lists.transform(Lists.newArrayList(Iterables.filter(res, Predicates.not(Predicates.equalTo("")))), new Function<String, String>() {
                @Override
                public String apply(String input) {
                    return namespace + input;
                }
            }));
        }

        return Joiner.on(" ").join(res);
    }
}
