/*
 * Dialog that names a page and saves it as a bookmark, a home page entry or a desktop shortcut.
 * Callers build it with a BrowserCallback, then call setData or setBookmarkData, which records the
 * URL, fills the name and checks a radio button. The radio listener sets the current type, looks
 * up an existing bookmark or home item for the URL, picks the bookmark folder and adjusts the
 * hint, folder row and save button. onClick reads that shared state: confirm stores the entry for
 * the chosen type, save acts on the existing entry, and the folder row opens a FolderPickerDialog.
 */
package cn.zalnevik.browser.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.bookmark.BookmarkItem;
import cn.zalnevik.home.HomeItem;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.cache.net.ResourceSaver;
import cn.zalnevik.cache.net.ThumbnailLoader;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.config.PageMode;
import cn.zalnevik.helper.ShortcutHelper;
import cn.zalnevik.util.UrlUtil;

/**
 * 编辑书签、主页或桌面快捷方式的名称
 */
public class ShortcutEditDialog extends Dialog implements View.OnClickListener {

    private String url;
    private Context context;
    private String folder;
    private BookmarkItem bookmark;
    private HomeItem homeItem;

    /**
     * Stays bookmark until the radio listener sets it from the checked button.
     */
    private PageMode type = PageMode.BOOKMARK;
    private LinearLayout container;
    private TextView hintView;
    private EditText nameInput;
    private RadioGroup typeGroup;
    private RadioButton bookmarkRadio;
    private LinearLayout folderLayout;
    private TextView folderView;
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView saveButton;
    private BrowserCallback callback;

    /**
     * Private; the public constructor passes theme 0 and no view, so it gets common_dialog and the
     * dlg_shortcut_set layout.
     */
    private ShortcutEditDialog(Context context, int themeResId, View view) {
        super(context, themeResId == 0 ? R.style.common_dialog : themeResId);
        if (view == null) {
            view = View.inflate(context, R.layout.dlg_shortcut_set, null);
        }
        this.context = context;
        this.setContentView(view);
        container = (LinearLayout) view.findViewById(R.id.shortcut_container);
        hintView = (TextView) view.findViewById(R.id.edit_hint);
        nameInput = (EditText) view.findViewById(R.id.name_edit);
        typeGroup = (RadioGroup) view.findViewById(R.id.type_group);
        bookmarkRadio = (RadioButton) view.findViewById(R.id.rb_bookmark);
        folderLayout = (LinearLayout) view.findViewById(R.id.ll_folder);
        folderView = (TextView) view.findViewById(R.id.choose_folder);
        cancelButton = (TextView) view.findViewById(R.id.shortcut_cancel);
        confirmButton = (TextView) view.findViewById(R.id.shortcut_confirm);
        saveButton = (TextView) view.findViewById(R.id.shortcut_save);
        //设置对话框宽度
        container.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenWidth(context) * 0.85), LinearLayout.LayoutParams.WRAP_CONTENT));
        folderView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        //监听radio
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The lookups below use url, so setData must have set it before a button is
                // checked.
                boolean showSaveButton = false;
                int typeNameId = 0;
                switch (checkedId) {
                    case R.id.rb_home_page:
                        type = PageMode.HOME;
                        typeNameId = R.string.home_page;
                        // A null homeItem means the URL is not a home entry yet; it is passed as
                        // is to the thumbnail loader on confirm.
                        homeItem = HomeManager.getInstance().findByUrl(url);
                        if (homeItem == null) {
                            showSaveButton = true;
                        }
                        break;
                    case R.id.rb_desktop:
                        type = PageMode.DESKTOP;
                        typeNameId = R.string.shortcut;
                        showSaveButton = true;
                        break;
                    case R.id.rb_bookmark:
                        type = PageMode.BOOKMARK;
                        typeNameId = R.string.bookmark;
                        bookmark = BookmarkDb.getInstance().getByUrl(url);
                        if (bookmark == null) {
                            showSaveButton = true;
                        }
                        // A new bookmark goes into the folder currently open in BookmarkDb, an
                        // existing one keeps its own parent; bookmark is non-null on the second
                        // branch because showSaveButton is false only when it was found.
                        folder = showSaveButton ? BookmarkDb.getInstance().getCurrentParent() : bookmark.parent;
                        folderView.setText(BookmarkDb.getInstance().getFolderLabel(folder));
                        break;
                    default:
                        showSaveButton = true;
                        break;
                }
                int hintId;
                if (showSaveButton) {
                    hintId = R.string.edit_hint;
                } else {
                    hintId = R.string.edit_exist_hint;
                }
                // The hint is a format string with one slot for the type name, e.g. edit_hint
                // filled with the bookmark label; new and existing entries use different hint
                // texts.
                hintView.setText(String.format(context.getString(hintId), context.getString(typeNameId)));
                boolean showFolder = type == PageMode.BOOKMARK;
                int visibility = showFolder ? View.VISIBLE : View.GONE;
                folderLayout.setVisibility(visibility);
                // The save button is visible only when an existing bookmark or home item was
                // found, and never for desktop shortcuts. That is what lets the save branch in
                // onClick read bookmark.parent.
                saveButton.setVisibility(showSaveButton ? View.GONE : View.VISIBLE);
            }
        });
    }

    public ShortcutEditDialog(Context context, BrowserCallback callback) {
        this(context, 0, null);
        this.callback = callback;
    }

    /**
     * Casts the context to Activity, so the dialog must be built from an Activity. The width times
     * 0.85 sizes the container, e.g. 1080 px gives 918 px.
     */
    private static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
    
    public void setData(PageMode type, String url, String title) {
        // Bookmark-meta URLs are handled as home page entries instead of plain bookmarks.
        if (type == PageMode.BOOKMARK && UrlUtil.isBookmarkMetaPrefix(url)) {
            type = PageMode.HOME;
        }
        // Hiding the bookmark option keeps the user from switching a non-bookmark edit into
        // bookmark mode.
        if (type != PageMode.BOOKMARK) {
            bookmarkRadio.setVisibility(View.GONE);
        }
        this.url = url;
        nameInput.setText(title);
        int checkId = 0;
        switch (type) {
            case BOOKMARK:
                checkId = R.id.rb_bookmark;
                break;
            case DESKTOP:
                checkId = R.id.rb_desktop;
                break;
            case HOME:
                checkId = R.id.rb_home_page;
                break;
        }
        // Checking the button fires the radio listener, which does the lookups; RadioGroup skips
        // the callback when that id is already checked, so a second setData with the same type
        // does not rerun them for the new URL.
        typeGroup.check(checkId);
    }
    
    public void setBookmarkData(String url, String title) {
        setData(PageMode.BOOKMARK, url, title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shortcut_cancel:
                break;
            // Only reachable when an existing entry was found. A bookmark is passed to
            // addBookmarkPair with its parent folder, a home page URL is removed from HomeManager,
            // and a desktop type does nothing before the dialog closes.
            case R.id.shortcut_save:
                switch (type) {
                    case BOOKMARK:
                        BookmarkDb.getInstance().addBookmarkPair(bookmark.parent, url);
                        break;
                    case HOME:
                        HomeManager.getInstance().remove(url);
                        break;
                }
                break;
            case R.id.shortcut_confirm:
                String name = nameInput.getText().toString();
                // An empty name keeps the dialog open with nothing saved.
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                switch (type) {
                    case BOOKMARK:
                        // Uses folder as last set by the radio listener or the folder picker, and
                        // the existing bookmark, which is null for a new one.
                        new ResourceSaver(context).saveResource(folder, url, name, bookmark);
                        break;
                    case HOME:
                        new ThumbnailLoader(context, callback).loadIcon(url, name, "", homeItem);
                        break;
                    case DESKTOP:
                        new ShortcutHelper().addDesktopShortcut(context, url, name);
                        break;
                }
                break;
            // The picker opens on top of this dialog; the chosen path replaces folder and its
            // label, and returning here keeps this dialog open.
            case R.id.choose_folder:
                FolderPickerDialog dialog = new FolderPickerDialog(context);
                dialog.setFolderPickListener(new FolderPickerDialog.OnFolderSelectedListener() {
                    @Override
                    public void onFolderSelected(String folder) {
                        ShortcutEditDialog.this.folder = folder;
                        folderView.setText(BookmarkDb.getInstance().getFolderLabel(ShortcutEditDialog.this.folder));
                    }
                });
                dialog.show();
                return;
            default:
                return;
        }
        // Reached by cancel, by save and by a confirm with a non-empty name.
        this.dismiss();
    }
}
