/*
 * Adds the handler repository to the form context on construction; the instance holds nothing
 * further.
 */
package it.wego.utils.wegoforms.spring;

import it.wego.utils.wegoforms.FormContext;
import it.wego.utils.wegoforms.handling.repository.WgfHandlerRepository;

/**
 * helper class to configure handler repositories
 */
public class HandlerRepositoryBuilder {

    public HandlerRepositoryBuilder(FormContext formContext, WgfHandlerRepository handlerRepository) {
        formContext.addHandlerRepository(handlerRepository);
    }

}
