// Stand-in for the Firebase client: one node of the database tree, as parsed by org.json.
// Written from this app's callers only. This is not the real client.
package com.firebase.client;

import org.json.JSONObject;

public class DataSnapshot {

    /** A JSONObject, a JSON scalar (Boolean, String, Number) or null for a missing node. */
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    /** The snapshot of a child; a missing key gives a snapshot whose value is null. */
    public DataSnapshot child(String key) {
        if (value instanceof JSONObject) {
            return new DataSnapshot(((JSONObject) value).opt(key));
        }
        return new DataSnapshot(null);
    }

    /** The node's value as the given class, or null when the node is missing. */
    public <T> T getValue(Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        throw new ClassCastException("Node value " + value + " is not a " + type.getName());
    }
}
