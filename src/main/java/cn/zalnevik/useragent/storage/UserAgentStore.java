/*
 * Stores the list of user agent strings in the UA table of the app database and exchanges it as
 * JSON arrays with time, string, title, position and enabled fields. getAgentsJson reads all rows
 * and, when none come back, builds three defaults, writes them on the calling thread and returns
 * them. Every write and delete computes the row id the same way, with HashUtils.hashKey on the
 * agent string. getInstance hands out one shared instance.
 */
package cn.zalnevik.useragent.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.zalnevik.App;
import cn.zalnevik.util.HashUtils;
import cn.zalnevik.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAgentStore {
    private SQLiteDatabase db;
    /**
     * volatile makes the instance written inside the lock visible to threads that read it without
     * locking in getInstance.
     */
    private static volatile UserAgentStore instance;

    private UserAgentStore() {
        db = App.getDatabase();
    }

    /**
     * Building the defaults also stores them in UA, and then the in-memory list is serialized. If
     * anything throws, the objects added so far are returned.
     */
    private String defaultsToJson() {
        JSONArray array = new JSONArray();

        try {
            List<UserAgent> defaults = buildDefaults();

            for (int i = 0; i < defaults.size(); i++) {
                UserAgent agent = defaults.get(i);
                JSONObject object = new JSONObject();
                object.put("time", agent.time);
                object.put("string", agent.agent);
                object.put("title", agent.title);
                object.put("position", agent.position);
                object.put("enabled", agent.enabled);

                array.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array.toString();
    }

    /**
     * Returns three entries with time 0, all enabled, and positions 0, 1 and 2 taken from the list
     * size before each add, with titles from string resources. The rows are written in a
     * transaction on the calling thread before the list is returned. A failure rolls that write
     * back, but the list is still returned.
     */
    private List<UserAgent> buildDefaults() {
        String DEFAULT_AGENT = ResourceUtil.getStringById(2131821709);
        String DESKTOP_AGENT = ResourceUtil.getStringById(2131821707);
        String MOBILE_AGENT = ResourceUtil.getStringById(2131821708);

        final List<UserAgent> agents = new ArrayList<>();
        agents.add(new UserAgent(0, "", DEFAULT_AGENT, agents.size(), true));
        agents.add(new UserAgent(0, "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebkit/537.36(KHTML,like Gecko) Chrome/47.0.2526.73 Safari/537.36",
                DESKTOP_AGENT, agents.size(), true));
        agents.add(new UserAgent(0, "Mozilla/5.0 (iPhone;CPU iPhone OS 10_3_3) AppleWebKit/603.3.8(KHTML,like Gecko) Version/4.0.5 Mobile/8A293 Safari/6531.22.7",
                MOBILE_AGENT, agents.size(), true));

        db.beginTransaction();
        try {
            for (int i = 0; i < agents.size(); i++) {
                UserAgent agent = agents.get(i);
                String key = HashUtils.hashKey(agent.agent);
                db.execSQL("replace into UA(id,time,string,title,position,enabled) values(?,?,?,?,?,?)",
                        new Object[]{key, agent.time, agent.agent, agent.title, agent.position, agent.enabled});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return agents;
    }

    public static UserAgentStore getInstance() {
        if (instance == null) {
            synchronized (UserAgentStore.class) {
                if (instance == null) {
                    instance = new UserAgentStore();
                }
            }
        }

        return instance;
    }

    /**
     * Lists every UA row, with enabled true only for a stored 1. If the read fails or finds no
     * rows, the defaults are written and returned, so a later call finds them in the table unless
     * that write failed.
     */
    public String getAgentsJson() {
        JSONArray array = new JSONArray();

        try {
            Cursor cursor = db.rawQuery("select * from UA", new String[]{});

            while (cursor.moveToNext()) {
                JSONObject object = new JSONObject();
                object.put("time", cursor.getLong(cursor.getColumnIndex("time")));
                object.put("string", cursor.getString(cursor.getColumnIndex("string")));
                object.put("title", cursor.getString(cursor.getColumnIndex("title")));
                object.put("position", cursor.getLong(cursor.getColumnIndex("position")));
                object.put("enabled", cursor.getInt(cursor.getColumnIndex("enabled")) == 1 ? true : false);

                array.put(object);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (array.length() == 0) {
            return defaultsToJson();
        }

        return array.toString();
    }

    /**
     * Upserts each object, storing enabled as 1 or 0, and replace on the hashed id overwrites an
     * existing row for the same string. A missing key or malformed JSON throws and rolls back
     * every row of the call.
     */
    public void importAgents(final String agents) {
        db.beginTransaction();
        try {
            JSONArray array = new JSONArray(agents);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                long time = object.getLong("time");
                String string = object.getString("string");
                String title = object.getString("title");
                long position = object.getLong("position");
                boolean enabled = object.getBoolean("enabled");

                String id = HashUtils.hashKey(string);
                db.execSQL("replace into UA(id,time,string,title,position,enabled) values(?,?,?,?,?,?)",
                        new Object[]{id, time, string, title, position, enabled ? 1 : 0});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Takes a JSON array of agent strings and deletes each row with that string's hashed id. One
     * bad element rolls back the whole call.
     */
    public void removeAgents(final String urls) {
        db.beginTransaction();
        try {
            JSONArray array = new JSONArray(urls);
            for (int i = 0; i < array.length(); i++) {
                String string = array.getString(i);
                String id = HashUtils.hashKey(string);
                db.execSQL("delete from UA where id=?",
                        new Object[]{id});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * In-memory default entry, whose agent field is written to the string column.
     */
    static class UserAgent {
        long time;
        String agent;
        String title;
        long position;
        boolean enabled;

        public UserAgent(long time, String agent, String title, long position, boolean enabled) {
            this.time = time;
            this.agent = agent;
            this.title = title;
            this.position = position;
            this.enabled = enabled;
        }
    }
}
