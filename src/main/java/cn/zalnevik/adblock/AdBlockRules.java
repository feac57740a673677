/*
 * Holds a single shared ad-block rule set. A background thread fills it from every enabled
 * subscription file and every enabled user rule, and the browser then queries it. Each line goes
 * through parseRuleLine, which may first decrypt it. It is then sent to CSS selector rules keyed
 * by domain, to option rules (whitelist, third-party block, user agent, injected scripts), or to
 * URL rules indexed by six-character tokens in domainRules. shouldBlock and findMatchingRule slide
 * a six-character window over the request URL, look up candidate rules, turn them into regexes and
 * check their $ options. The public add and remove methods update memory and the AdRuleDb store
 * together.
 */
package cn.zalnevik.adblock;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.zalnevik.browser.R;
import cn.zalnevik.chapter.ChapterDetector;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.AssetUtils;
import cn.zalnevik.util.Crypto;
import cn.zalnevik.util.FileTypes;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.util.UrlChecker;
import cn.zalnevik.util.UrlUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告拦截规则库：加载、解析规则，并据此匹配需要拦截的请求与需要隐藏的元素。
 */
public class AdBlockRules {

    /**
     * 规则文件中以$$$$开头的行给出的解密密钥
     */
    private String decryptKey;

    /**
     * Maps a page host to the script snippets returned by getJavascriptStart. Keys are compared
     * with the host exactly, not with its parent domains.
     */
    private HashMap<String, HashSet<String>> javascriptStartRules = new HashMap<>();

    /**
     * Maps a page host to the script snippets returned by getIdleJavascript, with the same
     * exact-host lookup.
     */
    private HashMap<String, HashSet<String>> javascriptIdleRules = new HashMap<>();

    /**
     * Maps a domain to CSS selectors. getSelectorSet unions the sets of the host and of each
     * parent suffix that still contains a dot.
     */
    private HashMap<String, HashSet<String>> selectorRules = new HashMap<>();

    /**
     * Memoizes toRegex per rule string. It is never cleared, so a rule removed from domainRules
     * keeps its cached regex.
     */
    private HashMap<String, String> regexCache = new HashMap<>();

    /**
     * Domains whose pages skip URL blocking and selector hiding, looked up by host suffix in
     * isWhiteListed.
     */
    private HashSet<String> whiteList = new HashSet<String>();

    /**
     * Domains whose pages have every request to another host blocked, looked up by suffix in
     * is3pBlocked.
     */
    private HashSet<String> blockList3p = new HashSet<String>();

    /**
     * 暂时没有使用
     */
    private HashSet<String> urlSchemeDisabled = new HashSet<String>();

    /**
     * 暂时没有使用
     */
    private HashMap<String, String> userAgentRules = new HashMap<>();

    /**
     * URL rules indexed by a six-character literal substring of the rule. Each array is rebuilt
     * through a HashSet, so it holds no duplicates. shouldBlock reads it without holding the
     * instance lock.
     */
    private Map<String, String[]> domainRules = new ConcurrentHashMap<String, String[]>();

    /**
     * Non-null only while a bulk load runs. It records every URL rule line seen so far, so
     * isDuplicateRule can use a set check instead of scanning domainRules.
     */
    private HashSet<String> loadedLines;

    /**
     * Construction starts the asynchronous load at once, so queries made right after getInstance
     * may see an empty or partial rule set.
     */
    private AdBlockRules() {
        initialize();
    }

    private boolean isCssSelectorRule(String line) {
        return !TextUtils.isEmpty(line) && line.contains("##");
    }

    /**
     * True when the text holds any of * ^ : @ | $. Windows containing these characters cannot be
     * taken literally and are never used as index tokens.
     */
    private boolean hasWildcardChars(String domain5) {
        return domain5.matches(".*[\\*\\^:@|$].*");
    }

    /**
     * Entry point for every rule line. A line starting with $$$$ carries the session key,
     * decrypted with the default key. Other $$ lines are decrypted before they are classified. ##
     * is tested before ==, so a selector rule that contains == is still a CSS rule, and lines
     * containing a backslash are dropped.
     */
    private synchronized void parseRuleLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }
        if (line.startsWith("$$")) {
            if (line.startsWith("$$$$")) {
                decryptKey = decryptWithDefaultKey(line.substring(2));
                return;
            }
            line = decryptLine(line);
        }

        // Tested after decryption, so encrypted comment lines are skipped as well.
        if (line.startsWith("!")) {
            return; // comment line
        }

        if (isCssSelectorRule(line)) {
            parseCssRule(line);
        } else if (hasOptionSeparator(line)) {
            parseOptionRule(line);
        } else if (line.contains("\\")) {
            //not support regex rule now
        } else {
            parseUrlRule(line);
        }
    }

    /**
     * Handles domain==option lines, and a leading ~~ reverses the effect. Lines that start or end
     * with == are ignored because they lack a domain or an option.
     */
    private void parseOptionRule(String line) {
        if (TextUtils.isEmpty(line) || line.startsWith("==") || line.endsWith("==")) {
            return;
        }
        boolean unblock = isUnblockRule(line);
        if (unblock) {
            line = line.substring(2);
        }
        // Splits at the first ==. For example, a.b.com==white-list gives domain a.b.com and option
        // white-list.
        int optionIdx = line.indexOf("==");
        String domain = line.substring(0, optionIdx);
        String option = line.substring(optionIdx + 2);

        HashSet<String> list;
        if ("3p-block".equals(option)) {
            if (unblock) {
                // Removal walks every dotted suffix, so ~~a.b.com==3p-block removes both a.b.com
                // and b.com, while adding stores only the exact domain.
                for (String domainE: splitDomainSuffixes(domain)) {
                    blockList3p.remove(domainE);
                }
                return;
            }
            list = blockList3p;
        } else if ("white-list".equals(option)) {
            if (unblock) {
                for (String domainE: splitDomainSuffixes(domain)) {
                    whiteList.remove(domainE);
                }
                return;
            }
            list = whiteList;
        } else if ("urlscheme-disabled".equals(option)) {
            if (unblock) {
                for (String domainE: splitDomainSuffixes(domain)) {
                    urlSchemeDisabled.remove(domainE);
                }
                return;
            }
            list = urlSchemeDisabled;
        } else if (option.startsWith("user-agent:")) {
            if (unblock) {
                userAgentRules.remove(domain);
            } else {
                // 11 is the length of the user-agent: prefix.
                String userAgent = option.substring(11);
                userAgentRules.put(domain, userAgent);   // just override
            }
            return;
        } else if (option.startsWith("javascript@start:")) {
            // 17 is the length of javascript@start: and the script text after it may itself be
            // encrypted.
            String statement = option.substring(17);
            if (statement.startsWith("$$")) {
                statement = decryptLine(statement);
            }
            HashSet<String> javascripts = javascriptStartRules.get(domain);
            if (unblock) {
                if (javascripts == null) {
                    return;
                }
                javascripts.remove(statement);
                return;
            }
            if (javascripts == null) {
                javascripts = new HashSet<>();
                javascriptStartRules.put(domain, javascripts);
            }
            javascripts.add(statement);
            return;
        } else if (option.startsWith("javascript@idle:")) {
            // 16 is the length of javascript@idle: prefix.
            String statement = option.substring(16);
            if (statement.startsWith("$$")) {
                statement = decryptLine(statement);
            }
            HashSet<String> javascripts = javascriptIdleRules.get(domain);
            if (unblock) {
                if (javascripts == null) {
                    return;
                }
                javascripts.remove(statement);
                return;
            }
            if (javascripts == null) {
                javascripts = new HashSet<>();
                javascriptIdleRules.put(domain, javascripts);
            }
            javascripts.add(statement);
            return;
        } else {
            // Options not listed above are dropped without effect.
            return;
        }

        // Reached only for the three set-based options, whose unblock branches have already
        // returned.
        list.add(domain);
    }

    /**
     * Converts an Adblock-style URL pattern into a Java regex for String.matches, which must match
     * the whole URL. Example: ||ads.com^ becomes [^\?]{1,}[/\.]ads.com followed by the separator
     * class, and then .* is appended.
     */
    private synchronized String toRegex(String key) {
        if (regexCache.containsKey(key)) {
            return regexCache.get(key);
        }

        String domain = key.replace("*", ".*");
        domain = domain.replace("?", "\\?");
        domain = domain.replace("^", "[^0-9A-Za-z\\-_\\.%]");

        // Everything from the first $ on is dropped as options. The idx > 0 test keeps a $ at
        // position 0.
        int idx = domain.indexOf("$");
        if (idx > 0) {
            domain = domain.substring(0, idx);
        }
        // The @@ prefix is stripped after the $ cut, which relies on the prefix sitting at the
        // start of the pattern.
        if (isExceptionRule(key)) {
            domain = domain.substring(2);
        }
        // || anchors to a host boundary: one or more characters other than ?, then a slash or dot,
        // must come before the rest. A single | anchors at the URL start just by being removed,
        // since matches is already anchored. Any other pattern gets a leading .* so it can match
        // anywhere.
        if (domain.startsWith("||")) {
            domain = "[^\\?]{1,}[/\\.]" + domain.substring(2);
        } else if (domain.startsWith("|")) {
            domain = domain.substring(1);
        } else if (!domain.startsWith(".*")) {
            domain = ".*" + domain;
        }
        // A trailing | anchors the end of the URL; otherwise .* lets the pattern end anywhere.
        if (domain.endsWith("|")) {
            domain = domain.substring(0, domain.length() - 1);
        } else if (!domain.endsWith(".*")) {
            domain += ".*";
        }
        regexCache.put(key, domain);
        return domain;
    }

    /**
     * Drops the two-character $$ prefix, Base64-decodes the rest and decrypts it with key. Any
     * exception yields null, and callers treat null as a failed decryption.
     */
    private String decryptRule(String line, String key) {
        try {
            byte[] src = Base64.decode(line.substring(2), Base64.NO_WRAP);
            byte[] raw = Crypto.decrypt(src, key);
            return new String(raw, StandardCharsets.UTF_8);
        } catch (Exception e) {}
        return null;
    }

    private void addSelector(String domain, String selector) {
        if (selectorRules.containsKey(domain)) {
            selectorRules.get(domain).add(selector);
        } else {
            HashSet<String> selectors = new HashSet<>();
            selectors.add(selector);
            selectorRules.put(domain, selectors);
        }
    }

    private void removeSelector(String domain, String selector) {
        if (!selectorRules.containsKey(domain)) {
            return;
        }
        selectorRules.get(domain).remove(selector);
    }

    private boolean isExceptionRule(String key) {
        return key.startsWith("@@");
    }

    private boolean isUnblockRule(String line) {
        return line.startsWith("~~");
    }

    @Deprecated
    private boolean is3pBlockRule(String line) {
        return line.endsWith("==3p-block");
    }

    @Deprecated
    private boolean isWhiteListRule(String line) {
        return line.endsWith("==white-list");
    }

    private boolean isJavascriptRule(String line) {
        return line.contains("==javascript");
    }

    private boolean hasOptionSeparator(String line) {
        return line.contains("==");
    }

    /**
     * A line of the form $$cipher uses the key from the $$$$ line. A line of the form
     * $$cipher$$keycipher carries its own key, encrypted with the default key. If decryption fails
     * the original text is returned and is then parsed as an ordinary rule.
     */
    private String decryptLine(String line) {
        String result = null;
        int idx = line.lastIndexOf("$$");
        if (idx == 0) {
            result = decryptRule(line, decryptKey);
        } else {
            result = decryptRule(line.substring(0, idx), decryptWithDefaultKey(line.substring(idx)));
        }
        return result != null ? result : line;
    }

    /**
     * Decrypts with the fixed built-in key. It is used for the $$$$ key line and for per-line
     * keys.
     */
    private String decryptWithDefaultKey(String line) {
        return decryptRule(line, "YOUR_16_BYTE_KEY");
    }

    /**
     * Returns the domain and each suffix that still contains a dot. For example,
     * m.news.example.com gives m.news.example.com, news.example.com and example.com. A domain with
     * no dot gives an empty list and so never matches any set lookup.
     */
    private List<String> splitDomainSuffixes(String domain) {
        List<String> domainETs = new ArrayList<>();
        if (TextUtils.isEmpty(domain)) {
            return domainETs;
        }
        while (true) {
            int idx = domain.indexOf(".");
            if (idx == -1) {
                break;
            }
            domainETs.add(domain);
            domain = domain.substring(idx + 1);
        }
        return domainETs;
    }

    /**
     * Linear scan over every indexed rule to find the token it is stored under, so its cost grows
     * with the whole rule set. Any exception is printed and treated as not found.
     */
    private String findKeyForRule(String line) {
        try {
            for (Map.Entry<String, String[]> row : domainRules.entrySet()) {
                String[] rules = row.getValue();
                for (String rule: rules) {
                    if (line.equals(rule)) {
                        return row.getKey();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Derives the domain column stored with a rule: the part before ## or ==, or the value of a
     * trailing $domain= option, without a leading ~~. Other rules give an empty string.
     */
    private String extractDomain(String line) {
        String domain = "";
        if (TextUtils.isEmpty(line)) {
            return domain;
        }
        if (isCssSelectorRule(line)) {
            domain =  line.split("##")[0];
        } else if (hasOptionSeparator(line)) {
            domain = line.split("==")[0];
        } else if (line.matches(".*\\$domain=[0-9A-Za-z\\.]{1,}")) {
            domain =  line.substring(line.indexOf("$domain=") + 8);
        }
        if (isUnblockRule(domain)) {
            domain = domain.substring(2);
        }
        return domain;
    }

    /**
     * During a bulk load it checks and records the line in one step. Outside a load it falls back
     * to the full scan in findKeyForRule.
     */
    private boolean isDuplicateRule(String line) {
        if (loadedLines != null) {
            boolean duplicated = loadedLines.contains(line);
            if (!duplicated) {
                loadedLines.add(line);
            }
            return duplicated;
        }
        return findKeyForRule(line) != null;
    }

    /**
     * Fallback token choice for when every literal window of the pattern is already a key. The
     * loop runs backwards and keeps overwriting result, so it returns the window nearest the
     * pattern's start whose bucket holds fewer than four rules, or null.
     */
    private String findLookupToken(String key) {
        String result = null;
        int idx = key.indexOf("$");
        String domain = idx > 0 ? key.substring(0, idx) : key;
        if (isExceptionRule(domain)) {
            domain = domain.substring(2);
        }
        int length = domain.length();
        for (int i = length - 1; i >= 5; i--) {
            String token = domain.substring(i - 5, i + 1);
            if (hasWildcardChars(token)) {
                continue;
            }
            String[] strs = domainRules.get(token);
            if (strs != null && strs.length < 4) {
                result = token;
            }
        }
        return result;
    }

    /**
     * Preferred token choice. It scans windows from the end of the pattern and returns the first
     * literal window not yet used as a key, giving the rule its own bucket. For
     * ads.example.com/banner the first window tried is banner. Patterns shorter than six
     * characters yield no token.
     */
    private String pickLookupToken(String domain) {
        int idx = domain.indexOf("$");
        String pattern = idx > 0 ? domain.substring(0, idx) : domain;
        if (isExceptionRule(pattern)) {
            pattern = pattern.substring(2);
        }
        int length = pattern.length();
        for (int i = length - 1; i >= 5; i--) {
            String token = pattern.substring(i - 5, i + 1);
            if (hasWildcardChars(token)) {
                continue;
            }
            if (!domainRules.containsKey(token)) {
                return token;
            }
        }
        return null;
    }

    /**
     * Selector rules have the form domain1,domain2##selector. Exception selectors (@@) are
     * ignored, and a rule with an empty domain list stores nothing. Double quotes in the selector
     * become single quotes.
     */
    private void parseCssRule(String line) {
        if (isExceptionRule(line)) {
            return;
        }
        boolean unblock = isUnblockRule(line);
        if (unblock) {
            line = line.substring(2);
        }
        String[] fields = line.split("##");
        String selector = fields[1].replace("\"", "'");
        String[] domains = fields[0].split(",");
        for (String domain: domains) {
            if (TextUtils.isEmpty(domain)) {
                continue;
            }
            if (unblock) {
                removeSelector(domain, selector);
            } else {
                addSelector(domain, selector);
            }
        }
    }

    /**
     * Adds or removes one URL rule. A ~~ line removes the rule from whichever bucket holds it and
     * deletes the bucket once it is empty. A new rule takes a fresh token when it can, otherwise
     * joins a small existing bucket, and otherwise is dropped.
     */
    private void parseUrlRule(String line) {
        if (isDuplicateRule(line)) {
            return;
        }

        if (isUnblockRule(line)) {
            String rule = line.substring(2);
            // find the correct Map key of the rule
            String domain = findKeyForRule(rule);
            if (domain == null) {
                return;
            }
            String[] rules = domainRules.get(domain);
            if (rules == null) {
                return;
            }
            // Arrays are replaced rather than changed in place, so a reader already iterating the
            // old array in shouldBlock is not affected.
            Set<String> ruleSet = new HashSet<>(Arrays.asList(rules));
            ruleSet.remove(rule);
            if (ruleSet.size() == 0) {
                domainRules.remove(domain);
            } else {
                domainRules.put(domain, ruleSet.toArray(new String[0]));
            }
            return;
        }

        // The token is a literal piece of the pattern without wildcard characters, so a URL the
        // rule matches normally contains it. This is what lets shouldBlock find the rule by
        // scanning the URL.
        String key = pickLookupToken(line);
        if (key != null) {
            domainRules.put(key, new String[] { line });
            return;
        }
        key = findLookupToken(line);
        if (key == null) {
            return;
        }
        String[] rules = domainRules.get(key);
        if (rules == null) {
            return;
        }
        Set<String> ruleSet = new HashSet<>(Arrays.asList(rules));
        ruleSet.add(line);
        domainRules.put(key, ruleSet.toArray(new String[0]));
    }

    /**
     * Inverts a rule and applies it: a plain rule is parsed as its ~~ removal, and a ~~ rule is
     * added back. Callers use it to undo a rule in memory.
     */
    private void parseAnyRule(String rule) {
        if (isUnblockRule(rule)) {
            rule = rule.substring(2);
        } else {
            rule = "~~" + rule;
        }
        parseRuleLine(rule);
    }

    @Deprecated
    private String ruleType(String rule) {
        if (isExceptionRule(rule)) {
            return "exception";
        } else if (isCssSelectorRule(rule)) {
            return "css-selector";
        } else if (isWhiteListRule(rule)) {
            return "white-list";
        } else if (is3pBlockRule(rule)) {
            return "3p-block";
        } else if (isUnblockRule(rule)) {
            return "forbidden";
        } else if (isJavascriptRule(rule)) {
            return "javascript";
        } else {
            return "url-intercepted";
        }
    }

    /**
     * Evaluates the comma-separated options after the first $. The domain argument receives the
     * caller's page URL. third-party and domain fail the rule at once when unmet. Type options
     * such as script and image are pooled, so the rule passes if any one matches; an unknown
     * option rejects the rule. Example: $script,image against x.png passes through image.
     */
    private boolean matchesOptions(String domain, String url, String rule) {
        if (!rule.contains("$")) {
            return true;
        }

        String extension = FileTypes.getExtension(url);
        // True when the URL yields no extension, so extension-less requests satisfy every type
        // option.
        boolean hasExtension = TextUtils.isEmpty(extension);
        boolean optionMatched = false;
        boolean optionDefined = false;

        String options = rule.substring(rule.indexOf("$") + 1);
        String[] optionsArr = options.split(",");

        for (String option : optionsArr) {
            boolean negation = option.startsWith("~");
            if (negation) {
                option = option.substring(1);
            }
            String[] kv = option.split("=");

            boolean match = false;
            int kvLen = kv.length;
            switch (kv[0]) {
                case "third-party":
                    // Counts as third-party when the page string does not contain the request
                    // host. An unmet condition returns false at once, so $third-party on a
                    // same-host request rejects the rule.
                    match = !domain.contains(UrlUtil.getHost(url));
                    if (!match && !negation || match && negation) {
                        return false;
                    }
                    continue;
                case "script":
                    match = hasExtension || FileTypes.isJsExtension(extension);
                    break;
                case "stylesheet":
                    match = hasExtension || FileTypes.isCssOrTtfExtension(extension);
                    break;
                case "image":
                    match = hasExtension || FileTypes.isImageExtension(extension);
                    break;
                case "media":
                    match = hasExtension || FileTypes.isMediaExtension(extension);
                    break;
                case "subdocument":
                    match = hasExtension || FileTypes.isTextExtension(extension);
                    break;
                case "xmlhttprequest":
                    match = hasExtension || "json".equals(extension);
                    break;
                case "domain":
                    boolean domainMatch = false;
                    if (kvLen != 2) {
                        return false;
                    }
                    // Entries are separated by |. The first entry that equals the page or appears
                    // after a dot in it decides: a ~ entry rejects and a plain entry accepts. No
                    // hit at all rejects the rule.
                    String[] oDomains = kv[1].split("\\|");
                    int domLen = oDomains.length;
                    for (int i = 0; i < domLen; i++) {
                        boolean domNegation = oDomains[i].startsWith("~");
                        String oDomain = domNegation ? oDomains[i].substring(1) : oDomains[i];
                        if (domain.equals(oDomain) || domain.contains("." + oDomain)) {
                            if (domNegation) {
                                return false;
                            }
                            domainMatch = true;
                            break;
                        }
                    }
                    if (domainMatch == false) {
                        return false;
                    }
                    continue;
                default:
                    // not support other options
                    return false;
            }
            optionDefined = true;
            if (match != negation) {
                optionMatched = true;
            }
        }

        // With no type options the rule passes; with some, at least one of them must have matched.
        return !optionDefined || optionMatched;
    }

    /**
     * Double-checked locking, which relies on instance being volatile so a fully constructed
     * object is published.
     */
    public static AdBlockRules getInstance() {
        if (instance == null) {
            synchronized (AdBlockRules.class) {
                if (instance == null) {
                    instance = new AdBlockRules();
                }
            }
        }
        return instance;
    }

    private static volatile AdBlockRules instance;

    /**
     * Disabled or non-HTTP requests and whitelisted pages never block. On a third-party-blocked
     * page, a request to another host blocks at once unless it contains the exempt host string.
     * pageUrl is compared as a host name in these checks. Otherwise URL rules decide.
     */
    public boolean shouldBlock(String pageUrl, String interceptUrl) {
        if (!isEnabledFor(interceptUrl) || TextUtils.isEmpty(interceptUrl)) {
            return false;
        }
        if (isWhiteListed(pageUrl)) {
            return false;
        }
        if (is3pBlocked(pageUrl) && !interceptUrl.contains("baidu.com")) {
            String host = UrlUtil.getHost(interceptUrl);
            if (!host.equals(pageUrl) && !host.contains("." + pageUrl)) {
                return true;
            }
        }
        String domain;
        boolean result = false;
        // Every six-character window of the URL is looked up, mirroring how rules are indexed. For
        // a 10-character URL, i runs from 0 to 4. A URL shorter than six characters checks no
        // rules.
        int length = interceptUrl.length() - 5;
        try {
            String[] rules;
            for (int i = 0; i < length; i++) {
                domain = interceptUrl.substring(i, i + 6);
                rules = domainRules.get(domain);
                if (rules == null) {
                    continue;
                }
                for (String rule: rules) {
                    String regex = toRegex(rule);
                    boolean exception = isExceptionRule(rule);
                    // A matching exception returns false at once, even after an earlier block
                    // match, so a block only stands if no exception in any bucket matches.
                    if (interceptUrl.matches(regex) && matchesOptions(pageUrl, interceptUrl, rule)) {
                        if (exception) {
                            return false;
                        }
                        result = true;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }

    /**
     * Matches the host or any dotted parent against whiteList, so a site.org entry also covers
     * m.site.org.
     */
    public synchronized boolean isWhiteListed(String domain) {
        List<String> domainETs = splitDomainSuffixes(domain);
        for (String domainE: domainETs) {
            if (whiteList.contains(domainE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * intercept counts individual URL rules across all buckets, while selector counts domains that
     * have selector sets. Returns null only if building the JSON fails.
     */
    public String getStatsJson() {
        JSONObject json = new JSONObject();
        int intercept = getRuleCount();
        int selector = selectorRules.size();
        try {
            json.put("intercept", intercept);
            json.put("selector", selector);
            json.put("all", intercept + selector);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses and stores the rule with an empty source.
     */
    public void addRuleSimple(String rule) {
        if (TextUtils.isEmpty(rule)) {
            return;
        }
        addRuleWithSource(rule, null);
    }

    /**
     * Same walk as shouldBlock, but reports which rule decided. It returns a built
     * domain==white-list or domain==3p-block string, the matching exception rule, or the last
     * blocking rule found. null means nothing blocks.
     */
    public String findMatchingRule(String pageUrl, String interceptUrl) {
        if (!isEnabledFor(interceptUrl) || TextUtils.isEmpty(interceptUrl)) {
            return null;
        }
        if (isWhiteListed(pageUrl)) {
            return pageUrl + "==white-list";
        }
        if (is3pBlocked(pageUrl) && !interceptUrl.contains("baidu.com")) {
            String host = UrlUtil.getHost(interceptUrl);
            if (!host.equals(pageUrl) && !host.contains("." + pageUrl)) {
                return pageUrl + "==3p-block";
            }
        }
        String mathcingRule = null;
        String domain;
        int length = interceptUrl.length() - 5;
        try {
            String[] rules;
            for (int i = 0; i < length; i++) {
                domain = interceptUrl.substring(i, i + 6);
                rules = domainRules.get(domain);
                if (rules == null) {
                    continue;
                }
                for (String rule: rules) {
                    if (TextUtils.isEmpty(rule)) {
                        continue;
                    }
                    String regex = toRegex(rule);
                    boolean exception = isExceptionRule(rule);
                    if (interceptUrl.matches(regex) && matchesOptions(pageUrl, interceptUrl, rule)) {
                        if (exception) {
                            return rule;
                        }
                        mathcingRule = rule;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return mathcingRule;
    }

    /**
     * Maps each ruleType value, plus the empty type used for hand-written rules, to a display
     * string.
     */
    @Deprecated
    public HashMap<String, String> getTypeMessages() {
        HashMap<String, String> types = new HashMap<>();
        types.put("exception", ResourceUtil.getStringById(R.string.str_adblock_exception));
        types.put("url-intercepted", ResourceUtil.getStringById(R.string.str_adblock_url_intercepted));
        types.put("forbidden", ResourceUtil.getStringById(R.string.str_adblock_forbidden));
        types.put("3p-block", ResourceUtil.getStringById(R.string.str_adblock_3p_block));
        types.put("css-selector", ResourceUtil.getStringById(R.string.str_adblock_css_selector));
        types.put("white-list", ResourceUtil.getStringById(R.string.str_adblock_white_list));
        types.put("javascript", ResourceUtil.getStringById(R.string.str_adblock_javascript));
        types.put("", ResourceUtil.getStringById(R.string.str_adblock_manual_write));
        return types;
    }

    /**
     * Undoes in memory every stored rule whose key field equals domain, then deletes those rows.
     * The undo must come first because the rule text is read from the rows being deleted.
     */
    public void removeUrlRule(String key, String domain) {
        List<AdRule> rules = AdRuleDb.getInstance().queryByField(key, domain);
        for (AdRule rule : rules) {
            parseAnyRule(rule.rule);
        }
        AdRuleDb.getInstance().deleteByField(key, domain);
    }

    /**
     * Loads one rule source. The body is cached under adbDir with the URL's hashCode as the file
     * name, so an existing cache file is reused without refetching. A non-HTTP URL with no cache
     * is skipped.
     */
    public void loadRulesFile(String url) {
        // Called alone, it creates loadedLines for its own load and drops it at the end. Inside
        // initialize's bulk load it leaves the shared set alone.
        boolean loadRunning = loadedLines != null;
        if (!loadRunning) {
            loadedLines = new HashSet<>();
        }
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        InputStream rules = null;
        String cachePath = StoragePaths.adbDir + "/" + url.hashCode();
        if (!FileUtils.fileExists(cachePath)) {
            if (UrlChecker.isHttpUrl(url)) {
                byte[] bytes = AssetUtils.fetchBytes(AdSourceDb.getInstance().redirectUrl(url));
                FileUtils.writeBytes(cachePath, bytes);
            } else {
                return;
            }
        }
        try {
            rules = FileUtils.openFileStream(cachePath);
            if (rules == null) {
                return;
            }
            reader = new InputStreamReader(rules, "UTF-8");
            bufferedReader = new BufferedReader(reader, 8192);
            String line;
            // Each line is parsed in its own try, so one bad line does not stop the rest of the
            // file.
            while ((line = bufferedReader.readLine()) != null) {
                try {
                    parseRuleLine(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                } else if (reader != null) {
                    reader.close();
                } else if (rules != null) {
                    rules.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!loadRunning && loadedLines != null) {
            loadedLines.clear();
            loadedLines = null;
        }
    }

    /**
     * Sums bucket sizes, which is the number of indexed URL rules.
     */
    public int getRuleCount() {
        int count = 0;
        for (Map.Entry<String, String[]> row : domainRules.entrySet()) {
            count += row.getValue().length;
        }
        return count;
    }

    /**
     * Counts domains that have selectors, not individual selectors.
     */
    public int getSelectorCount() {
        return selectorRules.size();
    }

    /**
     * Applies the rule when enabled, or its inverse when disabled, and then records the flag in
     * AdRuleDb.
     */
    public void addRule(String line, boolean isEnabled) {
        if (TextUtils.isEmpty(line)) {
            return;
        }
        if (isEnabled) {
            parseRuleLine(line);
        } else {
            parseAnyRule(line);
        }
        AdRuleDb.getInstance().setRuleEnabled(line, isEnabled);
    }

    /**
     * Returns an empty JSON array when blocking is off or the page is whitelisted.
     */
    public String getSelectorsJson(String pageUrl) {
        JSONArray array = new JSONArray();
        HashSet<String> selectors = getSelectorSet(pageUrl);
        if (selectors != null) {
            for (String result: selectors) {
                array.put(result);
            }
        }
        return array.toString();
    }

    /**
     * Returns null when blocking is off or the host is whitelisted. Otherwise returns a new set
     * holding the selectors of the host and of its dotted parents.
     */
    public synchronized HashSet<String> getSelectorSet(String pageUrl) {
        if (!isEnabledFor(pageUrl)) {
            return null;
        }
        String domain = UrlUtil.getHost(pageUrl);
        if (isWhiteListed(domain)) {
            return null;
        }
        HashSet<String> selectors = new HashSet<>();
        List<String> domainETs = splitDomainSuffixes(domain);
        for (String pageDomain: domainETs) {
            if (selectorRules.containsKey(pageDomain)) {
                selectors.addAll(selectorRules.get(pageDomain));
            }
        }
        return selectors;
    }

    /**
     * Stores a domain==3p-block rule with sourceUrl recorded as its origin.
     */
    public void addThirdPartyBlock(String pageUrl, String sourceUrl) {
        addRuleWithSource(pageUrl + "==3p-block", sourceUrl);
    }

    /**
     * 首次访问某页面时，若请求地址被识别为小说页面，则为该页面的域名开启第三方拦截并提示。
     */
    public void maybeShowPrompt(Context context, String pageUrl, String interceptUrl) {
        // Runs once per page URL. The visited flag is saved before the novel-page check, so pages
        // that are not novels are not checked again either.
        if (StorageDb.getInstance().hasValue(pageUrl, "visited")) {
            return;
        }
        StorageDb.getInstance().saveBoolean(pageUrl , "visited", true);
        if (!ChapterDetector.isNovelPage(interceptUrl)) {
            return;
        }
        // Only the page host gets the third-party block, so is3pBlocked later matches it by
        // suffix.
        addThirdPartyBlock(UrlUtil.getHost(pageUrl), pageUrl);
        ToastUtil.showCustomToast(context, R.string.str_adblock_3p_tip);
    }

    /**
     * Joins the idle scripts for the exact host with no separator. Returns an empty string when
     * blocking is off or the host has none.
     */
    public synchronized String getIdleJavascript(String pageUrl) {
        if (!isEnabledFor(pageUrl)) {
            return "";
        }
        HashSet<String> javascripts = javascriptIdleRules.get(UrlUtil.getHost(pageUrl));
        StringBuilder builder = new StringBuilder();
        if (javascripts != null) {
            for (String javascript: javascripts) {
                builder.append(javascript);
            }
        }
        return builder.toString();
    }

    /**
     * Joins the start scripts for the exact host with no separator, in the same way as
     * getIdleJavascript.
     */
    public synchronized String getJavascriptStart(String pageUrl) {
        if (!isEnabledFor(pageUrl)) {
            return "";
        }
        HashSet<String> javascripts = javascriptStartRules.get(UrlUtil.getHost(pageUrl));
        StringBuilder builder = new StringBuilder();
        if (javascripts != null) {
            for (String javascript: javascripts) {
                builder.append(javascript);
            }
        }
        return builder.toString();
    }

    /**
     * Rebuilds all rule tables on a new thread. A non-null loadedLines marks a load in progress,
     * so a second call during a load does nothing.
     */
    public void initialize() {
        if (loadedLines == null) {
            new Thread() {
                @Override
                public void run() {
                    // The tables are cleared and loadedLines is created under the instance lock,
                    // which puts later single-file loads and duplicate checks into bulk mode.
                    synchronized (AdBlockRules.this) {
                        if (selectorRules != null) {
                            selectorRules.clear();
                        }
                        if (domainRules != null) {
                            domainRules.clear();
                        }
                        if (blockList3p != null) {
                            blockList3p.clear();
                        }
                        if (whiteList != null) {
                            whiteList.clear();
                        }
                        if (javascriptStartRules != null) {
                            javascriptStartRules.clear();
                        }
                        if (javascriptIdleRules != null) {
                            javascriptIdleRules.clear();
                        }
                        loadedLines = new HashSet<>();
                    }
                    // Subscription files load before user rules, so a user's ~~ lines can remove
                    // subscription rules.
                    List<String> urls = AdSourceDb.getInstance().getEnabledUrls();
                    for (String url : urls) {
                        loadRulesFile(url);
                    }
                    List<String> rules = AdRuleDb.getInstance().getEnabledRules();
                    for (String rule : rules) {
                        parseRuleLine(rule);
                    }
                    // Dropping loadedLines ends bulk mode, so later single-rule additions use the
                    // full-scan duplicate check.
                    synchronized (AdBlockRules.this) {
                        if (loadedLines != null) {
                            loadedLines.clear();
                            loadedLines = null;
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Applies the rule first. A ~~ rule whose target is already stored only disables that stored
     * row. Any other rule is stored with its type and extracted domain; for example,
     * a.com==3p-block gets type 3p-block and domain a.com.
     */
    public void addRuleWithSource(String rule, String sourceUrl) {
        parseRuleLine(rule);
        if (isUnblockRule(rule) && AdRuleDb.getInstance().hasRule(rule.substring(2))) {
            AdRuleDb.getInstance().setRuleEnabled(rule.substring(2), false);
            return;
        }
        String type = ruleType(rule);
        String domain = extractDomain(rule);
        AdRuleDb.getInstance().addRule(type, domain, rule, sourceUrl != null ? sourceUrl : "");
    }

    /**
     * Matches the host or any dotted parent against blockList3p.
     */
    public synchronized boolean is3pBlocked(String domain) {
        List<String> domainETs = splitDomainSuffixes(domain);
        for (String domainE: domainETs) {
            if (blockList3p.contains(domainE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocking applies only when the setting is on and UrlChecker accepts the URL as HTTP.
     */
    public boolean isEnabledFor(String url) {
        return AdBlockSettings.getInstance().isEnabled()
                && UrlChecker.isHttpUrl(url);
    }

    /**
     * Undoes the rule in memory, then deletes its stored row.
     */
    public void removeRuleSimple(String rule) {
        parseAnyRule(rule);
        AdRuleDb.getInstance().deleteRule(rule);
    }
}
