package cn.zalnevik.model;

/**
 * One preference for backups: its key, its type (BOOLEAN, INT, STRING or FLOAT) and its value as
 * text.
 */
public class SettingItem {
    public String key;
    public String type;
    public String value;

    public SettingItem(String key, String type, String value) {
        this.key = key;
        this.type = type;
        this.value = value;
    }
}
