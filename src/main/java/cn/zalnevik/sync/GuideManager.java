/*
 * Shows the player guide at most once. A key in StorageDb serves as the shown flag, and the guide
 * text comes from a raw resource.
 */
package cn.zalnevik.sync;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.FileUtils;

public class GuideManager {

    private static GuideManager instance;

    private GuideManager() {

    }

    public static GuideManager getInstance() {
        if (instance == null) {
            synchronized (GuideManager.class) {
                if (instance == null) {
                    instance = new GuideManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true when the guide was already shown and false when it is shown now. The flag is
     * saved before showing, so a failure while showing still counts as shown.
     */
    public boolean showGuideOnce(BrowserCallback controller) {
        String key = "guide_player";
        if (StorageDb.getInstance().hasValue(null, key)) {
            return true;
        }
        StorageDb.getInstance().saveBoolean(null, key, true);
        String content = FileUtils.readRawResource(R.raw.guide_player);
        controller.showGuide(content);
        return false;
    }

}
