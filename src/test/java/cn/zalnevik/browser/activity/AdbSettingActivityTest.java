/*
 * Robolectric tests for the ad-block settings screen and the per-group rule screen. They cover the
 * master switch, adding a rule from the bar's menu, listing rules grouped by host or by type, and
 * editing, disabling, enabling and deleting a rule. Each test starts from FreshStores.reset and a
 * fresh AppSettings2. Dialogs and popups are driven through DialogDriver, using menu rows by
 * index.
 */
package cn.zalnevik.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.adblock.AdBlockSettings;
import cn.zalnevik.adblock.AdRule;
import cn.zalnevik.adblock.AdRuleDb;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.FreshStores;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.view.dialog.DialogDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdbSettingActivityTest {

    @Before
    public void setUp() throws Exception {
        FreshStores.reset();
        AppSettings2.getInstance();
        // Reading takeSeven here clears whatever setup left behind, so a later takeSeven that
        // returns true reflects this test's own change.
        ActionState.getInstance().takeSeven();
    }

    @Test
    public void masterSwitchTurnsBlockingOff() {
        // setup runs create, start and resume, so the views exist before they are clicked.
        AdbSettingActivity activity = Robolectric.buildActivity(AdbSettingActivity.class).setup().get();
        boolean enabled = AdBlockSettings.getInstance().isEnabled();
        // The switch sits inside the included tsb_rules layout; clicking it must flip isEnabled
        // from whichever value it started at.
        activity.findViewById(R.id.tsb_rules).findViewById(R.id.sw_tv_sw).performClick();
        assertEquals(!enabled, AdBlockSettings.getInstance().isEnabled());
    }

    /** The bar's more menu adds a rule; its group is listed and opens the group's rules. */
    @Test
    public void ruleAddedFromTheMenuIsGroupedAndOpens() {
        AdbSettingActivity activity = Robolectric.buildActivity(AdbSettingActivity.class).setup().get();
        // iv_fourth inside v_bar opens the more menu. Its row 0 is checked by its text as the
        // add-rule entry before it is tapped.
        activity.findViewById(R.id.v_bar).findViewById(R.id.iv_fourth).performClick();
        PopupWindow menu = DialogDriver.latestPopup();
        assertEquals(activity.getString(R.string.adb_menu_add_rule), DialogDriver.rowText(menu.getContentView(), 0).toString());
        DialogDriver.tapRow(menu.getContentView(), 0);

        Dialog dialog = DialogDriver.latest();
        DialogDriver.inputs(dialog).get(0).setText("||ads.example^");
        // Confirming the dialog stores the rule in AdRuleDb along with the host field that the
        // group list uses.
        DialogDriver.tapOk(dialog);

        List<AdRule> rules = AdRuleDb.getInstance().getAllRules();
        assertEquals(1, rules.size());
        assertEquals("||ads.example^", rules.get(0).rule);
        // takeSeven returns true after the add, which shows the change set that state.
        assertTrue(ActionState.getInstance().takeSeven());

        ListView groups = activity.findViewById(R.id.lv_ad_hosts);
        assertEquals(1, groups.getAdapter().getCount());
        // Tapping the only group starts AdbRuleActivity with the group's host as the value extra,
        // the same host the stored rule carries.
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdbRuleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(rules.get(0).host, next.getStringExtra("value"));
    }

    @Test
    public void ruleOfAGroupIsEditedAndTheGroupCleared() {
        AdBlockRules.getInstance().addRuleSimple("||ads.example^");
        String host = AdRuleDb.getInstance().getAllRules().get(0).host;
        // AdbRuleActivity reads key as the grouping (host here, type in another test) and value as
        // the group to list.
        Intent intent = new Intent().putExtra("key", "host").putExtra("value", host);
        AdbRuleActivity activity = Robolectric.buildActivity(AdbRuleActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lv_adb_rule);
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog edit = DialogDriver.latest();
        assertEquals("||ads.example^", DialogDriver.inputs(edit).get(0).getText().toString());
        // Editing replaces the rule rather than adding one: the text changes and the count stays
        // at 1.
        DialogDriver.inputs(edit).get(0).setText("||ads.example^$image");
        DialogDriver.tapOk(edit);
        assertEquals("||ads.example^$image", AdRuleDb.getInstance().getAllRules().get(0).rule);
        assertEquals(1, AdRuleDb.getInstance().getAllRules().size());

        activity.findViewById(R.id.v_rule_bar).findViewById(R.id.iv_fourth).performClick();
        // Row 1 of the rule bar's menu clears the group, and both the store and the list adapter
        // must end empty.
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 1);
        assertEquals(0, AdRuleDb.getInstance().getAllRules().size());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The stats row shows rules plus selectors and its dialog each count; the mode icon regroups by type. */
    @Test
    public void statsAndGroupsByType() {
        // Two network rules and one element-hiding rule. The expected counts are read back from
        // AdBlockRules, so the test does not depend on how it counts them.
        AdBlockRules.getInstance().addRuleSimple("||a.example^");
        AdBlockRules.getInstance().addRuleSimple("||b.example^");
        AdBlockRules.getInstance().addRuleSimple("a.example##.ad-box");
        int rules = AdBlockRules.getInstance().getRuleCount();
        int selectors = AdBlockRules.getInstance().getSelectorCount();
        AdbSettingActivity activity = Robolectric.buildActivity(AdbSettingActivity.class).setup().get();
        android.widget.TextView stats = activity.findViewById(R.id.tt_stats).findViewById(R.id.tv_tv_tv);
        // The stats row shows the sum of rules and selectors, and its dialog shows each count on
        // its own line.
        assertEquals(activity.getString(R.string.label_stats, rules + selectors), stats.getText().toString());
        stats.performClick();
        assertTrue(DialogDriver.shows(DialogDriver.latest(), activity.getString(R.string.label_rules, rules)
                + "\n" + activity.getString(R.string.label_selectors, selectors)));

        ListView groups = activity.findViewById(R.id.lv_ad_hosts);
        // By host, the three rules fall into two groups.
        assertEquals(2, groups.getAdapter().getCount());
        // The iv_tv_iv icon inside ti_update switches the mode to type. The rules then form the
        // url-intercepted and css-selector groups, again two rows.
        activity.findViewById(R.id.ti_update).findViewById(R.id.iv_tv_iv).performClick();
        assertEquals("type", AdBlockSettings.getInstance().getMode());
        assertEquals(2, groups.getAdapter().getCount());
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("type", next.getStringExtra("key"));
        // The test does not fix the group order, so the first row may be either type.
        assertTrue(next.getStringExtra("value").equals("url-intercepted") || next.getStringExtra("value").equals("css-selector"));
    }

    /** In a group a rule is added from the bar, disabled and enabled from its row menu, and deleted. */
    @Test
    public void ruleOfAGroupIsAddedDisabledEnabledAndDeleted() {
        AdBlockRules.getInstance().addRuleSimple("||ads.example^");
        String host = AdRuleDb.getInstance().getAllRules().get(0).host;
        Intent intent = new Intent().putExtra("key", "host").putExtra("value", host);
        AdbRuleActivity activity = Robolectric.buildActivity(AdbRuleActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.lv_adb_rule);
        // Row 0 of the bar menu adds a rule to this group, so the list grows from one row to two.
        activity.findViewById(R.id.v_rule_bar).findViewById(R.id.iv_fourth).performClick();
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 0);
        Dialog add = DialogDriver.latest();
        DialogDriver.inputs(add).get(0).setText("||ads.example/pop.js");
        DialogDriver.tapOk(add);
        assertEquals(2, list.getAdapter().getCount());

        // The long-press listener is called directly. Row 2 of its popup disables the first rule,
        // leaving one of the two enabled.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        DialogDriver.tapRow(DialogDriver.latestPopup().getContentView(), 2);
        String first = ((AdRule) list.getAdapter().getItem(0)).rule;
        assertEquals(1, AdRuleDb.getInstance().getEnabledRules().size());
        assertTrue(!AdRuleDb.getInstance().getEnabledRules().contains(first));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        PopupWindow menu = DialogDriver.latestPopup();
        // For a disabled rule the same row 2 reads as the enable entry, and tapping it brings the
        // enabled count back to 2.
        assertEquals(activity.getString(R.string.adb_rule_enable), DialogDriver.rowText(menu.getContentView(), 2).toString());
        DialogDriver.tapRow(menu.getContentView(), 2);
        assertEquals(2, AdRuleDb.getInstance().getEnabledRules().size());

        // The row's rule_record_action view deletes that rule from both the store and the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.rule_record_action).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, AdRuleDb.getInstance().getAllRules().size());
        assertTrue(ActionState.getInstance().takeSeven());
    }
}
