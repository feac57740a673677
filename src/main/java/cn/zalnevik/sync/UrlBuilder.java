/*
 * Joins JavaScript snippets from the script, ad-block and rule providers into one string for each
 * injection point. buildEntryData builds the page-start bundle from the shown URL and title.
 * buildLinkData builds the end bundle from the WebView's URL, adding rule-based element hiding.
 * buildSummary builds a shorter bundle for a bare URL. The order of the appends is the order of
 * the snippets in the resulting script.
 */
package cn.zalnevik.sync;

import java.util.HashSet;

import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.database.JsRuleDao;
import cn.zalnevik.script.BaseScripts;
import cn.zalnevik.script.HideScripts;
import cn.zalnevik.script.PageScripts;
import cn.zalnevik.script.ReaderScripts;
import cn.zalnevik.script.ScrollScripts;
import cn.zalnevik.web.BrowserWebView;

/**
 * 构建要注入的所有 Js 代码
 */
public class UrlBuilder {

    private static UrlBuilder instance;

    private UrlBuilder() {

    }

    public static UrlBuilder getInstance() {
        if (instance == null) {
            synchronized (UrlBuilder.class) {
                if (instance == null) {
                    instance = new UrlBuilder();
                }
            }
        }
        return instance;
    }

    /**
     * Returns "" when ad blocking is off for the URL or there is no selector set. Otherwise it
     * returns the base hide script followed by one hide call per selector, in the HashSet's
     * iteration order, which is not specified.
     */
    private String buildSavedState(String url) {
        if (!AdBlockRules.getInstance().isEnabledFor(url)) {
            return "";
        }
        String query;
        HashSet<String> set = AdBlockRules.getInstance().getSelectorSet(url);
        if (set == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(HideScripts.getInstance().getBaseHide());
        for (String selector : set) {
            query = HideScripts.getInstance().hideSelector(selector);
            builder.append(query);
        }
        return builder.toString();
    }

    /**
     * 注入开始执行的代码
     */
    public String buildEntryData(BrowserWebView webView) {
        // The start bundle matches rules against getShowUrl, while buildLinkData uses getUrl, so
        // the two can pick different rules for the same page.
        String url = webView.getShowUrl();
        String title = webView.getTitle();
        StringBuilder builder = new StringBuilder();
        // 基础注入代码
        builder.append(BaseScripts.getInstance().getCombined());
        // 去广告代码
        builder.append(AdBlockRules.getInstance().getJavascriptStart(url));
        // 注入start脚本
        builder.append(JsRuleDao.getInstance().getStartScripts(url));
        // 隐藏要去除的元素
        builder.append(HideScripts.getInstance().getHideUrl());
        // 注入夜间模式
        builder.append(PageScripts.getInstance().nightModeCode());
        // 注入解决滚动不流畅的脚本
        builder.append(ScrollScripts.getInstance().scrollScriptFor(url, title));
        // 注入转换简繁体代码
        builder.append(ReaderScripts.getInstance().transTypeCode(url));
        return builder.toString();
    }

    public String buildSummary(String url) {
        StringBuilder builder = new StringBuilder();
        // Shares the base and start-rule scripts with buildEntryData but uses the idle ad-block
        // script and the HTML conversion code, and needs no WebView.
        builder.append(BaseScripts.getInstance().getCombined());
        builder.append(AdBlockRules.getInstance().getIdleJavascript(url));
        builder.append(JsRuleDao.getInstance().getStartScripts(url));
        builder.append(ReaderScripts.getInstance().transHtmlCode());
        return builder.toString();
    }

    /**
     * 注入结束运行的代码
     */
    public String buildLinkData(BrowserWebView webView) {
        String url = webView.getUrl();
        StringBuilder builder = new StringBuilder();
        // 使Iframe全屏
        builder.append(PageScripts.getInstance().fullscreenIframes());
        // 隐藏规则选中的元素
        builder.append(buildSavedState(url));
        // 去广告代码
        builder.append(AdBlockRules.getInstance().getIdleJavascript(url));
        // 注入end脚本
        builder.append(JsRuleDao.getInstance().getEndScripts(url));
        return builder.toString();
    }

}
