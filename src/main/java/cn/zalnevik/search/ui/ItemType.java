/*
 * Labels each suggestion row's source; SuggestAdapter treats HISTORY and BOOKMARK alike.
 */
package cn.zalnevik.search.ui;

public enum ItemType {
    SEARCH, HISTORY, BOOKMARK, SUGGEST, COPY
}
