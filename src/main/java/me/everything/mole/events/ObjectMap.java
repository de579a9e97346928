/*
 * A plain HashMap of attributes. getObject's cast is unchecked, so reading a value back as the
 * wrong type throws ClassCastException where the caller assigns it.
 */
package me.everything.mole.events;

import java.util.HashMap;

/**
 * Attribute map of an event. The generic accessors let callers read a value back as the type
 * they stored without a cast of their own.
 */
public class ObjectMap extends HashMap<String, Object> {

    public <T> void setObject(String key, T value) {
        put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getObject(String key) {
        return (T) get(key);
    }
}
