// Small working replacement for the Tray library's TrayItem (Tray is not served by any registry): one stored entry.
package net.grandcentrix.tray.core;

public class TrayItem {

    private final String mModule;
    private final String mKey;
    private final String mValue;

    public TrayItem(final String module, final String key, final String value) {
        mModule = module;
        mKey = key;
        mValue = value;
    }

    public String module() {
        return mModule;
    }

    public String key() {
        return mKey;
    }

    public String value() {
        return mValue;
    }

    @Override
    public String toString() {
        return mModule + ":" + mKey + "=" + mValue;
    }
}
