package it.wego.utils.wegoforms.data;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The instance data of a form: a plain map whose keys are kept exactly as given, compound keys
 * such as "items.0.field" included.
 */
public class MapBean extends HashMap<String, Object> {

	/**
	 * Separators of a compound key are '.', '[' and ']': the first group is the first key, the
	 * second the rest of the key, separators around them left out.
	 */
	private static final Pattern KEY_PATTERN = Pattern.compile("[.\\[\\]]*([^.\\[\\]]*)[.\\[\\]]*(.*?)[.\\[\\]]*", Pattern.DOTALL);

	public MapBean() {
	}

	public MapBean(Map<String, ? extends Object> map) {
		super(map);
	}

	/**
	 * "items.0.x" gives {"items", "0.x"}, ".0.x" gives {"0", "x"}, "items" gives {"items"}.
	 */
	public static String[] parseKeyPattern(String key) {
		Matcher matcher = KEY_PATTERN.matcher(key);
		matcher.matches();
		return matcher.group(2).isEmpty() ? new String[] { matcher.group(1) } : new String[] { matcher.group(1), matcher.group(2) };
	}

	/**
	 * True for the keys read as a row index: a non-negative int.
	 */
	public static boolean isNumber(String key) {
		try {
			return Integer.valueOf(key) >= 0;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * Copied at once, so a lazy view passed in is not read again.
	 */
	public static MapBean ofItem(Map<String, ? extends Object> map) {
		return new MapBean(map);
	}

	/**
	 * A list becomes a MapBean keyed by row index, as compound keys name rows ("items.0.x").
	 */
	public static MapBean ofItem(List<? extends Object> list) {
		MapBean res = new MapBean();
		for (int i = 0; i < list.size(); i++) {
			res.put(String.valueOf(i), list.get(i));
		}
		return res;
	}

	/**
	 * Copies every readable property of the bean but "class"; a getter that throws is skipped.
	 */
	public void addBean(Object bean) {
		for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(bean)) {
			if (descriptor.getReadMethod() != null && !"class".equals(descriptor.getName())) {
				try {
					put(descriptor.getName(), PropertyUtils.getProperty(bean, descriptor.getName()));
				} catch (Exception ex) {
					// skipped
				}
			}
		}
	}

	/**
	 * The map stored under name, else the entries whose keys are name, a separator and a key,
	 * grouped by that key: "items.a.x" and "items.a.y" give {a: {x, y}}. Never null.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getAsMap(String name) {
		Object value = get(name);
		if (value instanceof Map) {
			return (Map<String, Object>) value;
		}
		Map<String, Object> res = new MapBean();
		for (Map.Entry<String, Object> entry : entrySet()) {
			String key = entry.getKey();
			if (key.length() > name.length() && key.startsWith(name) && ".[]".indexOf(key.charAt(name.length())) >= 0) {
				String[] keys = parseKeyPattern(key.substring(name.length()));
				if (keys.length == 1) {
					if (!res.containsKey(keys[0])) {
						res.put(keys[0], entry.getValue());
					}
				} else {
					Object group = res.get(keys[0]);
					if (!(group instanceof MapBean)) {
						group = new MapBean();
						res.put(keys[0], group);
					}
					((MapBean) group).put(keys[1], entry.getValue());
				}
			}
		}
		return res;
	}
}
