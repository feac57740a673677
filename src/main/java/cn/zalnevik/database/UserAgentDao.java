/*
 * Resolves user-agent strings and titles from two sources: custom rows in the custom table, keyed
 * by the hash of type plus value, and three built-in agents held in a SparseArray. findAgent
 * checks the database first and falls back to the built-ins, so a stored row with a built-in's id
 * takes its place. The list methods merge the custom type-1 rows with the built-ins when asked.
 */
package cn.zalnevik.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import cn.zalnevik.App;
import cn.zalnevik.R;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class UserAgentDao {

    private static volatile UserAgentDao instance;
    private SQLiteDatabase db = App.getDatabase();
    /**
     * Holds the built-in agents keyed by each item's hash. It is filled once, in the constructor,
     * and never changed.
     */
    private SparseArray<HashedName> agents;

    /**
     * Display names are read from resources when the instance is built.
     */
    private final String nameDefault = ResourceUtil.getStringById(R.string.agentDefault);
    private final String nameDesktop = ResourceUtil.getStringById(R.string.agentDesktop);
    private final String nameMobile = ResourceUtil.getStringById(R.string.agentMobile);

    private UserAgentDao() {
        fillCache();
    }

    /**
     * All three built-ins are type 1; the first has an empty agent string and the default title. A
     * new list is built on each call, so callers may change it.
     */
    private List<HashedName> defaultAgents() {
        List<HashedName> defList = new ArrayList<>();

        defList.add(new HashedName(
                1,
                "", nameDefault));

        defList.add(new HashedName(
                1,
                "Mozilla/5.0 (Windows NT 10.0; WOW64) " +
                        "AppleWebkit/537.36(KHTML,like Gecko) " +
                        "Chrome/47.0.2526.73 Safari/537.36",
                nameDesktop));

        defList.add(new HashedName(
                1,
                "Mozilla/5.0 (iPhone;CPU iPhone OS 10_3_3) " +
                        "AppleWebKit/603.3.8(KHTML,like Gecko) " +
                        "Version/4.0.5 Mobile/8A293 Safari/6531.22.7",
                nameMobile));

        return defList;
    }

    public static UserAgentDao getInstance() {
        if (instance == null) {
            synchronized (UserAgentDao.class) {
                if (instance == null)
                    instance = new UserAgentDao();
            }
        }
        return instance;
    }

    private HashedName loadCustom(int id) {
        Cursor c = db.rawQuery("select * from custom where id=?", new String[]{
                String.valueOf(id)
        });

        HashedName item = null;
        if (c.moveToFirst()) {
            int type = c.getInt(c.getColumnIndex("type"));
            String value = c.getString(c.getColumnIndex("value"));
            String title = c.getString(c.getColumnIndex("title"));
            item = new HashedName(type, value, title);
        }

        c.close();
        return item;
    }

    private void fillCache() {
        List<HashedName> defList = defaultAgents();
        agents = new SparseArray<>();

        for (HashedName item : defList) {
            agents.put(item.hash, item);
        }
    }

    /**
     * A database row wins over a built-in with the same id; returns null when neither exists.
     */
    private HashedName findAgent(int id) {
        HashedName item = loadCustom(id);
        if (item != null) return item;
        return agents.get(id);
    }

    public String getTitleOr(int agent, String d) {
        HashedName item = findAgent(agent);
        // Falls back to the caller's d when the id is unknown.
        return item != null ? item.name : d;
    }

    public String getAgent(String key) {
        // The "1" prefix is the custom-agent type and matches save's (type + value) id, so
        // getAgent(value) finds a row stored by saveCustom(value, title). Example: key "abc" looks
        // up ("1abc").hashCode().
        int id = ("1" + key).hashCode();
        HashedName item = findAgent(id);
        // An unknown key returns the webDefaultTitle resource string rather than null.
        return item == null ? ResourceUtil.getStringById(R.string.webDefaultTitle) : item.path;
    }

    public List<HashedName> listByType(int type) {
        List<HashedName> result = new ArrayList<>();
        // Rows come back in database order, and their ids are not read.
        Cursor c = db.rawQuery("select * from custom where type=?",
                new String[]{String.valueOf(type)});

        while (c.moveToNext()) {
            String value = c.getString(c.getColumnIndex("value"));
            String title = c.getString(c.getColumnIndex("title"));
            result.add(new HashedName(type, value, title));
        }

        c.close();
        return result;
    }

    public List<HashedName> listAll(boolean defaultAgent) {
        List<HashedName> custom = listByType(1);
        // The built-ins are placed before the custom rows.
        if (defaultAgent) custom.addAll(0, defaultAgents());
        return custom;
    }

    public void save(int type, String value, String title) {
        // Saving the same type and value again replaces the row, updating its title and time.
        int id = (type + value).hashCode();
        long time = System.currentTimeMillis();
        db.execSQL("replace into custom(id,time,type,value,title) values(?,?,?,?,?)",
                new Object[]{id, time, type, value, title});
    }

    public void saveCustom(String value, String title) {
        save(1, value, title);
    }

    public void deleteById(int id) {
        // Only stored rows are deleted; the built-ins are defined in code and stay available.
        db.execSQL("delete from custom where id=?", new Object[]{id});
    }
}
