/*
 * Renders a textarea version of the text field. It replaces only the element built by
 * TextFieldHandler, so the placeholder and constraints added in buildInputFieldElement still
 * apply. doRender can add a CKEditor script.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.collect.ImmutableMap;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import org.w3c.dom.Element;

/**
 * Handler per campo di input textarea.
 */
@WgfComponentHandler("it.wego.utils.wegoforms.base.Textarea")
public class TextAreaHandler extends TextFieldHandler {

	@Override
	protected Element buildTextInputElement() {
		Element input = buildElement("textarea", null, getComponent().getName(), null);
		setInputFieldValue(input, true);
		addClassToElement(input, "wgf-textArea");
		return input;
	}

	@Override
    public RenderingResult doRender() {
        return addComponentSignatureToResult(new BuilderDomRenderingResult(super.doRender()) {{
        	// Boolean.TRUE.equals treats a null attribute as false, so CKEditor is added only when
        	// the attribute is explicitly true.
        	if(Boolean.TRUE.equals(getComponent().getAttributeBoolean("ckeditor"))) {
        		getStringBuilderForStream("js").append(
        				renderTemplate("js/textAreaCkeditor.js", ImmutableMap.of("fieldId", getAttribute("mainSelector"))));
        	}
        }});
    }
	
}
