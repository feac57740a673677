/*
 * Tracks URLs in a concurrent map from URL to CacheRecord, whose flagged field marks a URL as
 * read. markRead adds unseen URLs and sets the flag, bumping the AdBlockSettings counter on each
 * change from unread to read. The query methods walk the same map to give the URL/time JSON, the
 * read URLs, their count and the unread set, and getRecords exposes the live map itself.
 */
package cn.zalnevik.web.history;

import cn.zalnevik.button.CacheRecord;
import cn.zalnevik.adblock.AdBlockSettings;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlHistory {

    private Map<String, CacheRecord> records;

    public UrlHistory() {
        records = new ConcurrentHashMap<>();
    }

    public String toJson() {
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, CacheRecord> entry : records.entrySet()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("url", entry.getKey());
                jsonObject.put("time", entry.getValue().timestamp);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    /**
     * Example: markRead(u,false) stores u unread; markRead(u,true) then flags it and increments
     * the counter once; further markRead(u,true) calls change nothing. No code here clears a flag.
     */
    public void markRead(String url, boolean isVisited) {
        if (records.containsKey(url)) {
            CacheRecord cacheRecord = records.get(url);
            // The null check covers a record removed between containsKey and get.
            if (cacheRecord != null && !cacheRecord.flagged && isVisited) {
                AdBlockSettings.getInstance().incrementCount();
                cacheRecord.flagged = true;
            }
        } else {
            CacheRecord cacheRecord = new CacheRecord();
            records.put(url, cacheRecord);
            if (isVisited) {
                AdBlockSettings.getInstance().incrementCount();
                cacheRecord.flagged = true;
            }
        }
    }

    /**
     * @return 已读的URL
     */
    public String getReadUrlsJson() {
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, CacheRecord> entry : records.entrySet()) {
            if (entry.getValue().flagged) {
                jsonArray.put(entry.getKey());
            }
        }
        return jsonArray.toString();
    }

    /**
     * @return 已读的数量
     */
    public int countRead() {
        int count = 0;
        for (Map.Entry<String, CacheRecord> entry : records.entrySet()) {
            if (entry.getValue().flagged) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return 未读的URL
     */
    public HashSet<String> getUnreadUrls() {
        // Returns a new set, so callers may change it without touching the history.
        HashSet<String> hashSet = new HashSet<>();
        for (Map.Entry<String, CacheRecord> entry : records.entrySet()) {
            if (!entry.getValue().flagged) {
                hashSet.add(entry.getKey());
            }
        }
        return hashSet;
    }

    /**
     * The live map is returned, so changes made by the caller change this history.
     */
    public Map<String, CacheRecord> getRecords() {
        return records;
    }
}
