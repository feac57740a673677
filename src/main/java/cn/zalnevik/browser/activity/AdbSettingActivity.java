/*
 * Shows the ad-block settings page: rule totals, switches for blocking and its toast, links to the
 * sources screen, and a list of rule groups built from all rules in AdRuleDb. Groups are keyed by
 * each rule's type or host, depending on groupMode, which starts from the stored mode and is
 * flipped and saved by toggleGroupMode. Tapping a group opens AdbRuleActivity with the matching
 * key and value. Deleting a group removes it through AdBlockRules.removeUrlRule, and adding a rule
 * rebuilds the groups. Rule changes end with refreshCache.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.adapter.NamedItemAdapter;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.adblock.AdBlockSettings;
import cn.zalnevik.adblock.AdRule;
import cn.zalnevik.adblock.AdRuleDb;
import cn.zalnevik.model.AdbHostStat;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvIvView;
import cn.zalnevik.view.setting.TvSwView;
import cn.zalnevik.view.setting.TvTvView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告屏蔽设置
 */
public class AdbSettingActivity extends BaseViewActivity {
    private LinearLayout rootLayout;

    private TvTvView ruleCountItem;
    private TvTvView statsItem;

    private TvSwView rulesSwitch;
    private TvSwView sourceSwitch;

    private TvIvView srcItem;
    private TvIvView reportItem;
    private TvIvView updateItem;

    private ListView hostList;
    private NamedItemAdapter hostAdapter;

    private List<AdbHostStat> hostStats;
    /**
     * hostCount and sourceCount are read once, when the activity object is built. The stats row
     * and the stats dialog therefore do not follow rules added or deleted later on this screen.
     */
    private int hostCount = AdBlockRules.getInstance().getRuleCount();
    private int sourceCount = AdBlockRules.getInstance().getSelectorCount();
    /**
     * Any stored mode other than "type", including null, starts the screen in host grouping. The
     * resulting string is also the key passed to removeUrlRule and to AdbRuleActivity.
     */
    private String groupMode = isTypeMode(AdBlockSettings.getInstance().getMode()) ? "type" : "host";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_setting);

        initViews();
        initSettings();
        initList();
    }

    public void initViews() {
        this.rootLayout = (LinearLayout) findViewById(R.id.ll_ad_root);
        this.barView = (BarView) findViewById(R.id.v_bar);

        this.ruleCountItem = (TvTvView) findViewById(R.id.tt_rule_count);
        this.statsItem = (TvTvView) findViewById(R.id.tt_stats);

        this.rulesSwitch = (TvSwView) findViewById(R.id.tsb_rules);
        this.sourceSwitch = (TvSwView) findViewById(R.id.tsb_source);

        this.srcItem = (TvIvView) findViewById(R.id.ti_src);
        this.reportItem = (TvIvView) findViewById(R.id.ti_report);
        this.updateItem = (TvIvView) findViewById(R.id.ti_update);

        this.hostList = (ListView) findViewById(R.id.lv_ad_hosts);
    }

    /**
     * Builds one AdbHostStat per distinct type or host, counting its rules and keeping the newest
     * time. For example, rules (a.com, 5), (a.com, 9) and (b.com, 7) give a.com with count 2 and
     * time 9, then b.com with count 1 and time 7, in that order.
     */
    public List<AdbHostStat> loadHostStats() {
        final boolean typeMode = isTypeMode(groupMode);
        Map<String, AdbHostStat> hostMap = new HashMap<>();
        List<AdRule> entries = AdRuleDb.getInstance().getAllRules();

        for (AdRule entry : entries) {
            // A rule whose type or host is null is grouped under the null key, which HashMap
            // accepts.
            String host = typeMode ? entry.type : entry.host;
            long time = entry.time;
            if (hostMap.containsKey(host)) {
                AdbHostStat stat = hostMap.get(host);
                stat.count++;
                if (time > stat.lastTime) {
                    stat.lastTime = time;
                }
            } else {
                hostMap.put(host, new AdbHostStat(host, 1, time));
            }
        }

        List<AdbHostStat> list = new ArrayList<>();

        for (Map.Entry<String, AdbHostStat> entry : hostMap.entrySet()) {
            list.add(entry.getValue());
        }

        // Sorts newest first by lastTime. The comparator compares values instead of subtracting
        // them, so large long values cannot overflow. Groups with equal times keep the HashMap
        // iteration order, which has no fixed order.
        Collections.sort(list, new Comparator<AdbHostStat>() {
            @Override
            public int compare(AdbHostStat o1, AdbHostStat o2) {
                if (o1.lastTime > o2.lastTime) {
                    return -1;
                } else if (o1.lastTime == o2.lastTime) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        return list;
    }

    public void initList() {
        // The adapter shares this list, so deleteHost can remove a row in place and just notify
        // the adapter.
        hostStats = loadHostStats();
        hostAdapter = new NamedItemAdapter(this, hostStats);
        // The adapter receives the same type messages that AdbRuleActivity passes to its rule
        // adapter.
        hostAdapter.setAliases(AdBlockRules.getInstance().getTypeMessages());
        hostAdapter.setClickListener(new NamedItemAdapter.NamedItemClickListener() {
            @Override
            public void click(View v) {
                // The delete control's row index comes from its view tag, read as an int.
                int position = (int) v.getTag();
                deleteHost(position);
            }
        });
        hostList.setAdapter(hostAdapter);
        hostList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openHostRules(position);
            }
        });
    }

    public void initSettings() {
        // divider
        rootLayout.setDividerDrawable(ResourceUtil.getBackgroundDrawable());

        // toolbar
        setToolbarTitle(R.string.label_adb_settings);
        barView.setFourthClick(R.drawable.k_more, new BarView.FourthClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(view);
            }
        });

        // rule count
        ruleCountItem.setText(R.string.text_rule_count);
        // The count shown here comes from AdBlockSettings.getCount, a different source from the
        // total in the stats row below.
        ruleCountItem.setValue(getString(R.string.label_count, AdBlockSettings.getInstance().getCount()));

        // show stats
        statsItem.setText(R.string.text_stats);
        // Shows the sum of rules and selectors; for example, 1200 rules and 300 selectors show
        // 1500.
        int total = hostCount + sourceCount;
        statsItem.setValue(getString(R.string.label_stats, total));
        statsItem.setListener(new TvTvView.TextClickListener() {
            @Override
            public void onClick(View view) {
                showStats();
            }
        });

        // ad block
        rulesSwitch.setTitleAndChecked(R.string.title_adb, AdBlockSettings.getInstance().isEnabled());
        rulesSwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                // Both switches write straight to AdBlockSettings and do not call refreshCache.
                AdBlockSettings.getInstance().setEnabled(isChecked);
            }
        });

        // toast
        sourceSwitch.setTitleAndChecked(R.string.title_adb_toast, AdBlockSettings.getInstance().isToastEnabled());
        sourceSwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                AdBlockSettings.getInstance().setToastEnabled(isChecked);
            }
        });

        // ad source
        srcItem.setLabel(R.string.item_adb_src);
        srcItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.openActivity(AdbSettingActivity.this, AdbSrcActivity.class);
            }
        });

        // report
        reportItem.setLabel(R.string.item_adb_report);
        reportItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.openShowActivity(AdbSettingActivity.this,
                        "http://site.example/browser/adblock/report");
            }
        });

        // group mode
        updateItem.setIconAndLabel(R.string.dialog_message_adb_sort, R.drawable.a_blue_circle);
        updateItem.setListener(new TvIvView.ImageClickListener() {
            @Override
            public void onClick(View view) {
                toggleGroupMode();
            }
        });
    }

    private void deleteHost(int position) {
        // Asks AdBlockRules to remove the rules stored under groupMode and this group's name, then
        // drops the row at the same index from the shared list.
        AdBlockRules.getInstance().removeUrlRule(groupMode, hostStats.get(position).host);
        hostStats.remove(position);
        hostAdapter.notifyDataSetChanged();
        refreshCache();
    }

    private void showMoreMenu(View view) {
        OptionPopup menu = new OptionPopup(this);
        menu.setColorsFromResource(R.array.adb_menu_colors);
        menu.setItemsFromThemeResource(R.array.adb_menu);
        menu.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        showAddDialog();
                        break;
                    case 1:
                        // help
                        IntentUtil.openShowActivity(AdbSettingActivity.this,
                                "http://site.example/browser/help/adb.html");
                        break;
                }
            }
        });
        menu.showAsDropDown(view);
    }

    private void openHostRules(int position) {
        Intent it = new Intent(this, AdbRuleActivity.class);
        // Maps groupMode back to "type" or "host", so the rule screen queries AdRuleDb by the same
        // field the groups were built from.
        it.putExtra("key", isTypeMode(groupMode) ? "type" : "host");
        it.putExtra("value", hostStats.get(position).host);
        startActivity(it);
    }

    private boolean isTypeMode(String mode) {
        // The literal is the receiver, so a null mode is simply not type mode.
        return "type".equals(mode);
    }

    private void showAddDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.dialog_adb_add_rule_title);
        dialog.setHint(R.string.dialog_adb_add_rule_message);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                String newRule = dialog.getInputText();
                if (TextUtils.isEmpty(newRule)) {
                    return;
                }
                // The groups are rebuilt from the database afterwards, because the new rule may
                // join an existing group or start a new one.
                AdBlockRules.getInstance().addRuleSimple(newRule);
                reloadHosts();
                refreshCache();
            }
        });
        dialog.show();
    }

    private void toggleGroupMode() {
        // Flips between the two modes and stores the choice through setMode, which the groupMode
        // field reads at start, then regroups. refreshCache is not called here, since no rule
        // changed.
        groupMode = isTypeMode(groupMode) ? "host" : "type";
        AdBlockSettings.getInstance().setMode(groupMode);
        hostStats = loadHostStats();
        hostAdapter.setItems(hostStats);
    }

    private void reloadHosts() {
        // loadHostStats returns a new list, so it is handed to the adapter with setItems.
        hostStats = loadHostStats();
        hostAdapter.setItems(hostStats);
    }

    private void showStats() {
        // Uses the counts read when the activity was built, one per line.
        String first = getString(R.string.label_rules, hostCount);
        String second = getString(R.string.label_selectors, sourceCount);
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.dialog_title_tips);
        dialog.setDetail(first + "\n" + second);
        dialog.show();
    }

    private void refreshCache() {
        ActionState.getInstance().markSeven();
    }
}
