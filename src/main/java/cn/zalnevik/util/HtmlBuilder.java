/*
 * Builds reader HTML pages by filling raw-resource templates with String.format.
 * buildScriptedHtml, buildImageHtml, buildPage and buildGalleryHtml all go through renderPage and
 * the trans template, differing only in whether the reader background and the image script are
 * included; buildPagedHtml fills the nextpage template instead. Templates are read from resources
 * again on every call.
 */
package cn.zalnevik.util;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.settings.ReadSettings;
import cn.zalnevik.model.ChapterItem;

import java.util.Iterator;

public class HtmlBuilder
{
    public static String buildPagedHtml(String title, String content, boolean showImage) {
        // Arguments fill the template in order: title, content, the last-chapter label, then the
        // showImage call or an empty string.
        return String.format(
                FileUtils.readRawResource(R.raw.nextpage),
                title, content,
                ResourceUtil.getStringById(R.string.dao_meng_text_last_chapter),
                showImage ? "showImage();" : "");
    }

    public static String buildGalleryHtml(String path) {
        String title = UrlUtil.getLastPathSegment(path);
        StringBuilder builder;
        // Entries come from FileUtils.listSortedFiles, oldest first.
        Iterator iterator = ((builder = new StringBuilder("<div>")).toString().isEmpty()
                ? FileUtils.listSortedFiles(path)
                : FileUtils.listSortedFiles(path)).iterator();

        while (iterator.hasNext()) {
            ChapterItem item;
            builder.append("<p><img src='").append((item = (ChapterItem) iterator.next()).getTitle()).append("'/></p>");
        }

        builder.append("</div>");
        return renderPage(title, builder.toString(), false, true);
    }

    public static String buildScriptedHtml(String title, String content) {
        return renderPage(title, content, true, false);
    }

    public static String buildImageHtml(String title, String content) {
        return renderPage(title, content, false, true);
    }

    public static String buildPage(String title, String content) {
        return renderPage(title, content, false, false);
    }

    private static String renderPage(String title, String content, boolean includeScript, boolean includeImageScript) {
        // Only scripted pages take the reader's background colour; the others are white.
        String backgroundColor = includeScript ? ReadSettings.getInstance().getBackgroundColor() : "#ffffff";
        String fontSize = "" + ReadSettings.getInstance().getFontSize();
        String lineHeight = "" + ReadSettings.getInstance().getLineHeight();
        String imageScript = includeImageScript ? FileUtils.readRawResource(R.raw.showimage) : "";
        // The nine values are positional and must match the trans template's placeholders in
        // order; font size is passed twice and the screen height is converted to dp.
        return String.format(
                FileUtils.readRawResource(R.raw.trans),
                title, lineHeight, fontSize, "" + ScreenUtil.pxToDpSize(ScreenUtil.getScreenHeight()), fontSize,
                backgroundColor, content, "", imageScript);
    }
}
