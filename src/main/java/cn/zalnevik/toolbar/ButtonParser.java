/*
 * Builds a HistoryItem from a JSON object string. parse wraps the text in a JSONObject and hands
 * it to parseObject, which reads the optional icon, text, callback and visible keys. Any JSON
 * failure prints its stack trace and yields null. A single instance is shared through getInstance.
 */
package cn.zalnevik.toolbar;

import cn.zalnevik.button.HistoryItem;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonParser {

    private static ButtonParser instance;

    private ButtonParser() {
    }

    /**
     * Absent string keys stay null. A value that cannot be read as its expected type throws
     * JSONException, and the whole item becomes null.
     */
    private HistoryItem parseObject(JSONObject object) {

        try {

            String icon = null;
            if (object.has("icon")) {
                icon = object.getString("icon");
            }

            String text = null;
            if (object.has("text")) {
                text = object.getString("text");
            }

            String callback = null;
            if (object.has("callback")) {
                callback = object.getString("callback");
            }

            // An absent visible key means the button is shown.
            boolean visible = true;
            if (object.has("visible")) {
                visible = object.getBoolean("visible");
            }

            return new HistoryItem(icon, text, callback, visible);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ButtonParser getInstance() {

        if (instance == null) {

            synchronized (ButtonParser.class) {

                if (instance == null) {
                    instance = new ButtonParser();
                }

            }
        }

        return instance;
    }

    /**
     * Null input returns null without parsing. Text that is not a JSON object, such as "[1]" or
     * "{", also returns null.
     */
    public HistoryItem parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            return parseObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
