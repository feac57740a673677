/*
 * Persists menu entries in the menu table, using RangeStats as the carrier: maxValue holds the
 * menu type, minValue the item id and score the position. saveMenuItems writes entries,
 * getItemIdsByType reads one menu's item ids in position order, and deleteByType clears one menu.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.model.RangeStats;

import java.util.ArrayList;
import java.util.List;

public class MenuDao {

    private static MenuDao instance;

    private SQLiteDatabase db;

    private MenuDao() {
        this.db = App.getDatabase();
    }

    public static MenuDao getInstance() {
        if (instance == null) {
            synchronized (MenuDao.class) {
                if (instance == null) {
                    instance = new MenuDao();
                }
            }
        }
        return instance;
    }

    /**
     * Returns every entry of every menu, packed into RangeStats the same way saveMenuItems
     * expects.
     */
    public List<RangeStats> getAllMenuItems() {
        List<RangeStats> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from menu", new String[0]);
        while (cursor.moveToNext()) {
            RangeStats stat = new RangeStats();
            stat.setMaxValue(cursor.getInt(cursor.getColumnIndex("type")));
            stat.setMinValue(cursor.getInt(cursor.getColumnIndex("itemid")));
            stat.setScore(cursor.getInt(cursor.getColumnIndex("position")));
            list.add(stat);
        }
        cursor.close();
        return list;
    }

    public void deleteByType(int type) {
        String sql = "delete from menu where type=?";
        db.execSQL(sql, new Object[]{type});
    }

    public void saveMenuItems(List<RangeStats> list) {
        for (int i = 0; i < list.size(); i++) {
            RangeStats stat = list.get(i);
            // row id combines menu type and item id
            int id = stat.getMaxValue() * 100 + stat.getMinValue();
            // Example: type 2 with item 7 gives id 207, so saving that pair again replaces its row
            // and updates its position. Ids stay distinct per pair only while item ids lie between
            // 0 and 99.
            String sql = "replace into menu(id,type,itemid,position) values(?,?,?,?)";
            db.execSQL(sql, new Object[]{id, stat.getMaxValue(), stat.getMinValue(), stat.getScore()});
        }
    }

    /**
     * Positions sort ascending, so the list follows the menu's display order.
     */
    public List<Integer> getItemIdsByType(int type) {
        List<Integer> list = new ArrayList<>();
        String sql = "select * from menu where type=? order by position";
        Cursor cursor = db.rawQuery(sql, new String[]{ String.valueOf(type) });
        while (cursor.moveToNext()) {
            Integer itemId = cursor.getInt(cursor.getColumnIndex("itemid"));
            list.add(itemId);
        }
        cursor.close();
        return list;
    }
}
