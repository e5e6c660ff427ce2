// Stand-in for the T-series (T625) peripheral SDK (com.norvator.api.tseries): SDK settings; debug
// logging follows the system property "norvator.debug".
package com.norvator.api.tseries.loader;

public class SDKInfoSettingLoader {
    private static final SDKInfoSettingLoader sInstance = new SDKInfoSettingLoader();

    public static SDKInfoSettingLoader getInstance() {
        return sInstance;
    }

    public boolean isDebug() {
        return Boolean.getBoolean("norvator.debug");
    }
}
