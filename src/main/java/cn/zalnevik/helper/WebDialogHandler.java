package cn.zalnevik.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.zalnevik.R;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.settings.BrowserSettings2;
import cn.zalnevik.util.IntentUtil;
import cn.zalnevik.util.UrlUtil;
import cn.zalnevik.view.dialog.ConfirmDialog;

public class WebDialogHandler {

    private Context context;

    public WebDialogHandler(Context context) {
        this.context = context;
    }

    /**
     * Only agreeing changes a setting. Disagreeing leaves the agreement flag untouched here, and
     * the link opens the agreement page through IntentUtil.openShowActivity.
     */
    public void showUserAgreement() {
        ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle(R.string.dialog_agreement);
        dialog.setMessage(R.string.agreement_summary);
        dialog.setPositiveText(R.string.agree);
        dialog.setNegativeText(R.string.disagree);
        dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                AppSettings2.getInstance().setAgreement(true);
            }
        });
        dialog.setLinkListener(new ConfirmDialog.LinkListener() {
            @Override
            public void onLinkClick() {
                IntentUtil.openShowActivity(context, "http://app.example/browser/agreement.html");
            }
        });
        dialog.show();
    }

    /**
     * With the setting off, every SSL error is cancelled without asking, so the WebView abandons
     * that load.
     */
    public void onReceivedSslError(WebView webView, final SslErrorHandler handler,
                                   SslError sslError) {
        if (BrowserSettings2.getInstance().isSslDialog()) {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setTitle(R.string.dialog_ssl_summary);
            dialog.setMessage(R.string.dialog_ssl_detail);
            dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                @Override
                public void onPositive() {
                    // Proceed continues the load despite the certificate error.
                    handler.proceed();
                }

                @Override
                public void onNeutral() {
                }

                @Override
                public void onNegative() {
                    handler.cancel();
                }
            });
            // Closing the dialog by any means also cancels, so a dismissed dialog never leaves the
            // load waiting.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    handler.cancel();
                }
            });
            dialog.show();
        } else {
            handler.cancel();
        }
    }

    /**
     * Returning true tells WebView the alert is handled here, so it shows no dialog of its own and
     * waits on result. Each branch therefore calls confirm or cancel, now or from the dialog.
     */
    public boolean showAlert(String url, String message,
                             final JsResult result) {
        if (BrowserSettings2.getInstance().isPageDialog() ||
                UrlUtil.isTrustedUrl(url, "")) {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setTitle(R.string.dialog_dropdown_summary);
            dialog.setMessage(message);
            // The single button confirms, and cancelling the dialog reaches result.cancel through
            // the cancel listener.
            dialog.setSingleButton();
            dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                @Override
                public void onPositive() {
                    result.confirm();
                }

                @Override
                public void onNeutral() {
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    result.cancel();
                }
            });
            dialog.show();
        } else {
            result.cancel();
        }
        return true;
    }

    /**
     * Unlike alert and confirm, this dialog has no title. The input starts at defaultValue and
     * positive returns the edited text, while negative or cancel makes the page's prompt() return
     * null.
     */
    public boolean showPrompt(String url, String message, String defaultValue,
                              final JsPromptResult result) {
        if (BrowserSettings2.getInstance().isPageDialog() ||
                UrlUtil.isTrustedUrl(url, "")) {
            final ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setMessage(message);
            dialog.setInputText(defaultValue);
            dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                @Override
                public void onPositive() {
                    String input = dialog.getInputText();
                    result.confirm(input);
                }

                @Override
                public void onNeutral() {
                }

                @Override
                public void onNegative() {
                    result.cancel();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    result.cancel();
                }
            });
            dialog.show();
        } else {
            result.cancel();
        }
        return true;
    }

    /**
     * Positive makes the page's confirm() return true. Negative, cancel, or a disallowed dialog
     * make it return false.
     */
    public boolean showConfirm(String url, String message,
                               final JsResult result) {
        if (BrowserSettings2.getInstance().isPageDialog() ||
                UrlUtil.isTrustedUrl(url, "")) {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setTitle(R.string.dialog_dropdown_summary);
            dialog.setMessage(message);
            dialog.setButtonListener(new ConfirmDialog.ButtonListener() {
                @Override
                public void onPositive() {
                    result.confirm();
                }

                @Override
                public void onNeutral() {
                }

                @Override
                public void onNegative() {
                    result.cancel();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    result.cancel();
                }
            });
            dialog.show();
        } else {
            result.cancel();
        }
        return true;
    }
}
