/*
 * Edits a text file named by the "key" extra: the name is turned into a path, and the file's text
 * goes into the editor. A missing .html file starts from a raw blank template instead. The hash of
 * the loaded text is remembered. Saving through the bar button, or closing with changed text,
 * writes the editor contents back to the same path and refreshes that hash.
 */
package cn.zalnevik.webapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.zalnevik.BaseViewActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.PathBuilder;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.util.ToastUtil;
import cn.zalnevik.view.setting.BarView;

public class CodeEditActivity extends BaseViewActivity {
    private LinearLayout container;
    private EditText editor;

    private String filePath;
    /**
     * Hash of the text last loaded or saved. onDestroy compares it with the editor's current hash
     * to decide whether to save.
     */
    private int originalHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_editor);
        bindViews();
        setupBar();
        loadCode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Save automatically when the text differs from the last loaded or saved state
        int hash = editor.getText().toString().hashCode();
        if (hash != originalHash) {
            saveCode();
        }
    }

    public void bindViews() {
        container = (LinearLayout) findViewById(R.id.cme_layout);
        barView = (BarView) findViewById(R.id.cme_bar);
        editor = (EditText) findViewById(R.id.cme_editor);
    }

    public void loadCode() {
        Intent intent = getIntent();
        if (intent == null) return;

        String filename = intent.getStringExtra("key");
        if (filename == null) return;

        filePath = PathBuilder.buildPath(filename);
        // A missing file opens only when its name ends in .html, and then it uses the raw blank
        // template. For example, a missing "page.html" starts from the template, while a missing
        // "page.css" returns here and leaves the editor empty.
        boolean useBlank = !FileUtils.fileExists(filePath);
        boolean htmlFile = filename.endsWith(".html");
        if (useBlank && !htmlFile) return;

        String code = useBlank ? FileUtils.readRawResource(R.raw.blank) : FileUtils.readFileText(filePath);
        // Setting the hash to the loaded text means an untouched file, or an untouched template,
        // is not written back on destroy.
        if (code != null) originalHash = code.hashCode();
        editor.setText(code);
    }

    public void setupBar() {
        container.setDividerDrawable(ResourceUtil.getBackgroundDrawable());
        setToolbarTitle(R.string.code_edit_title);
        barView.setFourthClick(R.drawable.k_save, new BarView.FourthClickListener() {
            @Override
            public void onClick(View view) {
                saveCode();
            }
        });
    }

    private void saveCode() {
        String code = editor.getText().toString();
        // The hash is reset before writing, so a later onDestroy does not save the same text
        // again.
        originalHash = code.hashCode();
        FileUtils.writeTextFile(filePath, code);
        ToastUtil.showCustomToast2(this, R.string.save_success);
    }
}
