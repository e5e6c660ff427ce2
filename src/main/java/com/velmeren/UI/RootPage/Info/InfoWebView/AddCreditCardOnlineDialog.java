/*
 * Shows a web page for saving a credit card online and reports how it ended. requestAddCardOnline
 * asks GetWebPaymentFragmentUrlTask for a payment-page url for the customer's parent-or-self
 * record. Only when a non-empty url comes back does it create the dialog, store the customer id
 * and show it. Once the view exists, a listener on the web fragment watches finished page loads. A
 * finished page with no "token" query value ends the flow, and its "success" and "message" values
 * decide between calling the callback and showing an error.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CreditCards.GetWebPaymentFragmentUrlTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.UUID;

public class AddCreditCardOnlineDialog extends InfoWebViewDialog {

    public interface AddCreditCardOnlineCallback {
        void onCreditCardAdded();
    }

    private AddCreditCardOnlineCallback mCallback;
    /**
     * Set only by requestAddCardOnline before the dialog is shown; while it is null, reload falls
     * back to reloading the current page.
     */
    private Integer mCustomerId;

    public AddCreditCardOnlineDialog() {
        setType(InfoWebViewDialog.Type.AddCreditCardOnline);
    }

    public void setCallback(AddCreditCardOnlineCallback callback) {
        mCallback = callback;
    }

    /**
     * Does not call the base version, so the Type-based setLayout there is skipped and false is
     * handed back to PopupFragment.
     */
    @Override
    protected boolean setSpecificSize(Window dialogWindow) {
        return false;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.74f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.4f;
    }

    /**
     * Each reload asks for a new url, because createGetUrlTask builds a fresh random UUID every
     * time. The url is stored with setUrl and then loaded into the fragment that is already on
     * screen.
     */
    @Override
    protected void onReloadClicked() {
        if (mCustomerId == null) {
            super.onReloadClicked();
            return;
        }

        createGetUrlTask(mCustomerId,
                (completedTask, success, message, url) -> {
                    if (!TextUtils.isEmpty(url)) {
                        setUrl(url);
                        getInfoWebViewFragment().loadUrl(url);
                    } else {
                        ICAlertDialog.error(LocalizationManager.getString(R.string.empty_url));
                    }
                }).execute();
    }

    public void show(FragmentManager fragmentManager, String url, AddCreditCardOnlineCallback callback) {
        // The url must be set before show, because the base onCreateView reads getUrl and uses the
        // Type default only when it is null.
        setUrl(url);
        setCallback(callback);
        super.show(fragmentManager, this.getTag());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base constructor creates the web fragment, so the listener can be attached here,
        // after the base view setup.
        initializeInfoWebView();
    }

    private void initializeInfoWebView() {
        InfoWebViewFragment infoWebViewFragment = getInfoWebViewFragment();
        if (infoWebViewFragment != null) {
            infoWebViewFragment.setWebViewClientListener((state, url) -> {
                if (state == InfoWebViewFragment.State.PageFinished) {
                    onPageLoaded(url);
                }
            });
        }
    }

    private void onPageLoaded(String url) {
        // Reads the query values of every finished page, including intermediate pages of the
        // payment flow.
        UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(url);
        String token = urlQuerySanitizer.getValue("token");

        // If page isn't "end of flow", ignore it.
        if (TextUtils.isEmpty(url) || !TextUtils.isEmpty(token)) {
            return;
        }

        // parseBoolean is true only for "true" in any case, so a missing or different value takes
        // the failure path.
        boolean success = Boolean.parseBoolean(urlQuerySanitizer.getValue("success"));
        if (success) {
            if (mCallback != null) {
                // The callback runs before the notice is shown and the dialog is dismissed.
                mCallback.onCreditCardAdded();
            }

            ICAlertDialog.warning(LocalizationManager.getString(R.string.credit_card_saved));
            this.dismiss();
        } else {
            String message = urlQuerySanitizer.getValue("message");
            if (!TextUtils.isEmpty(message)) {
                // Underscores become spaces, so "Card_declined" is shown as "Card declined".
                message = message.replace("_", " ");
            }

            showErrorMessage(message);
            // The dialog closes even when the message is empty and showErrorMessage shows nothing.
            this.dismiss();
        }
    }

    /**
     * Shows the server error, or a saving notice when adding the card was queued
     * @param message error message from the server response
     */
    private void showErrorMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        String queuedMessage = "Adding card has been queued. Please check later for the result";
        // Exact, case-sensitive match after the underscore replacement; only this text gets the
        // localized saving notice instead of the raw message.
        if (message.equals(queuedMessage)) {
            ICAlertDialog.confirm(LocalizationManager.getString(R.string.add_credit_card_saving_title),
                    LocalizationManager.getString(R.string.add_credit_card_saving_message), null,
                    R.string.app_general_ok, null, null, null, null);
        } else {
            ICAlertDialog.error(message);
        }
    }

    /**
     * Requests the web payment url for saving a card and shows the dialog with it
     * @param customer selected customer
     * @param fragmentManager fragment manager to show the dialog with
     * @param callback callback
     */
    public static void requestAddCardOnline(DBCustomer customer, FragmentManager fragmentManager,
                                            AddCreditCardOnlineCallback callback) {
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            // An invalid customer returns quietly, with no dialog and no error.
            return;
        }

        // The request uses the parent-or-self record's id, and the same value is kept for
        // reloads.
        Integer customerId = customer.getParentOrSelf().id;

        GetWebPaymentFragmentUrlTask task = createGetUrlTask(customerId,  (completedTask, success, message, url) -> {
            if (!TextUtils.isEmpty(url)) {
                // The dialog is created only once the url has arrived; the customer id is written
                // straight into the field so that later reloads can request a new url.
                AddCreditCardOnlineDialog addCreditCardOnlineDialog = new AddCreditCardOnlineDialog();
                addCreditCardOnlineDialog.mCustomerId = customerId;
                addCreditCardOnlineDialog.show(fragmentManager, url, callback);
            } else {
                ICAlertDialog.error(LocalizationManager.getString(R.string.empty_url));
            }
        });

        task.execute();
    }

    private static GetWebPaymentFragmentUrlTask createGetUrlTask(Integer customerId,
                                                                 GetWebPaymentFragmentUrlTask.CompletionListener completionListener) {
        // Each request uses Operation.SAVE, the CreditCard payment type and a newly generated
        // random UUID string.
        GetWebPaymentFragmentUrlTask.RequestParams requestParams = new GetWebPaymentFragmentUrlTask.RequestParams(customerId,
                GetWebPaymentFragmentUrlTask.Operation.SAVE, UUID.randomUUID().toString(),
                PaymentMethod.Type.CreditCard);
        return new GetWebPaymentFragmentUrlTask(requestParams, completionListener);
    }
}
