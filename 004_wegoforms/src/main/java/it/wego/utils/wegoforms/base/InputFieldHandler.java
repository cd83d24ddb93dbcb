/*
 * Shared base for form components rendered as an input field. Subclasses supply the input element,
 * and doRender wraps it with a label, icons, a title, optional scripts and, for fields asked
 * twice, a confirmation twin. The same handler parses the submitted value under PARSING_ACTION. It
 * checks required, regexp, length and numeric bounds, and merges in the values parsed by child
 * components. It also answers remote constraint checks by querying the data provider, while
 * client-side rules are written as attributes on the input.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import it.wego.utils.wegoforms.base.abstracts.AbstractHtmlBuilder;
import it.wego.utils.wegoforms.handling.HandlerUtils;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.repository.WgfHandlerRepository;
import it.wego.utils.wegoforms.object.AttributeTransformer;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.object.ComponentBuilder;
import it.wego.utils.wegoforms.parsing.WgfValue;
import it.wego.utils.wegoforms.parsing.WgfValueUtils;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;
import it.wego.utils.wegoforms.rendering.GsonRenderingResult;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public abstract class InputFieldHandler extends AbstractHtmlBuilder implements ComponentRenderer, ComponentHandler {

	/**
	 * Action name used both to register the remote check handler and to build the URL that
	 * client-side remote rules call.
	 */
	public static final String REMOTE_CONSTRAINT_ACTION = "remoteConstraintAction";

	public void setInputFieldValue(Element element) {
		setInputFieldValue(element, false);
	}

	/**
	 * Data or submitted form values win over the component's configured value. A Date is formatted
	 * with the component's format, and other objects use toString. With no value at all, the
	 * element is left untouched.
	 */
	public void setInputFieldValue(Element element, boolean asTextContent) {
		Object rawValue = getRawValueFromDataOrForm();
		if (rawValue == null) {
			rawValue = getComponent().getValue();
		}
		if (rawValue != null) {
			String stringValue;
			if (rawValue instanceof String) {
				stringValue = (String) rawValue;
			} else if (rawValue instanceof Date) {
				stringValue = getDateFormat().format((Date) rawValue);
			} else {
				stringValue = rawValue.toString();
			}
			if (asTextContent) {
				element.setTextContent(stringValue);
			} else {
				element.setAttribute("value", stringValue);
			}
		}
	}

	/**
	 * Builds a new SimpleDateFormat per call from the component format, so no formatter state is
	 * shared between calls.
	 */
	protected DateFormat getDateFormat() {
		return new SimpleDateFormat(getComponent().getFormat());
	}

	@Nullable
	protected Element buildLabelElement() {
		final Element label = getDocument().createElement("label");
		label.setAttribute("for", getComponent().getName());
		addClassToElement(label, "wgf-label");
		String labelText = getComponent().getDisplayLabel();
		if (!Strings.isNullOrEmpty(labelText)) {
			if (getComponent().isRequired()) {
				labelText += " (*)";
			}
			labelText += " : ";
			label.setTextContent(labelText);
		}
		return label;
	}

	/**
	 * Mirrors the component's flags and rules onto the input as HTML and data-rule attributes for
	 * client-side validation.
	 */
	protected void addConstraintsToInputElement(Element input) {
		if (getComponent().isRequired()) {
			input.setAttribute("required", "required");
		}
		if (getComponent().isReadonly()) {
			input.setAttribute("readonly", "readonly");
		}
		if (getComponent().isDisabled()) {
			input.setAttribute("disabled", "disabled");
		}
		if (Strings.nullToEmpty(getComponent().getCondition()).contains("=")) {
			input.setAttribute("data-wgf-condition", getComponent().getCondition());
			addClassToElement(input, "wgf-conditionalComponent");
		}
		String equalTo = (String) getComponent().getAttribute("equalTo");
		// A non-empty equalTo replaces every regexp and remote rule, so confirmation twins only
		// check equality with their original field.
		if (!Strings.isNullOrEmpty(equalTo)) {
			input.setAttribute("equalTo", equalTo);
		} else {
			// built in regexps
			if (getComponent().isOfType("it.wego.utils.wegoforms.base.NumberField")) {
				// Each later assignment overwrites data-rule-regexp. The component's own regexp
				// beats RegexpConstraint children, the last such child beats earlier ones, and any
				// of them beats this built-in numeric pattern.
				input.setAttribute("data-rule-regexp", "^[0-9,.]*$");
			}

			// regexp from others
			for (Component component : getComponent().getComponentsOfType("it.wego.utils.wegoforms.base.RegexpConstraint")) {
				String regexp = component.getValue();
				input.setAttribute("data-rule-regexp", regexp);
			}
			String regexp = getComponent().getRegexp();
			if (!Strings.isNullOrEmpty(regexp)) {
				input.setAttribute("data-rule-regexp", regexp);
			}
			// With several RemoteConstraint children, only the last one's URL remains in
			// data-rule-remote.
			for (Component component : getComponent().getComponentsOfType("it.wego.utils.wegoforms.base.RemoteConstraint")) {
				String remoteUrlAction = Strings.emptyToNull(component.getValue());
				String actionUrl;
				// absolute http(s) urls are used as they are, anything else goes through the remote constraint action
				if (remoteUrlAction != null && remoteUrlAction.matches("^https?://.*")) {
					actionUrl = remoteUrlAction;
				} else {
					actionUrl = buildActionUrl(REMOTE_CONSTRAINT_ACTION);
				}
				input.setAttribute("data-rule-remote", actionUrl);
			}
		}
	}

	@WgfActionHandler(value = "PARSING_ACTION")
	public Object parseValue() {
		String name = getComponent().getName();
		String description = getComponent().getDisplayLabel();
		logger.debug("parsing value for name = {}", name);
		Object newValue;
		if (isLinkedEnabled()) {
			Object value;
			if (!Strings.isNullOrEmpty(name)) {
				String stringValue;
				// A missing parameter is treated as an empty string, so the required and length
				// checks still run.
				if (getStringParameter(name) != null) {
					stringValue = Strings.nullToEmpty(getStringParameter(name));
				} else {
					stringValue = "";
				}
				if (getComponent().shouldAskTwice()) {
					// The confirmation check compares the raw parameters before uppercasing, and
					// passes when both are missing.
					String firstValue = getStringParameter(name);
					String confirmValue = getStringParameter(name + CONFIRM_SUFFIX);
					Preconditions.checkArgument(Objects.equal(firstValue, confirmValue), "$wgf.error.valueDifferForName %s", name);
				}
				if (!Strings.isNullOrEmpty(stringValue)) {
					if (getComponent().mustForceUppercase()) {
						// Uppercasing happens before the pattern checks, so patterns must accept
						// the uppercased text; an empty value skips all pattern checks.
						stringValue = stringValue.toUpperCase();
					}
					for (Component regexpConstraint : getComponent()
							.getComponentsOfType("it.wego.utils.wegoforms.base.RegexpConstraint")) {
						Preconditions.checkArgument(stringValue.matches(regexpConstraint.getValue()), regexpConstraint.getLabel());
					}
					String regexp = getComponent().getRegexp();
					if (!Strings.isNullOrEmpty(regexp)) {
						Preconditions.checkArgument(stringValue.matches(regexp), "$wgf.error.doesNotMatchRegexp %s", regexp);
					}
				}
				if (getComponent().isRequired()) {
					Preconditions.checkArgument(!Strings.isNullOrEmpty(stringValue), "$wgf.error.missingMandatoryField %s", description);
				}
				Number max = getComponent().getMax();
				// For fields other than NumberField, a positive max is a length limit: with max
				// 10, an 11-character value fails. A max of zero or below disables the check.
				if (!getComponent().isOfType("it.wego.utils.wegoforms.base.NumberField") && max != null && max.intValue() > 0) {
					Preconditions.checkArgument(Strings.nullToEmpty(stringValue).length() <= max.intValue(),
							"$wgf.component.tooLongPart1 '%s' $wgf.component.tooLongPart2 %s $wgf.component.tooLongPart3",
							getComponent().getLabel(), max);
				}
				// extra validator
				if (getComponent().isOfType("it.wego.utils.wegoforms.base.NumberField") && !Strings.isNullOrEmpty(stringValue)) {
					// For NumberField, min and max bound the numeric value and precision rounds
					// half-up, so 2.345 with precision 2 becomes 2.35. Text that BigDecimal cannot
					// parse throws NumberFormatException.
					BigDecimal number = new BigDecimal(stringValue);
					Number min = getComponent().getMin();
					Number precision = getComponent().getPrecision();
					if (min != null) {
						Preconditions.checkArgument(number.doubleValue() >= min.doubleValue(),
								"$wgf.component.lowerThanPart1 %s $wgf.component.lowerThanPart2 %s", number, min);
					}
					if (max != null) {
						Preconditions.checkArgument(number.doubleValue() <= max.doubleValue(),
								"$wgf.component.greaterThanPart1 %s $wgf.component.greaterThanPart2 %s", number, max);
					}
					if (precision != null) {
						// precision is the number of decimal digits kept
						number = number.setScale(precision.intValue(), RoundingMode.HALF_UP);
					}
					value = number;
				} else {
					value = stringValue;
				}
			} else {
				value = null;
			}
			List<WgfValue> values = Lists.newArrayList();
			// Each child with a PARSING_ACTION handler is run through HandlerUtils.safeHandler and
			// its result converted to a WgfValue; children without such a handler are skipped.
			for (Component child : getComponent().getComponentList()) {
				@SuppressWarnings("unchecked")
				WgfHandlerRepository.Handler<AbstractHtmlBuilder> componentParser = (WgfHandlerRepository.Handler<AbstractHtmlBuilder>) getFormContext()
						.getHandlerRepository().findHandler(child, "PARSING_ACTION");
				if (componentParser != null) {
					Object bean = HandlerUtils.safeHandler(componentParser).handle();
					values.add(WgfValueUtils.fromObject(bean));
				}
			}
			newValue = WgfValueUtils.newSimpleWgfValue(getComponent(), value, null);
			if (!values.isEmpty()) {
				// unnamed, so a container merges the field's value and its children's values side by side
				values.add((WgfValue) newValue);
				newValue = WgfValueUtils.newMapWgfValue(null, values);
			}
		} else {
			logger.debug("linked disabled, skipping");
			newValue = WgfValueUtils.newSimpleWgfValue(getComponent(), null, null);
		}
		return newValue;
	}

	@WgfActionHandler(value = REMOTE_CONSTRAINT_ACTION)
	public RenderingResult handleRemoteConstraintAction() throws Exception {
		Object res = Boolean.TRUE;
		Object value = getFormEngine().getInstanceDataValue(getComponent().getName());
		for (Component constraint : getComponent().getComponentsOfType("it.wego.utils.wegoforms.base.RemoteConstraint")) {
			String dataFunctionId = constraint.getValue();
			logger.debug("checking remote constraint for value = '{}' by dataFunction = {} for component = {}", value,
					dataFunctionId, getComponent());
			Object data = getFormEngine().getDataProvider().getData(dataFunctionId, value);
			if (data != Boolean.TRUE) {
				if (res instanceof String) {
					res = ((String) res) + ", " + data;
				} else {
					res = data;
				}
			}
		}
		return new GsonRenderingResult(res);
	}

	/**
	 * Subclasses build the actual control; doRender reads its id as the field selector.
	 */
	protected abstract Element buildInputFieldElement();

	public Element buildInputFieldWrapper() {
		Element wrapper = getDocument().createElement("div");
		addClassAndStyleToElement(wrapper, "wgf-fieldWrapper");
		return wrapper;
	}

	/**
	 * For fields asked twice, renders a second component that shares the parent and container,
	 * with transformed attributes, and returns it together with the original result. Other fields
	 * pass through unchanged.
	 */
	protected BuilderDomRenderingResult attachTwinIfRequired(final BuilderDomRenderingResult renderingResult) {
		if (!getComponent().shouldAskTwice()) {
			return renderingResult;
		}

		// Set by doRender, so this must run on its result.
		final String fieldId = (String) renderingResult.getAttribute("mainSelector");
		final String originalName = getComponent().getName();

		// The twin gets the original name plus CONFIRM_SUFFIX and reads its value from the
		// original name unless it has its own valueParameter. It must equal the original field
		// through an id selector and has confirm turned off. Its label puts "Conferma" before the
		// uncapitalised label, so "Email" becomes "Conferma email". The new engine skips the
		// component signature.
		RenderingResult doppler = getFormEngine().newFormEngine().withAttribute(SKIP_COMPONENT_SIGNATURE, true)
				.withComponent(ComponentBuilder.newComponentBuilder().withParent(getComponent()).withContainer(getComponent().getContainer()).extendChildren()
						.withAttributeTransformers(ImmutableMap.<String, AttributeTransformer> of("name",
								new AttributeTransformer<String, String>() {

									@Override
									public String apply(String key, String value, Component component) {
										return Strings.isNullOrEmpty(value) ? value : value + CONFIRM_SUFFIX;
									}

								}, "valueParameter", new AttributeTransformer<String, String>() {

									@Override
									public String apply(String key, String value, Component component) {
										return Strings.isNullOrEmpty(value) ? originalName : value;
									}

								}, "equalTo", new AttributeTransformer<Object, String>() {

									@Override
									public String apply(String key, Object value, Component component) {
										return "#" + fieldId;
									}

								}, "confirm", new AttributeTransformer<Object, Boolean>() {

									@Override
									public Boolean apply(String key, Object value, Component component) {
										return false;
									}

								}, "label", new AttributeTransformer<String, String>() {

									@Override
									public String apply(String key, String value, Component component) {
										if (Strings.isNullOrEmpty(value)) {
											return value;
										}
										return "Conferma " + StringUtils.uncapitalize(value);
									}

								}))
						.buildComponent())
				.getRenderingResult();

		return new BuilderDomRenderingResult(renderingResult, doppler);
	}

	protected Element buildIconElement(String className, String text) {
		Element iconElement = getDocument().createElement("span");
		iconElement.setTextContent(text);
		addClassToElement(iconElement, "wgf-fieldIcon", className);
		return iconElement;
	}

	@Nullable
	protected Element buildIconsElement() {
		Element iconsElement = getDocument().createElement("span");
		addClassToElement(iconsElement, "wgf-fieldIcons");
		if (getComponent().isDefaultable()) {
			iconsElement.appendChild(buildIconElement("wgf-defaultable-isDefaultIcon", "I"));
			iconsElement.appendChild(buildIconElement("wgf-defaultable-isCustomIcon", "C"));
		}
		return iconsElement;
	}

	@Override
	public RenderingResult doRender() {
		Element wrapper = buildInputFieldWrapper();
		Element label = buildLabelElement();
		if (label != null) {
			wrapper.appendChild(label);
		}
		Element iconsElement = buildIconsElement();
		if (iconsElement != null) {
			wrapper.appendChild(iconsElement);
		}
		Element inputFieldElement = buildInputFieldElement();
		if (getComponent().isDefaultable()) {
			addClassToElement(wrapper, "wgf-defaultable-isCustom");
		}
		final String fieldId = getIdForElement(inputFieldElement);
		wrapper.appendChild(inputFieldElement);
		addTitleToElement(wrapper);

		BuilderDomRenderingResult result = new BuilderDomRenderingResult(wrapper, getComponentsRenderingResults()) {
			{
				putAttribute("mainSelector", fieldId);

				if (getComponent().shouldDisallowCopyAndPaste()) {
					getStringBuilderForStream("js").append(renderTemplate("js/disableCopyAndPaste.js",
							ImmutableMap.<String, Object> of("fieldId", fieldId)));
				}

				if (getComponent().mustForceUppercase()) {
					getStringBuilderForStream("js").append(renderTemplate("js/forceUppercase.js",
							ImmutableMap.<String, Object> of("fieldId", fieldId)));
				}

			}
		};
		// Twin attachment needs mainSelector, so it runs on the finished result before the
		// signature is added.
		return addComponentSignatureToResult(attachTwinIfRequired(result));
	}

}
