/*
 * Handler repository built from annotated classes under "it.wego.utils.wegoforms".
 */
package it.wego.utils.wegoforms.handling.repository;

public class DefaultHandlerRepository extends ClasspathScanningHandlerRepository {

  public DefaultHandlerRepository() {
    super("it.wego.utils.wegoforms");
  }

}
