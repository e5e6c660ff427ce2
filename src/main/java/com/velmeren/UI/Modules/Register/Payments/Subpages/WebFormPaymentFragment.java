/*
 * Runs a card payment or a void through a server-hosted web form shown in a WebView.
 * initiateWebPageLoading either voids the original payment or asks the server for a form URL and
 * loads it. The WebViewClient takes over every navigation, and a URL containing /payment/completed
 * with success=true leads to fetching the transaction log, which is turned into a DBPayment and
 * passed to finalizePayment(payment, providerId). After each page finishes, a main-thread runnable
 * reads the body scrollHeight every 500 ms until two readings match, then resizes the scrollable
 * area. mWebViewLastHeight and mMainHandler are shared by these polling steps, and onDestroyView
 * cancels any pending poll.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.UrlHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardPaymentTask;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardVoidTask;
import com.velmeren.Syncronization.Specific.CreditCards.GetPaymentLogTask;
import com.velmeren.Syncronization.Specific.CreditCards.GetWebPaymentFragmentUrlTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WebFormPaymentFragment extends WebFormBasedCreditCardPaymentFragment {
    public static final String RESULT_URL_COMPLETED = "/payment/completed";
    public static final String PARAM_SUCCESS = "success";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_TRANSACTION_LOG_ID = "transactionLogId";

    /**
     * The previous height reading, compared with the next one to decide whether layout has
     * settled; it is reset to 0 whenever a page finishes outside the ERROR state.
     */
    AtomicInteger mWebViewLastHeight = new AtomicInteger(0);
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static final long DEFAULT_WEB_VIEW_MEASURE_DELAY = 500L;

    public WebFormPaymentFragment() {
        setNavigationBarVisible(false);
    }

    /**
     * The page height comes back on the main thread as a string and goes to handleWebViewHeight,
     * which either schedules another poll or applies the height.
     */
    Runnable mWebViewMeasureRunnable = () -> {
        String js = "(function() { return document.body.scrollHeight; })();";
        mWebView.evaluateJavascript(js, this::handleWebViewHeight);
    };

    /**
     * Removing the pending callback first keeps only one poll queued; seeding with 0 means the
     * first reading can never settle the loop, so at least two reads happen.
     */
    private void setupWebViewMeasureTask(int webviewHeight) {
        mWebViewLastHeight.set(webviewHeight);
        mMainHandler.removeCallbacks(mWebViewMeasureRunnable);
        mMainHandler.postDelayed(mWebViewMeasureRunnable, DEFAULT_WEB_VIEW_MEASURE_DELAY);
    }

    @Override
    protected WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // In the ERROR state no polling runs and only the no-argument
                // adjustScrollableHeight is called; otherwise polling restarts from 0 and the
                // state moves to PROCESSING.
                if (getState() == State.ERROR) {
                    adjustScrollableHeight();
                } else {
                    setupWebViewMeasureTask(0);
                    setState(State.PROCESSING);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleRedirectUrl(view, url);
                return true;
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setVisibleTotalPriceHeader(true);
    }

    @Override
    public void onDestroyView() {
        mMainHandler.removeCallbacks(mWebViewMeasureRunnable);
        super.onDestroyView();
    }

    @Override
    protected void setupJavascriptInterface(WebView webView) {
        // no need for it
    }

    @Override
    protected void initiateWebPageLoading(WebView webView) {
        DBOrder order = getOrder();
        // Without an order the fragment stays in whatever state it had and nothing is requested.
        if (order == null) {
            return;
        }

        DBCustomer customer = order.getCustomer();

        setState(State.LOADING);
        setStatusText(R.string.please_wait);

        // A started void replaces the form entirely; its listener reports the outcome.
        if (refundPaymentIfNeeded(order, customer)) {
            return;
        }

        // For a refund the amount is forced negative whatever the sign of the full amount, so 25.0
        // and -25.0 both become -25.0; otherwise it is passed unchanged, and the request always
        // uses Operation.SALE.
        double amount = isRefund() ? -Math.abs(getFullPaymentAmount()) : getFullPaymentAmount();
        String transactionRefNum = getTransactionRefNumForOrder(order);

        // With Adyen as provider, the order's reference number is rewritten for the Web source
        // before it is sent.
        if (AdyenManager.isPaymentProvider()) {
            transactionRefNum = AdyenManager.generateTransactionRefNum(AdyenManager.SourceType.Web, transactionRefNum);
        }

        GetWebPaymentFragmentUrlTask.RequestParams requestParams = new GetWebPaymentFragmentUrlTask.RequestParams(
                customer != null ? customer.id : null,
                GetWebPaymentFragmentUrlTask.Operation.SALE,
                transactionRefNum,
                PaymentMethod.Type.CreditCard,
                amount
        );

        GetWebPaymentFragmentUrlTask.CompletionListener taskListener = new GetWebPaymentFragmentUrlTask.CompletionListener() {
            @Override
            public void onCompleted(GetWebPaymentFragmentUrlTask task, boolean success, String message, String url) {
                // On failure the server message becomes the status text and the url argument is
                // ignored.
                if (!success) {
                    setState(State.ERROR);
                    setStatusText(message);
                    return;
                }
                handleLoadedUrl(webView, url);
            }
        };

        new GetWebPaymentFragmentUrlTask(requestParams, taskListener).execute();
    }

    private void handleLoadedUrl(WebView webView, String url) {
        // A null or empty URL only shows an error dialog and leaves the state at LOADING.
        if (!TextUtils.isEmpty(url)) {
            LogManager.log("Payment url loaded: %s", url);
            webView.loadUrl(url);
        } else {
            ICAlertDialog.error(LocalizationManager.getString(R.string.empty_url));
        }
    }

    private void handleRedirectUrl(WebView webView, String url) {
        // The URL is loaded before it is inspected, so the completion page is displayed as well.
        webView.loadUrl(url);

        if (url != null && url.contains(RESULT_URL_COMPLETED)) {
            Map<String, String> params = UrlHelper.getParameters(url);
            // A completion URL without a success parameter is ignored.
            if (!params.containsKey(PARAM_SUCCESS)) {
                return;
            }

            // For example ".../payment/completed?success=true&transactionLogId=42" fetches log 42;
            // any success value other than "true" (case-insensitive) sets ERROR with the message
            // parameter as status.
            boolean success = Boolean.parseBoolean(params.get(PARAM_SUCCESS));
            if (success) {
                String transactionLogId = params.get(PARAM_TRANSACTION_LOG_ID);
                getPaymentLog(transactionLogId);
            } else {
                setState(State.ERROR);
                setStatusText(params.get(PARAM_MESSAGE));
            }
        }
    }

    private void getPaymentLog(String transactionLogId) {
        TaskWithResultCompletionListener<GetPaymentLogTask.ResponseData> taskListener = new TaskWithResultCompletionListener<GetPaymentLogTask.ResponseData>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message, GetPaymentLogTask.ResponseData result) {
                if (success) {
                    finalizePayment(result);
                } else {
                    // A failed log fetch only shows a dialog; the state is not changed.
                    ICAlertDialog.error(message);
                }
            }
        };

        new GetPaymentLogTask(transactionLogId, taskListener).execute();
    }

    private void finalizePayment(GetPaymentLogTask.ResponseData responseData) {
        // A voided original payment is reported as cancelled instead of creating a new payment.
        if (getOriginalPayment() != null && getOriginalPayment().isVoid()) {
            notifyListenerOfCancelledPayment(getOriginalPayment());
            return;
        }

        // The payment is built from the absolute logged amount, so a negative refund amount is
        // stored as positive.
        DBPayment payment = preparePayment(Math.abs(responseData.amount));
        payment.transactionLogId = responseData.id;
        payment.externalTransactionData = responseData.transactionData;
        payment.paymentMethodId = responseData.paymentMethodId;
        payment.creditCardProviderId = responseData.providerId;

        TransactionInfo transactionInfo = TransactionReceiptData.getTransactionInfoForPayment(payment);
        // Card details are copied only when receipt data yields a TransactionInfo; the masked
        // number takes the form "type:pan", with an empty pan part when none is present.
        if (transactionInfo != null) {
            payment.authorizationTransactionId = transactionInfo.mTransactionId;
            payment.authorizationTransactionCode = transactionInfo.mAuthorizationCode;
            payment.maskedCardNumber = transactionInfo.getCardType() + ":" + (transactionInfo.mMaskedPan != null ? transactionInfo.mMaskedPan : "");
        }

        finalizePayment(payment, responseData.providerId);
    }

    /**
     * Left empty because this fragment finishes through finalizePayment(payment, providerId) with
     * data from the payment log.
     */
    @Override
    protected void finalizePayment() {
        // this method is not used in this implementation
        // use finalizePayment(payment, providerId) method
    }

    /**
     * Returns true only when the original payment exists and is void and the void task has
     * started, which tells the caller to stop; the void uses the original payment's provider id
     * and external transaction data.
     */
    private boolean refundPaymentIfNeeded(DBOrder order, DBCustomer customer) {
        DBPayment originalPayment = getOriginalPayment();
        if (originalPayment == null || !originalPayment.isVoid()) {
            return false;
        }

        CreditCardVoidTask task = new CreditCardVoidTask(
                order.temporaryOrderId,
                customer != null ? customer.id : null,
                originalPayment.creditCardProviderId,
                originalPayment.externalTransactionData,
                null, false, getVoidCompletionListener()
        );
        task.execute();

        return true;
    }

    protected CreditCardVoidTask.CreditCardVoidCompletionListener getVoidCompletionListener() {
        return new CreditCardVoidTask.CreditCardVoidCompletionListener() {
            @Override
            public void onCreditCardVoidCompleted(CreditCardVoidTask task, boolean success, String message, CreditCardPaymentTask.CreditCardPaymentResponse response) {
                if (success) {
                    notifyListenerOfCancelledPayment(getOriginalPayment());
                } else {
                    // Because the state is still LOADING here, requestToCancelPayment asks the
                    // user for confirmation before cancelling.
                    ICAlertDialog.toastError(message);
                    requestToCancelPayment();
                }
            }
        };
    }

    @Override
    public void requestToCancelPayment() {
        // Outside LOADING and PROCESSING, cancelling happens at once; during them it needs a "yes"
        // in the dialog, and "no" does nothing.
        if (getState() != State.PROCESSING && getState() != State.LOADING) {
            super.requestToCancelPayment();
        } else {
            DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WebFormPaymentFragment.super.requestToCancelPayment();
                }
            };
            ICAlertDialog.confirm(R.string.cancel_payment_title, R.string.cancel_payment_message, R.string.app_general_yes, R.string.app_general_no, actionListener, null);
        }
    }

    private void handleWebViewHeight(String webViewHeightString) {
        // A non-numeric result throws inside this try, is logged, and ends the polling loop.
        try {
            int webViewHeight = Integer.parseInt(webViewHeightString);
            int lastWebViewHeight = mWebViewLastHeight.get();

            // A negative height or a detached view also stops polling without resizing.
            if (webViewHeight < 0 || getView() == null) {
                return;
            }

            // A changed reading or a zero height schedules another read; two equal nonzero
            // readings in a row count as settled.
            if (webViewHeight != lastWebViewHeight || webViewHeight == 0) {
                setupWebViewMeasureTask(webViewHeight);
            } else {
                DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
                int dpi = displayMetrics.densityDpi;
                float density = displayMetrics.density;

                // With no saved SCREEN_DPI the current dpi is used, so no correction is applied.
                int savedDpi = Settings.getInt("SCREEN_DPI", -1);
                if (savedDpi == -1) {
                    savedDpi = dpi;
                }

                if (savedDpi != dpi) {
                    // For example, with density 2.0, dpi 320 and saved dpi 480, density becomes
                    // 2.0*320/480 ≈ 1.333, so a height of 900 becomes 1200.
                    density = density * dpi / savedDpi;
                }

                int correctedWebViewHeight = (int) (webViewHeight * density);

                adjustScrollableHeight(correctedWebViewHeight);
            }
        } catch (Exception e) {
            LogManager.log(e);
        }
    }
}
