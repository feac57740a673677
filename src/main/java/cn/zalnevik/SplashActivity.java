/*
 * Splash screen that sets the status bar, touches the shared ad-block and site-rule objects, then
 * opens the main screen after a short delay. The flavor decides whether that screen is the browser
 * or the reader.
 */
package cn.zalnevik;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import cn.zalnevik.adblock.AdBlockRules;
import cn.zalnevik.browser.activity.BrowserActivity;
import cn.zalnevik.reader.activity.LiteActivity;
import cn.zalnevik.database.SiteRuleDao;
import cn.zalnevik.settings.AppSettings2;
import cn.zalnevik.util.AppFlavor;
import cn.zalnevik.util.StatusBarUtil;

public class SplashActivity extends AppCompatActivity {

    Handler messageHandler;

    public SplashActivity() {
        // The Handler is created when the activity is constructed, so it is bound to that thread's
        // looper. Any message it receives opens the next screen with a fade and finishes the
        // splash, so Back does not return here.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Intent intent = null;
                if (AppFlavor.isBrowser()) {
                    intent = new Intent(SplashActivity.this, BrowserActivity.class);
                } else {
                    intent = new Intent(SplashActivity.this, LiteActivity.class);
                }
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (StatusBarUtil.getStatusBarMode() == -1) {
            StatusBarUtil.initStatusBarMode(this);
        }
        StatusBarUtil.applyStatusBarColor(this);
        StatusBarUtil.setStatusBarTextDark(this, true);

        // The returned instances are not kept; these calls only make the shared objects exist
        // before the main screen opens.
        AdBlockRules.getInstance();
        SiteRuleDao.getInstance();
        AppSettings2.getInstance().addExp(1);

        // The 50 ms delay lets the splash draw once before it is replaced.
        messageHandler.sendEmptyMessageDelayed(0, 50);
    }
}
