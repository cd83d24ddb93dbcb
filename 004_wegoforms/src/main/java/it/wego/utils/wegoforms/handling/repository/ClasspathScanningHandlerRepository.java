/*
 * Repository that finds every type annotated with @WgfComponentHandler through a Reflections
 * classpath scan. It registers each one as a class, so handlers are instantiated anew at each
 * lookup. Scanning happens in the constructor, after the superclass constructor has run with no
 * beans.
 */
package it.wego.utils.wegoforms.handling.repository;

import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;

import java.util.Set;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathScanningHandlerRepository extends BeanScanningHandlerRepository {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  public ClasspathScanningHandlerRepository(String packageName) {
    // The package name is wrapped in an array so it reaches the varargs constructor as a single
    // Reflections parameter.
    this(new Object[]{packageName});
  }

  public ClasspathScanningHandlerRepository(Object... reflectionParams) {
    // super() with no beans registers nothing and logs an empty set. The real scan follows.
    super();
    scanPackage(reflectionParams);
  }

  private void scanPackage(Object... reflectionParams) {
    logger.info("scanning classpath with params = {}", reflectionParams);
    // The parameters go straight to Reflections. A package name string limits the scan to that
    // prefix.
    Reflections reflections = new Reflections(reflectionParams);
    Set<Class<?>> componentHandlers = reflections.getTypesAnnotatedWith(WgfComponentHandler.class);
    for (Class componentHandlerClass : componentHandlers) {
      // The scan also returns subclasses, anonymous ones included: those have no id of their own.
      if (!componentHandlerClass.isAnonymousClass()) {
        scanClass(componentHandlerClass);
      }
    }
    // Logs again, now that the scan has filled the map.
    logAllLoadedSuppliers();
  }
}
