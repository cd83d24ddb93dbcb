/*
 * Keeps component provider suppliers in a hash map keyed by namespace-resolved id. A lookup
 * returns null for an unknown id and otherwise asks the supplier for a provider on each call.
 */
package it.wego.utils.wegoforms.repository.provider;

import com.google.common.base.Supplier;
import com.google.common.collect.Maps;

import java.util.Map;

public class MemoryProviderComponentRepository extends ProviderComponentRepository {
    
    private final Map<String,Supplier<ComponentProvider>> providerSuppliersById=Maps.newHashMap();

    public MemoryProviderComponentRepository(String namespace) {
        super(namespace);
    }

    public MemoryProviderComponentRepository() {
    }

    @Override
    protected ComponentProvider getComponentProviderById(String providerId) {
        Supplier<ComponentProvider> supplier=providerSuppliersById.get(providerId);
        if (supplier==null){
            return null;
        }
        return supplier.get();
    }
    
    protected void putComponentProviderSupplierById(String id,Supplier<ComponentProvider> supplier){
        // Keys are resolved when stored, so lookups must use the resolved form of the id.
        providerSuppliersById.put(getNamespacingContext().resolveName(id), supplier);
    }

}
