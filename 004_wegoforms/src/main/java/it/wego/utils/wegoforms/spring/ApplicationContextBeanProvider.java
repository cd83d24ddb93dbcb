/*
 * Adapts a Spring ApplicationContext into a Guava function that returns the context's single bean
 * of whatever class is passed in.
 */
package it.wego.utils.wegoforms.spring;

import com.google.common.base.Function;

import org.springframework.context.ApplicationContext;

public class ApplicationContextBeanProvider implements Function<Class, Object> {

    private final ApplicationContext applicationContext;

    public ApplicationContextBeanProvider(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object apply(Class t) {
        return applicationContext.getBean(t);
    }

}
