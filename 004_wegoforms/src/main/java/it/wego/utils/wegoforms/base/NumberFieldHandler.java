/*
 * Handles NumberField components exactly as text fields.
 */
package it.wego.utils.wegoforms.base;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;

@WgfComponentHandler("it.wego.utils.wegoforms.base.NumberField")
public class NumberFieldHandler extends TextFieldHandler {
}
