package com.velmeren.UI.Shared.Components;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmeren.UI.Modules.ModuleDetailFragment;

/**
 * A module page that is a web page: it opens getDefaultUrl in a web view and keeps the links it
 * follows inside it (subclasses may rewrite them in shouldOverrideUrlLoading).
 */
public abstract class WebViewBasedModuleDetailFragment extends ModuleDetailFragment {

    private WebView mWebView;

    protected abstract String getDefaultUrl();

    /**
     * @return true when the subclass handled the URL itself; false lets the web view load it
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(inflater.getContext());
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return WebViewBasedModuleDetailFragment.this.shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
        });
        loadUrl(getDefaultUrl());
        return mWebView;
    }

    public void loadUrl(String url) {
        if (mWebView != null && url != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Goes back in the page history.
     *
     * @return false when there is no page to go back to
     */
    public boolean goBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
