/*
 * Groups every StorageDb record by host or by keyword, as set by mode, and lists the groups newest
 * first with a record count for each. The mode comes from the intent's "key" extra, and the bar's
 * fourth button switches it and reloads the list. Tapping a row opens StorageListActivity filtered
 * by the mode and the group name. The adapter's click deletes every record in that group through
 * deleteByKey. onCreate runs initViews, initTitle and then initData.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.adapter.NamedItemAdapter;
import cn.zalnevik.sync.config.AppConfig;
import cn.zalnevik.model.AdbHostStat;
import cn.zalnevik.model.Record;
import cn.zalnevik.sync.storage.StorageDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网页存储内容
 * 
 */
public class StorageSettingActivity extends BaseViewActivity {
    private ListView listView;
    private List<AdbHostStat> displayItems;
    private NamedItemAdapter adapter;
    /**
     * Either "host" or "keyword". initData overwrites this default with the intent extra.
     */
    private String mode = "host";

    private void removeItem(int position) {
        // The group name is kept in the host field even when grouping by keyword, so it matches
        // whichever column mode names.
        StorageDb.getInstance().deleteByKey(mode, displayItems.get(position).host);

        displayItems.remove(position);
        adapter.notifyDataSetChanged();
    }

    private void openStorageList(int position) {
        Intent intent = new Intent(this, StorageListActivity.class);
        intent.putExtra("key", mode);
        intent.putExtra("value", displayItems.get(position).host);
        startActivity(intent);
    }

    private void toggleMode() {
        if ("host".equals(mode)) {
            mode = "keyword";
        } else {
            mode = "host";
        }

        // Builds a fresh list and hands it to the adapter. Later deletes and opens then use
        // positions in the new list.
        displayItems = loadItems();
        adapter.setItems(displayItems);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_setting);
        initViews();
        initTitle();
        initData();
    }

	public void initViews() {
        barView = findViewById(R.id.storage_setting_bar);
        listView = findViewById(R.id.storage_setting_list);
	}

	public List<AdbHostStat> loadItems() {
        boolean isHostMode = "host".equals(mode);
        HashMap<String, AdbHostStat> hostHashMap = new HashMap<>();
        AdbHostStat adbHostStat;
        List<Record> records = StorageDb.getInstance().queryAll();
        // When the console is enabled, every record is shown. Otherwise some records are hidden by
        // the check below.
        boolean isSuperUser = AppConfig.getInstance().isConsoleEnabled();

        String host;
        String key;
        long time;
        for (Record item : records) {
            key = item.keyword;
            // && binds tighter than ||, so a record is skipped only when the console is off and
            // its keyword is "visited" or starts with "guide" in any case. For example,
            // "GuideShown" is skipped.
            if (!isSuperUser && "visited".equals(key) || !isSuperUser && key.toLowerCase().startsWith("guide")) {
                continue;
            }
            // The grouping key is the record's host in host mode and its keyword in keyword mode.
            host = isHostMode ? item.host : key;
            time = item.time;
            adbHostStat = hostHashMap.get(host);
            // Existing groups count the record and keep the latest time. For example, (a.com, 5),
            // (a.com, 9) and (b.com, 7) give a.com count 2 with time 9 and b.com count 1 with time
            // 7.
            if (adbHostStat != null) {
                adbHostStat.count++;
                if (time > adbHostStat.lastTime) {
                    adbHostStat.lastTime = time;
                }
            } else {
                hostHashMap.put(host, new AdbHostStat(host, 1, time));
            }
        }

        List<AdbHostStat> result = new ArrayList<>();
        for (Map.Entry<String, AdbHostStat> en : hostHashMap.entrySet()) {
            result.add(en.getValue());
        }
        Collections.sort(result, new Comparator<AdbHostStat>() {
            @Override
            public int compare(AdbHostStat o1, AdbHostStat o2) {
                // The arguments are swapped to sort by descending time, so a.com (9) comes before
                // b.com (7). Collections.sort is stable, so ties keep the map's iteration order.
                return Long.compare(o2.lastTime, o1.lastTime);
            }
        });

        return result;
	}

	public void initData() {
	    Intent intent = getIntent();
	    // SettingActivity sends "keyword" here, so that entry point starts grouped by keyword.
	    mode = intent.getStringExtra("key");
        displayItems = loadItems();
        adapter = new NamedItemAdapter(this, displayItems);
        // StorageDb defaults are passed to the adapter as aliases for the group names.
        adapter.setAliases(StorageDb.getInstance().getDefaults());
        adapter.setClickListener(new NamedItemAdapter.NamedItemClickListener() {
            @Override
            public void click(View v) {
                int position = (Integer) v.getTag();
                removeItem(position);
            }
        });
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openStorageList(position);
            }
        });
	}

	public void initTitle() {
        setToolbarTitle(R.string.pref_web_storage);
        // The fourth bar button switches the grouping mode and reloads the list.
        barView.setFourthClick(R.drawable.bar_mode, new cn.zalnevik.view.setting.BarView.FourthClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode();
            }
        });
	}

}
