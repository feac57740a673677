/*
 * Wraps the app's default SharedPreferences with typed getters and setters, plus a pair of methods
 * that read and write a value whose type is given as a string. Each setter opens a new editor,
 * puts one value and calls apply(). The change is visible to readers at once while the disk write
 * happens in the background. Getters without a default argument fall back to 0, false or null.
 */
package cn.zalnevik.helper;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.zalnevik.App;

public class PreferenceHelper {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    @SuppressLint("CommitPrefEdits")
    public PreferenceHelper() {
        prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        // The editor field is replaced before every write, so the one created here never stores
        // anything.
        editor = prefs.edit();
    }

    public float getFloatValue(String key) {
        return prefs.getFloat(key, 0f);
    }

    public long getLongValue(String key) {
        return prefs.getLong(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * apply() rather than commit(): the write does not block the caller and no success result is
     * returned.
     */
    public void setLong(String key, long value) {
        editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public String getStringValue(String key) {
        return prefs.getString(key, null);
    }

    public void setFloat(String key, float value) {
        editor = prefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void setInt(String key, int value) {
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * type must be exactly BOOLEAN, INT, LONG, STRING or FLOAT; any other type writes nothing.
     * Number parsing throws NumberFormatException on malformed text, while Boolean.parseBoolean
     * turns anything but "true" (ignoring case) into false, so "yes" stores false.
     */
    public void setValueFromString(String key, String type, String value) {
        switch (type) {
            case "BOOLEAN":
                setBoolean(key, Boolean.parseBoolean(value));
                break;
            case "INT":
                setInt(key, Integer.parseInt(value));
                break;
            case "LONG":
                setLong(key, Long.parseLong(value));
                break;
            case "STRING":
                setString(key, value);
                break;
            case "FLOAT":
                setFloat(key, Float.parseFloat(value));
                break;
        }
    }

    public void setString(String key, String value) {
        editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void removePreference(String key) {
        editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Reverse of setValueFromString. The default text is parsed to the type first, even when a
     * value is stored, then the stored or default value is turned back into text. For example, INT
     * with default "3" and no stored value returns "3". An unknown type returns null, and a key
     * stored under another type makes SharedPreferences throw ClassCastException.
     */
    public String getValueAsString(String key, String type, String defaultValue) {
        String value = null;
        switch (type) {
            case "BOOLEAN":
                value = String.valueOf(getBooleanOrDefault(key, Boolean.parseBoolean(defaultValue)));
                break;
            case "FLOAT":
                value = String.valueOf(getFloat(key, Float.parseFloat(defaultValue)));
                break;
            case "INT":
                value = String.valueOf(getInt(key, Integer.parseInt(defaultValue)));
                break;
            case "LONG":
                value = String.valueOf(getLong(key, Long.parseLong(defaultValue)));
                break;
            case "STRING":
                value = getString(key, defaultValue);
                break;
        }
        return value;
    }


    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    public int getIntValue(String key) {
        return prefs.getInt(key, 0);

    }
}
