/*
 * Fixed action names used as part of handler lookup keys.
 */
package it.wego.utils.wegoforms.handling;

public class WgfActions {

  public final static String RENDERING_ACTION = "RENDERING_ACTION";
  public final static String PARSING_ACTION = "PARSING_ACTION";

}
