/*
 * Pairs a text label with an integer index in a plain mutable holder with one getter and setter
 * per field.
 */
package cn.zalnevik.model;

public class IndexedLabel {
    private String label;
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
