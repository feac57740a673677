/*
 * Pairs an integer id with a list of KeyValue entries, stored by reference.
 */
package cn.zalnevik.button;

import java.util.List;

public class Group {
    public int id;
    public List<KeyValue> entries;

    public Group(int id, List<KeyValue> entries) {
        this.id = id;
        this.entries = entries;
    }
}
