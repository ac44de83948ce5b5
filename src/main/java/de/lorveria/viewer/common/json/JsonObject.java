package de.lorveria.viewer.common.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A json object kept in a HashMap, so key order from the source is not preserved on output. A
 * later duplicate key replaces the earlier one.
 */
public class JsonObject {
    public static final char BEGIN_OBJECT = '{';
    private static final char PAIR_SEPARATOR = ',';
    private static final char KEY_VALUE_SEPARATOR = ':';
    private static final char END_OBJECT = '}';

    private final Map<String, Object> map;

    /**
     * Default constructor, to initialize with an empty map with an initial capacity of 5
     */
    public JsonObject() {
        map = new HashMap<>(5);
    }

    /**
     * Constructor to read from a source text representation of a json object
     *
     * @param source To read from (starts with '{' and ends with '}'
     * @throws Exception To signal json format errors
     */
    public JsonObject(String source) throws Exception {
        this(new JsonTokener(source));
    }

    /**
     * Constructor to read from a JsonTokener
     *
     * @param tokener To use for tokenizing
     * @throws Exception To signal json format errors
     */
    public JsonObject(JsonTokener tokener) throws Exception {
        this.map = new HashMap<String, Object>(5);
        // Expects '{' first; "{}" and a comma directly before '}' both end the object. Each pair
        // needs ':' between key and value.
        if (tokener.nextClean() != BEGIN_OBJECT) {
            throw new Exception("Missing '{' in JSONObject.");
        }
        Object end = null;
        do {
            switch (tokener.nextClean()) {
                case END_OBJECT:
                    return;
                default:
                    tokener.pushBack();
                    // The key is read as a value: a quoted key gives its text, and a bare number
                    // gives the Double's text, e.g. 7 becomes "7.0".
                    Object key = tokener.nextValue();
                    String name = key == null ? null : key.toString();

                    if (name == null) {
                        throw new Exception("Missing name in JSONObject.");
                    }

                    if (tokener.nextClean() != KEY_VALUE_SEPARATOR) {
                        throw new Exception("Missing ':' in JSONObject.");
                    }

                    // Index just past ':', so the raw slice keeps any whitespace before the value.
                    int from = tokener.getIndex();
                    end = tokener.nextValue();

                    // "coordinatesX" is kept as its raw source text
                    if (!"coordinatesX".equalsIgnoreCase(name)) {
                        this.putValue(name, end);
                    } else {
                        // The name match ignores case; for an array or object value the slice ends
                        // right after its closing bracket.
                        this.putValue(name, tokener.sliceSource(from, tokener.getIndex()));
                    }

                    switch (tokener.nextClean()) {
                        case PAIR_SEPARATOR:
                            break;    // nothing
                        case END_OBJECT:
                            return;    // finished
                        default:
                            throw new Exception("Missing '}' or ',' in JSONObject.");
                    }
            }

        } while (true);
    }

    /**
     * Produces a string representation of the underlying map
     *
     * @return String representation of the map content
     */
    @Override
    public String toString() {
        final StringBuffer builder = new StringBuffer();
        builder.append("JSONObject: ");
        // Entries appear in HashMap order, one per line.
        map.keySet().forEach(key -> {
            builder.append(key).append(':').append(map.get(key)).append("\n");
        });
        return builder.toString();
    }

    /**
     * Get value of the node identified by  the given name
     *
     * @param name To find  node by
     * @return The found node's value
     */
    public Object getValue(String name) {
        return map.get(name);
    }

    /**
     * Get key list available for this node
     *
     * @return List of keys available
     */
    public Set<String> keys() {
        return map.keySet();
    }

    /**
     * Put value into map. If a node with that name exists, it will be replaced by the new value
     *
     * @param key   The key to include
     * @param value The value to include
     * @return Old value, that would have been held at the position
     */
    public Object putValue(String key, Object value) {
        return map.put(key, value);
    }

    /**
     * Remove  a single node identified by its key
     *
     * @param key To find and remove
     */
    public Object removeValue(String key) {
        return map.remove(key);
    }

    public String toJsonString() {
        return writeIndented(0);
    }

    /**
     * Writes an indented string representation of the JsonObject
     *
     * @param indent The number of tabstops to add
     * @return The string
     */
    String writeIndented(int indent) {
        // Package-private; toJsonString writes from indent 0. Nested objects and arrays start on a
        // new line two tabs deeper.
        StringBuffer builder = new StringBuffer();
        for (int i = 0; i < indent; i++) {
            builder.append("\t");
        }
        builder.append(BEGIN_OBJECT);
        builder.append("\n");
        boolean first = true;
        for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
            if (!first) {
                builder.append(PAIR_SEPARATOR);
                builder.append("\n");
            }
            String key = iterator.next();
            for (int i = 0; i < indent + 1; i++) {
                builder.append("\t");
            }
            builder.append("\"" + key + "\"");
            builder.append(KEY_VALUE_SEPARATOR);
            Object value = map.get(key);
            if (value == null) {
                // Null is written as 'null' in apostrophes, not as bare null.
                builder.append("'null'");
            } else if (value instanceof Double) {
                builder.append((Double) value);
            } else if (value instanceof Integer) {
                builder.append((Integer) value);
            } else if (value instanceof JsonObject) {
                builder.append("\n");
                builder.append(((JsonObject) value).writeIndented(indent + 2));
            } else if (value instanceof JsonArray) {
                builder.append("\n");
                builder.append(((JsonArray) value).writeIndented(indent + 2));
            } else if (value instanceof String) {
                // Strings are written between quotes without escaping.
                builder.append("\"" + (String) value + "\"");
            } else if (value instanceof Boolean) {
                builder.append("'");
                // Booleans go out as 'true' or 'false', which JsonTokener.asLiteral reads back as
                // Boolean.
                builder.append(value);
                builder.append("'");
            } else {
                // An unsupported value writes nothing after the ':', though the key is already
                // written.
                System.out.println("Writing type '" + map.get(key).getClass() + "' not yet supported (key is: '" + key + "')");
            }
            first = false;
        }
        builder.append("\n");
        for (int i = 0; i < indent; i++) {
            builder.append("\t");
        }
        builder.append(END_OBJECT);
        return builder.toString();
    }


}
