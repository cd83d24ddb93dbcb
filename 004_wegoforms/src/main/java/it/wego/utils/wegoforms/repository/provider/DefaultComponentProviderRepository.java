/*
 * Provider repository that scans the base package and uses it as its namespace.
 */
package it.wego.utils.wegoforms.repository.provider;

public class DefaultComponentProviderRepository extends ClasspathComponentProviderRepository {

    public DefaultComponentProviderRepository() {
        super("it.wego.utils.wegoforms.base.");
    }

}
