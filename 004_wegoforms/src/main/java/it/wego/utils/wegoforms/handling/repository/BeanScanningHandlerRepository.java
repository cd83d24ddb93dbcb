/*
 * Builds a handler repository by reflection from beans and classes. Each scanned class gets a
 * default component id. A ComponentHandler or ComponentRenderer class is registered as the
 * RENDERING_ACTION handler for that id. Each @WgfActionHandler method is registered under its own
 * component and action. Only suppliers are stored: a Class yields a new instance at every lookup,
 * while a bean object is shared. The handler wrappers forward Guice member injection to the
 * wrapped object when SimpleHandlerRepository.findHandler injects them.
 */
package it.wego.utils.wegoforms.handling.repository;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Inject;
import com.google.inject.Injector;

import it.wego.utils.wegoforms.base.ComponentHandler;
import it.wego.utils.wegoforms.handling.WgfActions;
import it.wego.utils.wegoforms.handling.annotation.WgfActionHandler;
import it.wego.utils.wegoforms.handling.annotation.WgfComponentHandler;
import it.wego.utils.wegoforms.rendering.ComponentRenderer;
import it.wego.utils.wegoforms.rendering.RenderingResult;

import java.lang.reflect.Method;
import java.util.Set;

import org.reflections.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanScanningHandlerRepository extends SimpleHandlerRepository {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Class arguments are scanned as classes, and each lookup instantiates them anew. Any other
   * object is scanned as a bean and always returned as that same instance.
   */
  public BeanScanningHandlerRepository(Object... beans) {
    for (Object bean : beans) {
      if (bean instanceof Class) {
        scanClass((Class) bean);
      } else {
        scanBean(bean);
      }
    }
    logAllLoadedSuppliers();
  }


  protected void scanBean(Object bean) {
    // A null bean throws NullPointerException on getClass().
    scanClass(bean.getClass(), Suppliers.ofInstance(bean));
  }

  protected void scanClass(Class clazz) {
    scanClass(clazz, newInstancesSupplier(clazz));
  }

  protected void scanClass(Class clazz, Supplier instanceSupplier) {
    logger.debug("scanning class = {}", clazz);
    WgfComponentHandler annotation = (WgfComponentHandler) clazz.getAnnotation(WgfComponentHandler.class);
    String value = annotation == null ? null : Strings.emptyToNull(annotation.value());
    String comp = annotation == null ? null : Strings.emptyToNull(annotation.component());
    // The "$" anchor strips only a trailing "Handler", so "a.b.FooHandler" becomes "a.b.Foo".
    // Anonymous and local classes have no canonical name, so this gives null.
    String fromName = clazz.getCanonicalName() == null ? null : clazz.getCanonicalName().replaceFirst("Handler$", "");
    // component id: annotation component, then annotation value, then class name without the "Handler" suffix
    String defaultComponentId = Optional.fromNullable(comp)
            .or(Optional.fromNullable(value))
            .or(Optional.fromNullable(fromName))
            .orNull();
    // ComponentHandler is checked first. A class that is both kinds is registered only through its
    // getComponentRenderer result.
    if (ComponentHandler.class.isAssignableFrom(clazz)) {
      Supplier<? extends ComponentHandler> componentHandlerSupplier = instanceSupplier;
      // The composed supplier calls getComponentRenderer on a handler instance each time it is
      // asked for a value.
      provideComponentRendererSupplier(defaultComponentId, Suppliers.compose(componentHandlerToComponentRendererFunction, componentHandlerSupplier));
    } else if (ComponentRenderer.class.isAssignableFrom(clazz)) {
      provideComponentRendererSupplier(defaultComponentId, instanceSupplier);
    }

    // getAllMethods also collects annotated methods declared in superclasses and interfaces, so
    // inherited action methods are registered under this class's id.
    Set<Method> allMethods = ReflectionUtils.getAllMethods(clazz, ReflectionUtils.withAnnotation(WgfActionHandler.class));
    if (!allMethods.isEmpty()) {
      for (Method method : allMethods) {
        WgfActionHandler methodAnnotation = method.getAnnotation(WgfActionHandler.class);
        String annotationValue = Strings.emptyToNull(methodAnnotation.value());
        String annotationComponent = Strings.emptyToNull(methodAnnotation.component());
        String annotationAction = Strings.emptyToNull(methodAnnotation.action());
        // Setting value together with action or component throws IllegalArgumentException, which
        // aborts the whole repository construction.
        Preconditions.checkArgument(annotationValue == null || (annotationAction == null && annotationComponent == null), "cannot set both value and action/component for method = %s in clazz = %s", method, clazz);
        if (annotationValue != null) {
          // For example, "renderOrbeonFormBuilder" becomes the action, while "a.b.Comp" becomes
          // the component and the action then defaults to the method name.
          if (annotationValue.contains(".")) {
            annotationComponent = annotationValue;
          } else {
            annotationAction = annotationValue;
          }
        }

        annotationAction = Objects.firstNonNull(annotationAction, method.getName());
        // If the class has neither an annotation nor a canonical name, the id stays null and
        // provideHandlerSupplier throws NullPointerException.
        annotationComponent = Objects.firstNonNull(annotationComponent, defaultComponentId);
        // A later registration for the same component and action replaces the earlier one in the
        // map.
        putMethodInvokerHandlerSupplier(annotationComponent, annotationAction, instanceSupplier, method);
      }
    }
  }

  private void provideComponentRendererSupplier(String componentId, Supplier<? extends ComponentRenderer> supplier) {
    logger.debug("attaching componentRender handler to component = {}", componentId);
    provideHandlerSupplier(componentId, WgfActions.RENDERING_ACTION, Suppliers.compose(componentRendererHandlerTransformer, supplier));
  }

  private void putMethodInvokerHandlerSupplier(String componentId, String action, Supplier instanceSupplier, final Method method) {
    logger.debug("attaching method handler form component = {}, action = {} (method = {})", componentId, action, method);
    provideHandlerSupplier(componentId, action, Suppliers.compose(new Function<Object, Handler>() {
      @Override
      public Handler apply(Object bean) {
        return new DelegateHandler(bean) {
          @Override
          public Object handle() throws Exception {
            // setAccessible allows private and protected methods. invoke passes no arguments, so
            // annotated methods must take none, and any exception they throw arrives wrapped in
            // InvocationTargetException.
            method.setAccessible(true);
            return method.invoke(getBean());
          }

          @Override
          public String toString() {
            return Objects.toStringHelper("MethodHandler").add("bean", getBean()).add("method", method.getName()).toString();
          }
        };
      }
    }, instanceSupplier));
  }

  private static final Function<ComponentHandler, ComponentRenderer> componentHandlerToComponentRendererFunction = new Function<ComponentHandler, ComponentRenderer>() {
    @Override
    public ComponentRenderer apply(ComponentHandler componentHandler) {
      return componentHandler.getComponentRenderer();
    }
  };

  /**
   * This wraps a renderer so that calling handle() runs doRender on it.
   */
  private static final Function<ComponentRenderer, Handler> componentRendererHandlerTransformer = new Function<ComponentRenderer, Handler>() {
    @Override
    public Handler<RenderingResult> apply(ComponentRenderer input) {
      return new DelegateHandler<ComponentRenderer, RenderingResult>(input) {
        @Override
        public RenderingResult handle() throws Exception {
          return getBean().doRender();
        }

        @Override
        public String toString() {
          return Objects.toStringHelper("RenderHandler").add("bean", getBean()).toString();
        }
      };
    }
  };

  /**
   * Holds the object a handler delegates to. It exists so Guice injection on the handler also
   * reaches that object.
   */
  public static abstract class DelegateHandler<T, E> implements Handler<E> {
    private final T bean;

    public DelegateHandler(T bean) {
      this.bean = bean;
    }

    public T getBean() {
      return bean;
    }

    @Inject
    private void delegateInjection(Injector injector) {
      injector.injectMembers(bean);
    }
  }

  /**
   * newInstance needs an accessible no-argument constructor. Failures surface as RuntimeException
   * at lookup time, not during scanning.
   */
  private <T> Supplier<T> newInstancesSupplier(final Class<T> clazz) {
    return new Supplier<T>() {
      @Override
      public T get() {
        try {
          return clazz.newInstance();
        } catch (InstantiationException ex) {
          throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
          throw new RuntimeException(ex);
        }

      }
    };
  }


}
