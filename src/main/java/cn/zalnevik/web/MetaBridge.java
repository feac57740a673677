/*
 * Declares the calls of the page-facing meta object as an interface only, and the implementing
 * class decides what each one does. Parameters are only long, int, boolean, float or String, and
 * results are only void, String or boolean. Any list, such as the ones named ...Array, must
 * therefore cross as a single String. Several calls are tied together only by a shared long
 * requestId, and many kinds of data come as get, put and remove calls under matching names.
 */
package cn.zalnevik.web;

/**
 * The API of the {@code meta} object that pages call: what web/JsBridge offers a tab page. The two
 * reader methods come from {@link ReaderJsBridge}.
 */
public interface MetaBridge {

    /**
     * Takes the same long requestId as sendXMLHttpRequest. That id is the only link the interface
     * gives between a request and its abort.
     */
    void abortXMLHttpRequest(long requestId);

    void cacheAllImages();

    void clearWebViewCache();

    void clearWebViewCookie();

    void clearWebViewForm();

    void clickSpeech();

    void copy(String text);

    /**
     * createWorker, destroyWorker, evalOnWorker, loadDataOnWorker and loadUrlOnWorker all take a
     * long requestId. loadUrlOnWorker also takes a String workerId.
     */
    void createWorker(long requestId);

    void destroyWorker(long requestId);

    void edit(String title, String fileName, String url, String encode);

    /**
     * Here the worker is named by a String workerId, unlike the long requestId of the ...OnWorker
     * calls.
     */
    void eval(String script, String workerId);

    void evalOnWorker(long requestId, String script);

    void exportUserData(String title);

    String getAbsolutePath(String fileName);

    String getAdBlockRuleSrcArray();

    String getAdbSelectorArray(String url);

    String getAdblockRuleArray();

    String getAdblockRuleSize();

    String getAppCachePath(String fileName);

    String getAppFilePath(String fileName);

    /**
     * It has the same three String parameters as putApplicationAttribute, so kind and key are
     * passed to both.
     */
    String getApplicationAttribute(String kind, String key, String value);

    String getApplicationInfo();

    String getApplicationState();

    String getAssetInfoArray(String folder);

    String getBookmarkArray(String tag);

    String getConsoleArray();

    String getCookie(String url, String key);

    String getCookieArray();

    /**
     * The custom list is read by an int rule, written by putCustom with a String, and removed by
     * removeCustom with an int id.
     */
    String getCustomList(int rule);

    String getCustomReaderRuleArray();

    String getDocumentArray();

    String getDocumentChapterArray(String fileName, String title);

    void getDocumentInfoArray(String fileName, String title);

    String getDownloadArray();

    String getDownloadStatusArray();

    String getExternalStoragePath(String fileName);

    String getFile(String fileName);

    String getFileArray(String fileName);

    String getFileInfo(String fileName);

    String getFileInfoArray(String fileName);

    String getHistoryArray();

    String getHomeArray();

    String getInfo();

    String getInterceptRule(String url, String type);

    String getInterceptedUrlArray(String title);

    String getLogArray(String title);

    String getManifest(int type);

    String getManifestArray();

    String getMediaArray(String url, String rule);

    String getProxyUrl(String url);

    /**
     * getReaderCatalog and getReaderContent share the signature fileName, baseDir and json, and
     * each returns a String.
     */
    String getReaderCatalog(String fileName, String baseDir, String json);

    String getReaderContent(String fileName, String baseDir, String json);

    String getReaderManifestArray();

    String getReaderRule(String input, String url);

    String getReaderRuleSrcArrayArray();

    String getResString(String resId);

    String getSearchArray();

    String getSearchEngine();

    String getSearchEngineArray();

    /**
     * getSessionStorage and putSessionStorage take the same four values: a long requestId, then
     * kind, key and value.
     */
    String getSessionStorage(long requestId, String kind, String key, String value);

    /**
     * getSharedPreferences passes a defaultValue where putSharedPreferences passes the value.
     * getSpValue takes only key and type.
     */
    String getSharedPreferences(String key, String type, String defaultValue);

    String getSpValue(String key, String type);

    String getStorage(String key, String value);

    String getText(String fileName);

    String getUserAgentArray();

    String getWebAppHtmlArray(int siteId);

    String getWebAppJsArray(int type);

    String getWebAppManifest(int appId);

    String getWebAppManifestArray();

    String getWebAppResArray(int type);

    String importScript(String script);

    void importUserData(String title);

    void loadAdBlockRuleSrcArray(String title);

    void loadData(String html, String base);

    void loadDataOnWorker(long requestId, String html, String encoding);

    /**
     * The second argument is a String id, unlike the long requestId of loadUrlOnWorker.
     */
    void loadUrl(String url, String id);

    void loadUrlOnWorker(long requestId, String workerId, String url);

    void mergeDownload(String target, String title);

    void netRequest(long requestId, String url, String base);

    void notifyBottomActionViewChanged();

    void notifyHomeViewChanged();

    void notifyLayoutChanged();

    void notifyTopActionViewChanged();

    void openActivity(String id, String param);

    void openBgWindow(String url);

    void openCatalog(String input, String o, String url, String title);

    void openDocument(String fileName, String base);

    void openFile(String fileName);

    void openQrcode();

    void openVideo(String input, String o);

    void openWindow(String url);

    void pauseDownload(String link, String title);

    void preloadUrl(String url);

    void putAdBlockRuleSrcArray(String title);

    void putAdbRule(String rule, String cssSelector);

    void putApplicationAttribute(String kind, String key, String value);

    void putBookmarkArray(String title);

    void putCookie(String key, String value, String url);

    void putCustom(String title);

    void putCustomReaderRuleArray(String ruleArray);

    void putDocument(String fileName);

    void putDocumentInfoArray(String title);

    void putDownload(String link, String title, String time, String deadline);

    void putFavorite(String url, String title, String link);

    /**
     * putFile is one of the calls that answer with a boolean, together with putManifest, the
     * putWebApp calls, queryApp and renameFile. The rest of the write calls return nothing.
     */
    boolean putFile(String fileName, String fileData, boolean deadline);

    void putHistoryArray(String title);

    /**
     * Apart from the requestId calls, this is the only put that takes a long, the id after the two
     * icon strings and the title.
     */
    void putHome(String icoStr, String iconBase64, String title, long id);

    void putHomeArray(String array);

    boolean putManifest(String catalogArray);

    void putReaderCatalogArray(String ruleArray);

    void putReaderManifestArray(String ruleArray);

    void putReaderRuleSrcArray(String ruleArray);

    void putSearchArray(String name);

    void putSearchEngineArray(String array);

    /**
     * putSessionStorage mirrors getSessionStorage parameter for parameter but returns nothing.
     */
    void putSessionStorage(long requestId, String kind, String key, String value);

    void putSharedPreferences(String key, String type, String value);

    void putShortcut(String url, String title);

    void putStorage(String key, String url, String created);

    void putText(String fileName, String text, boolean append);

    void putUserAgentArray(String array);

    /**
     * The web app puts take a file name or path, while the matching get and remove calls take an
     * int.
     */
    boolean putWebApp(String fileName);

    boolean putWebAppHtml(String filePath);

    boolean putWebAppJs(String filePath);

    boolean putWebAppManifest(String filePath);

    boolean putWebAppRes(String filePath);

    boolean queryApp(String packageName);

    void removeAdBlockRuleSrcArray(String title);

    void removeAdblockRule(String rule);

    void removeBookmarkArray(String title);

    void removeCookie(String key, String url);

    void removeCustom(int id);

    void removeCustomReaderRuleArray(String ruleArray);

    void removeDocument(String fileName, String target);

    void removeDownload(String link, String title);

    void removeFile(String fileName);

    void removeHistoryArray(String title);

    void removeHomeArray(String array);

    void removeReaderManifestArray(String ruleArray);

    void removeReaderRuleSrcArray(String ruleArray);

    void removeSearchArray(String name);

    void removeSearchEngineArray(String array);

    void removeStorage(String key, String url);

    void removeUserAgentArray(String array);

    /**
     * The web app entries are removed by an int type, except removeWebAppHtml, which takes an int
     * id.
     */
    void removeWebApp(int type);

    void removeWebAppHtml(int id);

    void removeWebAppJs(int type);

    void removeWebAppRes(int type);

    void renameDocument(String fileName, String target, String file);

    void renameDownload(String link, String title, String target);

    boolean renameFile(String fileName, String target);

    String requestText(String url, String array);

    void resetWebViewSettings();

    void saveTxt(String title, String html);

    /**
     * This is the only call with a lone boolean parameter.
     */
    void scroll(boolean position);

    void select(String input, String title);

    void sendXMLHttpRequest(long requestId, String url, String method);

    /**
     * This is the only call that takes a float.
     */
    void setBackgroundAlpha(float color);

    void setBackgroundColor(String color);

    void setBottomView(String title, String content);

    /**
     * setDeadline and setExpirationTime each take one long.
     */
    void setDeadline(long deadline);

    void setExpirationTime(long deadline);

    void setShowUrl(String url);

    void setTopView(String title, String content);

    void setUser(String title, String content);

    void shareText(String text);

    void showFind();

    void showInput();

    void showLongClickMenu(String url);

    void showTopRightMenu(String url);

    void showView();

    void startDownload(String link, String title);

    void startSpeech(String text);

    void stopLoading();

    void stopSpeech();

    /**
     * An int sits between the two Strings, and it is the only int parameter outside the id- and
     * type-based calls.
     */
    void toast(String form, int formaturl, String content);

    void transHtml(String formaturl, String content, String layout);

    /**
     * It takes the same first three Strings as transHtml, plus a font.
     */
    void transMedia(String formaturl, String content, String layout, String font);

    void transType(String content, String position, String url);

    void uninstallApp(String packageName);
}
