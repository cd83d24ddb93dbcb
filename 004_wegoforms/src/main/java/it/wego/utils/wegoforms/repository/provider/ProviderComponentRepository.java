/*
 * Serves components built on demand by providers instead of stored ones. An id of the form
 * providerId$encodedArguments is split, its arguments are decoded, and the provider is looked up
 * through the subclass, injected by the form engine and asked for a component. buildId and
 * encodeArguments produce such ids, and listing all components yields nothing.
 */
package it.wego.utils.wegoforms.repository.provider;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import it.wego.utils.wegoforms.FormEngine;
import it.wego.utils.wegoforms.object.Component;
import it.wego.utils.wegoforms.repository.ComponentRepository;

import java.util.Collections;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;

public abstract class ProviderComponentRepository extends ComponentRepository {

    public static final String PROVIDER_KEY_SEPARATOR = "$";

    public ProviderComponentRepository(String namespace) {
        setNamespace(namespace);
    }

    public ProviderComponentRepository() {

    }

    @Override
    protected Component findComponentInRepositoryById(String id) {
        // Ids outside this namespace or without the separator yield null.
        if (id.startsWith(getNamespace()) && id.contains(PROVIDER_KEY_SEPARATOR)) {
            // Quoting is needed because $ is a regex end anchor; split[0] keeps the namespace
            // prefix and must equal the key the provider was stored under.
            String[] split = id.split(Pattern.quote(PROVIDER_KEY_SEPARATOR));
            String providerId = split[0];
            String[] arguments = decodeArguments(split[1]);
            logger.debug("retrieving component via componentProvider id = {} , arguments = {}", providerId, arguments);
            ComponentProvider componentProvider = requireComponentProviderById(providerId);
            // Injecting the provider lets it cascade injection to its own bean, as
            // MethodInvocationComponentProvider does.
            FormEngine.getFormEngine().getInjector().injectMembers(componentProvider);
            return componentProvider.provideComponent(arguments);
        }
        return null;
    }

    @Override
    protected Iterable<Component> findAllComponentsInRepository() {
        return Collections.emptyList();
    }

    @Nullable
    protected abstract ComponentProvider getComponentProviderById(String providerId);

    protected ComponentProvider requireComponentProviderById(String providerId) {
        ComponentProvider componentProvider = getComponentProviderById(providerId);
        Preconditions.checkNotNull(componentProvider, "component provider not found for id = %s", providerId);
        return componentProvider;
    }

    public static interface ComponentProvider {

        public Component provideComponent(String... arguments);

    }

    public static String buildId(String providerId, String... arguments) {
        return providerId + PROVIDER_KEY_SEPARATOR + encodeArguments(arguments);
    }

    /**
     * Arguments become a JSON array, then URL-safe Base64 without padding, so the id holds no $ or
     * slashes; for example, ["a"] encodes to WyJhIl0.
     */
    public static String encodeArguments(String... arguments) {
        return Base64.encodeBase64URLSafeString(new Gson().toJson(arguments).getBytes());
    }

    public static String[] decodeArguments(String arguments) {
        return new Gson().fromJson(new String(Base64.decodeBase64(arguments)), String[].class);
    }
}
