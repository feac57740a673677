/*
 * Supplies the two customizable shortcut groups, type 1 and type 2, from MenuDao, falling back to
 * built-in defaults when a group has no stored items. The item getters wrap each id in a
 * RangeStats that holds the id, the group type, and the icon and text resources looked up for that
 * group. Resetting clears a group so that its defaults apply again.
 */
package cn.zalnevik.sync;

import android.content.Context;

import cn.zalnevik.browser.widget.ToolbarButton;
import cn.zalnevik.browser.widget.ToolbarItemView;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.model.RangeStats;
import cn.zalnevik.database.MenuDao;
import cn.zalnevik.settings.HomeSettings;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ShortcutManager2 {

    private static ShortcutManager2 instance;

    /**
     * Deleting the stored rows is what makes the getters fall back to the defaults on their next
     * call.
     */
    private void resetGroup(Context context, int groupType) {
        MenuDao.getInstance().deleteByType(groupType);
        ActionState.getInstance().markFour();
        ToastUtil.showCustomToast2(context, 2131821288);
    }

    public static ShortcutManager2 getInstance() {
        if (instance == null) {
            synchronized (ShortcutManager2.class) {
                if (instance == null) {
                    instance = new ShortcutManager2();
                }
            }
        }
        return instance;
    }

    public List<Integer> getFirstGroupIds() {
        List<Integer> itemIds = MenuDao.getInstance().getItemIdsByType(1);
        // An empty group defaults to ids 1 to 5. The list from MenuDao is extended in place, so it
        // must be mutable.
        if (itemIds.size() == 0) {
            for (int i = 1; i < 6; i++) {
                itemIds.add(i);
            }
        }
        return itemIds;
    }

    public void resetFirstGroup(Context context) {
        resetGroup(context, 1);
    }

    public List<RangeStats> getFirstGroupItems() {
        List<Integer> itemIds = getFirstGroupIds();
        List<RangeStats> list = new ArrayList<>();
        for (int id : itemIds) {
            // resourcesOf returns the icon id at index 0 and the text id at index 1.
            int[] iconAndText = ToolbarButton.resourcesOf(id);
            RangeStats bean = new RangeStats();
            // The RangeStats fields carry other values here: minValue holds the item id, maxValue
            // the group type, order the icon and rank the text.
            bean.setMinValue(id);
            bean.setMaxValue(1);
            bean.setOrder(iconAndText[0]);
            bean.setRank(iconAndText[1]);
            list.add(bean);
        }
        return list;
    }

    public void resetSecondGroup(Context context) {
        resetGroup(context, 2);
    }

    public List<Integer> getSecondGroupIds() {
        List<Integer> itemIds = MenuDao.getInstance().getItemIdsByType(2);
        if (itemIds.size() == 0) {
            int resId;
            // Reader and book-downloader builds use their own default array; other builds choose
            // between two arrays by the three-page home setting.
            if (AppFlavor.isReaderApp() || AppFlavor.isBookDownloader()) {
                resId = 2130903076;
            } else {
                boolean threePage = HomeSettings.getInstance().isThreePage();
                resId = threePage ? 2130903075 : 2130903074;
            }
            int[] resIds = ResourceUtil.getIntegerArray(resId);
            // Exactly the first 30 entries are taken, so each default array needs at least 30
            // items.
            for (int i = 0; i < 30; i++) {
                itemIds.add(resIds[i]);
            }
        }
        return itemIds;
    }

    public List<RangeStats> getSecondGroupItems() {
        List<Integer> itemIds = getSecondGroupIds();
        List<RangeStats> list = new ArrayList<>();
        for (int id : itemIds) {
            int[] iconAndText = ToolbarItemView.getIconAndTextIds(id);
            RangeStats bean = new RangeStats();
            bean.setMinValue(id);
            bean.setMaxValue(2);
            bean.setOrder(iconAndText[0]);
            bean.setRank(iconAndText[1]);
            list.add(bean);
        }
        return list;
    }

}
