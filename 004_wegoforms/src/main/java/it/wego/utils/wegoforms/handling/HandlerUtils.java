package it.wego.utils.wegoforms.handling;

import com.google.common.base.Throwables;

import it.wego.utils.wegoforms.handling.repository.WgfHandlerRepository;

import java.lang.reflect.InvocationTargetException;

public class HandlerUtils {

  /**
   * A handler whose handle declares no checked exception.
   */
  public interface SafeHandler<T> extends WgfHandlerRepository.Handler<T> {

    @Override
    T handle();
  }

  /**
   * Runtime exceptions and errors pass unchanged. A method handler's InvocationTargetException is
   * unwrapped to its cause, so a validation error keeps its message; any other checked exception
   * is wrapped in a RuntimeException.
   */
  public static <T> SafeHandler<T> safeHandler(final WgfHandlerRepository.Handler<T> handler) {
    return new SafeHandler<T>() {
      @Override
      public T handle() {
        try {
          return handler.handle();
        } catch (InvocationTargetException ex) {
          throw Throwables.propagate(ex.getCause());
        } catch (Exception ex) {
          throw Throwables.propagate(ex);
        }
      }
    };
  }
}
