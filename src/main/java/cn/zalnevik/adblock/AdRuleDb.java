/*
 * Stores user ad-blocking rules in the adb table of the shared app database and reads them back
 * either as AdRule objects or as plain rule strings. Each row's id is the hash of its rule text,
 * so writing the same rule again with a replace statement overwrites the old row instead of adding
 * a second one. Deletes and enable updates match on the rule column. readRules turns any cursor
 * over this table into AdRule objects, and toJson builds its export from getAllRules.
 */
package cn.zalnevik.adblock;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告拦截规则数据库
 */
public class AdRuleDb {

    private SQLiteDatabase database;
    private static AdRuleDb instance;

    public static AdRuleDb getInstance() {
        if (instance == null) {
            synchronized (AdRuleDb.class) {
                if (instance == null) {
                    instance = new AdRuleDb();
                }
            }
        }
        return instance;
    }

    private AdRuleDb() {
        this.database = App.getDatabase();
    }

    /**
     * Each rule becomes an object with host, type, rule, origin, time and enabled keys; a row that
     * throws while its object is built is logged and left out, and the other rows are still
     * returned.
     */
    public JSONArray toJson() {
        List<AdRule> sources = getAllRules();
        JSONArray array = new JSONArray();
        for (AdRule s : sources) {
            try {
                JSONObject j = new JSONObject();
                j.put("host", s.host);
                j.put("type", s.type);
                j.put("rule", s.rule);
                j.put("origin", s.origin);
                j.put("time", s.time);
                j.put("enabled", s.enabled);
                array.put(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public void deleteByField(String key, String value) {
        String sql = "delete from adb where " + key + "=?";
        database.execSQL(sql, new Object[]{value});
    }

    /**
     * 获取指定字段等于指定值的记录，时间倒序
     */
    public List<AdRule> queryByField(String field, String url) {
        // The column name is placed into the SQL text, while the value is bound as a parameter;
        // matching rows come back newest first.
        String sql = "select * from adb where " + field + "=? order by time desc";
        Cursor cursor = database.rawQuery(sql, new String[]{url});
        return readRules(cursor);
    }

    public void addRule(String type, String host, String rule, String origin) {
        // Because of replace and the hash id, adding a rule that already exists resets its time to
        // now and enables it again.
        database.execSQL(
                // 用规则的hashcode作为id，避免重复
                "replace into adb(id,time,type,host,rule,origin,enable) values(?,?,?,?,?,?,?)",
                new Object[]{rule.hashCode(), System.currentTimeMillis(), type, host, rule, origin, 1});
    }

    public void deleteRule(String rule) {
        database.execSQL("delete from adb where rule=?", new Object[]{rule});
    }

    public void setRuleEnabled(String rule, boolean enabled) {
        database.execSQL("update adb set enable=? where rule=?",
                new Object[]{enabled?1:0, rule});
    }

    public void insertRules(List<AdRule> records) {
        // All rows go in one transaction: if any statement throws, the exception is only printed,
        // setTransactionSuccessful is skipped, and endTransaction rolls back the whole batch.
        database.beginTransaction();
        try {
            for (AdRule r : records) {
                database.execSQL("replace into adb(id,time,type,host,rule,origin,enable) values(?,?,?,?,?,?,?)",
                        new Object[]{r.rule.hashCode(), r.time, r.type, r.host, r.rule, r.origin, r.enabled});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.endTransaction();
        }
    }

    public boolean hasRule(String ruleStr) {
        Cursor c = database.rawQuery("select * from adb where rule=?", new String[]{ruleStr});
        // True when at least one row has exactly this rule text.
        boolean hasRecord = c.moveToNext();
        c.close();
        return hasRecord;
    }

    public List<String> getEnabledRules() {
        List<String> list = new ArrayList<>();
        Cursor c = database.rawQuery("select * from adb where enable=1", new String[]{});
        while (c.moveToNext()) {
            list.add(c.getString(c.getColumnIndex("rule")));
        }
        c.close();
        return list;
    }

    public List<AdRule> getAllRules() {
        Cursor cursor = database.rawQuery("select * from adb", new String[]{});
        return readRules(cursor);
    }

    /**
     * Maps each row's origin column to the AdRule origin and treats only an enable value of 1 as
     * enabled; it closes the cursor it is given, so callers must not use that cursor afterwards.
     */
    private List<AdRule> readRules(Cursor cursor) {
        List<AdRule> records = new ArrayList<>();
        while (cursor.moveToNext()) {
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String host = cursor.getString(cursor.getColumnIndex("host"));
            String rule = cursor.getString(cursor.getColumnIndex("rule"));
            String from = cursor.getString(cursor.getColumnIndex("origin"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            boolean enabled = cursor.getInt(cursor.getColumnIndex("enable")) == 1;

            AdRule record = new AdRule(type, host, rule, from, time, enabled);
            records.add(record);
        }
        cursor.close();
        return records;
    }
}
