/*
 * Sorts lists of Book in place and cleans book titles. Two sorts order by the progress value and
 * one by the digits in each book's key. With renew set, the latter two rewrite progress to the
 * list index so the new order is stored. cleanTitle cuts a title at the first separator or stock
 * word and strips decorative brackets.
 */
package cn.zalnevik.util;

import cn.zalnevik.model2.Book;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListSorter {
    public static long parseDigits(String title) {
        if (title == null || "".equals(title)) {
            return 0;
        }
        // Digits are appended to a leading "0", so a title without digits parses as 0; e.g. "Ch 12
        // part 3" gives "0123", which is 123. More digits than a long can hold make Long.parseLong
        // throw.
        String re = "0";
        for (int i = 0; i < title.length(); i++) {
            if (title.charAt(i) >= '0' && title.charAt(i) <= '9') {
                re += title.charAt(i);
            }
        }
        return Long.parseLong(re);
    }


    /**
     * 去掉title中的分隔符及多余词语，保留书名
     */
    public static String cleanTitle(String title, String metaData) {

        try {
            // Each filter is used as a regex by String.split, which is why the pipe is escaped;
            // metaData is the last filter.
            String[] filters = {"_", "-", "—", ",", " ", "/", "\\|", "@", "作者", "（", "全本", "小说", "漫画", "全集", "下载", "在线", "阅读", "最新", "章节", "列表", "全文", "未删", "无弹窗", "txt", "DOCUMENT", "免费", "未删节", "合集", "目录", "小说", "广告", "】", "》", metaData};
            for (String filter : filters) {
                // A title that starts with the filter is left alone, since splitting it would give
                // an empty first piece. Otherwise only the text before the first match is kept,
                // e.g. "Book-Author txt" becomes "Book" at the "-" filter.
                if (!title.startsWith(filter)) {
                    title = title.split(filter)[0];
                }
            }
            String[] chars = {"★", "☆", "《", "》", "【", "】"};
            for (String c : chars) {
                title = title.replace(c, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    public static List<Book> sortByOrder(List<Book> list) {
        // Collections.sort is stable, so books with equal progress keep their relative order.
        Collections.sort(list, new Comparator<Book>() {
            @Override
            public int compare(Book book, Book t1) {
                if (book.getProgress() > t1.getProgress()) {
                    return 1;
                } else if (book.getProgress() == t1.getProgress()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        return list;
    }

    public static List<Book> sortByNumberInTitle(List<Book> list, boolean renew) {
        Collections.sort(list, new Comparator<Book>() {
            @Override
            public int compare(Book book, Book t1) {
                // parseDigits runs on every comparison, so each key is reparsed many times during
                // one sort.
                if (parseDigits(book.getKey()) > parseDigits(t1.getKey())) {
                    return 1;
                } else if (parseDigits(book.getKey()) == parseDigits(t1.getKey())) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        if (renew) {
            for (int i = 0; i < list.size(); i++) {
                // Renumbering stores positions 0..n-1 in progress, so a later sortByOrder
                // reproduces this order.
                list.get(i).setProgress(i);
            }
        }
        return list;
    }

    public static List<Book> sortByOrderDesc(List<Book> list, boolean renew) {
        Collections.sort(list, new Comparator<Book>() {
            @Override
            public int compare(Book book, Book t1) {
                if (book.getProgress() > t1.getProgress()) {
                    return -1;
                } else if (book.getProgress() == t1.getProgress()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        if (renew) {
            for (int i = 0; i < list.size(); i++) {
                // After a descending sort this renumbering turns progress ascending: books with
                // progress 7, 3, 1 get 0, 1, 2.
                list.get(i).setProgress(i);
            }
        }
        return list;
    }
}
