/*
 * Registers the given repository with the form context as soon as it is constructed; the instance
 * keeps no state of its own.
 */
package it.wego.utils.wegoforms.spring;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.repository.ComponentRepository;

/**
 * helper class to configure component repositories
 */
public class ComponentRepositoryBuilder{
    
    public ComponentRepositoryBuilder(FormContext formContext,ComponentRepository componentRepository) {
        formContext.addComponentRepository(componentRepository);
    }
    
}
