package de.lorveria.viewer.common.json;

/**
 * Reads json text one character at a time, with a single character of push back. Input is expected
 * to be complete: reading past its end throws ArrayIndexOutOfBoundsException.
 */
public class JsonTokener {
    /**
     * Characters that end a bare literal; space is not among them, so only surrounding blanks are
     * trimmed.
     */
    private static final String DELIMITERS = ",:]}[{";
    private static final char QUOTE = '"';
    private static final Object NULL_VALUE = null;
    private char current;
    private CharSource source;
    private boolean back;
    private StringBuilder buffer;

    /**
     * Creates a tokener reading from the given source text
     */
    public JsonTokener(String source) {
        buffer = new StringBuilder();
        this.source = new CharSource(source);
        back = false;
        current = 0;
    }

    /**
     * Extracts the next value from the stream
     *
     * @return The next Object of one of the supported types string, boolean, JsonObject, JsonArray or
     * Double
     * @throws Exception To signal parsing errors
     */
    public Object nextValue() throws Exception {
        char c = this.nextClean();
        switch (c) {
            case JsonObject.BEGIN_OBJECT:
                //this is a potential JsonObject
                pushBack();
                return new JsonObject(this);
            case JsonArray.ARRAY_START:
                pushBack();
                return new JsonArray(this);
            case QUOTE:
                return nextString();
        }
        // Anything else is a bare literal starting with the character already read.
        return readLiteral(c);
    }

    /**
     * Reads any non string literal from the source
     *
     * @return A literal String, Boolean or Double, or null
     * @throws Exception To signal parsing errors
     */
    protected Object readLiteral(char next) throws Exception {
        char nextChar = next;
        //since this is a shared buffer, we should clear it before appending to it
        buffer.setLength(0);
        // Stops at a delimiter or a control character; that character is handed back for the
        // caller to read next.
        while (nextChar >= ' ' && !isDelimiter(nextChar)) {
            buffer.append(nextChar);
            nextChar = next();
        }
        pushBack();
        String literal = buffer.toString().trim();
        int len = literal.length();
        // Text in apostrophes becomes a Boolean for 'true' or 'false' in any case; other
        // apostrophe text stays a String, apostrophes included.
        if (len > 0 && literal.charAt(0) == '\'') {
            //test, whether this is a boolean or null
            Object support = asLiteral(literal);
            if (support != null) {
                return support;
            }
            return literal;
        }
        // Bare text must parse as a double, e.g. "12" gives 12.0; true, false, null or other words
        // give null.
        return parseNumber(literal);
    }

    /**
     * Reads a boolean of Null from the literal
     *
     * @param literal The literal to parse, surrounded by apostrophes ''
     * @return A Boolean of Null, if the literal content was 'true', ''false' or 'null'. Otherwise null
     */
    protected Object asLiteral(String literal) {
        if (literal.equalsIgnoreCase("'true'"))
            return Boolean.TRUE;
        else if (literal.equalsIgnoreCase("'false'"))
            return Boolean.FALSE;
        else if (literal.equalsIgnoreCase("'null'"))
            return NULL_VALUE;
        return null;
    }

    /**
     * Tries to parse a literal as  double
     *
     * @param literal The literal to parse
     * @return A Double value, if parsing was successful, otherwise null
     */
    protected Object parseNumber(String literal) {
        try {
            return Double.parseDouble(literal);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Sets this tokener to "push back" mode, so next call to {@link #next()} will return the same character, that was
     * previously read
     */
    public void pushBack() {
        // Only one character is remembered; calling this twice still repeats it only once.
        back = true;
    }

    /**
     * Retrieves the next non blank characterr
     *
     * @return The read character
     * @throws Exception To signal parsing errors
     */
    public char nextClean() throws Exception {
        char c = next();
        // Skips spaces and all control characters, including newlines and tabs.
        while (c <= ' ') {
            c = next();
        }
        return c;
    }

    /**
     * Retrieves next String from the stream, after its opening double quote has been read. The function scans to the
     * next double quote; escapes are not handled
     *
     * @return The string assembled by characters from the source
     * @throws Exception to signal parsing errors
     */
    private String nextString() throws Exception {
        StringBuilder collect = new StringBuilder();
        while (true) {
            char currentChar = next();
            if (currentChar == QUOTE) {
                return collect.toString();
            }

            collect.append(currentChar);
        }
    }

    /**
     * Returns next char or the current one, if we are in pushback mode
     *
     * @return The next character
     * @throws Exception
     */
    private char next() throws Exception {
        if (back) {
            back = false;
            return current;
        }
        current = source.nextChar();
        return current;
    }

    /**
     * Checks, whether given character marks a sepaator in the source input
     *
     * @param c The character to check
     * @return TRue, if this is a delimiter, otherwise false
     */
    private boolean isDelimiter(char c) {
        return DELIMITERS.indexOf(c) != -1;
    }

    /**
     * Get the current index of the source where we currently read characters
     *
     * @return int index
     */
    public int getIndex() {
        // Index of the next unread source character; it does not step back for a pushed-back
        // character.
        return source.index;
    }

    /**
     * from is inclusive, to is exclusive.
     */
    public String sliceSource(int from, int to) {
        return (new String(source.chars, from, to - from));
    }

    private class CharSource {
        int index = 0;
        private char[] chars;

        CharSource(String source) {
            this.chars = source.toCharArray();
        }

        char nextChar() {
            return this.chars[index++];
        }
    }
}
