/*
 * Handles a gift card payment page that can fill in the card code by reading it from the default
 * payment device. Setup asks for tips first. While the page is in the Tips state, onResume skips
 * the read; once tips arrive, the state returns to Default and a device read starts. The
 * isGiftCardRequested flag is shared by the read callbacks, the cancel paths and
 * invalidateGiftCardView: it blocks a second read from starting, makes callbacks that arrive after
 * a cancel do nothing, and drives the info button and the progress bar. In self-ordering mode, a
 * received number submits the payment directly.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;
import android.view.View;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

/**
 * Interface fragment to process gift card payments
 */
public class GiftCardPaymentFragment extends GiftCardBasedPaymentFragment {
    /**
     * True from the moment a device read starts until its callback runs or the read is cancelled;
     * both callbacks check it so that a result arriving after cancellation is ignored.
     */
    private boolean isGiftCardRequested = false;

    /**
     * Set from outside; when true, a card number read from the device submits the payment with no
     * further input.
     */
    private boolean isSelfOrderingMode = false;

    public void setSelfOrderingMode(boolean selfOrderingMode) {
        isSelfOrderingMode = selfOrderingMode;
    }

    @Override
    protected void performAdditionalSetup(View view) {
        super.performAdditionalSetup(view);

        // If the tip prompt reports an error, the prompt is shown again through the no-argument
        // overload.
        promptForTips(new Callback<Object>() {
            @Override
            public void onError(Exception e) {
                promptForTips();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // While tips are pending the read is deferred, and onTipsReceived starts it instead.
        if (getState() == State.Tips) {
            return;
        }
        
        requestGiftCardCode();
    }
    
    private void requestGiftCardCode() {
        // Keeps a second read from starting when both onResume and onTipsReceived or the info
        // button call this, and does nothing when the provider or device cannot read card info.
        if (isGiftCardRequested || !isGiftCardReadingSupported()) {
            return;
        }

        isGiftCardRequested = true;
        // With the flag now true, this disables the info button and shows the progress bar.
        invalidateGiftCardView();

        DeviceManager.startReadingCardNumberFromPaymentDeviceIfNeeded(new Callback<String>() {
            @Override
            public void onSuccess(String number) {
                // False here means processPayment or requestToCancelPayment cancelled the read, so
                // the number is dropped.
                if (!isGiftCardRequested) {
                    return;
                }

                if (getView() == null || !isResumed()) {
                    // Clearing the flag lets onResume start a new read.
                    isGiftCardRequested = false;
                    return;
                }
                
                isGiftCardRequested = false;

                // A null or empty number leaves the code field unchanged and never submits.
                boolean numberWasReceived = !TextUtils.isEmpty(number);

                if (numberWasReceived) {
                    mCodeEditText.setText(number);
                }

                // Only in self-ordering mode is the payment submitted automatically; otherwise the
                // filled code waits for the user.
                if (numberWasReceived && isSelfOrderingMode) {
                    processPayment();
                }
            }

            @Override
            public void onError(Exception error) {
                if (!isGiftCardRequested) {
                    return;
                }

                LogManager.log(error);

                // The error is logged even when it is null, but a toast appears only for a
                // non-null exception.
                if (error != null) {
                    ICAlertDialog.toastError(error.getMessage());
                }

                isGiftCardRequested = false;
                invalidateGiftCardView();
            }
        });
    }

    private boolean isGiftCardReadingSupported() {
        // Reading is offered only when the company provider check passes and the default device
        // reports READ_CARD_INFO support; with no default device the result is false.
        if (!DBCompany.isWorldGiftCardProvider()) {
            return false;
        }
        
        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        return paymentDevice != null && paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.READ_CARD_INFO);
    }

    @Override
    protected void updateControlsVisibility() {
        if (mGiftCardInfoButton != null) {
            // The button lets the user start a new read by hand, for example after an error has
            // cleared the flag.
            mGiftCardInfoButton.setOnClickListener(v -> requestGiftCardCode());
            mGiftCardInfoButton.setVisibility(isGiftCardReadingSupported() ? View.VISIBLE : View.GONE);
        }
    }

    private void invalidateGiftCardView() {
        // The button stays disabled while the page is in the Wait state or while a read is in
        // flight.
        boolean isWaiting = getState() == State.Wait;

        if (mGiftCardInfoButton != null) {
            mGiftCardInfoButton.setEnabled(!isWaiting && !isGiftCardRequested);
        }

        if (mGiftCardProgressBar != null) {
            mGiftCardProgressBar.setVisibility(isGiftCardRequested? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        invalidateGiftCardView();
    }

    @Override
    protected PaymentDevice getPaymentDevice() {
        return DeviceManager.getDefaultPaymentDevice();
    }

    @Override
    public void requestToCancelPayment() {
        super.requestToCancelPayment();
        cancelPendingCardReading();
    }

    @Override
    public void processPayment() {
        super.processPayment();
        cancelPendingCardReading();
    }

    /**
     * Clears the flag before asking DeviceManager to cancel, so any callback delivered afterwards
     * returns early.
     */
    private void cancelPendingCardReading() {
        isGiftCardRequested = false;
        invalidateGiftCardView();
        DeviceManager.cancelPendingCardReadingIfNeeded();
    }

    @Override
    protected void onWaitingForTips() {
        setState(State.Tips);
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);
        setState(State.Default);
        // Tips are done, so the read deferred by onResume starts now.
        requestGiftCardCode();
    }

    @Override
    protected void reportError(String message) {
        // Errors that arrive after the view is gone or the fragment is paused are dropped.
        if (getView() == null || !isResumed()) {
            return;
        }

        // The match ignores case, so a message such as "load not allowed for card" is replaced by
        // the localized wrong-account-type text.
        if (message != null && message.toUpperCase().contains("LOAD NOT ALLOWED")) {
            message = LocalizationManager.getString(R.string.wrong_account_type_gift_card);
        }

        super.reportError(message);
    }
}
