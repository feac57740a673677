/*
 * Checks that a search engine or user agent imported from a JSON array appears in its store's JSON
 * listing and is gone after removal. Each test starts from reset stores through the FreshStores
 * rule.
 */
package cn.zalnevik.search.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.zalnevik.sync.FreshStores;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.useragent.storage.UserAgentStore;

@RunWith(RobolectricTestRunner.class)
public class SearchEngineStoreTest {

    @Rule
    public final FreshStores freshStores = new FreshStores();

    @Test
    public void addedEngineCanBeRemoved() {
        SearchEngineStore store = SearchEngineStore.getInstance();
        store.importEngines("[{\"time\":1,\"string\":\"https://find.example/?q=%s\",\"title\":\"Find\",\"position\":9,\"enabled\":true}]");
        assertTrue(store.getEnginesJson().contains("find.example"));
        // Removal takes a JSON array of the same "string" values given at import, not titles or
        // positions.
        store.removeEngines("[\"https://find.example/?q=%s\"]");
        assertFalse(store.getEnginesJson().contains("find.example"));
    }

    @Test
    public void addedUserAgentCanBeRemoved() {
        UserAgentStore store = UserAgentStore.getInstance();
        store.importAgents("[{\"time\":1,\"string\":\"TestAgent 1.0\",\"title\":\"Test\",\"position\":5,\"enabled\":true}]");
        assertTrue(store.getAgentsJson().contains("TestAgent 1.0"));
        // User agents follow the same rule: they are removed by their string, here the agent text
        // itself.
        store.removeAgents("[\"TestAgent 1.0\"]");
        assertFalse(store.getAgentsJson().contains("TestAgent 1.0"));
    }
}
