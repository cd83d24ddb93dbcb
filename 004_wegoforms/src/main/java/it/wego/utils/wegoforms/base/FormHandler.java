package it.wego.utils.wegoforms.base;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import it.wego.utils.json.JsonBuilder;
import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;

import org.w3c.dom.Element;

@WgfComponentHandler("it.wego.utils.wegoforms.base.Form")
public class FormHandler extends ContainerHandler implements ComponentRenderer, ComponentHandler {

    public static final String FORM_URL = "formUrl";
    public static final String AJAX_FORM_SUBMIT_ACTION = "ajaxFormSubmit";

    /**
     * Renders this element as a HTTP form.
     * <p>The action URL is taken from the component value, then from the
     * formUrl parameter and, for Ajax forms, from the submit action.
     */
    @Override
    public Element buildContainerElement() {
        logger.debug("rendering form {}", getComponent());

        Element ret = getDocument().createElement("form");

        ret.setAttribute("method", "post");

        Optional<String> url = Optional.fromNullable(Strings.emptyToNull(getComponent().getValue()))
                .or(Optional.fromNullable(Strings.emptyToNull(FormContext.getLocalFormContext().getParameterAsString(FORM_URL))));

        if (getComponent().isOfType("it.wego.utils.wegoforms.base.AjaxForm")) {
            url = url.or(Optional.fromNullable(Strings.emptyToNull(buildActionUrl(AJAX_FORM_SUBMIT_ACTION))));
        }

        String res = url.orNull();

        if (res != null) {
            ret.setAttribute("action", res);
        }

        addClassAndStyleToElement(ret, "wgf-form");

        return ret;

    }

    /**
     * Parses the submit of this form and answers success, or the error's message.
     */
    @WgfActionHandler(AJAX_FORM_SUBMIT_ACTION)
    public Object handleAjaxFormSubmit() {
        JsonBuilder jsonBuilder = JsonBuilder.newInstance();
        try {
            parseValue();
        } catch (RuntimeException ex) {
            logger.error("error parsing ajax form submit", ex);
            jsonBuilder.withError(ex);
        }
        return jsonBuilder.buildResponse();
    }

}
