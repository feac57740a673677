/*
 * Saves a book through BookDao and then calls ReaderLauncher, checking from the activity's
 * recorded started intents which screen it opens. Because FreshStores resets the singletons, each
 * test's BookDao writes to that test's own database.
 */
package cn.zalnevik.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.zalnevik.database.BookDao;
import cn.zalnevik.model.BookInfo;
import cn.zalnevik.reader.activity.CatalogActivity;
import cn.zalnevik.reader.activity.TxtReadActivity;

@RunWith(RobolectricTestRunner.class)
public class ReaderLauncherTest {

    @Rule
    public final FreshStores freshStores = new FreshStores();

    @Test
    public void savedTxtBookOpensInTheTxtReader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookInfo book = new BookInfo();
        book.setUrl("file:///sdcard/novel.txt");
        book.setName("Novel");
        book.setType(4);
        BookDao.getInstance().save(book);

        // The book is addressed by the hash code of its URL, and the test expects that same hash
        // back as the "id" extra of the started reader.
        ReaderLauncher.getInstance().openItem(activity, "file:///sdcard/novel.txt".hashCode());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TxtReadActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("file:///sdcard/novel.txt".hashCode(), started.getIntExtra("id", 0));
    }

    @Test
    public void bookAlreadyOnTheShelfIsNotAddedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BookInfo book = new BookInfo();
        book.setUrl("https://novel.example/book/1");
        book.setName("Book");
        book.setType(3);
        BookDao.getInstance().save(book);

        ReaderLauncher.getInstance().openCatalog(activity, "https://novel.example/book/1", "", "B", "", "");
        // getNextStartedActivity also removes the intent it returns, so null here means the
        // already saved URL started nothing, and the next check only sees what the second call
        // starts.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ReaderLauncher.getInstance().openCatalog(activity, "https://novel.example/book/2", "", "B2", "", "");
        assertEquals(CatalogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
