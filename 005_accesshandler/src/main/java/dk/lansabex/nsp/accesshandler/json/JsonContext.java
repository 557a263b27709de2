/*
 * Tracks where a reader is inside a JSON document as a stack of object, array and key markers.
 * Callers push a marker on entering an object, array or member and pop it on leaving, so the stack
 * mirrors the current nesting. path() joins only the key markers from bottom to top, and matches()
 * compares that string with a given path.
 */
package dk.lansabex.nsp.accesshandler.json;

import java.util.Optional;
import java.util.Stack;
import java.util.stream.Collectors;

/**
 * Context for the current JSON parsing context. This is used to keep track of the current
 * key structure to allow retrieval of a specific value deep down in the JSON object.</p>
 * The context contains a stack of entries, each entry being an Object, an Array, or A key.
 * Note that values are discarded and only keys are stored. This is to avoid holding large
 * parts of the JSON document in memory, as we are not interested in what state the values
 * have.</p>
 * The context provides method to get to know if a specific JSONPath is reached, and the
 * easily providing the path to the current position in the JSON document
 */
public class JsonContext {

    /**
     * One stack marker: OBJECT and ARRAY markers carry no value, while the String constructor
     * always makes a KEY marker.
     */
    public static class Entry {
        private final Type type;
        private final String value;

        public Entry(Type type) {
            this.type = type;
            value = null;
        }

        public Entry(String value) {
            this.type = Type.KEY;
            this.value = value;
        }

        public Type getType() {
            return type;
        }


        public Optional<String> getValue() {
            return Optional.ofNullable(value);
        }

        @Override
        public String toString() {
            // path() relies on this returning the bare key for KEY markers; only OBJECT and ARRAY
            // get the bracketed Type text.
            switch(type) {
                case OBJECT:
                case ARRAY:
                    return type.toString();
                case KEY:
                    return value;
                default:
                    return "";
            }
        }
    }

    public enum Type {
        OBJECT,
        ARRAY,
        KEY;

        @Override
        public String toString() {
            return "[" + super.toString() + "]";
        }
    };

    private final Stack<Entry> context = new Stack<>();
    public JsonContext() {}

    public void pushObject() {
        context.push(new Entry(Type.OBJECT));
    }

    public void pushArray() {
        context.push(new Entry(Type.ARRAY));
    }

    public void pushKey(String key) {
        context.push(new Entry(key));
    }

    /**
     * Both pop() and current() throw EmptyStackException when nothing has been pushed.
     */
    public Entry pop() {
        return context.pop();
    }

    public Entry current() {
        return context.peek();
    }

    /**
     * Exact string equality with path(), so no wildcard or index syntax is understood.
     */
    public boolean matches(String jsonPath) {
        return path().equals(jsonPath);
    }

    /**
     * A Stack streams from bottom to top, so outer keys come first, and array markers add nothing,
     * so every element of an array shares one path: pushObject, pushKey("a"), pushArray,
     * pushObject, pushKey("b") gives "a.b".
     */
    public String path() {
        return context.stream()
                      .filter(e -> e.getType().equals(Type.KEY))
                      .map(String::valueOf)
                      .collect(Collectors.joining("."));
    }


    @Override
    public String toString() {
        return path();
    }
}
