package cn.zalnevik.sync;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.settings.BrowserSettings;
import cn.zalnevik.settings.SearchSettings;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.UrlUtil;

public class SearchEngine {

    private final String[] domainSuffixes;
    private static SearchEngine instance;

    private SearchEngine() {
        String content = FileUtils.readRawResource(R.raw.suffix);
        // The raw resource holds one suffix per line. Matching is a plain endsWith on the host, so
        // the exact text of each entry decides what matches.
        domainSuffixes = content.split("\n");
    }

    public static SearchEngine getInstance() {
        if (instance == null) {
            synchronized (SearchEngine.class) {
                if (instance == null) {
                    instance = new SearchEngine();
                }
            }
        }
        return instance;
    }

    private String buildSearchUrl(boolean web, String input) {
        String template = getSearchUrlTemplate(web);
        String encodedParam = UrlUtil.encodeUrl(input);
        // Every "%s" in the template is replaced by the URL-encoded input, so a template with two
        // placeholders gets the input twice.
        return template.replace("%s", encodedParam);
    }

    private boolean isUrl(String input) {
        // Because of the site rule lookup, a plain string known to SiteRuleDao is also treated as
        // a link and returned unchanged.
        return input.startsWith("javascript:") || input.startsWith("meta:") ||
                input.contains("://") || SiteRuleDao.getInstance().getSource(input) != null;
    }

    private String getFallbackSearchUrl() {
        // Used only for web search, when the stored engine id matches none of the cases.
        if (IntentUtil.isPackageInstalled("com.android.vending")) {
            return "https://www.google.com/search?q=%s";
        }
        return "https://m.toutiao.com/search?keyword=%s";
    }

    public String getSearchUrlTemplate(boolean web) {
        // web selects the browser's engine setting; otherwise the separate search setting is used.
        // Both store a drawable resource id that the cases below compare against.
        int engineId = web ? BrowserSettings.getInstance().getSearchEngine()
                : SearchSettings.getInstance().getSearchEngine();
        String template = "";
        switch (engineId) {
            case R.drawable.engine_default:
                template = "meta:document/search?q=%s";
                break;
            case R.drawable.engine_toutiao:
                template = "https://m.toutiao.com/search?keyword=%s";
                break;
            case R.drawable.engine_google:
                template = "https://www.google.com/search?q=%s";
                break;
            case R.drawable.engine_baidu:
                template = "https://m.baidu.com/s?word=%s";
                break;
            case R.drawable.engine_bing:
                template = "https://cn.bing.com/search?q=%s";
                break;
            case R.drawable.engine_sm:
                template = "https://m.sm.cn/s?q=%s";
                break;
            case R.drawable.engine_so:
                template = "https://www.so.com/s?q=%s";
                break;
            case R.drawable.engine_sogou:
                template = "https://www.sogou.com/web?query=%s";
                break;
            case R.drawable.engine_custom:
                template = BrowserSettings.getInstance().getCustomSearch();
                // A custom template without "%s" is replaced by a fixed template, since the input
                // would otherwise be left out of the URL.
                if (!template.contains("%s")) {
                    template = "https://m.toutiao.com/search?keyword=%s";
                }
                break;
            default:
                if (web) {
                    template = getFallbackSearchUrl();
                } else {
                    // The non-web fallback is the in-app meta: search page.
                    template = "meta:document/search?q=%s";
                }
                break;
        }
        return template;
    }

    private boolean hasKnownSuffix(String input) {
        // The host is the text before the first slash, then before the first colon. For example,
        // "example.org:8080/path" gives "example.org", which is then tested against the suffixes.
        String domain = input.split("/")[0].split(":")[0];
        for (String suffix : domainSuffixes) {
            if (domain.endsWith(suffix)) {
                return true;
            }
        }
        return UrlUtil.isIpAddress(domain);
    }

    public String resolveInput(boolean web, String input) {
        String keyword = input.trim();
        if (isUrl(keyword)) {
            return keyword;
        }
        if (hasKnownSuffix(keyword)) {
            return "http://" + keyword;
        }
        return buildSearchUrl(web, keyword);
    }

}
