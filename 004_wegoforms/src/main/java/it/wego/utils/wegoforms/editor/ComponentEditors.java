/*
 * Shared constants for the form editor: string keys ending in "Url" and a fixed set of component
 * ids. The class holds only static values.
 */
package it.wego.utils.wegoforms.editor;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ComponentEditors {

  /**
   * The private constructor blocks instances, because the class exists only to carry static
   * constants.
   */
  private ComponentEditors() {
  }

  /**
   * Each key is a plain string with a "wgf" prefix. The values must stay distinct so that no two
   * keys name the same entry.
   */
  public static final String FORM_GRID_URL = "wgfEditorFormGridUrl";
  public static final String FORM_EDITOR_URL = "wgfFormEditorUrl";
  public static final String SAVE_FORM_URL = "wgfSaveFormUrl";

  public static final String COMPONENT_EDITOR_URL = "wgfComponentEditorUrl";
  public static final String SAVE_COMPONENT_URL = "wgfSaveComponentUrl";

  public static final String ADD_COMPONENT_URL = "wgfAddComponentUrl";
  public static final String EXTEND_FORM_URL = "wgfExtendFormUrl";
  public static final String REMOVE_COMPONENT_URL = "wgfRemoveComponentUrl";


  public static final String COMPONENT_PREVIEW_URL = "wgfComponentPreviewUrl";
  public static final String LOCALIZATION_URL = "wgfLocalizationUrl";

  public static final String SYNCHRONIZATION_URL = "wgfSynchronizeAllComponentsUrl";


  /**
   * The ids use the same dotted, fully qualified form that BeanScanningHandlerRepository derives
   * as a default component id from a handler class name. ImmutableSet keeps this order, rejects
   * nulls and throws on any change.
   */
  public static final Set<String> simpleComponentIds = ImmutableSet.of(
          "it.wego.utils.wegoforms.base.TextField",
          "it.wego.utils.wegoforms.base.TextArea",
          "it.wego.utils.wegoforms.base.NumberField",
          "it.wego.utils.wegoforms.base.DateField",
          "it.wego.utils.wegoforms.base.RadioButton",
          "it.wego.utils.wegoforms.base.Checkbox",
          "it.wego.utils.wegoforms.base.Select",
          "it.wego.utils.wegoforms.base.Agreement",
          "it.wego.utils.wegoforms.base.FileUpload",
          "it.wego.utils.wegoforms.base.Redirect",
          "it.wego.utils.wegoforms.common.Luogo3",
          "it.wego.utils.wegoforms.common.Luogo4",
          "it.wego.utils.wegoforms.base.HtmlBlock"
  );


}
