/*
 * Exposes a large set of calls to page JavaScript through the @JavascriptInterface annotation,
 * passing strings (often JSON text, and Base64 for file bytes) between the page and the app. Most
 * calls forward to a singleton store for ad-block rules, bookmarks, history, search, user agents,
 * downloads or key/value storage, or to the helper object that carries out view and UI actions for
 * the hosting BrowserWebView. File calls turn relative names into app paths through
 * getAbsolutePath before reading or writing. The only request state kept here is a map of
 * in-flight XHR tasks, which sendXMLHttpRequest fills and abortXMLHttpRequest drains. The download
 * calls report queued files to an optional listener, using the link's hashCode as the shared id.
 */
package cn.zalnevik.web;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.zalnevik.App;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.adblock.AdRuleDb;
import cn.zalnevik.adblock.AdSourceDb;
import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.search.storage.SearchEngineStore;
import cn.zalnevik.history.HistoryManager;
import cn.zalnevik.home.HomeManager;
import cn.zalnevik.search.SearchHistory;
import cn.zalnevik.useragent.storage.UserAgentStore;
import cn.zalnevik.cache.net.ResourceFetchTask;
import cn.zalnevik.config.StoragePaths;
import cn.zalnevik.download.DownloadManager2;
import cn.zalnevik.helper.DownloadHelper.DownloadListener2;
import cn.zalnevik.hls.PlaylistParser;
import cn.zalnevik.model.DownloadRecord;
import cn.zalnevik.model.HashedName;
import cn.zalnevik.reader.bookshelf.BookshelfManager;
import cn.zalnevik.sync.BackupManager;
import cn.zalnevik.sync.DeviceInfo;
import cn.zalnevik.sync.SearchEngine;
import cn.zalnevik.sync.config.AppConfig;
import cn.zalnevik.database.CatalogDao;
import cn.zalnevik.database.JsRuleDao;
import cn.zalnevik.database.ManifestDao;
import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.database.TaskStore;
import cn.zalnevik.database.UserAgentDao;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.storage.StorageDb;
import cn.zalnevik.util.AssetUtils;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.StreamUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class JsBridge extends ReaderJsBridge implements MetaBridge {
	
	/**
	 * Passed to request tasks and to many helper calls so that results and child views attach to
	 * this view.
	 */
	private BrowserWebView webView;
	/**
	 * Written fully qualified because its simple name is the same as this class's name.
	 */
	private cn.zalnevik.cache.net.JsBridge helper;
   /**
    * May be null; putDownload and startDownload check it before notifying and otherwise just skip
    * the callback.
    */
   private DownloadListener2 listener;
	
	/**
	 * Stays null until the first sendXMLHttpRequest, so abortXMLHttpRequest has to handle a
	 * missing map as well as a missing id.
	 */
	private Map<Long, NetRequest> xhrMap;
	
	/**
	 * Stores the arguments without null checks, so a null view or helper only fails later, when a
	 * method first uses it.
	 */
	public JsBridge(BrowserWebView webView, cn.zalnevik.cache.net.JsBridge helper, DownloadListener2 listener) {
		this.webView = webView;
		this.helper = helper;
		this.listener = listener;
	}
	
	/**
	 * Turns a JSON array of {"key","value"} objects into a header map, e.g.
	 * [{"key":"Referer","value":"x"}] gives {Referer=x}. A null argument gives an empty map. A
	 * later duplicate key overwrites an earlier one. On malformed JSON the error is printed and
	 * the entries read before it are still returned.
	 */
	private HashMap<String, String> getHeaders(String array) {
		HashMap<String, String> map = new HashMap<String, String>();
		if(array != null) {
			try {
				JSONArray jsArray = new JSONArray(array);
				for(int i=0; i<jsArray.length(); i++) {
					JSONObject js = jsArray.getJSONObject(i);
					map.put(js.getString("key"), js.getString("value"));
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * Aborting an id that was never sent, or was already aborted, returns quietly.
	 */
	@Override
	@JavascriptInterface
	public void abortXMLHttpRequest(long requestId) {
		if(xhrMap == null) {
			return;
		}
		NetRequest task = xhrMap.get(requestId);
		if(task == null) {
			 return;
		}
		// The task is released before its entry is removed, so a second abort for the same id
		// finds nothing and does nothing.
		task.release();
		xhrMap.remove(requestId);
	}

	/**
	 * Empty and not annotated, so page script cannot reach it.
	 */
	@Override
	public void cacheAllImages() {
	}

	@Override
   @JavascriptInterface
	public void clearWebViewCache() {
		helper.clearCache();
	}

	@Override
   @JavascriptInterface
	public void clearWebViewCookie() {
		helper.clearCookies();
	}

	@Override
   @JavascriptInterface
	public void clearWebViewForm() {
		helper.clearFormData((WebView) webView);
	}

	@Override
   @JavascriptInterface
	public void clickSpeech() {
		helper.showHintToast();
	}

	@Override
   @JavascriptInterface
	public void copy(String text) {
		IntentUtil.copyTextWithToastId(text, 0);
	}

	@Override
   @JavascriptInterface
	public void createWorker(long requestId) {
		helper.createWebView(webView, requestId);
	}

	@Override
   @JavascriptInterface
	public void destroyWorker(long requestId) {
		helper.destroyChildView(webView, requestId);
	}

	/**
	 * Only fileName is forwarded; title, url and encode are not used.
	 */
	@Override
   @JavascriptInterface
	public void edit(String title, String fileName, String url, String encode) {
		helper.edit(fileName);
	}

	/**
	 * workerId is not used; the script goes to the helper on its own.
	 */
	@Override
   @JavascriptInterface
	public void eval(String script, String workerId) {
		helper.eval(script);
	}

	@Override
   @JavascriptInterface
	public void evalOnWorker(long requestId, String script) {
		helper.loadUrl(webView, requestId, script);
	}

	@Override
   @JavascriptInterface
	public void exportUserData(String title) {
		helper.exportUserData();
	}

	/**
	 * Resolves a name against the files directory unless it already starts with the storage or
	 * files directory path. For example, "notes.txt" becomes filesDir + "/notes.txt", while
	 * filesDir + "/a/b" is returned as given. The check is a plain string prefix test, and a null
	 * name throws. The file read, list, write, delete and rename calls all go through this method.
	 */
	@Override
   @Deprecated
   @JavascriptInterface
	public String getAbsolutePath(String fileName) {
	   // relative paths resolve against the app files directory
	   if(fileName.startsWith(StoragePaths.storageDir) || fileName.startsWith(StoragePaths.filesDir)) {
	   	return fileName;
	   }
	   return StoragePaths.filesDir + "/" + fileName;
	}

	@Override
   @JavascriptInterface
	public String getAdBlockRuleSrcArray() {
		return AdSourceDb.getInstance().toJson().toString();
	}

	@Override
   @JavascriptInterface
	public String getAdbSelectorArray(String url) {
		return AdBlockRules.getInstance().getSelectorsJson(url);
	}

	@Override
   @JavascriptInterface
	public String getAdblockRuleArray() {
		return AdRuleDb.getInstance().toJsonString();
	}

	@Override
   @JavascriptInterface
	public String getAdblockRuleSize() {
		return AdBlockRules.getInstance().getStatsJson();
	}

	/**
	 * Joins the name to the cache directory as given, with none of the prefix checks that
	 * getAbsolutePath makes.
	 */
	@Override
   @JavascriptInterface
	public String getAppCachePath(String fileName) {
		return StoragePaths.cacheDir + "/" + fileName;
	}

	@Override
   @JavascriptInterface
	public String getAppFilePath(String fileName) {
		return StoragePaths.filesDir + "/" + fileName;
	}

	@Override
   @JavascriptInterface
	public String getApplicationAttribute(String kind, String key, String value) {
		return AppConfig.getInstance().getValueAsString(key, kind, value);
	}

	@Override
   @JavascriptInterface
	public String getApplicationInfo() {
		return DeviceInfo.getInstance().toJson();
	}

	@Override
   @JavascriptInterface
	public String getApplicationState() {
		return helper.getState();
	}

	@Override
   @JavascriptInterface
	public String getAssetInfoArray(String folder) {
		return helper.listAssets(folder);
	}

	@Override
   @JavascriptInterface
	public String getBookmarkArray(String tag) {
		return BookmarkDb.getInstance().exportJsonString(tag);
	}

	@Override
   @JavascriptInterface
	public String getConsoleArray() {
		return webView.getConsole().toJsonArray();
	}

	/**
	 * Reads from StorageDb by url and key rather than from the WebView cookie store.
	 */
	@Override
   @JavascriptInterface
	public String getCookie(String url, String key) {
		return StorageDb.getInstance().readValue(url, key);
	}

	/**
	 * Returns null to the page.
	 */
	@Override
   @JavascriptInterface
	public String getCookieArray() {
		return null;
	}

	/**
	 * Lists user-agent entries of one type as JSON, mapping hash to "id", name to "value" and path
	 * to "title". If a JSONException occurs, the stack trace is printed and null is returned
	 * instead of a partial array.
	 */
	@Override
   @JavascriptInterface
	public String getCustomList(int rule) {
		List<HashedName> array = UserAgentDao.getInstance().listByType(rule);
		try {
			JSONArray jsArray = new JSONArray();
			for(HashedName item : array) {
				JSONObject js = new JSONObject();
				js.put("id", item.hash);
				js.put("value", item.name);
				js.put("title", item.path);
				jsArray.put(js);
			}
			return jsArray.toString();
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null and is not annotated, so only Java callers see it.
	 */
	@Override
	public String getCustomReaderRuleArray() {
		return null;
	}

	@Override
   @JavascriptInterface
	public String getDocumentArray() {
		return BookshelfManager.getInstance().getBookshelfJson();
	}

	@Override
   @JavascriptInterface
	public String getDocumentChapterArray(String fileName, String title) {
		return CatalogDao.getInstance().getCatalogJson(fileName, title);
	}

	@Override
	public void getDocumentInfoArray(String fileName, String title) {
	}

	/**
	 * Returns the download directory from DownloadManager2; the task list comes from
	 * getDownloadStatusArray instead.
	 */
	@Override
   @JavascriptInterface
	public String getDownloadArray() {
		return DownloadManager2.getInstance().getDownloadDir();
	}

	@Override
   @JavascriptInterface
	public String getDownloadStatusArray() {
		return DownloadManager2.getInstance().getTasksJson();
	}

	@Override
   @JavascriptInterface
	public String getExternalStoragePath(String fileName) {
		return StoragePaths.storageDir + "/" + fileName;
	}

	/**
	 * Reads fileName as given, without getAbsolutePath, and returns the bytes Base64-encoded
	 * without line breaks. It returns null when the read yields no buffer. putFile performs the
	 * reverse step.
	 */
	@Override
   @JavascriptInterface
	public String getFile(String fileName) {
		byte[] buffer = FileUtils.readFileBytes(fileName);
		if(buffer == null) {
			return null;
		}
		return Base64.encodeToString(buffer, Base64.NO_WRAP);
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public String getFileArray(String fileName) {
		// Produces the same result as getFileInfoArray.
		return FileUtils.listDirectoryJson(getAbsolutePath(fileName));
	}

	@Override
   @JavascriptInterface
	public String getFileInfo(String fileName) {
		return FileUtils.getFileInfoJson(getAbsolutePath(fileName));
	}

	@Override
   @JavascriptInterface
	public String getFileInfoArray(String fileName) {
		return FileUtils.listDirectoryJson(getAbsolutePath(fileName));
	}

	@Override
   @JavascriptInterface
	public String getHistoryArray() {
		return HistoryManager.getInstance().toJson().toString();
	}

	@Override
   @JavascriptInterface
	public String getHomeArray() {
		return HomeManager.getInstance().toJsonString();
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public String getInfo() {
		// Kept as an alias that returns exactly what getApplicationInfo returns.
		return getApplicationInfo();
	}

	@Override
   @JavascriptInterface
	public String getInterceptRule(String url, String type) {
		return AdBlockRules.getInstance().findMatchingRule(url, type);
	}

	@Override
   @JavascriptInterface
	public String getInterceptedUrlArray(String title) {
		// title is not used; the read-URL list comes from the view's own log.
		return webView.getLog().getReadUrlsJson();
	}

	@Override
   @JavascriptInterface
	public String getLogArray(String title) {
		return webView.getLog().toJson();
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public String getManifest(int type) {
		// The argument is passed as a manifest id, the same lookup that getWebAppManifest makes.
		return ManifestDao.getInstance().getJsonById(type);
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public String getManifestArray() {
		return ManifestDao.getInstance().exportJson();
	}

	@Override
   @JavascriptInterface
	public String getMediaArray(String url, String rule) {
		return helper.queryFiles(url, rule);
	}

	@Override
   @JavascriptInterface
	public String getProxyUrl(String url) {
		// The prefetch starts before the proxy URL is returned, so loading the playlist is already
		// under way when the page receives the address.
		PlaylistParser.prefetch(url);
		return App.getAppDataHelper().getProxyUrl(url);
	}

	@Override
	public String getReaderManifestArray() {
		return null;
	}

	@Override
	public String getReaderRule(String input, String url) {
		return null;
	}

	@Override
	public String getReaderRuleSrcArrayArray() {
		return null;
	}

	@Override
   @JavascriptInterface
	public String getResString(String resId) {
		// Prefixes "k_" to the id before looking up the string resource by name, so "title"
		// resolves the resource named "k_title".
		return ResourceUtil.getStringByName("k_" + resId);
	}

	@Override
   @JavascriptInterface
	public String getSearchArray() {
		return SearchHistory.getInstance().toJsonString();
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public String getSearchEngine() {
		// Returns the search URL template from SearchEngine, passing true.
		return SearchEngine.getInstance().getSearchUrlTemplate(true);
	}

	@Override
   @JavascriptInterface
	public String getSearchEngineArray() {
		return SearchEngineStore.getInstance().getEnginesJson();
	}

	@Override
   @JavascriptInterface
	public String getSessionStorage(long requestId, String kind, String key, String value) {
		// requestId is not used when reading. The view's session is read with arguments reordered
		// from (kind, key) to (key, kind), the same reordering used by getApplicationAttribute.
		return webView.getSession().getValueAsString(key, kind, value);
	}

	@Override
   @JavascriptInterface
	public String getSharedPreferences(String key, String type, String defaultValue) {
		return App.getDataManager().getValueAsString(key, type, defaultValue);
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public String getSpValue(String key, String type) {
		// Same read as getSharedPreferences, with a null default.
		return App.getDataManager().getValueAsString(key, type, null);
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public String getStorage(String key, String value) {
		// Passes its key as the url and its value as the key of getCookie.
		return getCookie(key, value);
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public String getText(String fileName) {
		// Reads text from the resolved path, so relative names land under the files directory.
		return FileUtils.readFileText(getAbsolutePath(fileName));
	}

	@Override
   @JavascriptInterface
	public String getUserAgentArray() {
		return UserAgentStore.getInstance().getAgentsJson();
	}

	@Override
   @JavascriptInterface
	public String getWebAppHtmlArray(int siteId) {
		return SiteRuleDao.getInstance().getRulesJson(siteId);
	}

	@Override
   @JavascriptInterface
	public String getWebAppJsArray(int type) {
		return JsRuleDao.getInstance().exportJsonByAppId(type);
	}

	@Override
   @JavascriptInterface
	public String getWebAppManifest(int appId) {
		return ManifestDao.getInstance().getJsonById(appId);
	}

	@Override
   @JavascriptInterface
	public String getWebAppManifestArray() {
		return ManifestDao.getInstance().exportJson();
	}

	@Override
   @JavascriptInterface
	public String getWebAppResArray(int type) {
		return ResourceStore.getInstance().listJsonByApp(type);
	}

	@Override
   @JavascriptInterface
	public String importScript(String script) {
		// Returns the stream that AssetUtils.openScript opens for the given name, read as text
		// lines.
		return StreamUtils.readTextLines(AssetUtils.openScript(script));
	}

	@Override
   @JavascriptInterface
	public void importUserData(String title) {
		helper.showNotice(title);
	}

	@Override
   @JavascriptInterface
	public void loadAdBlockRuleSrcArray(String title) {
		helper.initAdblock(webView, title);
	}

	@Override
   @JavascriptInterface
	public void loadData(String html, String base) {
		// The arguments reach the helper in reverse order: base first, then html.
		helper.notifyEvent(base, html);
	}

	@Override
   @JavascriptInterface
	public void loadDataOnWorker(long requestId, String html, String encoding) {
		helper.evaluateScript(webView, requestId, encoding, html);
	}

	@Override
   @JavascriptInterface
	public void loadUrl(String url, String id) {
		helper.openUrl(url);
	}

	@Override
   @JavascriptInterface
	public void loadUrlOnWorker(long requestId, String workerId, String url) {
		helper.execBridge(webView, requestId, workerId, url);
	}

	@Override
   @JavascriptInterface
	public void mergeDownload(String target, String title) {
		DownloadManager2.getInstance().startMerge(target, title);
	}

	@Override
   @JavascriptInterface
	public void netRequest(long requestId, String url, String base) {
		// Each call builds a new task that is not stored in xhrMap, so abortXMLHttpRequest cannot
		// cancel it.
		ResourceFetchTask task = new ResourceFetchTask(requestId, webView);
		task.execute(url, base);
	}

	@Override
   @JavascriptInterface
	public void notifyBottomActionViewChanged() {
		// Both the top and the bottom action-view notices call this same helper method.
		helper.notifyActionViewChanged();
	}

	@Override
   @JavascriptInterface
	public void notifyHomeViewChanged() {
		// Hides progress, the same step that putHomeArray and removeHomeArray take after changing
		// home entries.
		helper.hideProgress();
	}

	@Override
   @JavascriptInterface
	public void notifyLayoutChanged() {
		helper.notifyLayoutChanged();
	}

	@Override
   @JavascriptInterface
	public void notifyTopActionViewChanged() {
		helper.notifyActionViewChanged();
	}

	@Override
   @JavascriptInterface
	public void openActivity(String id, String param) {
		// Only id is forwarded; param is not used.
		helper.openActivityByName(id);
	}

	@Override
   @JavascriptInterface
	public void openBgWindow(String url) {
		// Differs from openWindow only in the true flag passed to the helper.
		helper.openWindow(url, true);
	}

	@Override
   @JavascriptInterface
	public void openCatalog(String input, String o, String url, String title) {
		helper.openWithArgs(input, o, url, title);
	}

	@Override
   @JavascriptInterface
	public void openDocument(String fileName, String base) {
		// base is not used.
		helper.openDocument(fileName);
	}

	@Override
   @JavascriptInterface
	public void openFile(String fileName) {
		helper.openWithDefault(fileName);
	}

	@Override
   @JavascriptInterface
	public void openQrcode() {
		helper.startCaptureOnUi();
	}

	@Override
   @JavascriptInterface
	public void openVideo(String input, String o) {
		helper.notifyPair(input, o);
	}

	@Override
   @JavascriptInterface
	public void openWindow(String url) {
		helper.openWindow(url, false);
	}

	@Override
   @JavascriptInterface
	public void pauseDownload(String link, String title) {
		DownloadManager2.getInstance().pauseTask(link, title);
	}

	/**
	 * Empty; the URL is not used.
	 */
	@Override
   @JavascriptInterface
	public void preloadUrl(String url) {
	}

	@Override
   @JavascriptInterface
	public void putAdBlockRuleSrcArray(String title) {
		// The text must be a JSON array; invalid text prints a stack trace and nothing is
		// imported.
		try {
			JSONArray array = new JSONArray(title);
			AdSourceDb.getInstance().importFromJson(array);
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
   @JavascriptInterface
	public void putAdbRule(String rule, String cssSelector) {
		AdBlockRules.getInstance().addRuleWithSource(rule, cssSelector);
		// The helper reload is requested after the rule has been added.
		helper.reload();
	}

	@Override
   @JavascriptInterface
	public void putApplicationAttribute(String kind, String key, String value) {
		// Reorders (kind, key) to (key, kind) for AppConfig, matching getApplicationAttribute.
		AppConfig.getInstance().putValue(key, kind, value);
	}

	@Override
   @JavascriptInterface
	public void putBookmarkArray(String title) {
		BookmarkDb.getInstance().importBookmarksJson(title);
	}

	@Override
   @JavascriptInterface
	public void putCookie(String key, String value, String url) {
		// Reorders (key, value, url) to (url, key, value) for StorageDb.
		StorageDb.getInstance().saveValue(url, key, value);
	}

	@Override
   @JavascriptInterface
	public void putCustom(String title) {
		// Expects an object such as {"type":1,"value":"X","title":"T"}, which leads to save(1,
		// "X", "T"). A missing field or a non-integer type throws JSONException, which is printed,
		// and nothing is saved.
		try {
			JSONObject array = new JSONObject(title);
			int type = array.getInt("type");
			String value = array.getString("value");
			String formaturl = array.getString("title");
			UserAgentDao.getInstance().save(type, value, formaturl);
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void putCustomReaderRuleArray(String ruleArray) {
	}

	@Override
   @JavascriptInterface
	public void putDocument(String fileName) {
		BookshelfManager.getInstance().importBookJson(fileName);
	}

	@Override
	public void putDocumentInfoArray(String title) {
	}

	@Override
   @JavascriptInterface
	public void putDownload(String link, String title, String time, String deadline) {
		// The task is added before the listener is checked, so a null listener still queues the
		// download.
		DownloadManager2.getInstance().addTask(link, title, time, deadline);
      if(listener == null) {
         return;
      }
      String filePath = "file://" + StoragePaths.downloadDir + "/" + time;
      listener.onEnqueued(link.hashCode(), filePath);
	}

	@Override
   @JavascriptInterface
	public void putFavorite(String url, String title, String link) {
		helper.showBrowserMenu(url, title, link);
	}

	@Override
   @JavascriptInterface
	public boolean putFile(String fileName, String fileData, boolean deadline) {
		// Decodes without expecting line breaks, matching the encoding getFile produces.
		byte[] buffer = Base64.decode(fileData, Base64.NO_WRAP);
		if(buffer == null) {
			return false;
		}
		// Writes to fileName as given, without getAbsolutePath, passing the boolean argument to
		// writeBytesAppend. true is returned once that call has returned.
		FileUtils.writeBytesAppend(fileName, buffer, deadline);
		return true;
	}

	@Override
   @JavascriptInterface
	public void putHistoryArray(String title) {
		// Invalid JSON prints a stack trace and leaves history unchanged.
		try {
			JSONArray array = new JSONArray(title);
			HistoryManager.getInstance().restoreFromArray(array);
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
   @JavascriptInterface
	public void putHome(String icoStr, String iconBase64, String title, long id) {
		// id is not used; the three strings go to the helper in the order given.
		helper.openDownloadTask(icoStr, iconBase64, title);
	}

	@Override
   @JavascriptInterface
	public void putHomeArray(String array) {
		// Progress is hidden only after the restore call has returned.
		HomeManager.getInstance().restoreFromJson(array);
		helper.hideProgress();
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public boolean putManifest(String catalogArray) {
		return ManifestDao.getInstance().importJson(catalogArray);
	}

	@Override
	public void putReaderCatalogArray(String ruleArray) {
	}

	@Override
	public void putReaderManifestArray(String ruleArray) {
	}

	@Override
	public void putReaderRuleSrcArray(String ruleArray) {
	}

	@Override
   @JavascriptInterface
	public void putSearchArray(String name) {
		SearchHistory.getInstance().importJsonString(name);
	}

	@Override
   @JavascriptInterface
	public void putSearchEngineArray(String array) {
		SearchEngineStore.getInstance().importEngines(array);
	}

	@Override
   @JavascriptInterface
	public void putSessionStorage(long requestId, String kind, String key, String value) {
		// Writes happen only for requestId 0; any other id, such as 5, is ignored without an
		// error, though getSessionStorage reads regardless of id.
		if(requestId == 0) {
			webView.getSession().putValue(key, kind, value);
		}
	}

	@Override
   @JavascriptInterface
	public void putSharedPreferences(String key, String type, String value) {
		// Uses the same (key, type) order as getSharedPreferences, with value parsed from a
		// string.
		App.getDataManager().setValueFromString(key, type, value);
	}

	@Override
   @JavascriptInterface
	public void putShortcut(String url, String title) {
		// Forwards title first, then url.
		helper.shareContent(title, url);
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public void putStorage(String key, String url, String created) {
		// Passes its arguments on unchanged, so url becomes putCookie's value and created becomes
		// its url.
		putCookie(key, url, created);
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public void putText(String fileName, String text, boolean append) {
		// Writes to the resolved path, with append passed through.
		FileUtils.writeText(getAbsolutePath(fileName), text, append);
	}

	@Override
   @JavascriptInterface
	public void putUserAgentArray(String array) {
		UserAgentStore.getInstance().importAgents(array);
	}

	@Override
   @JavascriptInterface
	public boolean putWebApp(String fileName) {
		// The action state is marked before the import runs, whether or not the import succeeds.
		ActionState.getInstance().markSix();
		return BackupManager.getInstance().importFromFile(fileName);
	}

	@Override
   @JavascriptInterface
	public boolean putWebAppHtml(String filePath) {
		return SiteRuleDao.getInstance().importRule(filePath);
	}

	@Override
   @JavascriptInterface
	public boolean putWebAppJs(String filePath) {
		return JsRuleDao.getInstance().importJson(filePath);
	}

	@Override
   @JavascriptInterface
	public boolean putWebAppManifest(String filePath) {
		return ManifestDao.getInstance().importJson(filePath);
	}

	@Override
   @JavascriptInterface
	public boolean putWebAppRes(String filePath) {
		return ResourceStore.getInstance().saveFromJson(filePath);
	}

	@Override
   @JavascriptInterface
	public boolean queryApp(String packageName) {
		// Returns whether IntentUtil reports the package as installed.
		return IntentUtil.isPackageInstalled(packageName);
	}

	@Override
   @JavascriptInterface
	public void removeAdBlockRuleSrcArray(String title) {
		AdSourceDb.getInstance().deleteSourcesJson(title);
	}

	@Override
   @JavascriptInterface
	public void removeAdblockRule(String rule) {
		AdBlockRules.getInstance().removeRuleSimple(rule);
	}

	@Override
   @JavascriptInterface
	public void removeBookmarkArray(String title) {
		BookmarkDb.getInstance().deleteBookmarksJson(title);
	}

	@Override
   @JavascriptInterface
	public void removeCookie(String key, String url) {
		// Reorders (key, url) to (url, key) for StorageDb.
		StorageDb.getInstance().deleteValue(url, key);
	}

	@Override
   @JavascriptInterface
	public void removeCustom(int id) {
		UserAgentDao.getInstance().deleteById(id);
	}

	@Override
	public void removeCustomReaderRuleArray(String ruleArray) {
	}

	@Override
   @JavascriptInterface
	public void removeDocument(String fileName, String target) {
		BookshelfManager.getInstance().removeBook(fileName, target);
	}

	@Override
   @JavascriptInterface
	public void removeDownload(String link, String title) {
		DownloadManager2.getInstance().removeTask(link, title);
	}

	@Override
   @JavascriptInterface
	public void removeFile(String fileName) {
		// Deletes the resolved path, so relative names refer to the files directory.
		FileUtils.deletePath(getAbsolutePath(fileName));
	}

	@Override
   @JavascriptInterface
	public void removeHistoryArray(String title) {
		HistoryManager.getInstance().deleteFromJson(title);
	}

	@Override
   @JavascriptInterface
	public void removeHomeArray(String array) {
		// Progress is hidden only after the removal call has returned.
		HomeManager.getInstance().removeFromJson(array);
		helper.hideProgress();
	}

	@Override
	public void removeReaderManifestArray(String ruleArray) {
	}

	@Override
	public void removeReaderRuleSrcArray(String ruleArray) {
	}

	@Override
   @JavascriptInterface
	public void removeSearchArray(String name) {
		SearchHistory.getInstance().deleteByJson(name);
	}

	@Override
   @JavascriptInterface
	public void removeSearchEngineArray(String array) {
		SearchEngineStore.getInstance().removeEngines(array);
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public void removeStorage(String key, String url) {
		// Passes key and url on to removeCookie in the same positions.
		removeCookie(key, url);
	}

	@Override
   @JavascriptInterface
	public void removeUserAgentArray(String array) {
		UserAgentStore.getInstance().removeAgents(array);
	}

	@Override
   @JavascriptInterface
	public void removeWebApp(int type) {
		ManifestDao.getInstance().deleteById(type);
	}

	@Override
   @JavascriptInterface
	public void removeWebAppHtml(int id) {
		SiteRuleDao.getInstance().deleteById(id);
	}

	@Override
   @JavascriptInterface
	public void removeWebAppJs(int type) {
		JsRuleDao.getInstance().deleteRule(type);
	}

	@Override
   @JavascriptInterface
	public void removeWebAppRes(int type) {
		ResourceStore.getInstance().deleteById(type);
	}

	@Override
   @JavascriptInterface
	public void renameDocument(String fileName, String target, String file) {
		BookshelfManager.getInstance().updateBookName(fileName, target, file);
	}

	@Override
   @JavascriptInterface
	public void renameDownload(String link, String title, String target) {
		DownloadManager2.getInstance().renameTask(link, title, target);
	}

	@Override
   @JavascriptInterface
	public boolean renameFile(String fileName, String target) {
		// Stays false when the source is missing, so the rename is attempted only for an existing
		// file.
		boolean result = false;
		File file = new File(getAbsolutePath(fileName));
		// Both names are resolved, so a relative target lands under the files directory.
		File targetFile = new File(getAbsolutePath(target));
		if(file.exists()) {
			result = file.renameTo(targetFile);
		}
		return result;
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public String requestText(String url, String array) {
		// Headers come from getHeaders, so a null or malformed header array still sends a request,
		// with no headers or only the headers parsed so far.
		return StreamUtils.readTextLines(AssetUtils.openUrl(url, getHeaders(array)));
	}

	@Override
   @JavascriptInterface
	public void resetWebViewSettings() {
		helper.resetView();
	}

	@Override
   @JavascriptInterface
	public void saveTxt(String title, String html) {
		// Jsoup strips the markup and keeps the document text, which is written to
		// downloadDir/<title>.txt; a title of "Chapter 1" gives downloadDir + "/Chapter 1.txt".
		FileUtils.writeTextFile(StoragePaths.downloadDir + "/" + title + ".txt", Jsoup.parse(html).wholeText());
	}

	@Override
   @JavascriptInterface
	public void scroll(boolean position) {
		// The boolean is passed to the helper as this view's tab flag.
		helper.setTabFlag(webView, position);
	}

	@Override
   @JavascriptInterface
	public void select(String input, String title) {
		// The arguments reach the helper in reverse order: title, then input.
		helper.openListDialog(title, input);
	}

	@Override
   @JavascriptInterface
	public void sendXMLHttpRequest(long requestId, String url, String method) {
		// The map is created on the first send, so abort can return early before any request
		// exists.
		if(xhrMap == null) {
			xhrMap = new HashMap<Long, NetRequest>();
		}
		NetRequest task = new NetRequest(requestId, webView);
		// The fetch starts before the task is stored. Reusing an id replaces the earlier map
		// entry, after which only the newer task can be aborted.
		task.fetch(url, method);
		xhrMap.put(requestId, task);
	}

	@Override
   @JavascriptInterface
	public void setBackgroundAlpha(float color) {
	}

	@Override
   @JavascriptInterface
	public void setBackgroundColor(String color) {
	}

	@Override
   @JavascriptInterface
	public void setBottomView(String title, String content) {
		// The view's tag must hold a Long; unboxing a null tag, or casting a tag of another type,
		// throws at this step.
		long tab = (long) webView.getTag();
		helper.updateTask(tab, title, content);
	}

	@Override
   @Deprecated
   @JavascriptInterface
	public void setDeadline(long deadline) {
		// times more than 12 hours ahead are ignored
		if(deadline > System.currentTimeMillis() + 12 * 60 * 60 * 1000) {
			return;
		}
		// Holds the same check and store as setExpirationTime.
		AppSettings2.getInstance().setDeadline(deadline);
	}

	@Override
   @JavascriptInterface
	public void setExpirationTime(long deadline) {
		// times more than 12 hours ahead are ignored
		if(deadline > System.currentTimeMillis() + 12 * 60 * 60 * 1000) {
			return;
		}
		// Stores the deadline through AppSettings2, the same setting that setDeadline writes.
		AppSettings2.getInstance().setDeadline(deadline);
	}

	@Override
   @JavascriptInterface
	public void setShowUrl(String url) {
		// The override URL is set in the session before the helper finishes loading.
		webView.getSession().setOverrideUrl(url);
		helper.finishLoading();
	}

	@Override
   @JavascriptInterface
	public void setTopView(String title, String content) {
		long tab = (long) webView.getTag();
		helper.notifyState(tab, title, content);
	}

	@Override
   @JavascriptInterface
	public void setUser(String title, String content) {
		// title is stored as the user name and content as the password.
		AppSettings2.getInstance().setUsername(title);
		AppSettings2.getInstance().setPassword(content);
	}

	@Override
   @JavascriptInterface
	public void shareText(String text) {
		helper.shareText(text);
	}

	@Override
   @JavascriptInterface
	public void showFind() {
		helper.setLoading();
	}

	@Override
   @JavascriptInterface
	public void showInput() {
		helper.showInput();
	}

	@Override
   @JavascriptInterface
	public void showLongClickMenu(String url) {
		helper.showLongClickMenu(url);
	}

	@Override
   @JavascriptInterface
	public void showTopRightMenu(String url) {
		// url is not used.
		helper.showMenu();
	}

	@Override
   @JavascriptInterface
	public void showView() {
		helper.showView();
	}

	@Override
   @JavascriptInterface
	public void startDownload(String link, String title) {
		// The task is resumed first. The listener is told only when TaskStore holds a record under
		// the link's hashCode and a listener is set.
		DownloadManager2.getInstance().resumeTask(link, title);
      int id = link.hashCode();
      DownloadRecord record = TaskStore.getInstance().findById(id);
      if(record == null) {
         return;
      }
      if(listener == null) {
         return;
      }
      // The file path comes from the stored record, not from the arguments as in putDownload.
      String filePath = "file://" + StoragePaths.downloadDir + "/" + record.getFilePath();
      listener.onEnqueued(id, filePath);
	}

	@Override
   @JavascriptInterface
	public void startSpeech(String text) {
		helper.startSpeech(text);
	}

	@Override
   @JavascriptInterface
	public void stopLoading() {
		// Calls the helper's DOM-content-loaded handler for this view.
		helper.onDomContentLoaded(webView);
	}

	@Override
   @JavascriptInterface
	public void stopSpeech() {
		helper.stopSpeech();
	}

	@Override
   @JavascriptInterface
	public void toast(String form, int formaturl, String content) {
		// Forwards all three arguments to the helper's indexed callback.
		helper.callbackWithIndex(form, formaturl, content);
	}

	@Override
   @JavascriptInterface
	public void transHtml(String formaturl, String content, String layout) {
		helper.notifyEvent3(formaturl, content, layout);
	}

	@Override
   @JavascriptInterface
	public void transMedia(String formaturl, String content, String layout, String font) {
		helper.notifyEvent4(formaturl, content, layout, font);
	}

	@Override
   @JavascriptInterface
	public void transType(String content, String position, String url) {
		// Forwards the view, then content, position and url, in that order.
		helper.resolveIndex(webView, content, position, url);
	}

	@Override
   @JavascriptInterface
	public void uninstallApp(String packageName) {
		helper.uninstallPackage(packageName);
	}
}
