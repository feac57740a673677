/*
 * Empty base class with only a public no-argument constructor and no state.
 */
package cn.zalnevik.web.session;

public class SettingsBase {

    public SettingsBase() {
    }
}
