/*
 * Shows a dialog listing every bookmark folder path and reports the one the user taps. The
 * constructor inflates dlg_pick_dir unless a view is passed in, sets it as the content and sizes
 * the container to 85% of the screen width. setFolderPickListener then fills the list from
 * BookmarkDb and wires the click handler, so it must be called before show for the list to have
 * rows. A tap passes the tapped path to the listener and closes the dialog.
 */
package cn.zalnevik.browser.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import cn.zalnevik.ui.adapter.NameListAdapter;
import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.browser.pro.R;

/**
 * 选择一个文件夹
 */
public class FolderPickerDialog extends Dialog {

    private View view;
    private Context context;
    private NameListAdapter adapter;
    private LinearLayout container;
    private ListView listView;

    public FolderPickerDialog(Context context) {
        this(context, 0, null);
    }

    public FolderPickerDialog(Context context, int themeResId, View view) {
        // A theme id of 0 selects the shared common_dialog style, which is what the one-argument
        // constructor relies on.
        super(context, themeResId == 0 ? R.style.common_dialog : themeResId);
        this.view = view;
        this.context = context;
        if (view == null) {
            this.view = View.inflate(context, R.layout.dlg_pick_dir, null);
        }
        this.setContentView(this.view);
        container = (LinearLayout) this.view.findViewById(R.id.dir_container);
        listView = (ListView) this.view.findViewById(R.id.list_view);
        //设置对话框宽度
        container.setLayoutParams(new FrameLayout.LayoutParams((int) (getScreenWidth(context) * 0.85), LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The context is cast to Activity, so a non-Activity context throws ClassCastException here.
     * Example: a 1080 px wide screen gives a 918 px container.
     */
    private int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
    
    public void setFolderPickListener(final OnFolderSelectedListener listener) {
        // The folder list is read once, when this is called; the same list backs both the adapter
        // and the click lookup, so a row position maps straight to its path.
        final List<String> folders = BookmarkDb.getInstance().getFolderPaths();
        adapter = new NameListAdapter(context, folders);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onFolderSelected(folders.get(position));
                FolderPickerDialog.this.dismiss();
            }

        });
    }
    
    /**
     * 选择文件夹的监听器接口
     */
    public interface OnFolderSelectedListener {
    	void onFolderSelected(String folder);
    }
}
