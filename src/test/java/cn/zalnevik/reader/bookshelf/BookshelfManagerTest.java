/*
 * Runs one imported TXT file through the bookshelf's life cycle. The test writes a small UTF-8
 * text file into a temporary folder, imports it by its file URL, and reads the shelf back as JSON.
 * It then renames the book and finally removes it. Stores are reset before each test, so the
 * singleton shelf starts empty and the single-entry checks hold.
 */
package cn.zalnevik.reader.bookshelf;

import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.model2.Book;
import cn.zalnevik.sync.FreshStores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BookshelfManagerTest {
    @Before
    public void freshStores() throws Exception {
        // Without this reset, books imported by an earlier test would stay on the singleton shelf,
        // and the length check of 1 below would fail.
        FreshStores.reset();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void importedTxtIsListedRenamedAndRemoved() throws Exception {
        File txt = folder.newFile("海边.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            out.write("第一章 潮水\n浪花。\n".getBytes("UTF-8"));
        }
        String url = "file://" + txt.getPath();
        BookshelfManager shelf = BookshelfManager.getInstance();
        shelf.importBookJson(new JSONObject().put("url", url).put("name", "海边.txt").put("type", "TXT").toString());

        JSONArray books = new JSONArray(shelf.getBookshelfJson());
        assertEquals(1, books.length());
        JSONObject book = books.getJSONObject(0);
        assertEquals(url, book.getString("url"));
        assertEquals("海边.txt", book.getString("name"));
        assertEquals("TXT", book.getString("type"));
        assertEquals(txt.length(), book.getLong("length"));

        // renaming a TXT renames its file and re-keys the book, and its catalog, by the new path
        Book chapter = new Book();
        // The key runs from offset 0 to the file's byte length, so this one chapter covers the
        // whole file.
        chapter.setKey("0," + txt.length());
        chapter.setTitle("第一章 潮水");
        // The catalog is stored under the hash of the old URL. The lastUpdate check below expects
        // this chapter's title to still be found after the rename re-keys the book.
        CatalogDao.getInstance().replaceAll(url.hashCode(), Collections.singletonList(chapter));
        shelf.updateBookName(url, "TXT", "海.txt");
        File renamed = new File(txt.getParent(), "海.txt");
        assertTrue(renamed.exists());
        String newUrl = "file://" + renamed.getPath();
        assertEquals(newUrl, new JSONArray(shelf.getBookshelfJson()).getJSONObject(0).getString("url"));
        assertEquals("第一章 潮水", new JSONArray(shelf.getBookshelfJson()).getJSONObject(0).optString("lastUpdate"));

        shelf.removeBook(newUrl, "TXT");
        assertEquals(0, new JSONArray(shelf.getBookshelfJson()).length());
    }
}
