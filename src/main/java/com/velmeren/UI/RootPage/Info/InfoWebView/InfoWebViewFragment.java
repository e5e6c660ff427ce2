/*
 * Displays either a url or raw html in a WebView with JavaScript and DOM storage enabled. A
 * loading container is visible while a page loads, and page events go to one optional listener.
 * The content is chosen when the view is created: a non-empty url wins, otherwise the html is
 * loaded. reload, loadUrl and addJSInterface act on the WebView only once it exists.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class InfoWebViewFragment extends ICFragment {

    /**
     * Empty marker type for objects handed to addJavascriptInterface through addJSInterface.
     */
    protected interface JSInterface {
    }

    /** Provides a possibility to check if WebView page has been loaded */
    public enum State {
        PageStarted, PageFinished, UrlChanged
    }

    public interface WebViewClientListener {
        void onPageStateChanged(State state, String url);
    }

    private String mUrl;
    private String mHtml;
    private WebView mWebView;
    private LinearLayout mLoadingContainer;
    /**
     * Only one listener is held; a later setter call replaces the earlier one.
     */
    private WebViewClientListener mWebViewClientListener;

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setHtml(String html) {
        mHtml = html;
    }

    public void setWebViewClientListener(WebViewClientListener webViewClientListener) {
        mWebViewClientListener = webViewClientListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);

        mWebView = (WebView) view.findViewById(R.id.support_web_view);
        mLoadingContainer = (LinearLayout) view.findViewById(R.id.loading_container);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(createWebClient());
        // Loading starts here, so setUrl or setHtml must be called before the view is created.
        startLoad();

        return view;
    }

    private void startLoad() {
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        } else {
            // Reached when the url is null or empty; a null html loads with no base url.
            mWebView.loadDataWithBaseURL(null, mHtml, "text/html", "UTF-8", null);
        }
    }

    private WebViewClient createWebClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The loading container is shown before the listener hears PageStarted, and it is
                // hidden again on PageFinished.
                mLoadingContainer.setVisibility(View.VISIBLE);
                notifyStateChanged(State.PageStarted, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoadingContainer.setVisibility(View.GONE);
                notifyStateChanged(State.PageFinished, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the WebView asks about is reported as UrlChanged; returning
                // false lets the WebView load it itself.
                notifyStateChanged(State.UrlChanged, url);
                return false;
            }
        };
    }

    private void notifyStateChanged(State state, String url) {
        if (mWebViewClientListener != null) {
            mWebViewClientListener.onPageStateChanged(state, url);
        }
    }

    public void reload() {
        if (mWebView == null) {
            return;
        }

        mWebView.reload();
    }

    /**
     * Remembers the url and loads it if the web view exists
     * @param url web url
     */
    public void loadUrl(String url) {
        // Stored even before the view exists, so startLoad picks it up when the view is created.
        mUrl = url;

        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Does nothing before onCreateView has created the WebView.
     */
    protected void addJSInterface(JSInterface jsInterface, String interfaceName) {
        if (mWebView != null) {
            mWebView.addJavascriptInterface(jsInterface, interfaceName);
        }
    }
}
