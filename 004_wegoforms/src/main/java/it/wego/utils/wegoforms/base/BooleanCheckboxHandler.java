/*
 * Parses a checkbox like its parent but turns the string into a Boolean. A missing string gives
 * false, and only "true", in any case, gives true, so a box whose value is, say, "on" parses as
 * false.
 */
package it.wego.utils.wegoforms.base;

import com.google.common.base.Strings;

import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.parsing.WgfValue;
import it.wego.utils.wegoforms.parsing.WgfValueUtils;

@WgfComponentHandler("it.wego.utils.wegoforms.base.BooleanCheckbox")
public class BooleanCheckboxHandler extends CheckboxHandler {

    @WgfActionHandler("PARSING_ACTION")
    @Override
    public Object parseValue() {
        WgfValue value = WgfValueUtils.fromObject(super.parseValue());//override and transform
        return WgfValueUtils.newSimpleWgfValue(value.component(), Boolean.valueOf(Strings.nullToEmpty(value.asString())), value.name());
    }
}
