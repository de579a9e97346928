/*
 * Gives every event a non-null source and a lazily created map of named attributes, which
 * subclasses fill in their constructors and read back through typed getters. toString prints the
 * class name, the source and each attribute pair for logging.
 */
package unnamed;

import java.util.Map;

import me.everything.mole.events.ObjectMap;

/**
 * A base class for events with a source and optional attributes.
 */
public class EventBase {

    private ObjectMap attributes;
    private Object source;

    public EventBase (Object source) {
        if (source == null) {
            throw new IllegalArgumentException("Event source cannot be null");
        }
        this.source = source;
    }

    @Override
    public String toString () {
        StringBuilder attributesString = new StringBuilder(128);
        if (attributes != null) {
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                // Each pair ends with a comma, so a single attribute prints as ('k' = 'v'),.
                attributesString.append("('" + e.getKey() + "' = '" + e.getValue() + "'),");
            }
        } else {
            attributesString.append("null");
        }
        return getClass().getName() + "[source=" + source + ", attributes=" + attributesString.toString() + "]";
    }

    /**
     * Creates the map on first use, so an event that never sets an attribute never allocates one.
     */
    protected <T> void setAttribute(String key, T data) {
        if (attributes == null) {
            attributes = new ObjectMap();
        }
        attributes.setObject(key, data);
    }

    protected <T> T getAttribute(String key) {
        // Returns null both when no attribute was ever set and when the key is absent.
        return ((attributes == null) || (attributes.getObject(key) == null)) ? null : attributes.<T>getObject(key);
    }

}
