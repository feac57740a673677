/*
 * Holds a shared in-memory set of hot and guide sites and draws a random selection from it.
 * Creating the single instance starts a background thread. That thread fills the lists either from
 * a cache file in the cache directory or from a JSON download, and a download is then written back
 * to that file. parseData and pickItems both lock the instance, so a draw never sees the weights
 * of a parse that is still running. pickItems returns an empty list until at least six hot sites
 * have been loaded.
 */
package cn.zalnevik.hot;

import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.sync.DeviceInfo;
import cn.zalnevik.util.Edition;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 热门网址候选列表
 */
public class HotRepository {

    //加载间隔
    private final static int INTERVAL = 48 * 3600 * 1000;

    //热门网站类型
    private enum HotType {
        /**
         * These names must match the "type" strings in the JSON exactly, because HotType.valueOf
         * throws on any other string.
         */
        HOT, GUIDE, COUPON, REDBAG, PROMOTE;
    }

    private static HotRepository instance = null;

    /**
     * The first call creates the instance, which also starts the loading thread.
     */
    public static HotRepository getInstance() {
        if (instance == null) {
            synchronized (HotRepository.class) {
                if (instance == null) {
                    instance = new HotRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Sum of the HOT entry weights. It is reset on each parse and sets the share of draws that add
     * no guide site.
     */
    private int hotWeight;  //热门站点权重

    /**
     * Sum of the weights of the guide entries accepted by parsing.
     */
    private int guideWeight;  //引导站点权重

    private List<HotItem> hotItems; //热门站点列表

    private List<HotItem> guideItems; //引导站点列表

    private String cacheFilePath;  //缓存文件路径

    private HotRepository() {
        cacheFilePath = StoragePaths.cacheDir + File.separator + "hot";
        hotItems = new ArrayList<>();
        guideItems = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File cacheFile = new File(cacheFilePath);
                long now = System.currentTimeMillis();
                boolean cacheExist = cacheFile.exists();
                long lastModified = cacheFile.lastModified();
                //缓存文件一小时内有效
                if (cacheExist && lastModified + 3600 * 1000 > now) {
                    //读取缓存文件
                    try {
                        InputStream is = new FileInputStream(cacheFile);
                        parseData(is, false);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        //网络地址
                        String url = "http://hotsites.example/browser/hot/data.json";
                        URL downloadUrl = new URL(url);

                        //网络超时
                        HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
                        // With both timeouts set to 2000 ms, a slow network reaches the catch
                        // branch and its cache fallback quickly.
                        conn.setConnectTimeout(2000);
                        conn.setReadTimeout(2000);
                        conn.connect();

                        //网络文件修改时间短于2天，认为下载内容有效
                        long netFileLastModified = conn.getLastModified();
                        // getLastModified returns 0 when the server sends no Last-Modified header,
                        // so such a response is never parsed. INTERVAL is 48 hours, or 172,800,000
                        // ms.
                        if (netFileLastModified + INTERVAL > now) {
                            //更新缓存内容
                            InputStream is = conn.getInputStream();
                            parseData(is, true);
                        } else {
                            // A stale download leaves the lists as they are, and the cache is not
                            // read in this branch.
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        // After a failed download, a cache up to 48 hours old is accepted, which
                        // is wider than the one-hour window above.
                        if (cacheExist && lastModified + INTERVAL > now) {
                            //读取缓存文件
                            try {
                                InputStream is = new FileInputStream(cacheFile);
                                parseData(is, false);
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Returns six hot sites. Depending on a weighted draw, one of them may be replaced by a guide
     * site.
     */
    public synchronized List<HotItem> pickItems() {
        List<HotItem> items = new ArrayList<>();

        int hotCount = 6;
        int hotSize = hotItems.size();
        // Fewer than six hot sites, for example before loading finishes, gives an empty list. This
        // also keeps the loop below from running forever.
        if (hotSize < hotCount) {
            return items;
        }

        //抽取热门站点
        Set<HotItem> orientes = new HashSet<>();
        // Draws with replacement, and the set absorbs repeated picks until it holds six distinct
        // items. The list order follows HashSet iteration, not draw order.
        while (orientes.size() < hotCount) {
            int index = (int)(Math.random() * hotSize);
            HotItem oriente = hotItems.get(index);
            orientes.add(oriente);
        }
        items.addAll(orientes);

        //抽取引导站点
        int random = (int)(Math.random() * (hotWeight + guideWeight));
        // Example: hotWeight 80, guideWeight 20, guide weights 5 then 15. A draw of 90 becomes 10,
        // then 5 after the first guide, then -10 after the second, so the second guide is chosen.
        // A draw of 80 or less adds no guide.
        if (random <= hotWeight) {
            return items;
        } else {
            random = random - hotWeight;
            for (int i = 0; i < guideItems.size(); i++) {
                HotItem promote = guideItems.get(i);
                random = random - promote.weight;
                if (random <= 0) {
                    // The index runs from 1 to size-1, so slot 0 always keeps a hot site.
                    int replace = 1 + (int) (Math.random() * (items.size() - 1));
                    items.set(replace, promote);
                    return items;
                }
            }
        }

        return items;
    }

    /**
     * Parses a JSON array of objects with type, url, title and weight, and appends each entry to
     * the hot or guide list. When needCache is set, it also stores the raw text.
     */
    private void parseData(InputStream is, boolean needCache) {
        try {
            //是否允许显示引导站点
            DeviceInfo dInfo = DeviceInfo.getInstance();
            long installTime = dInfo.getFirstInstallTime();
            long updateTime = dInfo.getLastUpdateTime();
            long currentTime = System.currentTimeMillis();
            boolean showGuide = false;
            // COUPON, REDBAG and PROMOTE entries are kept only outside the pro edition, at least
            // 12 hours after install and 2 hours after the last update.
            if (!Edition.isProEdition() && currentTime > installTime + 12 * 3600 * 1000
                    && currentTime > updateTime + 2 * 3600 * 1000) {
                showGuide = true;
            }

            //解析内容
            String text = StreamUtils.readTextLines(is);
            // The raw text is cached only after every entry has been parsed.
            synchronized (this) {
            // Only the weights are reset here; items are appended to the existing lists.
            hotWeight = 0;
            guideWeight = 0;
            JSONArray ja = new JSONArray(text);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);

                // An unknown type throws. The outer catch then ends the parse, and the file is not
                // cached.
                HotType type = HotType.valueOf(jo.getString("type"));

                String url = jo.getString("url");
                String title = jo.getString("title");
                int weight = jo.getInt("weight");

                boolean shortTitle = true;
                //标题超过7个字的热门站点不算短标题
                if (type == HotType.HOT && title.length() > 7) {
                    shortTitle = false;
                }

                HotItem item = new HotItem(url, title, shortTitle, weight);

                switch (type) {
                    case HOT:
                        hotItems.add(item);
                        hotWeight += weight;
                        break;
                    case GUIDE:
                        guideItems.add(item);
                        guideWeight += weight;
                        break;
                    case COUPON:
                    case REDBAG:
                    case PROMOTE:
                        if (showGuide) {
                            guideItems.add(item);
                            guideWeight += weight;
                        }
                        break;
                }
            }
            }
            // needCache is true only for downloaded data, so reading the cache never rewrites the
            // file and never resets its one-hour age.
            if (needCache) {
                FileUtils.writeTextFile(cacheFilePath, text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
