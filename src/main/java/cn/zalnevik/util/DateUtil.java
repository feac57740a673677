/*
 * Formats epoch milliseconds with local-time patterns and tests two dates read from DeviceInfo:
 * the "publish" metadata and the first install time.
 */
package cn.zalnevik.util;

import cn.zalnevik.sync.DeviceInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    public static String formatDate(long milliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(milliseconds));
    }

    /**
     * Parses the "publish" metadata as yyyy-MM-dd; if parsing fails, publishMilis stays 0, so any
     * current time counts as outdated.
     */
    public static boolean isPublishOutdated() {
        long publishMilis = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String metaValue = DeviceInfo.getInstance().getMetaData("publish");
            Date publishDate = sdf.parse(metaValue);
            publishMilis = publishDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long current = System.currentTimeMillis();
        // The window is ten days: 1000*60*60*24*10 = 864,000,000 ms.
        long threeDays = 1000L* 60 * 60 * 24 * 10;
        return current - publishMilis > threeDays;
    }

    public static String formatDateTime(long milliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(new Date(milliseconds));
    }

    public static boolean isNightHour() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        // Uses the hour of the first install time, not of now; hours 0–7 and 20–23 count as night.
        int hour = Integer.parseInt(sdf.format(new Date(DeviceInfo.getInstance().getFirstInstallTime())));
        return hour < 8 || hour >= 20;
    }
}
