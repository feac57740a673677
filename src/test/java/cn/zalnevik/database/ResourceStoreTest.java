package cn.zalnevik.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.zalnevik.model3.BookInfo;
import cn.zalnevik.model3.HistoryItem;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.PathBuilder;
import cn.zalnevik.util.StreamUtils;

@RunWith(RobolectricTestRunner.class)
public class ResourceStoreTest {

    /**
     * As a JUnit rule, FreshStores runs around every test in this class.
     */
    @Rule
    public final FreshStores freshStores = new FreshStores();

    /**
     * AES/ECB with PKCS5 padding, keyed by the UTF-8 bytes of key, so key must be 16, 24 or 32
     * bytes long. The ciphertext is Base64-encoded and prefixed with $$.
     */
    private static String sealed(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return "$$" + Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void webAppScriptRuleRunsItsEncryptedResourceOnMatchingPages() throws Exception {
        // The rule and resource stores load their tables on threads of their own when first used;
        // let those finish before the rule is added, as the app does long before any page loads.
        java.util.Set<Thread> running = Thread.getAllStackTraces().keySet();
        JsRuleDao.getInstance();
        ResourceStore.getInstance();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads whose class name lies in JsRuleDao's package are joined, each for
            // up to 10 seconds.
            if (!running.contains(thread) && thread.getClass().getName().startsWith(JsRuleDao.class.getPackage().getName())) {
                thread.join(10000);
            }
        }
        String scriptUrl = "https://example.com/app.js";
        // Registers scriptUrl as a stored resource; its body is written next at the path
        // PathBuilder gives for that URL.
        ResourceStore.getInstance().save(new BookInfo(90, 77, scriptUrl, "app.js", "application/javascript", "utf-8", true));
        String secret = "abcdefghabcdefgh";
        // The file holds the script sealed under secret, followed by secret sealed under a fixed
        // 16-character key. The store has to unseal both parts to return the script below.
        FileUtils.writeTextFile(PathBuilder.buildPath(scriptUrl),
                sealed("window.rule=1;", secret) + sealed(secret, "1970010119700101"));
        JsRuleDao.getInstance().saveRule(new HistoryItem(91, 77, "example.com", "https://example.com/*", scriptUrl, "app", "", 0, true));

        // The matching page gets the script as a start script and nothing as an end script, while
        // a page on another host gets nothing.
        assertEquals("window.rule=1;", JsRuleDao.getInstance().getStartScripts("https://example.com/news"));
        assertEquals("", JsRuleDao.getInstance().getEndScripts("https://example.com/news"));
        assertEquals("", JsRuleDao.getInstance().getStartScripts("https://example.org/"));
        // Saved again as disabled, the rule stops running.
        JsRuleDao.getInstance().saveRule(new HistoryItem(91, 77, "example.com", "https://example.com/*", scriptUrl, "app", "", 0, false));
        assertEquals("", JsRuleDao.getInstance().getStartScripts("https://example.com/news"));
    }

    @Test
    public void bundledAssetsAndResourcesAreServedUnderMetaUrls() {
        // open2 returns a result whose stream carries the bundled html.json; the test only checks
        // that it mentions regex.
        String rules = StreamUtils.readTextLines(ResourceStore.getInstance().open2("file:///meta/assets/html.json").stream);
        assertTrue(rules, rules.contains("regex"));
        assertNotNull(ResourceStore.getInstance().open2("file:///meta/res/drawable/search.png"));
    }
}
