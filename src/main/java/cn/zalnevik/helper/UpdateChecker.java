/*
 * Checks on a background thread whether a newer app build is offered, then, back on the UI thread,
 * shows an update dialog or may show an ad. checkUpdate starts runCheck, which first refreshes the
 * stored deadline from the server. When asked, it then fetches the update XML, parses it into the
 * shared info map and compares its version with the installed and the last remembered versions
 * before passing the verdict to onUpdateChecked. The dialog's confirm button hands info's url and
 * name to DownloadHelper. The permission helper, download listener and ad controller are only used
 * if they are set before checkUpdate.
 */
package cn.zalnevik.helper;

import android.app.Activity;
import android.content.Context;

import cn.zalnevik.config.UrlConstants;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.sync.DeviceInfo;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateChecker {

    /**
     * Must be an Activity, because onUpdateChecked casts it to post work to the UI thread.
     */
    private Context context;
    private PermissionHelper notifier;
    private DownloadHelper.DownloadListener2 listener;
    /**
     * Written by the worker thread and later read on the UI thread by the dialog and by
     * startDownload. It holds the version, name, url and info keys as UpdateParser fills them.
     */
    private HashMap<String, String> info;
    private BrowserCallback adController;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    private void startDownload() {
        DownloadHelper helper = new DownloadHelper(context);
        helper.setCallback(listener);
        helper.setPermissionHelper(notifier);
        // Starts the download with the url and name from the last parsed update info.
        helper.onFileSaved(info.get("url"), info.get("name"), "FILE", null);
    }

    private void syncDeadline() {
        try {
            // 同步过期日期...
            DeviceInfo deviceInfo = DeviceInfo.getInstance();
            String imei = deviceInfo.getImei();
            String androidId = deviceInfo.getAndroidId();
            String sdid = deviceInfo.getSdid();
            String apptype = AppFlavor.appType;
            // Sends the device identifiers and app type as query parameters. The first line of the
            // reply is parsed as a long and stored as the deadline; if there is no line, the old
            // value is kept.
            URL url = new URL(String.format("http://api.browser-vendor.example:8080/Downloader/Deadline?" +
                    "imei=%s&androidid=%s&sdid=%s&apptype=%s", imei, androidId, sdid, apptype));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream inputStream = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(reader);
            String line = br.readLine();
            if (line != null) {
                AppSettings2.getInstance().setDeadline(Long.parseLong(line));
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * With check false, the update request is skipped, but the deadline is still synced and
     * needUpdate false is still reported, which can lead to an ad.
     */
    private void runCheck(final boolean check) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncDeadline();
                boolean needUpdate = false;
                if (check) {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(UrlConstants.updateUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        // Connecting and reading each time out after two seconds. A timeout is an
                        // IOException and ends with needUpdate false.
                        conn.setConnectTimeout(2000);
                        conn.setReadTimeout(2000);
                        UpdateParser parser = new UpdateParser();
                        try (InputStream stream = conn.getInputStream()) {
                            // A parse failure is only logged, so info keeps its previous value,
                            // which is null on the first run.
                            info = parser.parseUpdateInfo(stream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (info != null) {
                            String version = info.get("version");
                            // Returning here skips onUpdateChecked entirely, so neither the dialog
                            // nor the ad path runs.
                            if (version == null) {
                                return;
                            }
                            int updateVersion = Integer.parseInt(version);
                            int apkVersion = DeviceInfo.getInstance().getVersionCode();
                            int lastVersion = AppSettings2.getInstance().getLastVersion();
                            // Each version is offered once. For example, with 100 installed and
                            // 102 last remembered, a server version of 105 prompts and is then
                            // remembered, so the next check that sees 105 stays quiet.
                            if (updateVersion > apkVersion && updateVersion > lastVersion) {
                                needUpdate = true;
                                // The version is remembered only when it is less than 12 above the
                                // installed one. For example, with 100 installed, a server version
                                // of 120 prompts but stores nothing, so it prompts again on the
                                // next check.
                                if (updateVersion < apkVersion + 12) {
                                    AppSettings2.getInstance().setLastVersion(updateVersion);
                                }
                            }
                        }
                    } catch (IOException | NumberFormatException e) {
                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
                onUpdateChecked(needUpdate);
            }
        }).start();
    }

    private void showUpdateDialog() {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(2131821716);
        // The dialog body is the text of the "info" element; the title and button labels are
        // resource ids.
        dialog.setMessage(info.get("info"));
        dialog.setPositiveText(2131821713);
        dialog.setButtonListener(new ConfirmDialog.ButtonListener() {

            @Override
            public void onPositive() {
                startDownload();
            }

            @Override
            public void onNeutral() {
                // The neutral button opens the about page instead of downloading, and the negative
                // button does nothing.
                IntentUtil.openShowActivity(context, UrlConstants.aboutUrl);
            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    private void onUpdateChecked(final boolean needUpdate) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ads are only considered when no update dialog is shown and an ad controller has
                // been set.
                if (needUpdate) {
                    showUpdateDialog();
                } else {
                    if (adController != null) {
                        int exp = AppSettings2.getInstance().getExp();
                        // The exp counter picks the ad. For example, exp 55 (55 % 40 = 15) shows
                        // an interstitial unless point is above 2, and exp 110 (110 % 80 = 30)
                        // shows a banner; other values show nothing.
                        if (exp % 40 == 15) {
                            int point = AppSettings2.getInstance().getPoint();
                            if (point > 2) {
                                return;
                            }
                            adController.showInterstitialAd();
                        } else if (exp % 80 == 30) {
                            adController.showBannerAd();
                        }
                    }
                }
            }
        });
    }

    public void setPermissionHelper(PermissionHelper listener) {
        this.notifier = listener;
    }

    public void setDownloadListener(DownloadHelper.DownloadListener2 listener) {
        this.listener = listener;
    }

    public void setAdController(BrowserCallback adController) {
        this.adController = adController;
    }

    public void checkUpdate(boolean check) {
        runCheck(check);
    }

}
