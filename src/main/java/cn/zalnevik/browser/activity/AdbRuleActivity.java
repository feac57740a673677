/*
 * Lists the ad-block rules of one group, chosen by the "key" and "value" intent extras, and lets
 * the user edit, toggle, delete, add or clear them. initList queries AdRuleDb with that pair, and
 * the adapter works on the same rules list. Changes made in place, such as toggle and delete, only
 * need notifyDataSetChanged, while edits and additions re-query the database through reloadRules.
 * Each change is written to AdBlockRules and followed by refreshCache. ruleKey and ruleValue are
 * kept so that reloading and clearing act on the group the screen was opened for.
 */
package cn.zalnevik.browser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.ui.adapter.HistoryAdapter;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.adblock.AdRule;
import cn.zalnevik.adblock.AdRuleDb;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.setting.BarView;

import java.util.List;

/**
 * 广告规则管理
 */
public class AdbRuleActivity extends BaseViewActivity {
    protected ListView ruleList;

    /**
     * Rows shown by ruleAdapter. The list is changed in place by toggle and delete, and replaced
     * by reloadRules.
     */
    private List<AdRule> rules;
    private HistoryAdapter ruleAdapter;

    /**
     * Group filter taken from the intent. The same pair is reused by reloadRules and clearRules.
     */
    private String ruleKey;
    private String ruleValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_rule_list);

        // initViews must come first, because initBar and initList use barView and ruleList, which
        // stay null until it runs.
        initViews();
        initBar();
        initList();
    }

    public void initViews() {
        this.barView = (BarView) findViewById(R.id.v_rule_bar);
        this.ruleList = (ListView) findViewById(R.id.lv_adb_rule);
    }

    public void initList() {
        Intent it = getIntent();
        ruleKey = it.getStringExtra("key");
        ruleValue = it.getStringExtra("value");
        // Without both extras the method stops here. rules and ruleAdapter stay null and the list
        // stays empty, which is why clearRules checks both for null.
        if (null == ruleKey || null == ruleValue) {
            return;
        }

        rules = AdRuleDb.getInstance().queryByField(ruleKey, ruleValue);

        ruleAdapter = new HistoryAdapter(this, rules, AdBlockRules.getInstance().getTypeMessages());
        ruleAdapter.setClickListener(new HistoryAdapter.ItemClickListener() {
            @Override
            public void click(View v) {
                // The adapter's delete control carries its row index as the view tag, which is
                // read back here as an int.
                int position = (int) v.getTag();
                deleteRule(position);
            }
        });
        ruleList.setAdapter(ruleAdapter);

        ruleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // rules.get(position) works because the adapter shows this same list, so list
                // positions and row positions match.
                showEditDialog(rules.get(position));
            }
        });

        ruleList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showRuleMenu(view, position);
                // Returning true consumes the long press, so a plain item click does not also
                // fire.
                return true;
            }
        });
    }

    public void initBar() {
        setToolbarTitle(R.string.ii_advanced_rules);
        barView.setFourthClick(R.drawable.k_more, new BarView.FourthClickListener() {
            @Override
            public void onClick(View view) {
                showMoreMenu(view);
            }
        });
    }

    private void showMoreMenu(View view) {
        OptionPopup menu = new OptionPopup(this);
        menu.setColorsFromResource(R.array.adb_rule_menu_colors);
        menu.setItemsFromThemeResource(R.array.adb_rule_menu);
        menu.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        showAddDialog();
                        break;
                    case 1:
                        clearRules();
                        break;
                }
            }
        });
        menu.showAsDropDown(view);
    }

    private void showRuleMenu(View view, int position) {
        final AdRule rule = rules.get(position);
        OptionPopup menu = new OptionPopup(this);
        int arrayId = R.array.adb_rule_item_menu;
        // Disabled rules get the variant menu array. Items are handled by position below (0 edit,
        // 1 toast only, 2 toggle), so both arrays need that order.
        if (!rule.enabled) {
            arrayId = R.array.adb_rule_item_menu_enable;
        }
        menu.setItemsFromThemeResource(arrayId);
        menu.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case 0:
                        showEditDialog(rule);
                        break;
                    case 1:
                        ToastUtil.showShortToast("该功能尚未开放");
                        break;
                    case 2:
                        toggleRule(rule);
                        break;
                }
            }
        });
        menu.showNearView(view);
    }

    private void showEditDialog(AdRule rule) {
        // Captured before the dialog opens, so the confirm handler can detect unchanged input and
        // still knows which text to remove.
        final String oldRule = rule.rule;
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.dialog_adb_add_rule_title);
        dialog.setMessage(R.string.dialog_adb_add_rule_message);
        dialog.setInputText(oldRule);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                String newRule = dialog.getInputText();
                // Empty input or unchanged text does nothing, so confirming without an edit leaves
                // the store untouched.
                if (TextUtils.isEmpty(newRule) || oldRule.equals(newRule)) {
                    return;
                }
                // An edit removes the old text and then adds the new one. The list is then
                // re-queried with ruleKey and ruleValue, so it shows whatever the database now
                // holds for this group.
                AdBlockRules.getInstance().removeRuleSimple(oldRule);
                AdBlockRules.getInstance().addRuleSimple(newRule);
                reloadRules();
                refreshCache();
            }
        });
        dialog.show();
    }

    private void toggleRule(AdRule rule) {
        // The rule object is shared with the list, so flipping it here is what the row shows after
        // notifyDataSetChanged. addRule stores the rule text together with the new state.
        rule.enabled = !rule.enabled;
        AdBlockRules.getInstance().addRule(rule.rule, rule.enabled);
        ruleAdapter.notifyDataSetChanged();
        refreshCache();
    }

    private void deleteRule(int position) {
        AdRule rule = rules.get(position);
        // The rule is removed from AdBlockRules before the local list, while position still points
        // at it.
        AdBlockRules.getInstance().removeRuleSimple(rule.rule);
        rules.remove(position);
        ruleAdapter.notifyDataSetChanged();
        refreshCache();
    }

    private void showAddDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.dialog_adb_add_rule_title);
        dialog.setHint(R.string.dialog_adb_add_rule_message);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                String newRule = dialog.getInputText();
                if (!TextUtils.isEmpty(newRule)) {
                    AdBlockRules.getInstance().addRuleSimple(newRule);
                    reloadRules();
                    refreshCache();
                }
            }
        });
        dialog.show();
    }

    private void clearRules() {
        // Removes the whole group, using the same key and value the screen was opened with.
        AdBlockRules.getInstance().removeUrlRule(ruleKey, ruleValue);
        // rules and the adapter are null when initList returned early for missing extras.
        if (rules != null) {
            rules.clear();
        }
        if (ruleAdapter != null) {
            ruleAdapter.notifyDataSetChanged();
        }
        refreshCache();
    }

    private void reloadRules() {
        // This replaces the list object, so the adapter must be handed the new list through
        // setItems; notifyDataSetChanged alone would keep showing the old list.
        rules = AdRuleDb.getInstance().queryByField(ruleKey, ruleValue);
        ruleAdapter.setItems(rules);
    }

    private void refreshCache() {
        ActionState.getInstance().markSeven();
    }
}
