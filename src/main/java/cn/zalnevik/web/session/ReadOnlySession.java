/*
 * Keeps session values in three HashMaps, one each for strings, ints and booleans, each created on
 * its first put. Getters return the given default when the map or the key is absent, so reads
 * before any write are safe. putValue and getValueAsString offer a text-typed interface that
 * supports only "STRING" and "BOOLEAN". The same key used with different types names separate
 * entries.
 */
package cn.zalnevik.web.session;

import java.util.HashMap;

public class ReadOnlySession extends SettingsBase {

    private HashMap<String, String> strings;
    private HashMap<String, Integer> ints;
    private HashMap<String, Boolean> booleans;

    /**
     * Stored ints come only from putInt, which boxes a primitive, so unboxing here never meets
     * null.
     */
    public int getInt(String key, int defaultInt) {
        if (ints != null && ints.containsKey(key)) {
            return ints.get(key);
        }
        return defaultInt;
    }

    public Boolean getBoolean(String key, Boolean defaultBoolean) {
        if (booleans != null && booleans.containsKey(key)) {
            return booleans.get(key);
        }
        return defaultBoolean;
    }

    public String getString(String key, String defaultString) {
        if (strings != null && strings.containsKey(key)) {
            return strings.get(key);
        }
        return defaultString;
    }


    /**
     * Example: key absent, type "BOOLEAN", default "true" gives "true"; any default text other
     * than "true" (case ignored) parses to false. Any other type, such as "INT", returns null.
     */
    public String getValueAsString(String key, String type, String defString) {
        switch (type) {
            case "STRING":
                return getString(key, defString);
            case "BOOLEAN":
                return String.valueOf(getBoolean(key, Boolean.parseBoolean(defString)));
        }
        return null;
    }

    public void putBoolean(String key, boolean enable) {
        if (booleans == null) {
            booleans = new HashMap<>();
        }
        booleans.put(key, enable);
    }

    public void putInt(String key, int anInt) {
        if (ints == null) {
            ints = new HashMap<>();
        }
        ints.put(key, anInt);
    }

    public void putString(String key, String value) {
        if (strings == null) {
            strings = new HashMap<>();
        }
        strings.put(key, value);
    }

    /**
     * Unknown types are ignored; for "BOOLEAN", text such as "yes" is stored as false.
     */
    public void putValue(String key, String type, String value) {
        switch (type) {
            case "STRING":
                putString(key, value);
                break;
            case "BOOLEAN":
                putBoolean(key, Boolean.parseBoolean(value));
                break;
        }
    }
}
