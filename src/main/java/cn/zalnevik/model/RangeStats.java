/*
 * Carries five integers, each with a getter and setter and no checks between them, so nothing
 * keeps minValue at or below maxValue. SortableAdapter uses order as a text resource and rank as
 * an image resource, and rewrites score to each row's list position.
 */
package cn.zalnevik.model;

public class RangeStats {
    private int minValue;
    private int maxValue;
    private int score;
    private int order;
    private int rank;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }


    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

}
