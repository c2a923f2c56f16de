/*
 * Turns ordered key/value maps and lists into JSON text by string building, and parses a JSON
 * array back into a list of JsonSerializable objects. String values are quoted and escaped, while
 * entries flagged as objects are inserted as raw JSON. Array elements rely on each element's own
 * toJson, and parsing passes each element's text to JsonSerializable.fromJson.
 */
package at.privatra.sdk.token;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;

final class BCTokenJsonUtil {

    /**
     * Keys keep the map's insertion order. For "a" mapped to entry "x" and "b" mapped to entry
     * "[1]" flagged as an object, the result is {"a":"x","b":[1]}.
     */
    protected static String toJsonObject(LinkedHashMap<String, BCJsonEntry> map) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        boolean first = true;
        for (Map.Entry<String, BCJsonEntry> entry : map.entrySet()) {
            if (first) {
                first = false;
            } else {
                builder.append(",");
            }
            builder.append("\"");
            builder.append(escapeJson(entry.getKey()));
            builder.append("\":");
            BCJsonEntry value = entry.getValue();
            if (!value.isObject()) {
                builder.append("\"");
            }
            // Object values are not escaped, so they must already be valid JSON; a null object
            // value is appended as the literal null.
            builder.append(value.isObject() ? value.getValue() : escapeJson(value.getValue()));
            if (!value.isObject()) {
                builder.append("\"");
            }
        }
        builder.append("}");
        return builder.toString();
    }

    protected static <T extends JsonSerializable> String toJsonArray(LinkedList<T> list) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        boolean first = true;
        for (T element : list) {
            if (first) {
                first = false;
            } else {
                builder.append(",");
            }
            builder.append(element.toJson());
        }
        builder.append("]");
        return builder.toString();
    }

    protected static <T extends JsonSerializable> LinkedList<T> fromJsonArray(Class<T> clazz, String string) throws BCTokenJsonException {
        try {
            LinkedList<T> list = new LinkedList<>();
            JSONArray array = new JSONArray(string);
            for (int i = 0; i < array.length(); i++) {
                // Each element is turned back into JSON text and parsed on its own.
                list.add(JsonSerializable.fromJson(clazz, array.get(i).toString()));
            }
            return list;
        } catch (Exception ex) {
            // Any failure, whether from JSONArray or from an element, is wrapped in this one
            // exception type with the cause attached.
            throw new BCTokenJsonException("Failed to parse json array.", ex);
        }
    }

    private static String escapeJson(String s) {
        // String.valueOf turns a null into the text "null", so a null key or string value is
        // written as the quoted string "null".
        String str = String.valueOf(s);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Pairs a value with a flag telling toJsonObject whether to quote and escape it as a string or
     * insert it as raw JSON.
     */
    protected static class BCJsonEntry {

        private String value;
        private boolean isObject;

        /**
         * The one-argument form always makes a string value.
         */
        protected BCJsonEntry(String value) {
            this.value = value;
            this.isObject = false;
        }

        protected BCJsonEntry(String value, boolean isObject) {
            this.value = value;
            this.isObject = isObject;
        }

        public String getValue() {
            return value;
        }

        public boolean isObject() {
            return isObject;
        }
    }

}
