package it.wego.utils.json;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Stack;

/**
 * Classe di supporto per la traduzione di oggetti java in strutture Map su cui e' possibile fare il binding in
 * formato JSON, XML
 * 
 * usare put, putAll, putRecord per aggiungere le cose.
 * usare createRecord per avere un paio nome valore.
 * 
 */

public abstract class JsonMapTransformer<E> implements Function<E, Map> {
	public final static String LABEL = "label";
	public final static String VALUE = "value";
	public final static String ID = "id";
	public final static String TEXT = "text";
	public final static String SELECTED = "selected";
	
	private final Stack<Map> mapStack = new Stack<Map>();
	
	
	public void putAll(Map<String, ? extends Object> map) {
		getMap().putAll(map);
	}
	public void put(String key, Object value) {
		getMap().put(key, value);
	}
	
	public void putRecord(Object label, Object value) {
		put(LABEL, label);
		put(VALUE, value);
	}
	/**
	 * Valid only inside apply: peeking an empty stack throws EmptyStackException.
	 */
	protected Map getMap() {
		return mapStack.peek();
	}
	public abstract void transformToMap(E input);
	public Map apply(E input) {
		// Each call fills a fresh map, so a recursive apply on this instance never writes into the
		// caller's map.
		mapStack.push(Maps.newHashMap());
		try {
			transformToMap(input);
			return getMap();
		} finally {
			// Popping in finally restores the outer map even when transformToMap throws; the
			// returned map is unaffected.
			mapStack.pop();
		}
	}
	
	/**
	 * Wrapper Object che estende la classe generica per fornire un binding diretto.
	 */
	public static Map createRecord(final Object label, final Object value) {
		// Input is ignored; the map holds only label and value.
		return new JsonMapTransformer<Object>() {
			@Override
			public void transformToMap(Object obj) {
				putRecord(label, value);
			}
		}.apply(new Object());
	}
	
}
