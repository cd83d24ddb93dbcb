/*
 * Keeps handler suppliers in a concurrent map keyed by component id plus action. A lookup tries
 * the component, then each of its parent components in this repository, and only then the parent
 * repository. findHandler gets a handler from the supplier and injects its members through a child
 * of the form engine's injector. That child is built from a ComponentModule for the component plus
 * an optional extra module. requireHandler turns a miss into a NullPointerException with the
 * component id and action in its message.
 */
package it.wego.utils.wegoforms.handling.repository;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Module;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.object.Component;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleHandlerRepository implements WgfHandlerRepository {


  private final Logger logger = LoggerFactory.getLogger(getClass());
  /**
   * A key mapped to this sentinel ends the search in this repository for that component, without
   * walking its parent components.
   */
  private static final Supplier<Handler> NULL_HANDLER_SUPPLIER = Suppliers.<Handler>ofInstance(null);
  /**
   * Keys look like "a.b.TextField-RENDERING_ACTION".
   */
  private static final String KEY_SEPARATOR = "-";
  private final Map<String, Supplier<Handler>> handlerSuppliersByComponentAndAction = Maps.newConcurrentMap();
  /**
   * This flag lets an empty repository skip the map and delegate straight to its parent. Every
   * method that adds suppliers updates it.
   */
  private boolean isEmpty = true;
  private WgfHandlerRepository parent;

  public SimpleHandlerRepository() {
  }

  /**
   * Each repository must be a SimpleHandlerRepository, or the cast throws ClassCastException.
   * Later repositories overwrite earlier ones on the same key, and parents are not copied.
   */
  public SimpleHandlerRepository(Iterable<WgfHandlerRepository> componentHandlerRepositorys) {
    for (WgfHandlerRepository componentHandlerRepository : componentHandlerRepositorys) {
      handlerSuppliersByComponentAndAction.putAll(((SimpleHandlerRepository) componentHandlerRepository).handlerSuppliersByComponentAndAction);
    }
    isEmpty = handlerSuppliersByComponentAndAction.isEmpty();
  }

  public SimpleHandlerRepository(WgfHandlerRepository... componentHandlerRepositorys) {
    this(Arrays.asList(componentHandlerRepositorys));
  }

  public void provideHandlers(WgfHandlerRepository newHandlerRepostory) {
    handlerSuppliersByComponentAndAction.putAll(((SimpleHandlerRepository) newHandlerRepostory).handlerSuppliersByComponentAndAction);
    isEmpty = handlerSuppliersByComponentAndAction.isEmpty();
  }

  public WgfHandlerRepository getParent() {
    return parent;
  }

  public void setParent(WgfHandlerRepository parent) {
    this.parent = parent;
  }

  @Nullable
  protected Supplier<Handler> findHandlerSupplierInThisRepo(Component component, String action) {
    if (isEmpty) {
      return null;
    }
    Supplier<Handler> supplier = handlerSuppliersByComponentAndAction.get(component.getId() + KEY_SEPARATOR + action);
    if (supplier == NULL_HANDLER_SUPPLIER) {
      return null;
    }
    // For example, if "X-RENDERING_ACTION" is absent and X's parent is TextField, the search tries
    // "a.b.TextField-RENDERING_ACTION", and so on until a component has no parent.
    if (supplier == null && component.hasParent()) {
      return findHandlerSupplierInThisRepo(component.getParent(), action);
    }
    if (supplier != null) {
      logger.debug("using handler supplier for component = {}", component);
      return supplier;
    }
    return null;
  }

  @Nullable
  public Supplier<Handler> findHandlerSupplierInParent(Component component, String action) {
    return parent == null ? null : parent.findHandlerSupplier(component, action);
  }

  @Override
  @Nullable
  public Supplier<Handler> findHandlerSupplier(Component component, String action) {
    // An empty repository delegates before the null checks, so null arguments are passed on to the
    // parent.
    if (isEmpty) {
      return findHandlerSupplierInParent(component, action);
    }
    Preconditions.checkNotNull(component, "component param cannot be null!");
    Preconditions.checkNotNull(action, "action param cannot be null!");
    logger.debug("findHandlerSupplier component = {} , action = {}", component.getId(), action);
    Supplier<Handler> supplier = findHandlerSupplierInThisRepo(component, action);
    if (supplier != null) {
      logger.debug("found handlerSupplier = {} for component = {} , action = {}", supplier, component.getId(), action);
      return supplier;
    }
    // The parent repository is asked only after the whole component chain fails here. So this
    // repository's handler for an ancestor component wins over the parent's handler for the exact
    // component.
    return findHandlerSupplierInParent(component, action);
  }

  @Override
  public Handler findHandler(Component component, String action, @Nullable Module module) {
    Supplier<Handler> supplier = findHandlerSupplier(component, action);
    if (supplier != null) {
      // Class-scanned suppliers give a new instance here, while bean suppliers give the same bean
      // again and it is injected again.
      Handler handler = supplier.get();

      List<Module> modules = Lists.<Module>newArrayList(new FormContext.ComponentModule(component));
      if (module != null) {
        modules.add(module);
      }

      // This injection triggers DelegateHandler.delegateInjection, which passes injection on to
      // the wrapped bean.
      FormEngine.getFormEngine().getInjector().createChildInjector(modules).injectMembers(handler);
      return handler;
    }
    return null;
  }

  @Override
  public Handler requireHandler(Component component, String action, @Nullable Module module) {
    Handler handler = findHandler(component, action, module);
    Preconditions.checkNotNull(handler, "handler not found for component = %s and action = %s", component.getId(), action);
    return handler;
  }

  @Override
  @Nullable
  public Handler findHandler(Component component, String action) {
    return findHandler(component, action, null);
  }

  @Override
  public Handler requireHandler(Component component, String action) {
    return requireHandler(component, action, null);
  }

  public void provideHandlerSupplier(String componentId, String action, Supplier<Handler> handlerSupplier) {
    Preconditions.checkNotNull(componentId);
    Preconditions.checkNotNull(action);
    Preconditions.checkNotNull(handlerSupplier);
    handlerSuppliersByComponentAndAction.put(componentId + KEY_SEPARATOR + action, handlerSupplier);
    isEmpty = false;
  }

  /**
   * The new child starts empty, so every lookup goes to this repository until handlers are
   * provided to the child.
   */
  public SimpleHandlerRepository newChildComponentHandlerRepository() {
    SimpleHandlerRepository childRepository = new SimpleHandlerRepository();
    childRepository.setParent(this);
    return childRepository;
  }

  private void provideHandlerSupplier(Component component, String action, Supplier<Handler> supplier) {
    provideHandlerSupplier(component.getId(), action, supplier);
  }

  protected void logAllLoadedSuppliers() {
    if (logger.isDebugEnabled()) {
      logger.debug("loaded {} handler suppliers", handlerSuppliersByComponentAndAction.size());
      // The TreeMap copy sorts the keys for readable output, and it is built only when debug
      // logging is on.
      for (Map.Entry<String, Supplier<Handler>> entry : new TreeMap<>(handlerSuppliersByComponentAndAction).entrySet()) {
        logger.debug("loaded handler for {}", entry.getKey().replace(KEY_SEPARATOR, " , "));
      }
    }
  }

}
