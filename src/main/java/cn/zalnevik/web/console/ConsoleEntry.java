/*
 * Pairs a WebView console message with the millisecond time it was recorded.
 */
package cn.zalnevik.web.console;

import android.webkit.ConsoleMessage;

public class ConsoleEntry {


    ConsoleMessage message;
    long time;

    ConsoleEntry(ConsoleMessage message, long time) {
        this.message = message;
        this.time = time;
    }

}
