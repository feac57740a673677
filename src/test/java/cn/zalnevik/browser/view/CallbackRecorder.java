/*
 * Implements BrowserCallback through a java.lang.reflect.Proxy. Its handler appends a text form of
 * every call to the public calls list, which the tests clear and read directly.
 */
package cn.zalnevik.browser.view;

import cn.zalnevik.media.player.BrowserCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A BrowserCallback that records each call as "name(arg, ...)" and answers false/0/null.
 */
public class CallbackRecorder {
    public final List<String> calls = new ArrayList<>();
    public final BrowserCallback callback = (BrowserCallback) Proxy.newProxyInstance(
            BrowserCallback.class.getClassLoader(), new Class<?>[]{BrowserCallback.class},
            (proxy, method, args) -> {
                // A call with no arguments arrives with args null and becomes "name()". Otherwise
                // the brackets from Arrays.toString are cut off, so a one-argument call to loadUrl
                // becomes "loadUrl(x)".
                String list = args == null ? "" : Arrays.toString(args);
                calls.add(method.getName() + "(" + (list.isEmpty() ? "" : list.substring(1, list.length() - 1)) + ")");
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                return null;
            });
}
