/*
 * Keeps one page width and height in static fields shared across the process; the setters accept
 * floats and cast them, dropping the fraction, so 719.9f is stored as 719.
 */
package cn.zalnevik.model.settings;

public class ReaderLayout {
    private static int pageWidth;

    private static int pageHeight;

    public static int getPageWidth() {
        return pageWidth;
    }

    public static void setPageWidth(float pageWidth) {
        ReaderLayout.pageWidth = (int) pageWidth;
    }

    public static int getPageHeight() {
        return pageHeight;
    }

    public static void setPageHeight(float pageHeight) {
        ReaderLayout.pageHeight = (int) pageHeight;
    }
}
