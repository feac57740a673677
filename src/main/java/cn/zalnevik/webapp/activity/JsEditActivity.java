/*
 * Creates or edits a user script stored as three linked records: an app manifest holding name and
 * mod, one JavaScript resource whose url names the code file, and one match rule per
 * comma-separated pattern. loadContent fills the fields from the app id in the "key" extra.
 * saveScript writes the manifest, resource, rules and file in that order, because the resource and
 * rules take the manifest's id and the file path comes from the resource url. Closing with edited
 * code calls saveScript automatically.
 */
package cn.zalnevik.webapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.toolbar.ActionState;
import cn.zalnevik.database.JsRuleDao;
import cn.zalnevik.database.ManifestDao;
import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.model3.BookInfo;
import cn.zalnevik.model3.HistoryItem;
import cn.zalnevik.model3.WebAppInfo;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.PathBuilder;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.setting.BarView;
import cn.zalnevik.view.setting.TvEtView;
import cn.zalnevik.view.setting.TvSwView;

public class JsEditActivity extends BaseViewActivity {
    private TvEtView nameView;
    private TvEtView patternsView;
    private TvEtView tagView;
    private TvEtView modView;
    private LinearLayout container;
    private EditText editor;
    private TvSwView enableSwitch;
    /**
     * First resource of the app, or null for a new script. saveScript reuses it, so the same
     * object is stored again on later saves.
     */
    private BookInfo resourceInfo;
    private WebAppInfo webAppInfo;

    /**
     * Hash of the editor text after the last load or save. finish saves only when the current text
     * hashes differently.
     */
    private int originalHash;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_web_js_editor);
        bindViews();
        setupViews();
        loadContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void bindViews() {
        container = findViewById(R.id.js_edit_container);
        barView = findViewById(R.id.js_edit_bar);
        enableSwitch = findViewById(R.id.enable_switch);
        nameView = findViewById(R.id.script_name);
        patternsView = findViewById(R.id.match_patterns);
        tagView = findViewById(R.id.script_tag);
        modView = findViewById(R.id.script_mod);
        editor =  findViewById(R.id.et_editor);
    }

    /**
     * Opens the script app whose id is in the extra "key", as WebAppEditActivity does: its name,
     * mod, the rules' patterns and the code of its resource.
     */
    public void loadContent() {
        // An id of 0, the default when the extra is absent, means a new script: the method returns
        // and every field stays empty.
        int id = getIntent().getIntExtra("key", 0);
        webAppInfo = id == 0 ? null : ManifestDao.getInstance().getById(id);
        if (webAppInfo == null) {
            return;
        }
        nameView.setValue(webAppInfo.name);
        modView.setValue(webAppInfo.mod);
        StringBuilder patterns = new StringBuilder();
        for (HistoryItem rule : JsRuleDao.getInstance().getRulesByAppId(id)) {
            // Rule regexes are joined with commas, the same separator saveScript splits on.
            // Patterns "a" and "b" show as "a,b".
            patterns.append(patterns.length() == 0 ? "" : ",").append(rule.regex);
        }
        patternsView.setValue(patterns.toString());
        List<BookInfo> resources = ResourceStore.getInstance().listByApp(id);
        // Only the first resource of the app is edited, and a missing file shows as empty text.
        if (resources.size() != 0) {
            resourceInfo = resources.get(0);
            String code = FileUtils.readFileText(PathBuilder.buildPath(resourceInfo.url));
            editor.setText(code == null ? "" : code);
        }
        originalHash = editor.getText().toString().hashCode();
    }

    public void setupViews() {
        container.setDividerDrawable(ResourceUtil.getBackgroundDrawable());

        setToolbarTitle(R.string.js_edit_title);
        barView.setFourthClick(R.drawable.k_save, new BarView.FourthClickListener() {
            @Override
            public void onClick(View view) {
                saveScript();
            }
        });
        nameView.setHintFromTitle(R.string.js_edit_name);
        patternsView.setTitleAndHint(R.string.match_patterns, R.string.match_patterns_hint);
        tagView.setHintFromTitle(R.string.resource_tag_hint);
        modView.setHintFromTitle(R.string.resource_mod_hint);

        enableSwitch.setListener(new TvSwView.CheckedListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                int visibility = isChecked ? View.VISIBLE : View.GONE;
                nameView.setVisibility(visibility);
                patternsView.setVisibility(visibility);
                tagView.setVisibility(visibility);
                modView.setVisibility(visibility);
            }
        });
        enableSwitch.setTitleAndChecked(R.string.enable_app_hint, true);
    }

    private void saveScript() {
        // Sets the flag that WebAppActivity.onResume reads to reload its list after returning from
        // here.
        ActionState.getInstance().markSix();

        String name = nameView.getValue();
        String patterns = patternsView.getValue();
        String tag = tagView.getValue();
        String mod = modView.getValue();
        if(TextUtils.isEmpty(name)) {
            ToastUtil.showLongToast("脚本名称不能为空");
            return;
        }

        if(webAppInfo == null) {
            webAppInfo = new WebAppInfo();
        }
        webAppInfo.name = name;
        // Type 1 and an empty home and brief are written for every script saved here, whether it
        // is new or existing.
        webAppInfo.type = 1;
        webAppInfo.home = "";
        webAppInfo.brief = "";
        webAppInfo.mod = mod;
        ManifestDao.getInstance().saveManifest(webAppInfo);

        if(resourceInfo == null) {
            resourceInfo = new BookInfo(webAppInfo.id);
        }
        resourceInfo.name = "";
        // The code file path is derived from the resource id, which ties the url and the saved
        // file to that record.
        resourceInfo.url = "file:///meta_webapp/" + resourceInfo.id + ".js";
        resourceInfo.mime = "text/javascript";
        resourceInfo.encoding = "utf-8";
        ResourceStore.getInstance().save(resourceInfo);

        // Old rules are removed first, so patterns dropped from the field do not remain stored.
        JsRuleDao.getInstance().deleteRulesByAppId(webAppInfo.id);
        // Java's split drops only trailing empty items. So "a,,b" yields "a", "" and "b", and an
        // empty field yields one empty pattern.
        String[] items = patterns.split(",");
        for(String item : items) {
            HistoryItem rule = new HistoryItem(webAppInfo.id);
            // The rule id is the hash of the pattern text plus the app id. For example, pattern
            // "x" for app 5 hashes "x5", so the same pattern in the same app always maps to the
            // same id.
            rule.id = (item + webAppInfo.id).hashCode();
            rule.keyword = "";
            rule.regex = item;
            rule.name = "*";
            rule.url = resourceInfo.url;
            rule.debug = "";
            JsRuleDao.getInstance().saveRule(rule);
        }

        String filePath = PathBuilder.buildPath(resourceInfo.url);
        String code = editor.getText().toString();
        // The hash is updated before writing, so finish sees no change after an explicit save.
        originalHash = code.hashCode();
        FileUtils.writeTextFile(filePath, code);
        ToastUtil.showCustomToast2(this, R.string.save_success);
    }

    @Override
    public void finish() {
        // Unsaved edits are detected by comparing hashes. Any change triggers a full saveScript,
        // which also rewrites the manifest, resource and rules.
        super.finish();
        int hash = editor.getText().toString().hashCode();
        if(hash != originalHash) {
            saveScript();
        }
    }
}
