package de.lorveria.viewer.common.json;

import java.util.ArrayList;

/**
 * Models a single json array
 */
public class JsonArray {
    private static final char ARRAY_END = ']';
    public static final char ARRAY_START = '[';

    private static final char ELEMENT_SEPARATOR = ',';
    private final ArrayList<Object> values;

    /**
     * Default constructor
     */
    public JsonArray() {
        values = new ArrayList<>(2);
    }

    /**
     * Constructor to read directly from string
     *
     * @param source The text source
     * @throws Exception To signal errors
     */
    public JsonArray(String source) throws Exception {
        this(new JsonTokener(source));
    }

    /**
     * Constructor to read from tokens
     *
     * @param x The tokener that provides elements for this array
     * @throws Exception To signal errors
     */
    public JsonArray(JsonTokener x) throws Exception {
        // Expects '[' first; "[]" gives an empty array, and after each value only ',' or ']' may
        // follow. Running out of input before ']' ends in an ArrayIndexOutOfBoundsException from
        // the tokener.
        values = new ArrayList<>(2);
        if (x.nextClean() != ARRAY_START) {
            throw new Exception("Missing " + ARRAY_START + " in JSONArray.");
        }

        if (x.nextClean() == ARRAY_END) {
            return;
        }
        // The character read while checking for ']' belongs to the first value, so it is handed
        // back to the tokener.
        x.pushBack();
        do {
            values.add(x.nextValue());
            switch (x.nextClean()) {
                case ELEMENT_SEPARATOR:
                    // nothing
                    break;
                case ARRAY_END:
                    // finished
                    return;
                default:
                    throw new Exception("Missing a " + ELEMENT_SEPARATOR + " or " + ARRAY_END + " in JSONArray.");
            }
        } while (true);
    }

    /**
     * Get the array's values
     *
     * @return ArrayList with values
     */
    public ArrayList getValues() {
        return values;
    }

    /**
     * Get a single value at certain index
     *
     * @param i The index
     * @return The value
     */
    public Object getValue(int i) {
        return values.get(i);
    }

    public int size() {
        return values.size();
    }


    /**
     * Writes an indented representation of the array
     *
     * @param indent The number of indentation tabstops
     * @return The json representation of this array object
     */
    public String writeIndented(int indent) {
        // Strings are written between quotes without escaping, and numbers as Java prints them,
        // e.g. 256.0 for a Double.
        StringBuffer builder = new StringBuffer();
        for (int i = 0; i < indent; i++) {
            builder.append("\t");
        }
        builder.append(ARRAY_START);
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (value == null) {
                builder.append("null");
            } else if (value instanceof String) {
                builder.append("\"" + value + "\"");
            } else if (value instanceof JsonObject) {
                builder.append("\n");
                builder.append(((JsonObject) value).writeIndented(indent + 1));
            } else if (value instanceof Double) {
                builder.append(value);
            } else if (value instanceof Integer) {
                builder.append(value);
            } else if (value instanceof JsonArray) {
                builder.append("\n");
                builder.append(((JsonArray) value).writeIndented(indent + 2));
            } else if (value instanceof Boolean) {
                // Booleans are written in apostrophes, 'true' or 'false', the form JsonTokener
                // reads back as Boolean.
                builder.append("'");
                builder.append(value);
                builder.append("'");
            } else {
                // An unsupported value writes nothing, but the following separator is still added.
                System.out.println("Writing type '" + value.getClass() + "' not yet supported");
            }
            if (i < values.size() - 1) {
                builder.append(ELEMENT_SEPARATOR);
            }
        }
        builder.append(ARRAY_END);
        return builder.toString();
    }

}
