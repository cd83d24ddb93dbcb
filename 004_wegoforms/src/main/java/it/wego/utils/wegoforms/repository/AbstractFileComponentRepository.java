/*
 * Loads components from a classpath resource or a supplied stream into the inherited in-memory
 * repository, leaving the parsing to subclasses through load(InputStream) and
 * getDefaultFileExtension. Constructors only record where the data comes from, and nothing is read
 * until a FormContext is injected, which triggers reload. Each load asks the supplier for a stream
 * and enables the form context while the subclass parses. It then disables the context and closes
 * the stream, even when parsing throws. load needs the context to be injected first, and reload
 * clears the repository before reading again.
 */
package it.wego.utils.wegoforms.repository;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Inject;

import it.wego.utils.wegoforms.FormContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.tika.io.IOUtils;

public abstract class AbstractFileComponentRepository extends MemoryComponentRepository {

    private Supplier<InputStream> inputStreamSupplier;
    private FormContext formContext;

    protected abstract String getDefaultFileExtension();

    protected abstract void load(InputStream inputStream);

    /**
     * Turns the namespace into an absolute resource path and picks the first file that exists
     * among the fields, components and plain variants. For it.wego.utils.wegoforms.base. with
     * extension json, dots become slashes and trailing non-letters are stripped, giving
     * /it/wego/utils/wegoforms/base, so /it/wego/utils/wegoforms/base.fields.json is tried first.
     * If none of the three exists, checkNotNull throws a NullPointerException naming the
     * namespace.
     */
    public AbstractFileComponentRepository(String namespace) {
        setNamespace(namespace);
        String basename = "/" + namespace.replace(".", "/").replaceFirst("[^a-zA-Z]*$", "");
        String resourceName = null;
        for( String name : Arrays.asList(
            basename + ".fields." + getDefaultFileExtension(),
            basename + ".components." + getDefaultFileExtension(),
            basename + "." + getDefaultFileExtension()
            )) {
            if( getClass().getResource(name) != null) {
                resourceName = name;
                break;
            }
        }
        Preconditions.checkNotNull(resourceName, "component repo file not found for namespace = '%s'", namespace);
        inputStreamSupplier = streamSupplierFromName(this, resourceName);
    }

    /**
     * The supplier opens a new stream on every get, so reload can read the resource again. An
     * IOException is rethrown wrapped in an unchecked RuntimeException.
     */
    protected static Supplier<InputStream> streamSupplierFromName(final Object obj, final String name) {
        return new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                try {
                    return obj.getClass().getResource(name).openStream();
                } catch (IOException ex) {
                    throw new RuntimeException(ex); 
                }
            }            
        };
    }

    public AbstractFileComponentRepository(@Nullable String namespace, String content) {
        this(namespace, new ByteArrayInputStream(content.getBytes(Charsets.UTF_8)));
    }

    /**
     * The supplier hands back this same stream instance on every call, and load closes it after
     * reading. The null check can only follow the delegating call, because this(...) must be the
     * first statement.
     */
    @Deprecated
    public AbstractFileComponentRepository(@Nullable String namespace, InputStream inputStream) {
        this(namespace, Suppliers.ofInstance(inputStream));
        Preconditions.checkNotNull(inputStream);
    }

    public AbstractFileComponentRepository(@Nullable String namespace, Supplier<InputStream> inputStreamSupplier) {
        setNamespace(namespace);
        Preconditions.checkNotNull(inputStreamSupplier);        
        this.inputStreamSupplier = inputStreamSupplier;
    }

    protected FormContext getFormContext() {
        return formContext;
    }
    
    /**
     * Runs when the injector injects this object. It stores the context and loads at once. Calling
     * load before this runs fails the null check on formContext.
     */
    @Inject
    private void initWithFormContext(FormContext formContext) {
        this.formContext = formContext;
        reload();
    }
    
    /**
     * If the supplier returns a null stream, nothing is loaded and no error is raised.
     */
    public void load() {
        Preconditions.checkNotNull(formContext);
        InputStream inputStream = inputStreamSupplier.get();
        if( inputStream != null ) {
            formContext.enableContext();
            try {
                load(inputStream);
            } finally {
                formContext.disableContext();
                IOUtils.closeQuietly(inputStream);    
            }            
        }      
    }

    public void reload() {
        clearRepository();
        load();
    }
}
