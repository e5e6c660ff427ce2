/*
 * Base screen for card payments taken through an embedded web page. One State value decides which
 * views show. setState stores it and, on the UI thread, re-renders through invalidateView, which
 * also refreshes the status texts, signature total and card reminder. Once the view exists,
 * initiatePayment asks for tips first and then lets the subclass load the page. When
 * onTransactionCompleted runs, the signature is captured on the customer display or on this
 * screen, or skipped. finalizePayment then runs once the signature arrives, or at once if none is
 * needed. Subclasses supply page loading, the JavaScript bridge, the WebViewClient and
 * finalization.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.ViewHelper;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Listeners.OnSingleClickListener;
import com.velmeren.UI.Shared.Signature.SignatureView;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Objects;

public abstract class WebFormBasedCreditCardPaymentFragment extends BaseCreditCardPaymentFragment {

    /**
     * Lower bound, in dp, for the extra height added below the scroll view's own height.
     */
    private static final int DEFAULT_SCROLLABLE_HEIGHT = 320;

    protected enum State {
        DEFAULT,
        LOADING,
        PROCESSING,
        SIGNATURE,
        ERROR,
        TIPS
    }

    protected WebView mWebView;
    protected State mState;

    private String mStatusText;
    private String mProcessingStatusText;

    private TextView mStatusTextView;
    private TextView mProcessingStatusTextView;
    private Button mRetryButton;
    private TextView mCreditCardPaymentNotesTextView;

    private TextView mSignatureTotalTextView;
    private View mSignatureContainer;

    private boolean mIsSignatureEnabled = true;
    private SignatureView mSignatureView;
    private ConstraintLayout mContentContainer;
    private LinearLayout mTotalPriceHeaderContainer;
    private View mScrollView;

    protected void setStatusText(int resId) {
        String newStatusString = LocalizationManager.getString(resId);
        setStatusText(newStatusString);
    }

    /**
     * Skips re-rendering when the text has not changed; Objects.equals also covers null values.
     */
    protected void setStatusText(String statusText) {
        if (Objects.equals(mStatusText, statusText))
            return;

        mStatusText = statusText;

        invalidateView();
    }

    protected void setProcessingStatusText(String processingStatusText) {
        if (Objects.equals(mProcessingStatusText, processingStatusText))
            return;

        mProcessingStatusText = processingStatusText;

        invalidateView();
    }

    protected boolean isTipsEnabled() { return true; }

    protected boolean isSignatureEnabled() { return mIsSignatureEnabled; }

    protected void setSignatureEnabled(boolean isSignatureEnabled) {
        mIsSignatureEnabled = isSignatureEnabled;
    }

    protected abstract void initiateWebPageLoading(WebView webView);

    protected abstract void setupJavascriptInterface(WebView webView);

    protected abstract WebViewClient getWebViewClient();

    protected abstract void finalizePayment();

    public State getState() {
        return mState;
    }

    /**
     * The early return means a repeated ERROR does not blank the web view again. The state is
     * stored even with no activity, so the next invalidateView still uses it.
     */
    public void setState(final State state) {
        if (mState == state)
            return;

        mState = state;

        if (getActivity() == null)
            return;

        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (state == State.ERROR) {
                    // clear web view
                    mWebView.loadUrl("about:blank");
                }
                invalidateView();
            }
        });
    }

    protected void invalidateView() {
        // Before onCreateView has run, the view fields are null, so nothing is rendered.
        if (getView() == null)
            return;

        boolean isDefault = mState == State.DEFAULT;
        boolean isLoading = mState == State.LOADING;
        boolean isTips = mState == State.TIPS;
        boolean isProcessing = mState == State.PROCESSING;
        boolean isSignature = mState == State.SIGNATURE;
        boolean isError = mState == State.ERROR;

        // Status text shows in LOADING, ERROR and TIPS, and the web view in DEFAULT and
        // PROCESSING. While mState is still null, every one of these views is hidden.
        mStatusTextView.setVisibility(isLoading || isError || isTips ? View.VISIBLE : View.GONE);
        mWebView.setVisibility(isDefault || isProcessing ? View.VISIBLE : View.GONE);
        mProcessingStatusTextView.setVisibility(isProcessing ? View.VISIBLE : View.GONE);
        mRetryButton.setVisibility(isError ? View.VISIBLE : View.GONE);
        mSignatureContainer.setVisibility(isSignature && isSignatureEnabled() ? View.VISIBLE : View.GONE);

        // Text is re-read on every render, so the total reflects tips added after the view was
        // built.
        mSignatureTotalTextView.setText(Money.formatCurrency(getFullPaymentAmount()));
        
        mStatusTextView.setText(mStatusText);
        mProcessingStatusTextView.setText(mProcessingStatusText);
        mCreditCardPaymentNotesTextView.setText(getCreditCardReminder());
        updateTitle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webpagebased_creditcard_payment, container, false);
        mWebView = view.findViewById(R.id.web_view);
        mStatusTextView = view.findViewById(R.id.status_text_view);
        mSignatureContainer = view.findViewById(R.id.signature_container);
        mSignatureView = view.findViewById(R.id.signature_view);
        mSignatureTotalTextView = view.findViewById(R.id.signature_total_text_view);
        mProcessingStatusTextView = view.findViewById(R.id.processing_status_text_view);
        mRetryButton = view.findViewById(R.id.retry_button);
        mCreditCardPaymentNotesTextView = view.findViewById(R.id.credit_card_payment_notes);

        mTotalPriceHeaderContainer = view.findViewById(R.id.header_total_container);

        mPaymentTitleTextView = view.findViewById(R.id.paymentTitle);
        mPaymentTotalTextView = view.findViewById(R.id.paymentTotal);

        mScrollView = view.findViewById(R.id.scroll_view);
        mContentContainer = view.findViewById(R.id.content_container);

        // The total price header starts hidden; subclasses show it through
        // setVisibleTotalPriceHeader.
        setVisibleTotalPriceHeader(false);

        mRetryButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Retry skips the tips prompt, so tips already given are not asked for again.
                initiatePayment(false);
            }
        });

        mSignatureView.setListener(this);

        // The JavaScript bridge and client are installed here, before any page loads, because
        // loading starts only in onViewCreated.
        mWebView.getSettings().setJavaScriptEnabled(true);
        setupJavascriptInterface(mWebView);

        mWebView.setWebViewClient(getWebViewClient());
        updateTitle();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adjustScrollableHeight(DEFAULT_SCROLLABLE_HEIGHT);

        // Started here, not in onCreateView, so invalidateView finds the view and its fields in
        // place.
        initiatePayment(true);
    }

    protected void adjustScrollableHeight() {
        adjustScrollableHeight(DEFAULT_SCROLLABLE_HEIGHT);
    }

    protected void adjustScrollableHeight(int dpHeight) {
        mScrollView.post(() -> {
            // Posted so the scroll view has been laid out and has a height. The dp value is
            // floored at the default: 200 becomes 320 and 500 stays 500. That value is converted
            // to px and added to the scroll view height.
            int scrollableHeight = Math.max(dpHeight, DEFAULT_SCROLLABLE_HEIGHT);

            ViewGroup.LayoutParams webViewParams = mContentContainer.getLayoutParams();
            webViewParams.height = mScrollView.getHeight() + ViewHelper.dpToPx(scrollableHeight);
            mContentContainer.setLayoutParams(webViewParams);
        });
    }

    public void setVisibleTotalPriceHeader(boolean state) {
        if (mTotalPriceHeaderContainer != null)
            mTotalPriceHeaderContainer.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * When promptForTips returns true, loading waits for onTipsReceived. For a void original
     * payment the page still loads, but the state is left as it is rather than set to DEFAULT.
     */
    private void initiatePayment(boolean shouldRequestTips) {
        if (shouldRequestTips && promptForTips())
            return;

        initiateWebPageLoading(mWebView);
        if (getOriginalPayment() != null && getOriginalPayment().isVoid())
            return;

        setState(State.DEFAULT);
    }

    @Override
    protected void onSignatureReceived(String imageB64) {
        super.onSignatureReceived(imageB64);

        // Switching to DEFAULT hides the signature pad before the payment is finalized.
        setState(State.DEFAULT);
        finalizePayment();
    }

    @Override
    protected void onWaitingForTips() {
        setStatusText(R.string.waiting_for_tips);
        setState(State.TIPS);
    }

    @Override
    protected void onTipsReceived(double tips) {
        super.onTipsReceived(tips);

        setState(State.DEFAULT);
        // Tips were prompted first, so page loading starts here instead of in initiatePayment.
        initiateWebPageLoading(mWebView);
    }

    protected void onTransactionCompleted() {
        // There are three outcomes. With a customer display, it shows a waiting message in
        // LOADING. Otherwise it shows the on-screen pad in SIGNATURE. When no signature is needed,
        // it clears the signature and finalizes at once.
        boolean shouldCaptureSignature = DBCompany.requireSignature() && isSignatureEnabled();
        boolean shouldShowCustomerDisplaySignature = shouldCaptureSignature && DBCustomerDisplay.canCaptureSignature();

        State initialState = State.DEFAULT;

        if (shouldShowCustomerDisplaySignature) {
            getCustomerDisplay().pushState(CustomerDisplayServer.State.SIGNATURE);
            setStatusText(R.string.cc_payment_waiting_for_signature);
            initialState = State.LOADING;
        } else if (shouldCaptureSignature) {
            initialState = State.SIGNATURE;
        }

        if (!shouldShowCustomerDisplaySignature && !shouldCaptureSignature) {
            setSignature(null);
            finalizePayment();
            return;
        }

        setState(initialState);
    }

}
