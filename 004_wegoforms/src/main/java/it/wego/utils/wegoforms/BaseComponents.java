/*
 * Holds the names of the base component set as string constants, each formed by appending a simple
 * name to the one shared prefix in NAMESPACE. Every initializer is a constant expression, so Java
 * treats each field as a constant variable. Code that reads one gets the value fixed when that
 * code is compiled, so a change here reaches other classes only after they are recompiled too. The
 * class has no state and no methods, so no call order applies.
 */
package it.wego.utils.wegoforms;

public class BaseComponents {

    /**
     * The trailing dot lets each constant be a bare concatenation: AGREEMENT, for example, becomes
     * "it.wego.utils.wegoforms.base.Agreement". Editing this prefix changes every value below in
     * one step.
     */
    public static final String NAMESPACE = "it.wego.utils.wegoforms.base.";

    /**
     * Constants are sorted by simple name in case-sensitive character order, where capitals sort
     * before lowercase letters. That is why "TextValue" comes before "Textarea" at the end.
     */
    public static final String AGREEMENT = NAMESPACE + "Agreement";
    public static final String AJAX_FORM = NAMESPACE + "AjaxForm";
    public static final String AUTOCOMPLETE_FIELD = NAMESPACE + "AutocompleteField";
    public static final String BOOLEAN_CHECKBOX = NAMESPACE + "BooleanCheckbox";
    public static final String BUTTON = NAMESPACE + "Button";
    public static final String CANCEL = NAMESPACE + "Cancel";
    public static final String CAPTCHA = NAMESPACE + "Captcha";
    public static final String CASCADE_CONSTRAINT = NAMESPACE + "CascadeConstraint";
    public static final String CHECKBOX = NAMESPACE + "Checkbox";
    public static final String COLLAPSED_PANEL = NAMESPACE + "CollapsedPanel";
    public static final String COLLAPSIBLE_PANEL = NAMESPACE + "CollapsiblePanel";
    public static final String COMPONENT = NAMESPACE + "Component";
    public static final String CONSTRAINT = NAMESPACE + "Constraint";
    public static final String CONTAINER = NAMESPACE + "Container";
    public static final String CSS_BLOCK = NAMESPACE + "CssBlock";
    public static final String DATE_FIELD = NAMESPACE + "DateField";
    public static final String EMPTY = NAMESPACE + "Empty";
    public static final String FIELD = NAMESPACE + "Field";
    /**
     * FIELD_SET and FIELDSET differ only in the case of one letter ("FieldSet" against
     * "Fieldset"), so String.equals and any case-sensitive map treat them as two distinct values.
     */
    public static final String FIELD_SET = NAMESPACE + "FieldSet";
    public static final String FIELDSET = NAMESPACE + "Fieldset";
    public static final String FILE_UPLOAD = NAMESPACE + "FileUpload";
    public static final String FORM = NAMESPACE + "Form";
    public static final String FTL_FIELD = NAMESPACE + "FtlField";
    public static final String GRID = NAMESPACE + "Grid";
    public static final String GRID_CONTAINER = NAMESPACE + "GridContainer";
    public static final String HELP_BOX = NAMESPACE + "HelpBox";
    public static final String HIDDEN_FIELD = NAMESPACE + "HiddenField";
    public static final String HTML_BLOCK = NAMESPACE + "HtmlBlock";
    public static final String HTML_DISPLAY = NAMESPACE + "HtmlDisplay";
    public static final String IMAGE_FILE_UPLOAD = NAMESPACE + "ImageFileUpload";
    public static final String INLINE_CONTAINER = NAMESPACE + "InlineContainer";
    public static final String JQ_TREE = NAMESPACE + "JqTree";
    public static final String JS_BLOCK = NAMESPACE + "JsBlock";
    public static final String LABEL = NAMESPACE + "Label";
    public static final String LINKED_FIELD_CONSTRAINT = NAMESPACE + "LinkedFieldConstraint";
    public static final String LINKED_FIELD_TRIGGER = NAMESPACE + "LinkedFieldTrigger";
    public static final String MESSAGE = NAMESPACE + "Message";
    public static final String MULTIPLE_FIELD = NAMESPACE + "MultipleField";
    public static final String MULTIPLE_NAMED_FIELD = NAMESPACE + "MultipleNamedField";
    public static final String NUMBER_FIELD = NAMESPACE + "NumberField";
    public static final String OPTIONAL_CASCADE_CONSTRAINT = NAMESPACE + "OptionalCascadeConstraint";
    public static final String ORBEON_FORM = NAMESPACE + "OrbeonForm";
    /**
     * PASSWORD and PASSWORD_FIELD are separate values, but one is a prefix of the other, so a
     * startsWith test on the shorter one also matches the longer.
     */
    public static final String PASSWORD = NAMESPACE + "Password";
    public static final String PASSWORD_FIELD = NAMESPACE + "PasswordField";
    public static final String RADIO_BUTTON = NAMESPACE + "RadioButton";
    public static final String REDIRECT = NAMESPACE + "Redirect";
    /**
     * REGEXP has the same prefix relation to REGEXP_CONSTRAINT.
     */
    public static final String REGEXP = NAMESPACE + "Regexp";
    public static final String REGEXP_CONSTRAINT = NAMESPACE + "RegexpConstraint";
    public static final String REMOTE_CONSTRAINT = NAMESPACE + "RemoteConstraint";
    public static final String RENDERING_ERROR_MESSAGE = NAMESPACE + "RenderingErrorMessage";
    public static final String ROOT = NAMESPACE + "Root";
    public static final String SEARCH_FIELD = NAMESPACE + "SearchField";
    /**
     * The digit in SELECT2 belongs to the value ("...Select2") and is not an index, and SELECT is
     * a prefix of both SELECT2 and SELECT_CHOSEN.
     */
    public static final String SELECT = NAMESPACE + "Select";
    public static final String SELECT2 = NAMESPACE + "Select2";
    public static final String SELECT_CHOSEN = NAMESPACE + "SelectChosen";
    public static final String SIMPLE_FIELD = NAMESPACE + "SimpleField";
    public static final String SMART_WIZARD = NAMESPACE + "SmartWizard";
    public static final String SUBMIT = NAMESPACE + "Submit";
    public static final String TAB_PANEL = NAMESPACE + "TabPanel";
    public static final String TEXT_AREA = NAMESPACE + "TextArea";
    public static final String TEXT_BLOCK = NAMESPACE + "TextBlock";
    public static final String TEXT_FIELD = NAMESPACE + "TextField";
    public static final String TEXT_VALUE = NAMESPACE + "TextValue";
    /**
     * TEXTAREA pairs with TEXT_AREA above in the same way as FIELDSET with FIELD_SET: the two
     * values differ only by the case of the 'a'.
     */
    public static final String TEXTAREA = NAMESPACE + "Textarea";
    public static final String TRIGGER = NAMESPACE + "Trigger";

}
