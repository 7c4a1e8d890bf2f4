package stat;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A statistics event: its type, the time it happened (ms) and its values.
 */
public class StatEvent implements StatItem {
    private static final long serialVersionUID = 1L;

    private final String type;
    private final long timestamp;
    private final HashMap<String, String> values = new HashMap<>();

    public StatEvent(String type) {
        this(type, System.currentTimeMillis());
    }

    public StatEvent(String type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSummary() {
        return type + "@" + timestamp;
    }

    /**
     * The values as JSON text; EventStore keeps them in this form.
     */
    public String getDetail() {
        return new JSONObject(values).toString();
    }
}
