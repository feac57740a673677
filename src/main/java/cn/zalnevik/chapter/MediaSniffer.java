/*
 * Finds a video or audio stream behind a web page. Candidate URLs are the keys of the web view's
 * request log plus link href and img, iframe and script src values, minus those FileTypes
 * recognises as known files. Each candidate other than the page itself is requested and its
 * Content-Type inspected. The first one served as video, audio or an HLS playlist yields the URL
 * the connection ended at.
 */
package cn.zalnevik.chapter;

import android.text.TextUtils;

import cn.zalnevik.util.FileTypes;
import cn.zalnevik.web.BrowserWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MediaSniffer {

    /**
     * Final URL of the last probe, written by isMediaUrl and read back by findMediaUrl, so those
     * two calls must not interleave on one instance.
     */
    private String mediaUrl;

    /**
     * 对一组可疑的资源链接进行检测，判定其中是否有媒体文件链接。
     *
     * @param webView 浏览器网页。
     * @param baseUrl 网址。
     * @param html HTML源代码。
     * @return 如果找到媒体文件，返回媒体文件链接；否则返回空。
     */
    public String findMediaUrl(BrowserWebView webView, String baseUrl, String html) {
        List<String> sniffables = collectResourceUrls(webView, baseUrl, html);
        if (sniffables == null) {
            return null;
        }

        // Candidates come from a HashSet, so when several are media, which one is returned is not
        // defined.
        for (String url : sniffables) {
            if (baseUrl.equals(url)) {
                continue;
            }
            if (isMediaUrl(url)) {
                url = mediaUrl;
                return url;
            }
        }

        return null;
    }

    /**
     * 对网址进行检测，判定其属于影音资源网址。
     *
     * @param url 可疑的网址。
     * @return 如果是影音资源链接，那么返回{@code true}，否则返回{@code false}。
     */
    public boolean isMediaUrl(String url) {
        try {
            URL nurl = new URL(url);
            HttpURLConnection nhttp = (HttpURLConnection)nurl.openConnection();
            // Asks the server for an uncompressed response.
            nhttp.setRequestProperty("Accept-Encoding", "identity");
            nhttp.connect();
            String contentType = nhttp.getContentType();
            // Recorded for every probe, media or not; after a redirect it differs from the input.
            mediaUrl = nhttp.getURL().toString();
            nhttp.disconnect();
            if (contentType.contains("video") ||
                contentType.contains("audio") ||
                contentType.contains("vnd.apple.mpegurl")) {
                return true;
            }
        } catch (Exception ex) {}
        return false;
    }

    public List<String> collectResourceUrls(BrowserWebView webView, String baseUrl, String html) {
        // Request log keys seed the set, so a URL found both in the log and in the page is kept
        // once.
        HashSet<String> result = new HashSet<>(webView.getLog().getRecords().keySet());
        if (TextUtils.isEmpty(html)) {
            return null;
        }

        Document document = Jsoup.parse(html, baseUrl);
        List<String> sniffables = new ArrayList<String>();
        String[] linkTypes = new String[]{"link", "img", "iframe", "script"};

        for (String type : linkTypes) {
            Elements elements = document.getElementsByTag(type);
            boolean isLink = type.equals("link");
            String attrc;
            for (Element element : elements) {
                if (isLink) {
                    attrc = element.attr("abs:href");
                } else {
                    attrc = element.attr("abs:src");
                }
                // A missing attribute adds an empty string, which isMediaUrl then rejects.
                result.add(attrc);
            }
        }
        for (String url : result) {
            if (!FileTypes.isKnownFile(url)) {
                sniffables.add(url);
            }
        }

        return sniffables;
    }

}
