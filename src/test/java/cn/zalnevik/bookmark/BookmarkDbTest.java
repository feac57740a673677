/*
 * Robolectric tests for BookmarkDb. They cover folders, listing, search and deletion, a JSON
 * export read back in, and a bookmark saved from the browser's page-info dialog. FreshStores.reset
 * runs before and after each test, so every test starts from empty stores.
 */
package cn.zalnevik.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import cn.zalnevik.AppLauncher;
import cn.zalnevik.R;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.settings.AppSettings2;
import org.robolectric.shadows.ShadowDialog;
import cn.zalnevik.sync.FreshStores;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.zalnevik.search.ui.SearchItem;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDbTest {

    @Before
    public void freshStores() throws Exception {
        FreshStores.reset();
        // The first start sets the default switches (history suggestions on).
        AppSettings2.getInstance();
    }

    @After
    public void dropStores() throws Exception {
        // Later tests get stores on their own database.
        FreshStores.reset();
    }

    @Test
    public void bookmarksInFoldersAreListedSearchedAndRemoved() {
        BookmarkDb db = BookmarkDb.getInstance();
        // A folder is stored as an entry whose url is meta:bookmark/ plus the folder name. The
        // next line files a bookmark under it using the path /work.
        db.addBookmark("", "meta:bookmark/work", "work", 1L, 1L);
        db.addBookmark("/work", "https://example.com/doc", "Docs", 2L, 2L);
        db.addBookmark("", "https://example.com/news", "News", 3L, 3L);

        assertEquals("/work", db.getFolderPaths().get(1));
        assertEquals(1, db.getBookmarksByParent("/work").size());
        List<SearchItem> found = db.searchBookmarks("Docs");
        assertEquals("https://example.com/doc", found.get(0).url);

        // Deletion takes a JSON array of parent and url pairs, so only the bookmark in /work goes
        // and the root-level one stays.
        db.deleteBookmarksJson("[{\"parent\":\"/work\",\"url\":\"https://example.com/doc\"}]");
        assertFalse(db.hasBookmark("https://example.com/doc"));
        assertTrue(db.hasBookmark("https://example.com/news"));
    }

    @Test
    public void jsonExportImportsBack() {
        BookmarkDb db = BookmarkDb.getInstance();
        db.addBookmark("", "https://example.com/a", "A", 1L, 1L);
        // The export of the root folder is taken while the bookmark still exists; importing it
        // must bring the title back.
        String json = db.exportJsonString("");
        // After addBookmarkPair with the same parent and url, the test expects the bookmark to be
        // gone.
        db.addBookmarkPair("", "https://example.com/a");
        assertFalse(db.hasBookmark("https://example.com/a"));
        db.importBookmarksJson(json);
        assertEquals("A", db.getByUrl("https://example.com/a").title);
    }

    @Test
    public void bookmarkAddedFromThePageIsListed() throws Exception {
        AppSettings2.getInstance().setAgreement(true);
        BrowserActivity browser = (BrowserActivity) AppLauncher.openUrl("https://example.com/saved");
        // showPageInfo opens a dialog; the test fills its name field and confirms it to save the
        // bookmark.
        browser.showPageInfo();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name_edit)).setText("Saved page");
        dialog.findViewById(R.id.shortcut_confirm).performClick();

        BookmarkItem saved = null;
        // The saved bookmark does not show up at once, so the root folder is polled every 20 ms
        // for up to 100 rounds, about 2 seconds. If nothing appears, saved stays null and the next
        // line fails.
        for (int i = 0; i < 100 && saved == null; i++) {
            Thread.sleep(20);
            List<BookmarkItem> root = BookmarkDb.getInstance().getBookmarksByParent("");
            saved = root.isEmpty() ? null : root.get(0);
        }
        assertEquals("https://example.com/saved", saved.url);
        assertEquals("Saved page", saved.title);
    }
}
