/*
 * Shares text, links, files and the current page through ACTION_SEND. For plain text it either
 * opens the system chooser directly or, when one of four preferred apps is installed, shows its
 * own list dialog built from resource arrays. That list keeps per-app rows only for apps that can
 * receive text. queryShareTargets supplies the package-to-activity map that both this pruning and
 * the direct launch in shareToApp depend on.
 */
package cn.zalnevik.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import cn.zalnevik.R;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.FileTypes;
import cn.zalnevik.util.FileUtils;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.ResourceUtil;
import cn.zalnevik.view.dialog.ListDialog;
import cn.zalnevik.web.BrowserWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareHelper {
    private Context context;

    public ShareHelper(Context context) {
        this.context = context;
    }

    private HashMap<String, String> queryShareTargets() {
        HashMap<String, String> targets = new HashMap<>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> resolves = context.getPackageManager().queryIntentActivities(intent, flags);
        for (ResolveInfo info: resolves) {
            ActivityInfo activityInfo = info.activityInfo;
            targets.put(activityInfo.packageName, activityInfo.name);
        }
        if (targets.containsKey("com.tencent.mobileqq")) {
            targets.put("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        }
        if (targets.containsKey("com.tencent.mm")) {
            targets.put("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        }
        return targets;
    }

    /**
     * One chooser row; packageName stays null except on the per-app rows kept by showShareChooser.
     */
    private class ShareTarget {
        int iconRes;
        String label;
        String packageName;

        ShareTarget(int id, int iconRes, String label) {
            this.iconRes = iconRes;
            this.label = label;
        }
    }

    private void showShareChooser(int titleRes, final String text, final HashMap<String, String> targets,
                                  boolean cancelable) {
        // Row i pairs icon i with label i, so the label array must be at least as long as the icon
        // array. The first five rows line up, in order, with the five packages below.
        int[] iconRes = ResourceUtil.getResourceIdArray(R.array.share_targets_icons);
        String[] labels = ResourceUtil.getStringArrayFromTypedArray(R.array.share_targets_names);
        final List<ShareTarget> shareTargets = new ArrayList<>();
        for (int i = 0; i < iconRes.length; i++) {
            shareTargets.add(new ShareTarget(i, iconRes[i], labels[i]));
        }
        String[] packages = new String[] {"com.tencent.mobileqq", "com.tencent.mm", "com.sina.weibo", "com.coolapk.market",
                "cn.com.shouji.market"};
        // Walks backwards so removing a row does not shift rows not yet checked. For example, if
        // only index 1's package is present, rows 4, 3, 2 and 0 are removed and the former row 1
        // becomes position 0, followed by the rows after index 4.
        for (int i = 4; i >= 0; i--) {
            String pack = packages[i];
            if (!targets.containsKey(pack)) {
                shareTargets.remove(i);
            } else {
                shareTargets.get(i).packageName = pack;
            }
        }
        final int count = shareTargets.size();
        int[] iconIds = new int[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            ShareTarget target = shareTargets.get(i);
            iconIds[i] = target.iconRes;
            titles[i] = target.label;
        }
        ListDialog dialog = new ListDialog(context);
        dialog.setTitle(titleRes);
        dialog.setItemIcons(iconIds);
        dialog.setItems(titles);
        dialog.setAddListener(new ListDialog.AddListener() {
            @Override
            public void onItemClick(int position) {
                // Positions refer to the pruned list: the last row opens the system chooser, the
                // one before it copies the text, and any other row sends straight to its stored
                // package.
                if (position == count - 1) {
                    shareText(text);
                } else if (position == count - 2) {
                    IntentUtil.copyTextWithDefaultToast(text);
                } else {
                    String name = shareTargets.get(position).packageName;
                    shareToApp(text, name, targets);
                }
            }
        });
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    /**
     * Setting both package and explicit class skips the chooser; startActivity throws
     * ActivityNotFoundException if that activity can't be started.
     */
    private void shareToApp(String text, String packageName, HashMap<String, String> targets) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/*");
        intent.setPackage(packageName);
        intent.setClassName(packageName, targets.get(packageName));
        context.startActivity(intent);
    }

    /**
     * Checks four packages here; if none is present, the dialog is skipped and the system chooser
     * opens.
     */
    public void shareViaApps(int titleId, String text, boolean cancel) {
        HashMap<String, String> targets = queryShareTargets();
        String[] packages = new String[] {"com.tencent.mobileqq", "com.tencent.mm", "com.sina.weibo", "com.coolapk.market"};
        boolean found = false;
        for (int i = 0; i < 4; i++) {
            String pack = packages[i];
            if (targets.containsKey(pack)) {
                found = true;
            }
        }
        if (found) {
            showShareChooser(titleId, text, targets, cancel);
        } else {
            shareText(text);
        }
    }

    public void shareArticle(BrowserWebView webView) {
        String title = webView.getTitle();
        String link = webView.getShowUrl();
        String format = ResourceUtil.getStringById(R.string.article_info);
        String display = String.format(format, title, link);
        shareText(display);
    }

    /**
     * The authority is the app package plus ".fileprovider", which must match a FileProvider the
     * app declares. The file comes from the cleaned path, but the MIME type comes from the path as
     * given. The read grant lets the receiving app open the content URI.
     */
    public void shareFile(String path) {
        File file = new File(FileUtils.cleanPath(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        String type = FileTypes.getMimeType(path);
        intent.setType(type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, ResourceUtil.getStringById(R.string.share_article_with)));
    }

    /**
     * The message is the flavor-specific text followed by share_page_text, the type from AppFlavor
     * and "&play" for the play edition. For example, a reader flavor gives share_reader_text +
     * share_page_text + type, plus "&play" when that edition is set.
     */
    public void shareCurrentPage(boolean cancel) {
        int appId = 0;
        String ver = AppFlavor.detectAppType();
        String reader = AppSettings2.getInstance().isPlayEdition() ? "&play" : "";
        String forText = context.getString(R.string.share_page_text) + ver + reader;
        if (AppFlavor.isBookDownloader()) {
            appId = R.string.share_bd_text;
        } else if (AppFlavor.isReaderApp()) {
            appId = R.string.share_reader_text;
        } else {
            appId = R.string.share_browser_text;
        }
        String timer = context.getString(appId) + forText;
        shareViaApps(R.string.share_page_to, timer, cancel);
    }

    /**
     * Always goes through the system chooser, titled with share_article_with.
     */
    public void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/*");
        String title = ResourceUtil.getStringById(R.string.share_article_with);
        context.startActivity(Intent.createChooser(intent, title));
    }

    public void shareUrl(String url) {
        String format = ResourceUtil.getStringById(R.string.share_download_link);
        String link = String.format(format, url);
        shareText(link);
    }
}
