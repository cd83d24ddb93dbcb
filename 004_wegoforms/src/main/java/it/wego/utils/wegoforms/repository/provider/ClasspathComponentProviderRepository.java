/*
 * Finds methods annotated with WgfComponentProvider under a package and registers a provider
 * supplier for each one, keyed by the annotation value or, when that is empty, by the capitalised
 * method name. Each call to a supplier makes a fresh instance of the declaring class through its
 * no-argument constructor. It wraps the method and that instance in a
 * MethodInvocationComponentProvider, whose provideComponent invokes the method with the string
 * arguments.
 */
package it.wego.utils.wegoforms.repository.provider;

import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.inject.Inject;
import com.google.inject.Injector;

import it.wego.utils.wegoforms.object.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;

public class ClasspathComponentProviderRepository extends MemoryProviderComponentRepository {

    public ClasspathComponentProviderRepository(String classpathAndNamespace) {
        super(classpathAndNamespace);
        // The trailing dot is kept for the namespace but stripped for the package scan; for
        // example, "a.b." scans "a.b".
        scanClasspath(classpathAndNamespace.replaceAll("[.]$", ""));
    }

    private void scanClasspath(String classpath) {
        Reflections reflections = new Reflections(new MethodAnnotationsScanner(), classpath);
        Set<Method> providerMethods = reflections.getMethodsAnnotatedWith(WgfComponentProvider.class);

        for (final Method method : providerMethods) {
            final Class type = method.getDeclaringClass();
            WgfComponentProvider annotation = method.getAnnotation(WgfComponentProvider.class);
            String id = annotation.value();
            if (Strings.isNullOrEmpty(id)){
                // For example, a method textField with no annotation value is registered as
                // TextField.
                id =StringUtils.capitalize(method.getName());
            }
            logger.info("registering component provider class/method = {} / {}", type,method);
            putComponentProviderSupplierById(id, new Supplier<ComponentProvider>() {
                @Override
                public ComponentProvider get() {
                    try {
                        return new MethodInvocationComponentProvider(method, type.newInstance());
                    } catch (InstantiationException ex) {
                        throw new RuntimeException(ex);
                    } catch (IllegalAccessException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });
        }

    }

    public static class MethodInvocationComponentProvider implements ComponentProvider {

        private final Method method;

        private final Object bean;

        /**
         * When Guice injects members into this provider, this method passes the injector on to the
         * wrapped bean so that the bean's own fields are filled too.
         */
        @Inject
        private void cascadeInject(Injector injector) {
            injector.injectMembers(bean);
        }

        public MethodInvocationComponentProvider(Method method, Object bean) {
            this.method = method;
            this.bean = bean;
        }

        @Override
        public Component provideComponent(String... data) {
            try {
                // The array is spread into separate arguments, so the method's parameter count and
                // types must match the strings given; any failure is rethrown unchecked.
                return (Component) method.invoke(bean, (Object[])data);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            } catch (IllegalArgumentException ex) {
                throw new RuntimeException(ex);
            } catch (InvocationTargetException ex) {
                throw new RuntimeException(ex);
            }
        }

    }

}
