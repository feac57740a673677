/*
 * Builds anchored tip popups for a few in-app notices, and wires each one the same way. The view
 * from getCloseView runs the notice's action and then dismisses, while the view from getIconView
 * only dismisses. The market notice first looks for an installed store app and builds nothing when
 * none is found. The confirm and search notices also have variants that post the work to the
 * activity's UI thread, which require the constructor's context to be an Activity.
 */
package cn.zalnevik.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.zalnevik.R;
import cn.zalnevik.browser.widget.CountdownPopup;
import cn.zalnevik.cache.net.BrowserController;
import cn.zalnevik.media.player.BrowserCallback;
import cn.zalnevik.config.UrlConstants;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.view.TipPopup;

public class DialogHelper {
    private Context context;

    public DialogHelper(Context context) {
        this.context = context;
    }


    /**
     * The action view calls confirm on the given controller before dismissing; the icon view
     * dismisses without confirming.
     */
    private void showConfirmDialog(final BrowserController controller, final View anchor) {
        final TipPopup popup = new TipPopup(context, R.string.private_notice_confirm, anchor);
        popup.getCloseView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.confirm();
                popup.dismiss();
            }
        });
        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    public void showMarketDialog(final View anchor) {
        String[] packages = new String[] {"com.xiaomi.market", "com.huawei.appmarket",
        "com.pp.assistant", "com.coolapk.market", "com.android.vending" };
        // Walks the fixed package list in priority order and keeps the first one reported
        // installed; if none is installed, the method returns before any popup is built.
        String selectedPackage = null;
        for (String pack: packages) {
            if (IntentUtil.isPackageInstalled(pack)) {
                selectedPackage = pack;
                break;
            }
        }
        if (selectedPackage == null) {
            return;
        }
        final TipPopup popup = new TipPopup(context, R.string.private_notice_market,
                anchor);
        // Copied into a final local so the click listener can capture the chosen package.
        final String pkg = selectedPackage;
        popup.getCloseView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the download address to the clipboard, shows a countdown message at the
                // same anchor, then opens the chosen store. getLaunchIntentForPackage returns null
                // for a package with no launchable activity, and then only the copy and the
                // countdown happen.
                IntentUtil.copyTextWithToastId(context.getString(R.string.download_url),
                        0);
                CountdownPopup countdown = new CountdownPopup(context);
                countdown.setMessageResource(R.string.download_after_close_app);
                countdown.showAt(anchor);
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch != null) {
                    context.startActivity(launch);
                }
                popup.dismiss();
            }
        });
        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

    }


    /**
     * The action view opens the donation address from UrlConstants in a new tab through the
     * callback, then dismisses.
     */
    public void showEngineDialog(final BrowserCallback callback, final View anchor) {
        final TipPopup popup = new TipPopup(context, R.string.private_notice, anchor);
        popup.getCloseView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.openInNewTab(UrlConstants.donateUrl);
                popup.dismiss();
            }
        });
        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    /**
     * Same shape as showEngineDialog, but the action opens a fixed search engine page in a new
     * tab.
     */
    public void showSearchEngineDialog(final BrowserCallback callback, final View anchor) {
        final TipPopup popup = new TipPopup(context, R.string.private_notice_search, anchor);
        popup.getCloseView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.openInNewTab("http://vendor.example/browser/engine.html");
                popup.dismiss();
            }
        });
        popup.getIconView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });
    }

    /**
     * Casts the stored context to Activity, so a non-Activity context throws ClassCastException
     * here; the popup is then built on the UI thread even when this is called from a background
     * thread.
     */
    public void showConfirmDialogOnUi(final BrowserController controller, final View anchor) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConfirmDialog(controller, anchor);
            }
        });
    }

    /**
     * UI-thread wrapper for showSearchEngineDialog, with the same Activity requirement on the
     * context.
     */
    public void showSearchEngineDialogOnUi(final BrowserCallback callback, final View anchor) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showSearchEngineDialog(callback, anchor);
            }
        });

    }
}
