/*
 * Resolves data by string key from two registries: suppliers, which take no input, and functions,
 * which take a parameter object. Entries come from three sources: public methods marked with
 * WgfDataSupplier on scanned beans, a map of Supplier or Function values, or the registries of
 * other providers. Both registries are hash maps, so a later registration under the same key
 * replaces an earlier one.
 */
package it.wego.utils.wegoforms.data;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class DataProvider {

	private final Map<String, Supplier> dataSuppliers = Maps.newHashMap();
	private final Map<String, Function> dataFunctions = Maps.newHashMap();

	public boolean hasSupplierForData(String key) {
		return dataSuppliers.containsKey(key);
	}

	public boolean hasFunctionForData(String key) {
		return dataFunctions.containsKey(key);
	}

	@Nullable
	public <T> T getData(String key) {
		final Supplier supplier = dataSuppliers.get(key);
		return supplier == null ? null : (T) supplier.get();
	}

	/**
	 * A function registered under the key takes priority and receives parameters. Otherwise the
	 * supplier is called and parameters is ignored. If neither exists, the result is null.
	 */
	@Nullable
	public <T> T getData(String key, Object parameters) {
		final Function function = dataFunctions.get(key);
		if (function != null) {
			return (T) function.apply(parameters);
		}
		final Supplier supplier = dataSuppliers.get(key);
		if (supplier == null) {
			return null;
		}
		return (T) supplier.get();
	}

	@Nullable
	public <T>  Supplier<T> getDataSupplier(String key) {
		return dataSuppliers.get(key);
	}

	public DataProvider() {
		// Scans this object's own public annotated methods, so a subclass only has to annotate
		// methods to expose them as suppliers.
		scanBean(this);
	}

	private void scanBean(final Object bean) {
		for (final Method method : bean.getClass().getMethods()) {
			final WgfDataSupplier annotation = method.getAnnotation(WgfDataSupplier.class);
			if (annotation != null) {
				// An empty annotation value falls back to the method name, e.g. @WgfDataSupplier
				// on getCities() registers the key "getCities".
				final String name = Objects.firstNonNull(Strings.emptyToNull(annotation.value()), method.getName());
				put(name, new Supplier() {
					@Override
					public Object get() {
						try {
							method.setAccessible(true);
							// The method is invoked with no arguments on every get. A method that
							// declares parameters therefore fails here, with the
							// IllegalArgumentException wrapped in a RuntimeException.
							return method.invoke(bean);
						} catch (final IllegalAccessException ex) {
							throw new RuntimeException(ex);
						} catch (final IllegalArgumentException ex) {
							throw new RuntimeException(ex);
						} catch (final InvocationTargetException ex) {
							throw new RuntimeException(ex);
						}
					}
				});
			}
		}
	}

	public DataProvider(Map data) {
		this();
		for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) data.entrySet()) {
			if (entry.getValue() instanceof Function) {
				dataFunctions.put(entry.getKey(), (Function) entry.getValue());
			} else if (entry.getValue() instanceof Supplier) {
				dataSuppliers.put(entry.getKey(), (Supplier) entry.getValue());
			} else {
				// A value that is neither Function nor Supplier, null included, aborts
				// construction. Map entries override any same-key entries scanned from this
				// object.
				throw new IllegalArgumentException();
			}
		}
	}

	public DataProvider(DataProvider... dataProviders) {
		this();
		for (DataProvider dataProvider : dataProviders) {
			putAll(dataProvider);
		}
	}

	/**
	 * Each provider passed in is merged by copying its registries, and every other bean is scanned
	 * for annotated methods. Later beans override keys from earlier ones.
	 */
	public DataProvider(Object... beans) {
		for (Object bean : beans) {
			if (bean instanceof DataProvider) {
				putAll((DataProvider) bean);
			} else {
				scanBean(bean);
			}
		}
	}

	protected void putAll(DataProvider dataProvider) {
		putAllSuppliers(dataProvider.dataSuppliers);
		putAllFunctions(dataProvider.dataFunctions);
	}

	protected void putAllSuppliers(Map<String, Supplier> dataSuppliers) {
		this.dataSuppliers.putAll(dataSuppliers);
	}

	protected void putAllFunctions(Map<String, Function> dataFunctions) {
		this.dataFunctions.putAll(dataFunctions);
	}

	protected void put(String id, Supplier dataSupplier) {
		putAllSuppliers(ImmutableMap.of(id, dataSupplier));
	}

	protected void put(String id, Function dataFunction) {
		dataFunctions.put(id, dataFunction);
	}

}
