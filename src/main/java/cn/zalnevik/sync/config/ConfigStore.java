/*
 * Keeps typed configuration values in three in-memory maps, one each for strings, integers and
 * booleans, so the same key can hold an independent value of each type. putValue and
 * getValueAsString route string input and output to the right map by a type name, while the typed
 * getters fall back to a caller default for absent keys.
 */
package cn.zalnevik.sync.config;

import java.util.HashMap;

public class ConfigStore extends ConfigBase {

    private HashMap<String, String> stringValues;
    private HashMap<String, Integer> intValues;
    private HashMap<String, Boolean> boolValues;

    public ConfigStore() {
        stringValues = new HashMap<>();
        intValues = new HashMap<>();
        boolValues = new HashMap<>();
    }

    public int getInt(String key, int defVal) {
        if (intValues.containsKey(key)) {
            return intValues.get(key);
        }
        return defVal;
    }

    public String getString(String key, String defVal) {
        if (stringValues.containsKey(key)) {
            return stringValues.get(key);
        }
        return defVal;
    }

    // Only BOOLEAN, INT and STRING are supported; other types yield null
    public String getValueAsString(String key, String type, String defVal) {
        String result = null;
        // Defaults are parsed before the lookup, so an INT call with a non-numeric default throws
        // NumberFormatException even when the key is stored, and a null BOOLEAN default parses as
        // false.
        switch (type) {
            case "BOOLEAN":
                boolean defaultValue = Boolean.parseBoolean(defVal);
                boolean value = getBoolean(key, defaultValue);
                result = String.valueOf(value);
                break;
            case "INT":
                int defaultValue2 = Integer.parseInt(defVal);
                int value2 = getInt(key, defaultValue2);
                result = String.valueOf(value2);
                break;
            case "STRING":
                result = getString(key, defVal);
                break;
        }
        return result;
    }

    public boolean getBoolean(String key, boolean defVal) {
        if (boolValues.containsKey(key)) {
            return boolValues.get(key);
        }
        return defVal;
    }

    public void putString(String key, String value) {
        stringValues.put(key, value);
    }

    /**
     * Parses v into the map named by t; an unrecognized type name stores nothing, and an INT value
     * that is not a number throws NumberFormatException.
     */
    public void putValue(String key, String t, String v) {
        switch (t) {
            case "STRING":
                stringValues.put(key, v);
                break;
            case "BOOLEAN":
                boolValues.put(key, Boolean.parseBoolean(v));
                break;
            case "INT":
                intValues.put(key, Integer.parseInt(v));
                break;
        }
    }
}
