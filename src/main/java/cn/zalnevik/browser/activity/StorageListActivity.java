/*
 * Lists the StorageDb records whose column, named by the "key" extra, equals the "value" extra.
 * Both host settings and the grouped storage screen open it this way. Tapping an item's control
 * deletes that record from the database and from the list. onCreate runs initViews, initTitle and
 * then initData.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.adapter.RecordAdapter;
import cn.zalnevik.model.Record;
import cn.zalnevik.sync.storage.StorageDb;

import java.util.List;

/**
 * 网页存储内容
 * 
 */
public class StorageListActivity extends BaseViewActivity {
    protected ListView listView;
    private List<Record> storageItems;
    private RecordAdapter adapter;

    /**
     * The record is deleted by its host and keyword, then removed at the same position from the
     * list given to the adapter. notifyDataSetChanged redraws the rows so they match.
     */
    private void removeItem(int position) {
        Record item = storageItems.get(position);
        StorageDb.getInstance().deleteValue(item.host, item.keyword);

        storageItems.remove(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_list);
        initViews();
        initTitle();
        initData();
    }

	public void initViews() {
        barView = findViewById(R.id.storage_list_bar);
        listView = findViewById(R.id.storage_list_view);
	}

	public void initData() {
	    Intent intent = getIntent();
        String key = intent.getStringExtra("key");
	    String value = intent.getStringExtra("value");

        storageItems = StorageDb.getInstance().queryByColumn(key, value);
        adapter = new RecordAdapter(this, storageItems, StorageDb.getInstance().getDefaults());
        adapter.setClickListener(new RecordAdapter.RecordClickListener() {
            @Override
            public void click(View v) {
                // The row position is read from the clicked view's tag and must still index
                // storageItems.
                int position = (Integer) v.getTag();
                removeItem(position);
            }
        });
        listView.setAdapter(adapter);
	}

	public void initTitle() {
        setToolbarTitle(R.string.history_id_storage);
	}

}
