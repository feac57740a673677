/*
 * Collects WebView console messages in arrival order, stamping each with System.currentTimeMillis,
 * and serializes them as JSON array text of objects with message, line, source, level and time.
 */
package cn.zalnevik.web.console;

import android.webkit.ConsoleMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleLog {

    private List<ConsoleEntry> entries;

    public ConsoleLog() {
        entries = new ArrayList<>();
    }

    /**
     * If a put fails, the object keeps the fields added before it and still appears in the array.
     */
    private JSONObject entryToJson(ConsoleEntry entry) {
        JSONObject jsonObject = new JSONObject();
        try {
            ConsoleMessage consoleMessage = entry.message;
            jsonObject.put("message", consoleMessage.message());
            jsonObject.put("line", consoleMessage.lineNumber());
            jsonObject.put("source", consoleMessage.sourceId());
            // The level is the enum name, such as ERROR or WARNING.
            jsonObject.put("level", consoleMessage.messageLevel().toString());
            jsonObject.put("time", entry.time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        for (ConsoleEntry entry : entries) {
            jsonArray.put(entryToJson(entry));
        }
        return jsonArray.toString();
    }


    public void addMessage(ConsoleMessage message) {
        entries.add(new ConsoleEntry(message, System.currentTimeMillis()));
    }


}
