package stat;

import java.io.Serializable;

/**
 * One statistics record: named values that travel in a Bundle.
 */
public interface StatItem extends Serializable {
    void put(String key, String value);
}
