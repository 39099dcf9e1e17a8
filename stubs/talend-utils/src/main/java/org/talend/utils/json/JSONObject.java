// Stand-in for the maker's utility library: a JSON object, written by toString (over org.json).
package org.talend.utils.json;

public class JSONObject {

    final org.json.JSONObject json = new org.json.JSONObject();

    /** Strings, numbers, booleans, collections (as arrays), maps and JSON values. */
    public JSONObject put(final String key, final Object value) throws JSONException {
        try {
            json.put(key, value instanceof JSONObject ? ((JSONObject) value).json
                    : value instanceof JSONArray ? ((JSONArray) value).json : org.json.JSONObject.wrap(value));
        } catch (final org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
