/*
 * Maps short namespace aliases to full namespace prefixes and uses them to expand component names.
 * Every context presets "#" to the default repository namespace, and "$" holds an optional local
 * namespace. A context made by getClone chains to its parent, and lookups merge the parent's
 * aliases beneath its own.
 */
package it.wego.utils.wegoforms.namespacing;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamespacingContext {
	public static final String DEFAULT_NAMESPACE_ALIAS = "#";
	public static final String LOCAL_NAMESPACE_ALIAS = "$";
	public static final String NAMESPACE_SEPARATOR = ".";

	public static final String DEFAULT_REPOSITORY_NAMESPACE = "it.wego.utils.wegoforms.";
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private final Map<String,String> namespaceAliases =
			Maps.newHashMap();

	private NamespacingContext parent = null;
	
	public NamespacingContext(String localNamespace) {
		this();
		Preconditions.checkNotNull(localNamespace);
		
		// A non-empty namespace gets a trailing dot so it can be prepended directly, so "forms"
		// becomes "forms."; an empty one stays empty.
		if (!localNamespace.endsWith(NAMESPACE_SEPARATOR) && !localNamespace.isEmpty()) {
			localNamespace += NAMESPACE_SEPARATOR;
		}
		
		namespaceAliases.put(LOCAL_NAMESPACE_ALIAS, localNamespace);
	}

	public NamespacingContext(Map<String,String> aliases) {
		this();
		namespaceAliases.putAll(aliases);
	}
	
	@Nullable
	public String getLocalNamespace() {
		return namespaceAliases.get(LOCAL_NAMESPACE_ALIAS);
	}

	public NamespacingContext() {
		namespaceAliases.put(DEFAULT_NAMESPACE_ALIAS, DEFAULT_REPOSITORY_NAMESPACE);
	}

	public void putNamespaceAlias(String shortNamespace, String fullNamespace) {
		// A short name can be defined only once per context. A clone checks only its own map, so
		// it may shadow its parent's aliases, but not "#", which it already holds.
		Preconditions.checkArgument(!namespaceAliases.containsKey(shortNamespace),
				"namespace alias '%s' already present, referencing ns '%s'",
				shortNamespace, namespaceAliases.get(shortNamespace));

		namespaceAliases.put(shortNamespace, fullNamespace);
	}

	public NamespacingContext withNamespaceAlias(String shortNamespace, String fullNamespace) {
		putNamespaceAlias(shortNamespace, fullNamespace);
		return this;
	}
	
	//FIXME: bisogna cambiare questa logica o va ripensata !!!
	public NamespacingContext getClone() {
		NamespacingContext clone = new NamespacingContext();
		clone.parent = this;
		// The clone's preset "#" would shadow a "#" redefined here, so it takes this context's.
		clone.namespaceAliases.put(DEFAULT_NAMESPACE_ALIAS, namespaceAliases.get(DEFAULT_NAMESPACE_ALIAS));
		return clone;
	}
	
	protected Map<String,String> getAllAliases() {
		Map<String,String> allAliases = Maps.newHashMap();
		// Parent aliases are copied first so that the child's entries overwrite them; the whole
		// chain is walked again on every call.
		if (parent != null) {
			allAliases.putAll(parent.getAllAliases());
		}
		allAliases.putAll(namespaceAliases);
		return allAliases;
	}

	public String resolveName(String name) {
		final Map<String, String> allAliases = getAllAliases();
		
		// Only one alias that is a prefix of the name is replaced: the longest, so among overlapping
		// aliases the most specific wins. For example,
		// "#common.HtmlPage" becomes "it.wego.utils.wegoforms.common.HtmlPage".
		String alias = null;
		for (String candidateAlias: allAliases.keySet()) {
			if (name.startsWith(candidateAlias) && (alias == null || candidateAlias.length() > alias.length())) {
				alias = candidateAlias;
			}
		}
		if (alias != null) {
			name = allAliases.get(alias) + name.substring(alias.length());
		}
		// A name that still has no dot after expansion goes into the local namespace: with "$" set
		// to "forms.", "Input" becomes "forms.Input".
		if (allAliases.containsKey(LOCAL_NAMESPACE_ALIAS) && !name.contains(NAMESPACE_SEPARATOR))
			name = allAliases.get(LOCAL_NAMESPACE_ALIAS) + name;
		return name;
	}
	
	public void setLocalNamespace(String namespace) {
		// Unlike the constructor, this stores the namespace as given, with no trailing dot added.
		namespaceAliases.put(LOCAL_NAMESPACE_ALIAS, namespace);
	}
}
