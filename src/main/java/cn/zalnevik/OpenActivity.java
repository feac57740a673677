/*
 * A BrowserActivity that marks itself as the startup page whenever its flags are reset.
 */
package cn.zalnevik;

import cn.zalnevik.browser.activity.BrowserActivity;

public class OpenActivity extends BrowserActivity {

    @Override
    protected void resetFlags() {
        isStartupPage = true;
    }
}
