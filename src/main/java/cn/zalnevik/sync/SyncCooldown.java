/*
 * Enforces a 24-hour wait since the share time saved in AppSettings2, showing a long toast with
 * the hours left whenever the wait is not over.
 */
package cn.zalnevik.sync;

import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.util.ToastUtil;

public class SyncCooldown {

    private static SyncCooldown instance;

    private SyncCooldown() {
    }

    public static SyncCooldown getInstance() {
        if (instance == null) {
            synchronized (SyncCooldown.class) {
                if (instance == null) {
                    instance = new SyncCooldown();
                }
            }
        }
        return instance;
    }

    public boolean isCooldownOver() {
        long currentTimeMillis = System.currentTimeMillis();
        long shareTimeMillis = AppSettings2.getInstance().getShareTime();
        long diffTimeMillis = currentTimeMillis - shareTimeMillis;
        // Elapsed time is truncated to whole hours: 5.5 hours elapsed gives 5, so 19 remain; at 24
        // or more elapsed hours the result is zero or negative and the cooldown is over.
        int remainingHours = (int) (24L - diffTimeMillis / 3600000L);
        boolean isOver = remainingHours <= 0;
        if (!isOver) {
            String format = String.format("请%d小时后再试", remainingHours);
            ToastUtil.showLongToast(format);
        }
        return isOver;
    }
}
