/*
 * Decides the build variant once, at class load: a package name containing ".pro" means PRO,
 * otherwise an installed com.android.vending package means PLAY, otherwise STANDARD.
 */
package cn.zalnevik.util;

import cn.zalnevik.App;

public class Edition {
    enum EditionType {
        STANDARD, PLAY, PRO
    }

    public static EditionType detectEdition() {
        if (App.getAppContext().getPackageName().contains(".pro")) {
            return EditionType.PRO;
        }
        if (IntentUtil.isPackageInstalled("com.android.vending")) {
            return EditionType.PLAY;
        }
        return EditionType.STANDARD;
    }

    public static final EditionType edition = detectEdition();

    public static boolean isProEdition() {
        return EditionType.PRO == edition;
    }
}
