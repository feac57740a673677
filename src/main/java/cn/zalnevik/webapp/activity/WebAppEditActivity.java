package cn.zalnevik.webapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.helper.MultipartUploader;
import cn.zalnevik.adapter3.BookmarkAdapter;
import cn.zalnevik.adapter3.FileAdapter;
import cn.zalnevik.adapter3.HistoryAdapter;
import cn.zalnevik.model3.BookInfo;
import cn.zalnevik.model3.BookRecord;
import cn.zalnevik.model3.HistoryItem;
import cn.zalnevik.model3.WebAppInfo;
import cn.zalnevik.sync.BackupManager;
import cn.zalnevik.sync.DeviceInfo;
import cn.zalnevik.database.JsRuleDao;
import cn.zalnevik.database.ManifestDao;
import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.util.FileTypes;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.PathBuilder;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.StreamUtils;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.OptionPopup;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.dialog.EditDialog;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.view.dialog.ResourceEditDialog;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvEtView;
import cn.zalnevik.view.setting.TvSwView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements TvSwView.CheckedListener so the four section switches can show or hide their parts of
 * the screen through onCheckedChanged.
 */
public class WebAppEditActivity extends BaseViewActivity implements TvSwView.CheckedListener {
	/**
	 * Each list is shown or hidden by its section switch and is backed by the adapter and
	 * in-memory list of the same kind below.
	 */
	private ListView resourceList;
	private ListView pageRuleList;
	private ListView scriptRuleList;

	/**
	 * infoSwitch controls the seven manifest inputs, and the other three switches control one list
	 * each.
	 */
	private TvSwView infoSwitch;
	private TvSwView pageRuleSwitch;
	private TvSwView scriptRuleSwitch;
	private TvSwView resourceSwitch;

    private TvEtView iconInput;
    private TvEtView hostInput;
    private TvEtView homeInput;
    private TvEtView nameInput;
    private TvEtView authorInput;
    private TvEtView briefInput;
    private TvEtView versionInput;

	/**
	 * The manifest being edited, loaded in initLists or newly created there. Every new rule or
	 * resource takes its id as the app id.
	 */
	private WebAppInfo webAppInfo;
	/**
	 * Click listeners read these lists by position, so after a reload the new list must also be
	 * handed to the adapter with setItems, as the reload methods do.
	 */
	private List<BookRecord> pageRules;
	private List<HistoryItem> scriptRules;
	private List<BookInfo> resources;

	private BookmarkAdapter pageRuleAdapter;
	private HistoryAdapter scriptRuleAdapter;
	private FileAdapter resourceAdapter;
	private LinearLayout dividerLayout;

	/**
	 * Fetches resource.url into the local file that PathBuilder derives from that same URL. Only
	 * on success, back on the UI thread, is the BookInfo stored and the resource list reloaded.
	 */
	private class DownloadResourceTask extends AsyncTask<Void, Void, Boolean> {
		private BookInfo resource;

		DownloadResourceTask(BookInfo resource) {
			this.resource = resource;
		}

		@Override
		protected  Boolean doInBackground(Void... x) {
			// Declared outside the try so finally can release them whether the copy succeeds or
			// throws.
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream os = null;
			try {
				URL url = new URL(resource.url);
				conn = (HttpURLConnection) url.openConnection();
				is = conn.getInputStream();
				// The local path is built from the remote URL itself, so resource.url serves as
				// the key of the stored file. saveResource relies on the same mapping when it
				// renames.
				File outFile = new File(PathBuilder.buildPath(resource.url));
				os = new FileOutputStream(outFile);
				// Copies in 1 KB chunks until read returns -1. A 2,500-byte body, for example, is
				// written as 1024, 1024 and 452 bytes.
				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				// Closing here lets a failed final write surface as an IOException and give false.
				// The closeQuietly calls in finally cover the paths where an exception skips these
				// lines.
				os.close();
				is.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				StreamUtils.closeQuietly(os);
				StreamUtils.closeQuietly(is);
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Reached only after an IOException. MalformedURLException is one, so a badly formed
			// URL also ends here with false.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On false nothing is stored and no message is shown, so a failed download leaves no
			// record behind.
			if (result) {
				ResourceStore.getInstance().save(resource);
				reloadResources();
			}
		}
	}

	/**
	 * Reads the local file for the resource URL in args[0] and posts its bytes to the transit
	 * endpoint, with an empty file name and no form fields. A toast reports the boolean outcome.
	 */
	private class UploadTransitTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... args) {
			byte[] content = FileUtils.readFileBytes(PathBuilder.buildPath(args[0]));
			return Boolean.valueOf(new MultipartUploader().postMultipart("http://appsite.example:8080/Downloader/Transit", "", null, content));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			ToastUtil.showLongToast(result ? "上传成功" : "上传失败");
		}
	}

	/**
	 * args holds mod and then password, the order showUploadDialog passes them in. The manifest is
	 * serialized to JSON by BackupManager and sent as a file named id-version.wa; id 42 with
	 * version 3, for example, gives "42-3.wa".
	 */
	private class UploadWebAppTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... args) {
			String info = BackupManager.getInstance().webAppJsonString(webAppInfo);
			String mod = args[0];
			String password = args[1];
			String fileName = webAppInfo.id + "-" + webAppInfo.version + ".wa";
			// The form fields mirror the manifest, with ints and booleans sent as strings. minapi
			// carries the device version code from DeviceInfo.
			Map<String, String> fields = new HashMap<>();
			fields.put("id", String.valueOf(webAppInfo.id));
			fields.put("type", String.valueOf(webAppInfo.type));
			fields.put("name", webAppInfo.name);
			fields.put("home", webAppInfo.home);
			fields.put("version", String.valueOf(webAppInfo.version));
			fields.put("host", webAppInfo.host);
			fields.put("author", webAppInfo.author);
			fields.put("icon", webAppInfo.icon);
			fields.put("brief", webAppInfo.brief);
			fields.put("js", String.valueOf(webAppInfo.js));
			fields.put("html", String.valueOf(webAppInfo.html));
			fields.put("mod", mod);
			fields.put("password", password);
			fields.put("minapi", String.valueOf(DeviceInfo.getInstance().getVersionCode()));

			// getBytes uses the platform default charset, which is UTF-8 on Android.
			byte[] content = info.getBytes();
			return Boolean.valueOf(new MultipartUploader().postMultipart("http://appsite.example:8080/Downloader/PutWebApp", fileName, fields, content));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// postMultipart returns only a boolean, so a single failure message has to cover every
			// possible cause.
			ToastUtil.showLongToast(result ? "上传成功" : "上传失败（密码错误/版本过低/传输出错）");
		}
	}

	/**
	 * Item 0 opens the upload dialog, item 1 previews the app's home page, and item 2 opens the
	 * developer page. Any other index does nothing.
	 */
	private void showMoreMenu(View anchorView) {
		final OptionPopup optionPopup = new OptionPopup(this);
		optionPopup.setColorsFromResource(R.array.menu_colors);
		optionPopup.setItemsFromResource(R.array.webapp_more_menu);
		optionPopup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
			@Override
			public void onItemSelected(int i) {
				switch (i) {
				case 0:
					showUploadDialog();
					break;
				case 1:
					// Reads the manifest field, not the input, so home-page edits made since the
					// last save are not previewed. An empty home falls back to "meta:home".
					String url = TextUtils.isEmpty(webAppInfo.home) ? "meta:home" : webAppInfo.home;
					IntentUtil.openShowActivity(WebAppEditActivity.this, url);
					break;
				case 2:
					IntentUtil.openShowActivity(WebAppEditActivity.this, "http://appsite.example/webapp/develop.html");
					break;
				}
			}
		});
		optionPopup.showAsDropDown(anchorView);
	}

	/**
	 * The three item menus share one menu array, so the indices mean the same thing in each: 0
	 * edit, 1 copy URL, 2 toggle enabled, 3 upload, 4 open, 5 delete. The record is fetched by the
	 * captured position when an item is picked. Cases that only open something return early, and
	 * only the toggle and delete cases fall through to refresh the adapter.
	 */
	private void showPageRuleMenu(View anchorView, final int position) {
		OptionPopup optionPopup = new OptionPopup(this);
		optionPopup.setItemsFromThemeResource(R.array.meta_resource_menu);
		optionPopup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
			@Override
			public void onItemSelected(int i) {
				BookRecord record = pageRules.get(position);
				switch (i) {
				case 0:
					editPageRule(record);
					return;
				case 1:
					IntentUtil.copyText(WebAppEditActivity.this, record.url);
					return;
				case 2:
					// The toggled object is the same one held in the list, so saving it and
					// notifying the adapter is enough, with no reload.
					record.enabled = !record.enabled;
					SiteRuleDao.getInstance().save(record);
					break;
				case 3:
					new UploadTransitTask().execute(record.url);
					return;
				case 4:
					if (TextUtils.isEmpty(record.debug)) {
						ToastUtil.showLongToast("请设置调试网址后再试");
						return;
					}
					openUrl(record.debug);
					return;
				case 5:
					// Removes the record from the store and from the list by position, so the list
					// stays aligned with the store without a new query.
					SiteRuleDao.getInstance().deleteById(record.id);
					pageRules.remove(position);
					break;
				default:
					return;
				}
				pageRuleAdapter.notifyDataSetChanged();
			}
		});
		optionPopup.showNearView(anchorView);
	}

	/**
	 * Dialog fields map onto the rule as follows: first to name, second to keyword, third to
	 * regex, fourth to url and fifth to debug.
	 */
	private void editPageRule(final BookRecord rule) {
		final EditDialog dialog = new EditDialog(this);
		dialog.setTitle(R.string.edit_page_rule);
		dialog.setFirstLabel(R.string.edit_template_referer);
		dialog.setFirstValue(rule.name);
		dialog.setSecondLabel(R.string.edit_template_name);
		dialog.setSecondValue(rule.keyword);
		dialog.showSecondField();
		dialog.setThirdLabel(R.string.edit_template_antu);
		dialog.setThirdValue(rule.regex);
		dialog.setFourthValue(rule.url);
		dialog.setFifthValue(rule.debug);
		// The optional fields start visible only when the rule already has a regex.
		if (rule.regex != null) {
			dialog.showOptionalField();
		}
		dialog.setSaveListener(new EditDialog.SaveListener() {
			@Override
			public void onSave() {
				// savePageRule assigns antu to regex, name to keyword, referrer to name, url to
				// url and pattern to debug.
				String antu = dialog.getThirdValue();
				String url = dialog.getFourthValue();
				String name = dialog.getSecondValue();
				String referrer = dialog.getFirstValue();
				String pattern = dialog.getFifthValue();
				// At least one of the third and second fields must hold text. Otherwise a toast is
				// shown and nothing is saved.
				if (TextUtils.isEmpty(antu) && TextUtils.isEmpty(name)) {
					ToastUtil.showLongToast("匹配网址和匹配域名不能同时为空");
					return;
				}
				savePageRule(rule, antu, name, url, referrer, pattern);
			}
		});
		dialog.show();
	}

	private void savePageRule(BookRecord rule, String antu, String name,
	                          String url, String referrer, String pattern) {
		boolean newResource = TextUtils.isEmpty(url);
		if (newResource) {
			url = "file:///meta_webapp/" + rule.id + ".html";
		}
		// An empty regex is stored as "*".
		rule.regex = TextUtils.isEmpty(antu) ? "*" : antu;
		rule.name = referrer;
		rule.keyword = name;
		rule.url = url;
		rule.debug = pattern;
		SiteRuleDao.getInstance().save(rule);
		// Only the page-rule list is reloaded here, so the BookInfo created below does not appear
		// in the resource list until that list is next reloaded.
		reloadPageRules();
		if (newResource) {
			BookInfo resource = new BookInfo(rule.appId);
			resource.url = url;
			resource.name = referrer;
			resource.mime = "text/html";
			resource.encoding = "utf-8";
			ResourceStore.getInstance().save(resource);
			openCodeEditor(url);
		}
	}

	/**
	 * Uses the same field layout as editPageRule, plus a priority field that maps to runAt. No
	 * field is checked for emptiness before saving.
	 */
	private void editScriptRule(final HistoryItem rule) {
		final EditDialog dialog = new EditDialog(this);
		dialog.setTitle(R.string.edit_script_rule);
		dialog.setFirstLabel(R.string.edit_template_remark);
		dialog.setFirstValue(rule.name);
		dialog.showPriorityField();
		dialog.setSecondLabel(R.string.edit_script_referer);
		dialog.setSecondValue(rule.keyword);
		dialog.setThirdLabel(R.string.edit_script_antu);
		dialog.setThirdValue(rule.regex);
		dialog.setFourthValue(rule.url);
		dialog.setFifthValue(rule.debug);
		dialog.setPriority(rule.runAt);
		if (rule.regex != null) {
			dialog.showOptionalField();
		}
		dialog.setSaveListener(new EditDialog.SaveListener() {
			@Override
			public void onSave() {
				String antu = dialog.getThirdValue();
				String url = dialog.getFourthValue();
				String name = dialog.getSecondValue();
				String remark = dialog.getFirstValue();
				String referer = dialog.getFifthValue();
				int priority = dialog.getPriority();
				saveScriptRule(rule, antu, name, url, remark, referer, priority);
			}
		});
		dialog.show();
	}

	/**
	 * The second field may hold several comma-separated keywords. The first keyword updates this
	 * rule, and each further keyword saves an extra HistoryItem that shares the regex, remark,
	 * URL, debug and priority. For example, "a.com,b.com" keeps a.com on this rule and adds one
	 * record for b.com.
	 */
	private void saveScriptRule(HistoryItem rule, String antu, String name,
	                            String url, String remark, String referer, int priority) {
		int appId = rule.appId;
		int id = rule.id;
		boolean newResource = TextUtils.isEmpty(url);
		if (newResource) {
			url = "file:///meta_webapp/" + id + ".js";
		}
		// String.split does not trim and drops trailing empty parts. So "a, b" yields the keyword
		// " b", "a,b," yields two keywords, and an empty field yields one empty keyword.
		String[] referrer = name.split(",");
		rule.regex = TextUtils.isEmpty(antu) ? "*" : antu;
		rule.name = remark;
		rule.keyword = referrer[0];
		rule.url = url;
		rule.debug = referer;
		rule.runAt = priority;
		// The edited rule is saved before the extra records, which copy its already-normalized
		// regex.
		JsRuleDao.getInstance().saveRule(rule);

		for (int i = 1; i < referrer.length; i++) {
			HistoryItem record = new HistoryItem(appId);
			// One id per keyword, as JsEditActivity makes them; the time-based id is shared.
			record.id = (referrer[i] + appId).hashCode();
			record.regex = rule.regex;
			record.name = remark;
			record.keyword = referrer[i];
			record.url = url;
			record.debug = referer;
			record.runAt = priority;
			record.url = newResource ? "file:///meta_webapp/" + id + ".js" : rule.url;
			JsRuleDao.getInstance().saveRule(record);
		}
		// Reloads once, after every record is saved, so all the new keyword rows appear together.
		reloadScriptRules();
		if (newResource) {
			BookInfo resource = new BookInfo(appId);
			resource.url = url;
			resource.name = remark;
			resource.mime = "text/javascript";
			resource.encoding = "utf-8";
			ResourceStore.getInstance().save(resource);
			openCodeEditor(url);
		}
	}

	/**
	 * Mode 0 makes a new script resource and opens the editor, 1 imports the content of the picked
	 * uri, 2 downloads from the URL, and 3 edits an existing item with fields hidden. Any other
	 * mode keeps the custom title. The source field shows resource.name and the resource-name
	 * field shows resource.url, and both come back to saveResource in that order.
	 */
	private void showResourceMenu(final BookInfo resource, final int mode, final Uri uri) {
		final ResourceEditDialog dialog = new ResourceEditDialog(this);
		int titleId = R.string.resource_custom;
		switch (mode) {
		case 0:
			titleId = R.string.resource_script;
			break;
		case 1:
			titleId = R.string.resource_import;
			break;
		case 2:
			titleId = R.string.resource_transit;
			break;
		case 3:
			dialog.hideFields();
			break;
		}
		dialog.setTitle(titleId);
		dialog.setSource(resource.name);
		dialog.setResourceName(resource.url);
		dialog.setMime(resource.mime);
		dialog.setEncoding(resource.encoding);
		dialog.setSaveListener(new EditDialog.SaveListener() {
			@Override
			public void onSave() {
				String name = dialog.getSource();
				String url = dialog.getResourceName();
				String mime = dialog.getMime();
				String encoding = dialog.getEncoding();
				saveResource(resource, mode, url, name, mime, encoding, uri);
			}
		});
		dialog.show();
	}

	private void saveResource(BookInfo resource, int mode, String url, String name,
	                          String mime, String encoding, Uri uri) {
		String newUrl = TextUtils.isEmpty(url) ? "file:///meta_webapp/" + resource.id + ".txt" : url;
		// When an existing resource changes URL, its local file is moved to the path for the new
		// URL so the stored content follows it. A fresh resource with a null URL skips this step.
		if (resource.url != null && !resource.url.equals(newUrl)) {
			File file = new File(PathBuilder.buildPath(resource.url));
			file.renameTo(new File(PathBuilder.buildPath(newUrl)));
		}
		resource.url = newUrl;
		resource.name = name;
		resource.mime = mime;
		resource.encoding = encoding;

		// Mode 2 leaves saving to DownloadResourceTask, so the record exists only if the download
		// succeeds. Every other mode saves and reloads at once.
		if (mode == 2) {
			DownloadResourceTask task = new DownloadResourceTask(resource);
			task.execute();
		} else {
			ResourceStore.getInstance().save(resource);
			reloadResources();
		}

		// Mode 1 copies the picked content to the resource's local path after the record is saved,
		// and a null uri keeps just the record. Mode 3 neither copies nor opens anything.
		if (mode == 1) {
			if (uri == null) {
				return;
			}
			String to = PathBuilder.buildPath(resource.url);
			FileUtils.copyUriToFile(to, uri);
		} else if (mode == 0) {
			openCodeEditor(resource.url);
		}
	}

	/**
	 * Works like showPageRuleMenu but on script rules, saving through JsRuleDao.
	 */
	private void showScriptRuleMenu(View anchorView, final int position) {
		OptionPopup optionPopup = new OptionPopup(this);
		optionPopup.setItemsFromThemeResource(R.array.meta_resource_menu);
		optionPopup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
			@Override
			public void onItemSelected(int i) {
				HistoryItem record = scriptRules.get(position);
				switch (i) {
				case 0:
					editScriptRule(record);
					return;
				case 1:
					IntentUtil.copyText(WebAppEditActivity.this, record.url);
					return;
				case 2:
					record.enabled = !record.enabled;
					JsRuleDao.getInstance().saveRule(record);
					break;
				case 3:
					new UploadTransitTask().execute(record.url);
					return;
				case 4:
					if (TextUtils.isEmpty(record.debug)) {
						ToastUtil.showLongToast("请设置调试网址后再试");
						return;
					}
					openUrl(record.debug);
					return;
				case 5:
					JsRuleDao.getInstance().deleteRule(record.id);
					scriptRules.remove(position);
					break;
				default:
					return;
				}
				scriptRuleAdapter.notifyDataSetChanged();
			}
		});
		optionPopup.showNearView(anchorView);
	}

	private void openUrl(String url) {
		IntentUtil.openShowActivity(this, url);
	}

	/**
	 * Works like the rule menus, except that item 0 reopens the resource dialog in mode 3 and item
	 * 4 opens the resource URL itself, since resources have no debug URL.
	 */
	private void showResourceItemMenu(View anchorView, final int position) {
		OptionPopup optionPopup = new OptionPopup(this);
		optionPopup.setItemsFromThemeResource(R.array.meta_resource_menu);
		optionPopup.setOnItemSelectListener(new OptionPopup.OnItemSelectListener() {
			@Override
			public void onItemSelected(int i) {
				BookInfo resource = resources.get(position);
				switch (i) {
				case 0:
					showResourceMenu(resource, 3, null);
					return;
				case 1:
					IntentUtil.copyText(WebAppEditActivity.this, resource.url);
					return;
				case 2:
					resource.enabled = !resource.enabled;
					ResourceStore.getInstance().save(resource);
					break;
				case 3:
					new UploadTransitTask().execute(resource.url);
					return;
				case 4:
					openUrl(resource.url);
					return;
				case 5:
					ResourceStore.getInstance().deleteById(resource.id);
					resources.remove(position);
					break;
				default:
					return;
				}
				resourceAdapter.notifyDataSetChanged();
			}
		});
		optionPopup.showNearView(anchorView);
	}

	/**
	 * Copies the inputs into webAppInfo, derives the content flags, validates the result and
	 * writes the manifest. When showResult is false, as on finish, every rejection is silent.
	 */
	private void saveWebApp(boolean showResult) {
		// Until the manifest is in the store, each save attempt calls markSix, including attempts
		// later rejected by validation.
		WebAppInfo oldInfo = ManifestDao.getInstance().getById(webAppInfo.id);
		if (oldInfo == null) {
			ActionState.getInstance().markSix();
		}

		// Fields are assigned before validation, so a rejected save still leaves the in-memory
		// manifest partly updated. A bad version stops the update after type is set but before
		// icon, brief, author and host.
		webAppInfo.name = nameInput.getValue();
		webAppInfo.home = homeInput.getValue();
		webAppInfo.js = scriptRules.size() != 0;
		webAppInfo.html = !TextUtils.isEmpty(webAppInfo.home) || pageRules.size() != 0;
		// Type is a two-bit value with js as 1 and html as 2. Script rules plus a home page give
		// 3, page rules alone give 2, and nothing at all gives 0.
		webAppInfo.type = (webAppInfo.js ? 1 : 0) + (webAppInfo.html ? 2 : 0);
		String view = versionInput.getValue();
		try {
			// An empty version counts as 0, and a value such as "1.2" fails to parse and aborts
			// the save.
			webAppInfo.version = TextUtils.isEmpty(view) ? 0 : Integer.parseInt(view);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			if (showResult) {
				ToastUtil.showLongToast("版本号必须为数字");
			}
			return;
		}
		webAppInfo.icon = iconInput.getValue();
		webAppInfo.brief = briefInput.getValue();
		webAppInfo.author = authorInput.getValue();
		webAppInfo.host = hostInput.getValue();

		// The name must have at least 2 characters. isEmpty is checked first because it also
		// covers null.
		if (TextUtils.isEmpty(webAppInfo.name) || webAppInfo.name.length() < 2) {
			if (showResult) {
				ToastUtil.showLongToast("插件名称不能为空");
			}
			return;
		}

		// The limit counts bytes, not characters. Under UTF-8 a CJK character takes 3 bytes, so
		// about 85 of them fit.
		if (webAppInfo.brief.getBytes().length > 256) {
			if (showResult) {
				ToastUtil.showLongToast("简介不得超过256字节");
			}
			return;
		}

		ManifestDao.getInstance().saveManifest(webAppInfo);
		if (showResult) {
			ToastUtil.showLongToast("保存成功");
		}
	}

	/**
	 * Passes the resource URL to CodeEditActivity as its "key" extra.
	 */
	private void openCodeEditor(String path) {
		Intent intent = new Intent(this, CodeEditActivity.class);
		intent.putExtra("key", path);
		startActivity(intent);
	}

	/**
	 * Entries: 0 new page rule, 1 new script rule, 2 new script resource in mode 0, 3 file picker
	 * answered in onActivityResult, 4 remote resource in mode 2, and 5 the same with a transit
	 * URL. Every new item is bound to webAppInfo.id.
	 */
	private void showAddMenu() {
		ListDialog dialog = new ListDialog(this);
		dialog.setItems(R.array.plugin_more_menu);
		dialog.setItemIcons(R.array.plugin_more_menu_icons);
		dialog.setAddListener(new ListDialog.AddListener() {
			@Override
			public void onItemClick(int position) {
				switch (position) {
				case 0:
					editPageRule(new BookRecord(webAppInfo.id));
					return;
				case 1:
					editScriptRule(new HistoryItem(webAppInfo.id));
					return;
				case 2:
					showResourceMenu(new BookInfo(webAppInfo.id), 0, null);
					return;
				case 3:
					IntentUtil.openFilePicker(WebAppEditActivity.this, "*/*");
					return;
				case 4:
					showResourceMenu(new BookInfo(webAppInfo.id), 2, null);
					return;
				case 5:
					BookInfo resource = new BookInfo(webAppInfo.id);
					// The timestamp query makes each transit URL different from the previous one.
					resource.url = "http://appsite.example/transit.tmp?t=" + System.currentTimeMillis();
					resource.name = "中转资源";
					showResourceMenu(resource, 2, null);
					return;
				}
			}
		});
		dialog.show();
	}

	/**
	 * The first input, hinted as the author, is sent as mod and the second as password. The upload
	 * uses the in-memory manifest, so input edits made since the last save are not sent.
	 */
	private void showUploadDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setTitle(R.string.upload_webapp);
		dialog.setMessage(R.string.upload_webapp_warn);
		dialog.setPositiveText(R.string.edit_dialog_confirm_upload_secret);
		dialog.setHint(R.string.webapp_author);
		dialog.setSecondHint(R.string.sync_login_password_hint);
		dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm() {
				String mod = dialog.getInputText();
				String password = dialog.getPassword();
				new UploadWebAppTask().execute(mod, password);
			}
		});
		dialog.show();
	}

	/**
	 * Each reload replaces the list and its adapter items, then opens the section so the change is
	 * visible.
	 */
	private void reloadPageRules() {
		pageRules = SiteRuleDao.getInstance().getRulesByApp(webAppInfo.id);
		pageRuleAdapter.setItems(pageRules);
		pageRuleSwitch.setChecked(true);
	}

	private void reloadScriptRules() {
		scriptRules = JsRuleDao.getInstance().getRulesByAppId(webAppInfo.id);
		scriptRuleAdapter.setItems(scriptRules);
		scriptRuleSwitch.setChecked(true);
	}

	private void reloadResources() {
		resources = ResourceStore.getInstance().listByApp(webAppInfo.id);
		resourceAdapter.setItems(resources);
		resourceSwitch.setChecked(true);
	}

	private void fillFields() {
        nameInput.setValue(webAppInfo.name);
        homeInput.setValue(webAppInfo.home);
        iconInput.setValue(webAppInfo.icon);
        authorInput.setValue(webAppInfo.author);
        hostInput.setValue(webAppInfo.host);
        // The version is shown as text, so a new manifest with version 0 shows "0".
        versionInput.setValue(String.valueOf(webAppInfo.version));
		briefInput.setValue(webAppInfo.brief);
	}

	@Override
	public void onCheckedChanged(View view, boolean isChecked) {
		// Checked means VISIBLE and unchecked means GONE, and the info switch applies this to all
		// seven inputs.
		int visibility = isChecked ? View.VISIBLE : View.GONE;
		switch (view.getId()) {
		case R.id.switch_app:
		    nameInput.setVisibility(visibility);
            iconInput.setVisibility(visibility);
            hostInput.setVisibility(visibility);
            homeInput.setVisibility(visibility);
            authorInput.setVisibility(visibility);
            briefInput.setVisibility(visibility);
			versionInput.setVisibility(visibility);
			break;
		case R.id.switch_page_rule:
			pageRuleList.setVisibility(visibility);
			break;
		case R.id.switch_script_rule:
			scriptRuleList.setVisibility(visibility);
			break;
		case R.id.switch_resource:
			resourceList.setVisibility(visibility);
			break;
		}
	}

	@Override
	public void finish() {
		super.finish();
		saveWebApp(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		// result of the file picker opened from the add menu
		if (requestCode == 10001) {
			if (resultCode != RESULT_OK) {
				return;
			}
			Uri uri = data.getData();
			if (uri == null) {
				return;
			}
			// Mode 1 carries the picked uri so saveResource copies its content once the record is
			// stored.
			showResourceMenu(new BookInfo(webAppInfo.id), 1, uri);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webapp_editor);
		findViews();
		initToolbar();
		initLists();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * barView is not declared here, so it is a field inherited from BaseViewActivity.
	 */
	public void findViews() {
		dividerLayout = findViewById(R.id.divider_layout);
		barView = findViewById(R.id.bar_view);
		infoSwitch = findViewById(R.id.switch_app);
        nameInput = findViewById(R.id.input_name);
        homeInput = findViewById(R.id.input_home);
        iconInput = findViewById(R.id.input_icon);
        authorInput = findViewById(R.id.input_author);
        briefInput = findViewById(R.id.input_brief);
        versionInput = findViewById(R.id.input_version);
        hostInput = findViewById(R.id.input_host);
		pageRuleSwitch = findViewById(R.id.switch_page_rule);
		pageRuleList = findViewById(R.id.page_rule_list);
		scriptRuleSwitch = findViewById(R.id.switch_script_rule);
		scriptRuleList = findViewById(R.id.script_rule_list);
		resourceSwitch = findViewById(R.id.switch_resource);
		resourceList = findViewById(R.id.resource_list);
	}

	/**
	 * A missing extra gives id 0. When no stored manifest matches, a new WebAppInfo is used and
	 * the info section opens so the details can be filled in, and its id then keys all three list
	 * queries.
	 */
	public void initLists() {
		Intent intent = getIntent();
		if (intent != null) {
			int id = intent.getIntExtra("key", 0);
			webAppInfo = ManifestDao.getInstance().getById(id);
			if (webAppInfo != null) {
				fillFields();
			}
		}
		if (webAppInfo == null) {
			webAppInfo = new WebAppInfo();
			infoSwitch.setChecked(true);
		}

		pageRules = SiteRuleDao.getInstance().getRulesByApp(webAppInfo.id);
		pageRuleAdapter = new BookmarkAdapter(this, pageRules, new BookmarkAdapter.BookmarkClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				showPageRuleMenu(view, position);
			}
		});
		pageRuleList.setAdapter(pageRuleAdapter);
		// A tap opens the rule's URL in the code editor, and a long press or the adapter's own
		// click listener opens the item menu.
		pageRuleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				openCodeEditor(pageRules.get(i).url);
			}
		});
		pageRuleList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				showPageRuleMenu(view, i);
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
		// Sections start collapsed in initToolbar and open here only when they have entries.
		if (pageRules.size() != 0) {
			pageRuleSwitch.setChecked(true);
		}

		scriptRules = JsRuleDao.getInstance().getRulesByAppId(webAppInfo.id);
		scriptRuleAdapter = new HistoryAdapter(this, scriptRules, new HistoryAdapter.HistoryClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				showScriptRuleMenu(view, position);
			}
		});
		scriptRuleList.setAdapter(scriptRuleAdapter);
		scriptRuleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				openCodeEditor(scriptRules.get(i).url);
			}
		});
		scriptRuleList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				showScriptRuleMenu(view, i);
				return true;
			}
		});
		if (scriptRules.size() != 0) {
			scriptRuleSwitch.setChecked(true);
		}

		resources = ResourceStore.getInstance().listByApp(webAppInfo.id);
		resourceAdapter = new FileAdapter(this, resources, new FileAdapter.FileClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				showResourceItemMenu(view, position);
			}
		});
		resourceList.setAdapter(resourceAdapter);
		resourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				String url = resources.get(i).url;
				// Tapping an image resource does nothing, and any other resource opens in the code
				// editor.
				if (FileTypes.isImage(url)) {
					return;
				}
				openCodeEditor(url);
			}
		});
		resourceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				showResourceItemMenu(view, i);
				return true;
			}
		});
		if (resources.size() != 0) {
			resourceSwitch.setChecked(true);
		}
	}

	/**
	 * Sets input hints, registers this activity as the listener of all four switches, starts every
	 * section collapsed and binds the toolbar buttons: add, save with a result toast, and the more
	 * menu.
	 */
	public void initToolbar() {
		dividerLayout.setDividerDrawable(ResourceUtil.getBackgroundDrawable());

		nameInput.setHintFromTitle(R.string.webapp_name);
		homeInput.setHintFromTitle(R.string.webapp_home_page);
		iconInput.setHintFromTitle(R.string.webapp_icon_url);
		authorInput.setHintFromTitle(R.string.webapp_author);
		hostInput.setHintFromTitle(R.string.webapp_host);
		versionInput.setHintFromTitle(R.string.webapp_version);
		briefInput.setHintFromTitle(R.string.webapp_intro);

		infoSwitch.setListener(this);
		pageRuleSwitch.setListener(this);
		scriptRuleSwitch.setListener(this);
		resourceSwitch.setListener(this);

		infoSwitch.setTitleAndChecked(R.string.webapp_info, false);
		pageRuleSwitch.setTitleAndChecked(R.string.page_rule, false);
		scriptRuleSwitch.setTitleAndChecked(R.string.script_rule, false);
		resourceSwitch.setTitleAndChecked(R.string.webapp_resource, false);

		setToolbarTitle(R.string.web_app_editor);

		barView.setSecondClick(R.drawable.k_add, new BarView.SecondClickListener() {
			@Override
			public void onClick(View view) {
				showAddMenu();
			}
		});

		barView.setThirdClick(R.drawable.k_save, new BarView.ThirdClickListener() {
			@Override
			public void onClick(View view) {
				saveWebApp(true);
			}
		});

		barView.setFourthClick(R.drawable.k_more, new BarView.FourthClickListener() {
			@Override
			public void onClick(View view) {
				showMoreMenu(view);
			}
		});
	}
}
