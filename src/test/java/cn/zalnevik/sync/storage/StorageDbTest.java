/*
 * Checks that StorageDb files each value under the host of the address it is given, so any page or
 * scheme of that host reads it back, and that with a null host saving false removes a boolean key
 * instead of storing it.
 */
package cn.zalnevik.sync.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.zalnevik.sync.FreshStores;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageDbTest {

    @Rule
    public final FreshStores freshStores = new FreshStores();

    @Test
    public void valuesAreKeptPerHostWhateverPageOfItIsGiven() {
        StorageDb db = StorageDb.getInstance();
        db.saveValue("https://example.com/page1", "visited", "yes");
        assertEquals("yes", db.readValue("http://example.com/other", "visited"));
        assertEquals("example.com", db.queryAll().get(0).host);
        assertNull(db.readValue("https://example.org/", "visited"));
        // Deletion and hasValue take the bare host, as stored in the rows returned by queryAll,
        // not a full URL.
        db.deleteValue("example.com", "visited");
        assertFalse(db.hasValue("example.com", "visited"));
    }

    @Test
    public void falseBooleanRemovesTheKey() {
        StorageDb db = StorageDb.getInstance();
        db.saveBoolean(null, "guide_shortcut", true);
        assertEquals("true", db.getValue(null, "guide_shortcut"));
        db.saveBoolean(null, "guide_shortcut", false);
        assertFalse(db.hasValue(null, "guide_shortcut"));
    }
}
