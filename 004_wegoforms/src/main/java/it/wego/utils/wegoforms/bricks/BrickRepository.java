package it.wego.utils.wegoforms.bricks;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic brick repository.
 * Instances of this class hold an internal representation of all the property values
 * of a brick, loaded from the given <code>WetBrickSupplier</code>.
 */
public class BrickRepository implements BrickSupplier {
    
    /**
     * A class representing the namespace of a brick repository.
     * It can be used to convert alias-based reference to an
     * absolute brick id to actual brick ids that exist in this
     * repository.
     */
    private class BrickNamespace {
        
        /**
         * The natural string separator for hierarchical
         * namespace definition.
         */
        public static final String NAMESPACE_SEPARATOR = ".";
        
        /**
         * The default string prefix for an alias referencing to 
         * default namespace stuff.
         */
        public static final String DEFAULT_NAMESPACE_ALIAS = "#";
        
        /**
         * The default string prefix for an alias referencing to 
         * local namespace stuff.
         */
        public static final String LOCAL_NAMESPACE_ALIAS = "$";
        
        /**
         * The <code>it.wego.utils.wegoforms</code> package id prefix,
         * used to access generic brick components.
         */
        public static final String DEFAULT_REPOSITORY_NAMESPACE = "it.wego.utils.wegoforms.";
        
        /**
         * The namespace of this repository (ie: the id prefix,
         * namespace-delimitered, for all brick ids in this
         * repository).
         */
        private final String namespace;
        
        /**
         * Creates a new namespace pointing to a given id prefix.
         * @param namespace the id prefix (ie: the generic portion of
         *         all brick ids in this repository).
         */
        public BrickNamespace(String namespace) {
            // The trailing separator stops match() from accepting sibling prefixes. For example,
            // namespace "a.b" would otherwise match "a.bc.x".
            if (!namespace.endsWith(NAMESPACE_SEPARATOR)) {
                namespace += NAMESPACE_SEPARATOR;
            }
            this.namespace = namespace;
        }
        
        /**
         * Checks whether a brick id belongs to the namespace
         * of this repository.
         * @param brickId 
         */
        protected boolean match(String brickId) {
            // With namespace "org.example.desktop.", "org.example.desktop.tech" matches and
            // "org.example.tech" does not.
            return brickId.startsWith(namespace);
        }
        
        /**
         * Convert a partial brick id to its absolute form
         * in this repository's namespace.
         * The partial brick id can embed two forms of aliasing:
         * <li>a "<code>#</code>" string, to reference brick ids
         * in the <code>it.wego.utils.wegoforms</code> namespace.
         * This is useful to reference out-of-the-box brick
         * ids already provided by the package but that
         * are obviously not present in this repository.
         * (eg: referencing brick <code>it.wego.utils.wegoforms.box.box_after_datamatrix</code>
         * is equivalent to referencing it through <code>#box.box_after_datamatrix</code>)</li>
         * <li>a "<code>$</code>" string, to reference brick ids
         * in the local namespace ie the namespace of this repository.
         * (eg: referencing brick <code>org.example.view_screen.desktop.techniques.tech_summary</code>
         * is equivalent to referencing it through <code>$techniques.tech_summary</code>
         * if the namespace of the repository is <code>org.example.view_screen.desktop</code>.
         * <li>the repository namespace or its sub-namespaces can be
         * omitted altogether. In such cases the brick id is considered
         * to be omitting the top-level repository namespace prefix.
         * @param brickId the partial brick id to convert to an abs id
         */
        public String namespacify(String brickId) {
            // "#box.x" becomes "it.wego.utils.wegoforms.box.x", and "#.box.x" gives the same
            // result after the collapse.
            if (brickId.startsWith(DEFAULT_NAMESPACE_ALIAS)) {
                /* collapse the double separator produced when the alias is followed by a separator */
                brickId = (DEFAULT_REPOSITORY_NAMESPACE + brickId.substring(DEFAULT_NAMESPACE_ALIAS.length())).replaceFirst("[.][.]", NAMESPACE_SEPARATOR);
            } else if (brickId.startsWith(LOCAL_NAMESPACE_ALIAS)) {
                // With namespace "org.example.desktop.", "$techniques.t" becomes
                // "org.example.desktop.techniques.t".
                brickId = (namespace + brickId.substring(LOCAL_NAMESPACE_ALIAS.length())).replaceFirst("[.][.]", NAMESPACE_SEPARATOR);
            } else if (!brickId.contains(NAMESPACE_SEPARATOR)) {
                brickId = namespace + brickId;
            }
            return brickId;
        }

        /**
         * Returns the namespace defined by this <code>BrickNamespace</code>.
         * @return the namespace defined by this <code>BrickNamespace</code>.
         */
        public String getNamespace() {
            return namespace;
        }
        
    }
    
    /**
     * Converts wet bricks into baked ones.
     */
    public class BrickStove {
        
        private final Logger logger = LoggerFactory.getLogger(BrickStove.class);

        /**
         * The mandatory row map attribute representing a brick id.
         */
        private static final String BRICK_ID = "id";
        
        /**
         * The whitelist of supported properties in the context of a Brick.
         */
        private final Set<String> propertyList = Collections.unmodifiableSet(Sets.newLinkedHashSet(Arrays.asList(
            "containerId", "ordering", "loadOrdering",
            "name", "label", "value", "tooltip", "data",
            "min", "max", "precision",
            "sortData", "format",
            "required", "forceUppercase", "excluded", "replace", "condition",
            "description",
            "readonly", "disabled", "hidden",
            "editable", "defaultValue",
            "templateName", "templateType", "templateData", "templateConfiguration",
            "dataParameter",
            "reusable", "valueParameter", "referenceName", "htmlClasses",
            "equalTo", "confirm",
            "placeholderLabel", "defaultable",
            "componentEditor", "simpleComponentEditor",
            "_ANONYMOUS_",
            "skipComponentsInheritance", "disableCopyAndPaste",
            "regexp", "editorIcon", "editorClass",
            "row", "col", "rowspan", "colspan",
            "disowned")));
        
        /**
         * The set of *NON-INHERITABLE* properties for brick definitions.
         */
        private final Set<String> nonInheritableAttributes = Collections.unmodifiableSet(Sets.newHashSet("componentId", "parentId", "containerId", "reusable"));

        /**
         * Constructs a new stove for this repository.
         */
        private BrickStove() {
        }
        
        /**
         * A cooked brick is cached under its absolute id. If cooking fails, the wet brick is
         * logged and the exception rethrown, so nothing is cached.
         */
        public Brick cookBrick(Object wetBrick) {
            final Brick brick;
            try {
                brick = doCook(wetBrick);
            } catch (RuntimeException ex) {
                logger.error("error cooking brick = {}", wetBrick);
                logger.error("error cooking brick", ex);
                throw ex;
            }
            brickWarehouse.putBrick(brick.getId(), brick);
            return brick;
        }
        
        /**
         * Checked reflection exceptions are wrapped so that cookBrick's catch logs them. When the
         * wet brick is a Map, as GsonMudPond supplies, the key is read from the map, so an absent
         * key yields null.
         */
        private <E> E getProperty(Object wetBrick, String key) {
            try {
                return (E) PropertyUtils.getProperty(wetBrick, key);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            } catch (InvocationTargetException ex) {
                throw new RuntimeException(ex);
            } catch (NoSuchMethodException ex) {
                throw new RuntimeException(ex);
            }
        }
        
        private void setProperty(Brick brick, String key, Object value) {
            try {
                // A JSON number comes as Gson's Number: its text is converted to the property type.
                PropertyUtils.setProperty(brick, key, value instanceof Number ? ConvertUtils.convert(value.toString(), PropertyUtils.getPropertyType(brick, key)) : value);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            } catch (InvocationTargetException ex) {
                throw new RuntimeException(ex);
            } catch (NoSuchMethodException ex) {
                throw new RuntimeException(ex);
            }
        }
        
        /**
         * Copies each whitelisted property from the wet brick. Any that are null are taken from
         * the parent, except the non-inheritable ones.
         */
        private Brick doCook(Object wetBrick) {
            // parent id: used to chain bricks, inheriting property values
            // from the parent, if not present in the current one.
            String parentId = getProperty(wetBrick, "parentId");
            
            final String brickId = getProperty(wetBrick, BRICK_ID);
            
            // A missing or empty id fails with NullPointerException before anything is built.
            Preconditions.checkNotNull(Strings.emptyToNull(brickId));

            final Brick brick = new BrickImpl();

            // set the absolute id
            setProperty(brick, BRICK_ID, getBrickNamespace().namespacify(brickId));
            // and then set the parentId
            final Brick parent;
            if (!Strings.isNullOrEmpty(parentId)) {
                // The parent is resolved against the inherited supplier, not this repository. With
                // no supplier given, NullBrickSupplier makes any parentId fail.
                parent = brickSupplier.requireBrick(getBrickNamespace().namespacify(parentId));
                setProperty(brick, "parentId", parent.getId());
            } else {
                parent = null;
            }
            
            // Iteration follows the whitelist's insertion order, so setters run in a fixed order.
            for (String property : propertyList) {
                Object value = getProperty(wetBrick, property);
                // Only null counts as absent; an explicit false, 0 or "" overrides the parent.
                if (value == null) {
                    if ((parent != null) && !nonInheritableAttributes.contains(property)) {
                        // The parent is already baked, so its values include what it inherited.
                        // Chains of parents therefore resolve transitively.
                        value = getProperty(parent, property);
                    }
                }
                if (value != null) {
                    // Properties the Brick implementation cannot write are logged and skipped
                    // rather than failing the brick.
                    if (PropertyUtils.isWriteable(brick, property)) {
                        setProperty(brick, property, value);
                    } else {
                        logger.warn("unable to load brick property {} = {} for brick id = {}", new Object[] { property, value, brick.getBrickId() });
                    }
                }
            }
            // A dotted id outside this namespace, such as "other.x", passes namespacify unchanged
            // but fails here with IllegalArgumentException.
            validateBrick(brick);
            return brick;
        }
        
        private void validateBrick(Brick brick) {
            Preconditions.checkArgument(canContainBrick(brick.getId()));
        }
    
    };
    
    private final BrickNamespace brickNamespace;
    private final WetBrickSupplier wetBrickSupplier;
    private final BrickStove brickStove = new BrickStove();
    private final BrickSupplier brickSupplier;
    private final BrickWarehouse brickWarehouse = new BrickWarehouse();
    
    /**
     * Creates a new repository with the given namespace.
     * @param namespace the namespace of this repository.
     * @param wetBrickSupplier the supplier of wet (ie: in-memory-based) bricks
     * to embed in this repository.
     * @param brickSupplier the supplier of *baked* bricks that this repository should
     * inherit.
     */
    public BrickRepository(final String namespace, final WetBrickSupplier wetBrickSupplier, @Nullable final BrickSupplier brickSupplier) {
        Preconditions.checkNotNull(Strings.emptyToNull(namespace));
        this.brickNamespace = new BrickNamespace(namespace);
        Preconditions.checkNotNull(wetBrickSupplier);
        this.wetBrickSupplier = wetBrickSupplier;
        // When no inherited supplier is given, NullBrickSupplier is used, so the field is never
        // null.
        this.brickSupplier = Objects.firstNonNull(brickSupplier, NullBrickSupplier.INSTANCE);
    }
    
    public String getNamespace() {
        return brickNamespace.getNamespace();
    }

    /**
     * Returns the supplier of bricks embedded in this repository.
     * @return the supplier of bricks embedded in this repository.
     */
    public WetBrickSupplier getBrickSupplier() {
        return (wetBrickSupplier);
    }
    
    /**
     * Returns the stove used to cook bricks in this repository.
     * @return the stove used to cook bricks in this repository.
     */
    public BrickStove getBrickStove() {
        return brickStove;
    }
    
    /**
     * Returns the warehouse where baked bricks stands.
     * @return the warehouse where baked bricks stands.
     */
    public BrickWarehouse getBrickWarehouse() {
        return brickWarehouse;
    }
    
    /**
     * Checks if a brick id matches the namespace of this repository.
     * @param brickId the id of the *supposed* brick.
     * @return <code>true</code> if the given <code>brickId</code>
     *      matches the namespace of this repository, otherwise <code>false</code>
     */
    protected boolean canContainBrick(String brickId) {
        return (brickNamespace.match(brickId));
    }

    @Override
    public @Nullable Brick getBrick(String brickId) {
        // Ids outside this namespace return null without consulting the wet supplier.
        if (!canContainBrick(brickId)) {
            return (null);
        }
        // Cooked bricks are served from the warehouse until clearWarehouse() runs.
        Brick brick = brickWarehouse.getBrick(brickId);
        if (brick == null) {
            // Wet bricks are keyed by relative id. Stripping the namespace (which includes its
            // trailing separator) turns "org.example.desktop.tech" into "tech".
            final Object wetBrick = wetBrickSupplier.getWetBrick(brickId.substring(getNamespace().length()));
            if (wetBrick != null) {
                brick = brickStove.cookBrick(wetBrick);
            }
        }
        return (brick);
    }

    @Override
    public Brick requireBrick(String brickId) {
        final Brick brick = getBrick(brickId);
        Preconditions.checkNotNull(brick, "brick not found for id = %s", brickId);
        return brick;
    }
    
    /**
     * Forces every brick to be cooked again from the wet supplier on the next lookup, for example
     * after the pond is reloaded.
     */
    public void clearWarehouse() {
        getBrickWarehouse().clearWarehouse();
    }
    
    public BrickNamespace getBrickNamespace() {
        return brickNamespace;
    }
    
    /**
     * Wet ids are relative, so they are prefixed back to absolute form. A single missing brick
     * fails the whole list.
     */
    public List<Brick> getBricks() {
        return Lists.newArrayList(Iterables.transform(getBrickSupplier().getWetBrickIds(), new Function<String, Brick>() {
            @Override
            public Brick apply(String brickId) {
                return requireBrick(getNamespace() + brickId);
            }
        }));
    }

}
