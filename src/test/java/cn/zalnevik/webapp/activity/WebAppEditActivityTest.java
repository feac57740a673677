package cn.zalnevik.webapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import cn.zalnevik.browser.pro.R;
import cn.zalnevik.database.JsRuleDao;
import cn.zalnevik.database.ManifestDao;
import cn.zalnevik.database.ResourceStore;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.model3.HistoryItem;
import cn.zalnevik.model3.WebAppInfo;
import cn.zalnevik.sync.BackupManager;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.PathBuilder;
import cn.zalnevik.view.dialog.ConfirmDialog;
import cn.zalnevik.view.setting.TvEtView;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebAppEditActivityTest {

    @Before
    public void resetStores() throws Exception {
        // The singletons hold the database of the test that made them.
        for (Class<?> type : new Class<?>[]{ManifestDao.class, JsRuleDao.class, ResourceStore.class,
                SiteRuleDao.class, BackupManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static EditText findEditText(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof android.view.ViewGroup) {
                EditText found = findEditText((android.view.ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void packageImportedFromTheListIsInstalledAndEdited() throws Exception {
        WebAppInfo app = new WebAppInfo();
        app.id = 4242;
        app.name = "Reader tools";
        app.version = 2;
        app.type = 1;
        app.js = true;
        ManifestDao.getInstance().saveManifest(app);
        HistoryItem rule = new HistoryItem(app.id);
        rule.id = 77;
        rule.keyword = "example.com";
        rule.regex = "*";
        rule.url = "file:///meta_webapp/77.js";
        rule.name = "Night style";
        rule.debug = "http://example.com/debug";
        rule.runAt = 1;
        JsRuleDao.getInstance().saveRule(rule);
        File wa = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reader-2.wa");
        Files.write(wa.toPath(), BackupManager.getInstance().webAppJsonString(app).getBytes("UTF-8"));
        ManifestDao.getInstance().deleteById(app.id);
        JsRuleDao.getInstance().deleteRulesByAppId(app.id);

        // install: the list's "import a file" picks the package
        WebAppActivity list = Robolectric.buildActivity(WebAppActivity.class).setup().get();
        list.pickFile();
        Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wa)));
        android.widget.ListView rows = list.findViewById(R.id.webapp_list);
        waitUntil(() -> rowOf(rows, 4242) >= 0);
        assertEquals("Reader tools", ManifestDao.getInstance().getById(4242).name);

        // edit: open the app, save its script rule unchanged, rename it
        WebAppEditActivity editor = Robolectric.buildActivity(WebAppEditActivity.class,
                new Intent().putExtra("key", 4242)).setup().get();
        assertEquals("Reader tools", findEditText((android.view.ViewGroup) editor.findViewById(R.id.input_name)).getText().toString());
        List<HistoryItem> rules = JsRuleDao.getInstance().getRulesByAppId(4242);
        assertEquals(1, rules.size());
        Method edit = WebAppEditActivity.class.getDeclaredMethod("editScriptRule", HistoryItem.class);
        edit.setAccessible(true);
        edit.invoke(editor, rules.get(0));
        Object dialog = ShadowDialog.getLatestDialog();
        Field save = dialog.getClass().getSuperclass().getName().endsWith("EditDialog")
                ? dialog.getClass().getSuperclass().getDeclaredField("saveButton")
                : dialog.getClass().getDeclaredField("saveButton");
        save.setAccessible(true);
        ((View) save.get(dialog)).performClick();
        HistoryItem saved = JsRuleDao.getInstance().getRulesByAppId(4242).get(0);
        assertEquals("Night style", saved.name);
        assertEquals("example.com", saved.keyword);
        assertEquals("http://example.com/debug", saved.debug);
        assertEquals("file:///meta_webapp/77.js", saved.url);

        // the script rule's row opens its file in the code editor, which saves the edit
        String script = PathBuilder.buildPath("file:///meta_webapp/77.js");
        FileUtils.writeTextFile(script, "night();");
        android.widget.ListView scriptRows = editor.findViewById(R.id.script_rule_list);
        scriptRows.performItemClick(null, 0, 0);
        CodeEditActivity code = Robolectric.buildActivity(CodeEditActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        EditText text = code.findViewById(R.id.cme_editor);
        assertEquals("night();", text.getText().toString());
        text.setText("night(2);");
        code.findViewById(R.id.iv_fourth).performClick();
        assertEquals("night(2);", FileUtils.readFileText(script));

        findEditText((android.view.ViewGroup) editor.findViewById(R.id.input_name)).setText("Reader tools 2");
        editor.finish();
        assertEquals("Reader tools 2", ManifestDao.getInstance().getById(4242).name);
    }

    private static int rowOf(android.widget.ListView rows, int appId) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((WebAppInfo) rows.getAdapter().getItem(i)).id == appId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void newerVersionUploadedFromTheEditorIsFoundByTheUpdateCheckAndInstalled() throws Exception {
        StandInServer server = new StandInServer(0, StandInServer.defaultData(), Files.createTempDirectory("standin-store"));
        server.start();
        server.useAsProxy();
        try {
            WebAppInfo app = new WebAppInfo();
            app.id = 5151;
            app.name = "Night reader";
            app.version = 1;
            ManifestDao.getInstance().saveManifest(app);

            // the author raises the version, saves and uploads it to the store
            WebAppEditActivity editor = Robolectric.buildActivity(WebAppEditActivity.class,
                    new Intent().putExtra("key", 5151)).setup().get();
            findEditText((android.view.ViewGroup) editor.findViewById(R.id.input_name)).setText("Night reader 2");
            findEditText((android.view.ViewGroup) editor.findViewById(R.id.input_version)).setText("2");
            editor.findViewById(R.id.iv_third).performClick();
            Method upload = WebAppEditActivity.class.getDeclaredMethod("showUploadDialog");
            upload.setAccessible(true);
            upload.invoke(editor);
            ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
            Field ok = ConfirmDialog.class.getDeclaredField("positiveButton");
            ok.setAccessible(true);
            ((View) ok.get(dialog)).performClick();
            waitUntil(() -> Files.exists(server.getStore().resolve("webapps/5151-2.wa")));
            editor.finish();

            // a user who still has version 1 opens the list: the check finds version 2
            app.name = "Night reader";
            app.version = 1;
            ManifestDao.getInstance().saveManifest(app);
            WebAppActivity list = Robolectric.buildActivity(WebAppActivity.class).setup().get();
            android.widget.ListView rows = list.findViewById(R.id.webapp_list);
            waitUntil(() -> ((WebAppInfo) rows.getAdapter().getItem(rowOf(rows, 5151))).updateAvailable);
            android.widget.TextView action = rows.getAdapter().getView(rowOf(rows, 5151), null, rows)
                    .findViewById(R.id.download_action);
            assertEquals(list.getString(R.string.download_action_update), action.getText().toString());

            // installing it downloads the package from the store
            action.performClick();
            waitUntil(() -> ManifestDao.getInstance().getById(5151).version == 2);
            assertEquals("Night reader 2", ManifestDao.getInstance().getById(5151).name);
        } finally {
            server.stop();
        }
    }

    @Test
    public void scriptWrittenInTheEditorOpensAgainForEditing() throws Exception {
        JsEditActivity first = Robolectric.buildActivity(JsEditActivity.class).setup().get();
        findEditText((android.view.ViewGroup) first.findViewById(R.id.script_name)).setText("Dark pages");
        findEditText((android.view.ViewGroup) first.findViewById(R.id.match_patterns)).setText("a.example,b.example");
        ((EditText) first.findViewById(R.id.et_editor)).setText("document.body.style.background='#000';");
        first.finish();

        WebAppInfo saved = null;
        for (WebAppInfo info : ManifestDao.getInstance().getAll()) {
            if ("Dark pages".equals(info.name)) {
                saved = info;
            }
        }
        assertNotNull(saved);
        assertEquals(2, JsRuleDao.getInstance().getRulesByAppId(saved.id).size());

        JsEditActivity again = Robolectric.buildActivity(JsEditActivity.class,
                new Intent().putExtra("key", saved.id)).setup().get();
        assertEquals("Dark pages", findEditText((android.view.ViewGroup) again.findViewById(R.id.script_name)).getText().toString());
        String[] patterns = findEditText((android.view.ViewGroup) again.findViewById(R.id.match_patterns)).getText().toString().split(",");
        java.util.Arrays.sort(patterns);
        assertEquals(java.util.Arrays.asList("a.example", "b.example"), java.util.Arrays.asList(patterns));
        EditText code = again.findViewById(R.id.et_editor);
        assertEquals("document.body.style.background='#000';", code.getText().toString());
        code.setText("document.body.style.background='#111';");
        again.finish();
        String path = PathBuilder.buildPath(ResourceStore.getInstance().listByApp(saved.id).get(0).url);
        assertEquals("document.body.style.background='#111';", FileUtils.readFileText(path));
        assertEquals(1, ResourceStore.getInstance().listByApp(saved.id).size());
    }
}
