/*
 * Builds the bitmap drawn behind a reading page: the configured image file when it decodes,
 * otherwise a screen-sized bitmap filled with a solid colour.
 */
package cn.zalnevik.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.util.ScreenUtil;

public class PageBackgroundFactory {

    //根据配置，调整背景
    public Bitmap createBackground(String chapterName) {
        String backgroundImage = ReadSettings.getInstance().getBackgroundImage();
        Bitmap pageBackground = null;
        if (backgroundImage != null) {
            pageBackground = BitmapFactory.decodeFile(backgroundImage);
        }
        boolean isNight = ThemeSettings.isNightMode();
        // Night mode replaces even a decoded image with black, and a path that fails to decode
        // falls back to the configured colour.
        if (isNight || backgroundImage == null || pageBackground == null) {
            String backgroundColor = isNight ? "#000000" : ReadSettings.getInstance().getBackgroundColor();
            pageBackground = Bitmap.createBitmap(ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight(),
                    Bitmap.Config.ARGB_8888);
            // Color.parseColor throws IllegalArgumentException when the configured colour string
            // cannot be parsed.
            pageBackground.eraseColor(Color.parseColor(backgroundColor));
        }
        return pageBackground;
    }
}
