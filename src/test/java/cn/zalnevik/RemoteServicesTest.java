/*
 * Drives the app's network jobs end to end against a StandInServer: the update check at launch,
 * crash log upload, backup sign-in and sync, and online suggestions. Each test copies the server's
 * default data into a temp directory and rewrites the version in update.xml. It then starts the
 * server, calls useAsProxy, and stopServer stops it after every test. Background work is awaited
 * with waitFor, which keeps running the main looper so posted callbacks land. UI steps go through
 * real views found by walking the view tree: the sync switch, the dialog fields and the OK button.
 */
package cn.zalnevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import cn.zalnevik.bookmark.BookmarkDb;
import cn.zalnevik.bookmark.BookmarkItem;
import cn.zalnevik.browser.activity.BaseSettingActivity;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.browser.pro.R;
import cn.zalnevik.model.settings.ThemeSettings;
import cn.zalnevik.settings.AppSettings;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.sync.BackupManager2;
import cn.zalnevik.sync.DeviceInfo;
import standin.StandInServer;

/** The jobs that reach the stand-in server, through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {

    private StandInServer server;

    /**
     * Copies the data tree file by file so each test can edit update.xml without touching the
     * shared default. Files.walk visits a directory before its entries, so each directory exists
     * before its files are copied.
     */
    private StandInServer startServer(String updateVersion) throws Exception {
        Path data = Files.createTempDirectory("standin-data");
        try (Stream<Path> files = Files.walk(StandInServer.defaultData())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(StandInServer.defaultData().relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        Path update = data.resolve("app.example/browser/update.xml");
        // The regex replaces every <version>digits</version>. The tests pass 99 to have an update
        // offered and 1 to have none offered.
        Files.write(update, new String(Files.readAllBytes(update), StandardCharsets.UTF_8)
                .replaceAll("<version>\\d+</version>", "<version>" + updateVersion + "</version>")
                .getBytes(StandardCharsets.UTF_8));
        // A fresh store directory per test keeps one test's uploads from being seen by the next.
        server = new StandInServer(0, data, Files.createTempDirectory("standin-store"));
        server.start();
        server.useAsProxy();
        return server;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper 50 ms at a time until the condition holds, for up to about 10 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs 100 rounds of 50 ms of looper time plus a 50 ms real sleep. The idle runs posted
        // main-thread work, the sleep gives background threads time, and the condition is checked
        // after each idle.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private void startBrowserAfterAgreement() throws Exception {
        AppSettings2.getInstance().setAgreement(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppLauncher.launch();
    }

    @Test
    public void higherVersionInUpdateXmlIsOfferedAndMembershipStaysInactive() throws Exception {
        startServer("99");
        startBrowserAfterAgreement();
        // The dialog appears only after background work, so the test polls rather than idling
        // once.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Version 2: faster pages and a new reader."));
        // The deadline must have been set, yet already be in the past, and membership must be
        // reported inactive.
        long deadline = AppSettings2.getInstance().getDeadline();
        assertTrue(deadline > 0 && deadline < System.currentTimeMillis());
        assertFalse(ThemeSettings.isMembershipActive());
    }

    @Test
    public void sameVersionInUpdateXmlOffersNothing() throws Exception {
        startServer("1");
        startBrowserAfterAgreement();
        // A nonzero deadline marks that the launch's work has got that far. The extra sleep and
        // idle give any dialog a chance to show before the check that none did.
        assertTrue(waitFor(() -> AppSettings2.getInstance().getDeadline() != 0));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void crashIsLoggedAndSentAtTheNextStart() throws Exception {
        startServer("1");
        File log = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "crashlog.json");
        // One process start: no log or default handler is left from an earlier test.
        log.delete();
        // Clearing the default handler means init captures no handler left over from an earlier
        // test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(log.exists());
        // The second init acts as the next start. The wait below needs a stored crash log
        // containing the message, and the local file must be gone.
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        File crashlogs = server.getStore().resolve("crashlogs").toFile();
        // listFiles and read are evaluated again each round; read yields an empty string for a
        // file it cannot read.
        assertTrue(waitFor(() -> crashlogs.isDirectory() && Stream.of(crashlogs.listFiles()).anyMatch(f -> read(f).contains("boom"))));
        assertFalse(log.exists());
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    @Test
    public void loginFromBaseSettingsUploadsTheBackupAndDownloadsItAgain() throws Exception {
        startServer("1");
        // The bookmark is added before sign-in so the upload must carry it, which the file check
        // below confirms.
        BookmarkDb.getInstance().addBookmark("/", "http://news.example.org/", "News", 1L, 0L);
        signIn("654321");
        // The backup is stored under the user name 123456, which signIn types.
        Path backup = server.getStore().resolve("backups/browser-123456.json");
        assertTrue(waitFor(() -> Files.exists(backup)));
        assertTrue(new String(Files.readAllBytes(backup), StandardCharsets.UTF_8).contains("news.example.org"));
        assertTrue(waitFor(() -> AppSettings2.getInstance().isSync()));
        assertEquals("123456", AppSettings2.getInstance().getUsername());

        // With sync off, the bookmark removed next is still in the server copy for downloadBackup
        // to bring back.
        AppSettings2.getInstance().setSync(false);
        BookmarkDb.getInstance().addBookmarkPair("/", "http://news.example.org/");
        assertFalse(BookmarkDb.getInstance().hasBookmark("http://news.example.org/"));
        BackupManager2.getInstance().downloadBackup();
        assertTrue(waitFor(() -> BookmarkDb.getInstance().hasBookmark("http://news.example.org/")));
    }

    /** Turns the sync switch on in General settings and signs in as 123456 with the password. */
    private static CompoundButton signIn(String password) {
        // View 2131296908 is the sync switch row among BaseSettingActivity's numeric ids.
        BaseSettingActivity activity = Robolectric.buildActivity(BaseSettingActivity.class).setup().get();
        CompoundButton syncSwitch = clickSwitch(activity.findViewById(2131296908));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // In depth-first order, the first EditText takes the user name and the second the
        // password.
        List<EditText> inputs = views(dialog.getWindow().getDecorView(), EditText.class);
        inputs.get(0).setText("123456");
        inputs.get(1).setText(password);
        // OK is found by the platform's ok string, so the lookup follows the device locale.
        findText(dialog.getWindow().getDecorView(), activity.getString(android.R.string.ok)).performClick();
        return syncSwitch;
    }

    private static String bookmarks() {
        StringBuilder sb = new StringBuilder();
        for (BookmarkItem b : BookmarkDb.getInstance().getAllBookmarks()) {
            // Each entry is joined as url, space, title, semicolon, giving the exact string the
            // sync test compares.
            sb.append(b.url).append(' ').append(b.title).append(';');
        }
        return sb.toString();
    }

    @Test
    public void changesSyncedAfterSignInReachAFreshInstall() throws Exception {
        startServer("1");
        // Removes the bookmarks present at the start so the synced set is only what is added
        // below.
        for (BookmarkItem b : BookmarkDb.getInstance().getAllBookmarks()) {
            BookmarkDb.getInstance().addBookmarkPair(b.parent, b.url);
        }
        signIn("654321");
        assertTrue(waitFor(() -> AppSettings2.getInstance().isSync()));
        for (int i = 1; i <= 3; i++) {
            BookmarkDb.getInstance().addBookmark("/", "http://site" + i + ".example/", "Site " + i, i, i);
        }
        // site2 is removed after being added, so the backup must end with site3 and without site2,
        // which shows that removals are synced too.
        BookmarkDb.getInstance().addBookmarkPair("/", "http://site2.example/");
        Path backup = server.getStore().resolve("backups/browser-123456.json");
        assertTrue(waitFor(() -> read(backup.toFile()).contains("site3") && !read(backup.toFile()).contains("site2")));

        // A fresh install, then a third: signed out, no bookmarks. A wrong password gets nothing back; the
        // right one gets the two, though the fresh install's sign-in uploaded its own empty stores.
        for (int install = 2; install <= 3; install++) {
            // Sync off and an empty user name leave the device signed out. The two remaining
            // bookmarks are then removed locally, so only the server copy has them.
            AppSettings2.getInstance().setSync(false);
            AppSettings2.getInstance().setUsername("");
            BookmarkDb.getInstance().addBookmarkPair("/", "http://site1.example/");
            BookmarkDb.getInstance().addBookmarkPair("/", "http://site3.example/");
            CompoundButton syncSwitch = signIn("wrong-password");
            assertTrue(waitFor(() -> !syncSwitch.isChecked()));
            assertEquals("", bookmarks());
            signIn("654321");
            assertTrue(waitFor(() -> !bookmarks().isEmpty()));
            // site3 comes before site1 in the order getAllBookmarks returns them after the
            // restore.
            assertEquals("http://site3.example/ Site 3;http://site1.example/ Site 1;", bookmarks());
        }
    }

    @Test
    public void wrongPasswordIsRefusedAndTheSwitchTurnsOff() throws Exception {
        startServer("1");
        CompoundButton syncSwitch = signIn("wrong-password");
        assertTrue(waitFor(() -> !syncSwitch.isChecked()));
        assertFalse(AppSettings2.getInstance().isSync());
        // A refused sign-in must upload nothing, so not even the backups directory may exist.
        assertFalse(Files.exists(server.getStore().resolve("backups")));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void typedTextShowsTheOnlineSuggestions() throws Exception {
        startServer("1");
        // A fresh process reads the device's locale: drop the singleton an earlier test made.
        java.lang.reflect.Field instance = DeviceInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppSettings.getInstance().setAssociateEnabled(true);
        BrowserActivity activity = (BrowserActivity) AppLauncher.launch();
        activity.showInput();
        EditText input = activity.findViewById(R.id.urlInput);
        input.setText("wea");
        ListView list = activity.findViewById(R.id.suggestionList);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter and all of its TextViews are collected, so the
            // check does not depend on which view holds the suggestion.
            for (TextView t : views(list.getAdapter().getView(i, null, list), TextView.class)) {
                shown.add(t.getText().toString());
            }
        }
        assertTrue(shown.toString(), shown.contains("weather today"));
    }

    /** Taps the switch of a setting row, as the user does. */
    static CompoundButton clickSwitch(View row) {
        // The row's first CompoundButton in depth-first order is the one clicked.
        CompoundButton first = views(row, CompoundButton.class).get(0);
        first.performClick();
        return first;
    }

    /** The views of a type under view (itself included), depth first. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }

    /** The first TextView under view whose text is exactly text, or null. */
    public static TextView findText(View view, String text) {
        // contentEquals compares against the CharSequence, so spanned text matches too. The first
        // match in depth-first order is returned.
        return views(view, TextView.class).stream().filter(t -> text.contentEquals(t.getText())).findFirst().orElse(null);
    }
}
