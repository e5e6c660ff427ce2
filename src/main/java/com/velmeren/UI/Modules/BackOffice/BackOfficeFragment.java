/*
 * Shows the web back office, starting at the webservice sign-in URL, and makes navigated URLs
 * carry the platform and device query parameters.
 */
package com.velmeren.UI.Modules.BackOffice;

import android.webkit.WebView;

import com.velmeren.UI.Shared.Components.WebViewBasedModuleDetailFragment;
import com.velmeren.Webservice.Webservice;

public class BackOfficeFragment extends WebViewBasedModuleDetailFragment {

    public static final String PLATFORM = String.format("%s&%s", "platform=4", "device=iPad");

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url){
        // A URL without the suffix is reloaded with it: /page becomes
        // /page?platform=4&device=iPad, and /page?a=1 becomes /page?a=1&platform=4&device=iPad.
        // The reloaded URL ends with the suffix, so it takes the else branch and does not loop.
        if (!url.endsWith(PLATFORM)) {
            String param = url.contains("?") ? "&" : "?";

            loadUrl(url + param + PLATFORM);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    protected String getDefaultUrl() {
        return Webservice.getInstance().getSignInURL();
    }
}
