/*
 * Holds string constants for the editor component set, each the prefix in NAMESPACE joined to a
 * simple name and sorted by that name in case-sensitive character order. As constant variables,
 * their values are fixed into any class that reads them when that class is compiled. A rename here
 * therefore needs those classes recompiled as well. No state or methods are involved, so no call
 * order applies.
 */
package it.wego.utils.wegoforms;

public class EditorComponents {

    /**
     * Ends in a dot so that, for example, SIMPLE_FORM_EDITOR becomes
     * "it.wego.utils.wegoforms.editor.SimpleFormEditor".
     */
    public static final String NAMESPACE = "it.wego.utils.wegoforms.editor.";

    public static final String ADD_COMPONENT_FIELDSET = NAMESPACE + "AddComponentFieldset";
    public static final String ADD_COMPONENT_ROW = NAMESPACE + "AddComponentRow";
    public static final String AGREEMENT_FIELD_EDITOR = NAMESPACE + "AgreementFieldEditor";
    public static final String ALL_COMPONENTS_DATA = NAMESPACE + "AllComponentsData";
    public static final String DEFAULT_COMPONENT_EDITOR = NAMESPACE + "DefaultComponentEditor";
    /**
     * DEFAULTABLE_TEXTAREA ends in "Textarea" with a lowercase 'a', unlike
     * BaseComponents.TEXT_AREA, and exact string comparison keeps such spellings apart.
     */
    public static final String DEFAULTABLE_TEXTAREA = NAMESPACE + "DefaultableTextarea";
    public static final String DEFAULTABLE_TEXTFIELD = NAMESPACE + "DefaultableTextfield";
    public static final String GESTIONE_FORM_LIST_FILTERS = NAMESPACE + "GestioneFormListFilters";
    public static final String HTML_PAGE_COMPONENT_WRAPPER = NAMESPACE + "HtmlPageComponentWrapper";
    public static final String INLINE_COMPONENT_EDITOR = NAMESPACE + "InlineComponentEditor";
    public static final String INPUT_FIELD_EDITOR = NAMESPACE + "InputFieldEditor";
    public static final String LIST_INPUT_FIELD_EDITOR = NAMESPACE + "ListInputFieldEditor";
    public static final String ORBEON_FORM_EDITOR = NAMESPACE + "OrbeonFormEditor";
    /**
     * The value of ORBEON_FORM_EDITOR is a prefix of this one, so a startsWith test on the shorter
     * value matches both.
     */
    public static final String ORBEON_FORM_EDITOR_FORM_BUILDER_LINK = NAMESPACE + "OrbeonFormEditorFormBuilderLink";
    public static final String SBCE_BASE_COMPONENTS = NAMESPACE + "SbceBaseComponents";
    public static final String SBCE_COMPONENT_TYPE_SELECT = NAMESPACE + "SbceComponentTypeSelect";
    public static final String SIMPLE_AGREEMENT_EDITOR = NAMESPACE + "SimpleAgreementEditor";
    public static final String SIMPLE_BASE_COMPONENT_EDITOR = NAMESPACE + "SimpleBaseComponentEditor";
    /**
     * SIMPLE_BASE_COMPONENT_EDITOR is likewise a prefix of this value and of the WITH_LINK one
     * below. A prefix test that tries the shorter name first would also accept both longer ones.
     */
    public static final String SIMPLE_BASE_COMPONENT_EDITOR_RO_TYPE = NAMESPACE + "SimpleBaseComponentEditorRoType";
    public static final String SIMPLE_BASE_COMPONENT_EDITOR_WITH_LINK = NAMESPACE + "SimpleBaseComponentEditorWithLink";
    public static final String SIMPLE_CHECKBOX_EDITOR = NAMESPACE + "SimpleCheckboxEditor";
    public static final String SIMPLE_COMPONENT_EDITOR = NAMESPACE + "SimpleComponentEditor";
    public static final String SIMPLE_COMPONENT_EDITOR_WRAPPER = NAMESPACE + "SimpleComponentEditorWrapper";
    public static final String SIMPLE_COMPONENT_LIST = NAMESPACE + "SimpleComponentList";
    public static final String SIMPLE_COMPONENT_PREVIEW = NAMESPACE + "SimpleComponentPreview";
    /**
     * SIMPLE_EDITOR_COMPLETE and SIMPLE_EDITOR_COMPLETE_HELP show the same prefix relation:
     * "...SimpleEditorComplete" is the start of "...SimpleEditorCompleteHelp".
     */
    public static final String SIMPLE_EDITOR_COMPLETE = NAMESPACE + "SimpleEditorComplete";
    public static final String SIMPLE_EDITOR_COMPLETE_HELP = NAMESPACE + "SimpleEditorCompleteHelp";
    public static final String SIMPLE_EDITOR_EXTEND_FORM_POPUP_CONTENT = NAMESPACE + "SimpleEditorExtendFormPopupContent";
    public static final String SIMPLE_EDITOR_FORM_PROTOTYPE_LIST = NAMESPACE + "SimpleEditorFormPrototypeList";
    public static final String SIMPLE_EDITOR_FORM_USE_LIST = NAMESPACE + "SimpleEditorFormUseList";
    public static final String SIMPLE_FILE_UPLOAD_EDITOR = NAMESPACE + "SimpleFileUploadEditor";
    public static final String SIMPLE_FORM_EDITOR = NAMESPACE + "SimpleFormEditor";
    public static final String SIMPLE_HTML_BLOCK_EDITOR = NAMESPACE + "SimpleHtmlBlockEditor";
    public static final String SIMPLE_LUOGO_EDITOR = NAMESPACE + "SimpleLuogoEditor";
    public static final String SIMPLE_NUMBER_FIELD_EDITOR = NAMESPACE + "SimpleNumberFieldEditor";
    public static final String SIMPLE_REDIRECT_EDITOR = NAMESPACE + "SimpleRedirectEditor";
    public static final String SIMPLE_SELECT_EDITOR = NAMESPACE + "SimpleSelectEditor";
    public static final String SIMPLE_TEXTFIELD_EDITOR = NAMESPACE + "SimpleTextfieldEditor";

}
