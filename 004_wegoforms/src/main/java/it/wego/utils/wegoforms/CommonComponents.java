/*
 * Holds string constants for the common component set, each the prefix in NAMESPACE followed by a
 * simple name. They are constant variables, so classes elsewhere pick up changes only when
 * recompiled.
 */
package it.wego.utils.wegoforms;

public class CommonComponents {

    /**
     * The prefix ends in ".common." rather than ".base.", so no value here equals one in
     * BaseComponents, even where simple names look alike.
     */
    public static final String NAMESPACE = "it.wego.utils.wegoforms.common.";

    public static final String AVATAR_UPLOAD = NAMESPACE + "AvatarUpload";
    public static final String BOOLEAN_INPUT_FIELD = NAMESPACE + "BooleanInputField";
    public static final String COMUNE = NAMESPACE + "Comune";
    public static final String EMAIL_FIELD = NAMESPACE + "EmailField";
    public static final String EMAIL_REGEXP = NAMESPACE + "EmailRegexp";
    public static final String FORM_BUTTONS = NAMESPACE + "FormButtons";
    public static final String HTML_PAGE = NAMESPACE + "HtmlPage";
    /**
     * The digit is part of each value, as in "it.wego.utils.wegoforms.common.Luogo3" for LUOGO3.
     */
    public static final String LUOGO1 = NAMESPACE + "Luogo1";
    public static final String LUOGO2 = NAMESPACE + "Luogo2";
    public static final String LUOGO3 = NAMESPACE + "Luogo3";
    public static final String LUOGO4 = NAMESPACE + "Luogo4";
    public static final String NOME = NAMESPACE + "Nome";
    public static final String PROVINCIA = NAMESPACE + "Provincia";
    public static final String REGIONE = NAMESPACE + "Regione";
    public static final String SIMPLE_FORM = NAMESPACE + "SimpleForm";
    public static final String STATO = NAMESPACE + "Stato";

}
