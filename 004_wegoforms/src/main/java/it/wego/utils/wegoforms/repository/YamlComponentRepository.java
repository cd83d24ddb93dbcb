/*
 * Parses YAML text into form components and registers each one with this repository. load reads
 * every YAML document in the stream as a top-level component. loadComponent turns one mapping into
 * a Component, normalises its id and parent keys, registers it, then recurses depth-first into any
 * nested "components" entry, passing the parent's id as containerId.
 */
package it.wego.utils.wegoforms.repository;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import it.wego.utils.wegoforms.object.Component;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

import org.yaml.snakeyaml.Yaml;

public class YamlComponentRepository extends AbstractFileComponentRepository {

    public YamlComponentRepository(String namespace) {
        super(namespace);
    }

    public YamlComponentRepository(String namespace, String content) {
        super(namespace, content);
    }

    public YamlComponentRepository(String namespace, InputStream inputStream) {
        super(namespace, inputStream);
    }

    @Override
    protected String getDefaultFileExtension() {
        return "yml";
    }

    @Override
    protected void load(InputStream inputStream) {
        Yaml yaml = new Yaml();
        // Each YAML document must be a mapping, and it is loaded with no container.
        for (Object object : yaml.loadAll(inputStream)) {
            loadComponent((Map) object, null);
        }
    }
    /**
     * Shared by every loadComponent call on this instance, so implicit orderings keep rising
     * across documents and nesting levels; for example, three components without an ordering get
     * 0, 1 and 2 in parse order.
     */
    private Integer counter = 0;

    private void loadComponent(Map map, @Nullable String containerId) {
        map = Maps.newLinkedHashMap(map);
        Object components = map.remove("components");
        // Optional.or evaluates its argument eagerly, so both "id" and "componentId" are removed
        // even when "id" is present, and "id" wins. The same holds for "type" and "parentId"
        // below, while "replace" is only read and stays in the map.
        String componentId = Optional.fromNullable((String) map.remove("id"))
                .or(Optional.fromNullable((String) map.remove("componentId")))
                .orNull();
        String parentId = Optional.fromNullable((String) map.remove("type"))
                .or(Optional.fromNullable((String) map.remove("parentId")))
                .or(Optional.fromNullable((String) map.get("replace")))
                .orNull();
        if (!Strings.isNullOrEmpty(componentId)) {
            map.put("componentId", componentId);
        }
        if (!Strings.isNullOrEmpty(parentId)) {
            // A short parent name is qualified with the first of these package prefixes under
            // which the form context finds a component; if none matches, the name is kept as
            // written.
            for (String namespace : Arrays.asList("it.wego.utils.wegoforms.base.",
                    "it.wego.utils.wegoforms.common.")) {
                String parentAsBase = namespace + parentId;
                if (getFormContext().getComponentRepository().findComponentById(parentAsBase) != null) {
                    parentId = parentAsBase;
                    break;
                }

            }
            map.put("parentId", parentId);
        }
        if (containerId != null) {
            map.put("containerId", containerId);
        }
        if (!map.containsKey("ordering")) {
            map.put("ordering", counter++);
        }
        Component component = new Component(getNamespacingContext(), map) {
            {
                setClasspath(YamlComponentRepository.this.getClass());
            }
        };

        updateComponent(component);
        if (components != null) {
            if (components instanceof Iterable) {
                for (Object object : (Iterable) components) {
                    loadComponent((Map) object, component.getId());
                }
            } else if (components instanceof Map) {
                loadComponent((Map) components, component.getId());
            } else {
                throw new UnsupportedOperationException("unsupported 'components' value = " + components);
            }

        }
    }

}
