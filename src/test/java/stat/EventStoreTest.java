/*
 * Checks that EventStore's readLast returns the most recently written event, which is still there
 * after the store is closed and a new one is opened on the same Context, and that clear leaves
 * nothing to read.
 */
package stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventStoreTest {

    @Test
    public void theLastHeartbeatOutlivesTheStoreUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        EventStore store = new EventStore(context);
        // A fresh store must start empty, so nothing left by an earlier run can pass for a written
        // event.
        assertNull(store.readLast());
        StatEvent older = new StatEvent("hearbeat", 1000L);
        older.put("user_id", "u1");
        store.write(older);
        StatEvent last = new StatEvent("hearbeat", 2000L);
        last.put("user_id", "u2");
        store.write(last);
        store.close();

        // A new instance on the same Context shows the event was kept outside the closed object.
        EventStore reopened = new EventStore(context);
        StatEvent read = reopened.readLast();
        assertEquals("hearbeat", read.getType());
        // Timestamp 2000 rather than 1000 shows the second write, not the first, is the one read
        // back.
        assertEquals(2000L, read.getTimestamp());
        assertEquals("u2", read.get("user_id"));
        reopened.clear();
        assertNull(reopened.readLast());
        reopened.close();
    }
}
