// Stand-in for the maker's utility library: a JSON array, written by toString (over org.json).
package org.talend.utils.json;

public class JSONArray {

    final org.json.JSONArray json = new org.json.JSONArray();

    public JSONArray put(final Object value) {
        json.put(value instanceof JSONObject ? ((JSONObject) value).json
                : value instanceof JSONArray ? ((JSONArray) value).json : org.json.JSONObject.wrap(value));
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
