/*
 * Contract for finding a Handler by component and action: the find variants may return null, the
 * require variants carry no @Nullable mark, and some variants take a Guice Module. A Handler
 * yields a typed result from handle(), which may throw.
 */
package it.wego.utils.wegoforms.handling.repository;

import com.google.common.base.Supplier;
import com.google.inject.Module;

import it.wego.utils.wegoforms.object.Component;

import javax.annotation.Nullable;

public interface WgfHandlerRepository {

    @Nullable
    public Supplier<Handler> findHandlerSupplier(Component component, String action);

    @Nullable
    public Handler findHandler(Component component, String action);

    @Nullable
    public Handler findHandler(Component component, String action, Module module);
        
    public Handler requireHandler(Component component, String action);

    public Handler requireHandler(Component component, String action, Module module);

    interface Handler<T> {

        T handle() throws Exception;
    }
}
