/*
 * Opens saved books and new online catalogs in the reader screens. openItem looks a book up by id
 * and routes it by type to a reader activity. openCatalog builds a new web book from a page URL
 * and passes it serialized to CatalogActivity; it refuses a book already stored under the same id.
 */
package cn.zalnevik.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.zalnevik.model.BookInfo;
import cn.zalnevik.reader.activity.CatalogActivity;
import cn.zalnevik.reader.activity.TxtReadActivity;
import cn.zalnevik.reader.activity.WebReadActivity;
import cn.zalnevik.database.BookDao;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlUtil;

import java.util.ArrayList;

public class ReaderLauncher {

    private static ReaderLauncher instance;

    public static ReaderLauncher getInstance() {
        if (instance == null) {
            synchronized (ReaderLauncher.class) {
                if (instance == null) {
                    instance = new ReaderLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * Type 3 opens the web reader and type 4 the text reader, each given the id as "id". Any other
     * type returns silently, while an unknown id shows a toast.
     */
    public void openItem(Context context, int index) {
        BookInfo info = BookDao.getInstance().getById(index);
        if (info == null) {
            ToastUtil.showCustomToast2(context, 2131821422);
            return;
        }
        Class cls = null;
        int type = info.getType();
        switch (type) {
            case 3:
                cls = WebReadActivity.class;
                break;
            case 4:
                cls = TxtReadActivity.class;
                break;
        }
        if (cls == null) {
            return;
        }
        Intent intent = new Intent(context, cls);
        intent.putExtra("id", index);
        context.startActivity(intent);
    }

    public void openCatalog(Context context, String rawUrl, String name, String author,
                            String bookImage, String catalogHtml) {
        String url = UrlUtil.stripCustomPrefix(rawUrl);
        // The book id is the hashCode of the URL with its prefix stripped. Two URLs that differ
        // only in that prefix therefore map to the same book and trigger the already-stored toast.
        int id = url.hashCode();
        BookInfo info = BookDao.getInstance().getById(id);
        if (info != null) {
            ToastUtil.showCustomToast2(context, 2131821421);
            return;
        }
        // Catalog HTML longer than 400000 characters is dropped instead of being put into the
        // intent, so CatalogActivity receives null.
        if (catalogHtml != null && catalogHtml.length() > 400000) {
            catalogHtml = null;
        }
        BookInfo book = new BookInfo();
        book.setSourceId(id);
        // Type 3 matches the web reader route in openItem. The chapter list starts empty, and the
        // first page to load is the catalog URL itself.
        book.setType(3);
        book.setUrl(url);
        book.setName(name);
        book.setAuthor(author);
        book.setCoverUrl(bookImage);
        book.setChapters(new ArrayList<>());
        book.setCatalogHtml(catalogHtml);
        book.setNextPageUrl(url);
        book.setFinished(false);
        Intent mIntent = new Intent(context, CatalogActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("key", book);
        mIntent.putExtras(mBundle);
        context.startActivity(mIntent);
    }

}
