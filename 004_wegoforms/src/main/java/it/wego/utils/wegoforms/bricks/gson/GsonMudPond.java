/*
 * Loads wet bricks from a JSON array of records into the pond's store. Each record's primitive
 * fields, plus those of its nested attributes object, become one flat map keyed by name. Records
 * in a components array are loaded recursively, with containerId set to the enclosing record's id.
 * Loading runs in the constructor and closes the stream afterwards. reload clears the store and
 * reads a new stream, and is allowed only for reloadable ponds.
 */
package it.wego.utils.wegoforms.bricks.gson;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import it.wego.utils.wegoforms.bricks.mudpond.MudPond;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.tika.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A <code>MudPond</code> implementation loading its wet bricks
 * from a JSON array of records.
 */
public class GsonMudPond extends MudPond {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Supplier<InputStream> inputStreamSupplier;
    private final boolean reloadable;

    /**
     * Loads at once, so the supplier must yield a readable stream during construction.
     */
    public GsonMudPond(Supplier<InputStream> inputStreamSupplier, boolean reloadable) {
        this.inputStreamSupplier = inputStreamSupplier;
        this.reloadable = reloadable;
        load();
    }
    
    /**
     * Not reloadable: the single stream is closed by the first load, so it could not be read
     * again.
     */
    public GsonMudPond(InputStream inputStream) {
        this(Suppliers.ofInstance(inputStream), false);
    }
    
    /**
     * Each load tries the paths in order and uses the first resource found, e.g. with only the
     * second path present, that one is read; if none resolves, Iterables.find throws.
     */
    public GsonMudPond(final Class clazz, final String... paths) {
        this(new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return (Iterables.find(Iterables.transform(Arrays.asList(paths), new Function<String, InputStream>() {
                    @Override
                    public InputStream apply(String path) {
                        return clazz.getResourceAsStream(path);
                    }
                }), Predicates.notNull()));
            }
        }, true);
    }
    
    public boolean isReloadable() {
        return reloadable;
    }
    
    public void reload() {
        // Fails with IllegalArgumentException for a pond built from one stream.
        Preconditions.checkArgument(isReloadable());
        clearWetBricks();
        load();
    }
    
    /**
     * Load the pond data from the current input stream.
     */
    private void load() {
        final InputStream inputStream = inputStreamSupplier.get();
        try {
            final JsonParser jsonParser = new JsonParser();
            // The root must be a JSON array, or getAsJsonArray throws IllegalStateException;
            // top-level records get no containerId.
            final JsonElement jsonElement = jsonParser.parse(new InputStreamReader(inputStream, Charsets.UTF_8));
            loadRecords(jsonElement.getAsJsonArray(), null);
        } finally {
            // Runs even when parsing fails.
            IOUtils.closeQuietly(inputStream);
        }
    }
    
    private void loadRecords(JsonArray jsonArray, @Nullable String containerId) {
        for (JsonElement record : jsonArray) {
            try {
                // A non-object element fails here; the record is logged and the exception
                // rethrown, aborting the rest of the load.
                loadRecord(record.getAsJsonObject(), containerId);
            } catch (RuntimeException ex) {
                logger.error("error loading record = {}", record);
                logger.error("error loading record", ex);
                throw ex;
            }
        }
    }
    
    /**
     * Structural keys kept out of the value map; id is put back explicitly as a string.
     */
    private static final Set<String> excludedAttributes = Collections.unmodifiableSet(Sets.newHashSet("attributes", "id", "components"));
    
    private void loadRecord(JsonObject record, @Nullable String containerId) {
        final Map<String, Object> map = Maps.newHashMap();
        Iterable<Map.Entry<String, JsonElement>> attributes = record.entrySet();
        final JsonElement attrs = record.get("attributes");
        if (attrs != null && !attrs.isJsonNull()) {
            // Nested attributes come after top-level fields, so on a duplicate key the nested
            // value wins: {"label":"A","attributes":{"label":"B"}} gives label B.
            attributes = Iterables.concat(attributes, attrs.getAsJsonObject().entrySet());
        }
        // A record with no id throws NullPointerException here; an empty id fails the next check.
        String id = record.get("id").getAsString();
        Preconditions.checkNotNull(Strings.emptyToNull(id));
        for (Map.Entry<String, JsonElement> entry : attributes) {
            // Nulls, objects and arrays are skipped; only primitives become values.
            if (!entry.getValue().isJsonNull() && entry.getValue().isJsonPrimitive()) {
                if (!excludedAttributes.contains(entry.getKey())) {
                    final JsonPrimitive jsonPrimitive = entry.getValue().getAsJsonPrimitive();
                    final Object value;
                    if (jsonPrimitive.isBoolean()) {
                        value = jsonPrimitive.getAsBoolean();
                    } else if (jsonPrimitive.isNumber()) {
                        // Kept as a Number; the repository's stove converts it through its text to
                        // the target property type.
                        value = jsonPrimitive.getAsNumber();
                    } else {
                        value = jsonPrimitive.getAsString();
                    }
                    map.put(entry.getKey(), value);
                }
            }
        }
        // Placed after the loop so the string form of id is what gets stored.
        map.put("id", id);
        // The nesting container overrides any containerId written in the record itself.
        if (containerId != null) {
            map.put("containerId", containerId);
        }
        // load this record...
        putWetBrick(id, map);
        // ...and load sub-records as well
        final JsonElement components = record.get("components");
        if (components != null && !components.isJsonNull()) {
            // Children are stored after their parent, each pointing to this record's id as
            // container.
            loadRecords(components.getAsJsonArray(), id);
        }
    }

}
