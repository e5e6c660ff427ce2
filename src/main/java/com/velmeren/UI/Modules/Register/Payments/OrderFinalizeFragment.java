/*
 * Drives the screen shown after an order is paid: sales total, amount tendered, change and
 * rounding, receipt printing, email and SMS receipts, loyalty sign-up, rebooking and the
 * customer's upcoming appointment. The host hands in the order and change info through setOrder
 * and setChangeInfo. These seed the stored email and phone, and each setter calls invalidateView,
 * which rebuilds every visibility and text from the order, the current company, settings and the
 * two "receipt sent" flags. Cashier clicks and receipt options arriving from the customer display
 * both end in the same email and phone send methods. Those methods validate the input, report it
 * to the EventListener, set the sent flag and lock the input. Because invalidateView does nothing
 * until the view exists, onViewCreated and onStart call it again once the layout is bound.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Print.AppointmentDetailsPopup;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Collections;
import java.util.List;

public class OrderFinalizeFragment extends ICFragment {
    /**
     * Starts as an empty instance rather than null, so invalidateView can read change and rounding
     * even when the host never calls setChangeInfo.
     */
    private DBPayment.ChangeInfo mChangeInfo = new DBPayment.ChangeInfo();
    private DBOrder mOrder;
    /**
     * Once true, invalidateView clears the matching input instead of refilling it and shows the
     * loyalty box; the customer display path also checks these flags to avoid sending a second
     * receipt.
     */
    private boolean mIsSMSReceiptSent = false;
    private boolean mIsEmailReceiptSent = false;
    // Customer contact details are masked unless the current user holds permission 15
    private boolean mApplyMask = !DBEmployee.hasPermissionForCurrentUser(15);
    /**
     * Taken from the order's customer info only when the order has no valid saved customer; it
     * lets the loyalty checkbox start checked even when the JOIN_LOYALTY_PROGRAM setting is off.
     */
    private boolean mLoyaltySignUpOnCDConfirmed;

    Validator<String> mPhoneValidator  = new PhoneNumberValidator(true);
    private String mEmail;
    private String mPhone;
    /**
     * Mirrors the loyalty checkbox, but each invalidateView call recomputes it from settings and
     * eligibility, so a manual toggle holds only until the next refresh.
     */
    boolean mIsJoinLoyaltyProgramEnabled = true;
    private String mTotalTitle;
    private View mPhoneInputContainer;
    private View mEmailInputContainer;
    private View mLoyaltyBoxContainer;
    private Button mOrderCompleteButton;
    private Button mEmailButton;
    private Button mPhoneButton;
    private Button mCustomerReceiptButton;
    private Button mMerchantReceiptButton;
    private Button mGiftReceiptButton;
    private LinearLayout mRebookLayout;
    private Button mInvoiceReceiptButton;
    private Button mStarterReceiptButton;
    private Button mCardSlipsButton;
    private Button mGiftCardSlipsButton;
    private ViewGroup mChangeViewGroup;
    private TextView mTotalTenderedTextView;
    private TextView mSalesTotalTextView;
    private TextView mRoundingAmountTextView;
    private TextView mChangeTextView;
    private TextView mNoReceiptWarningTextView;
    private Button mAddChangeToBalanceButton;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private CheckBox mJoinLoyaltyProgramCheckBox;
    private TextView mThankYouTextView;

    public String getTotalTitle() {
        return mTotalTitle;
    }

    public void setTotalTitle(String totalTitle) {
        mTotalTitle = totalTitle;
    }

    /**
     * Requires a non-null order, since getCustomer is called on it at once. A valid saved customer
     * supplies both email and cell phone. Otherwise only the phone and the display's loyalty
     * confirmation come from the order's customer info, and the email stays unset.
     */
    public void setOrder(DBOrder mOrder) {
        this.mOrder = mOrder;
        DBCustomer customer = this.mOrder.getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            setEmail(customer.email);
            setPhone(customer.cellPhone);
        } else {
            DBOrder.OrderCustomerInfo customerInfo = this.mOrder.getCustomerInfo();
            if (customerInfo != null) {
                mLoyaltySignUpOnCDConfirmed = customerInfo.loyaltySignUpOnCDConfirmed;
                setPhone(customerInfo.cellPhone);
            }
        }
    }
    
    public DBOrder getOrder() { return mOrder; }

    /**
     * Replacing the change info redraws at once, so the change, rounding and total tendered lines
     * follow it.
     */
    public void setChangeInfo(DBPayment.ChangeInfo changeInfo) {
        mChangeInfo = changeInfo;
        invalidateView();
    }

    public DBPayment.ChangeInfo getChangeInfo() {
        return mChangeInfo;
    }

    /**
     * Turns a null email into an empty string, so formatEmail and isEmailReady never receive null;
     * getPhone does no such thing and may return null.
     */
    private String getEmail() {
        if (mEmail == null) {
            mEmail = "";
        }

        return mEmail;
    }

    private void setEmail(String value) {
        mEmail = value;
        invalidateView();
    }

    private String getPhone() {
        return mPhone;
    }

    private void setPhone(String value) {
        mPhone = value;
        invalidateView();
    }

    private boolean isEmailReady() {
        return !TextUtils.isEmpty(getEmail());
    }

    /**
     * A phone counts as ready only when the current company has SMS receipts switched on, so a
     * stored number alone does not enable SMS sending or loyalty eligibility.
     */
    private boolean isPhoneReady() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.isSmsReceiptsEnabled() && !TextUtils.isEmpty(getPhone());
    }

    public boolean isJoinLoyaltyProgramEnabled() {
        return mIsJoinLoyaltyProgramEnabled;
    }

    public void setJoinLoyaltyProgramEnabled(boolean joinLoyaltyProgramEnabled) {
        mIsJoinLoyaltyProgramEnabled = joinLoyaltyProgramEnabled;
    }

    /**
     * Registered as a sticky broadcast, so receipt options posted before this fragment began
     * observing are still delivered once it starts.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        BroadcastManager.observeStickyBroadcast(
                observe,
                "CUSTOMER_DISPLAY_RECEIPT_OPTIONS_DID_ARRIVE",
                mCustomerDisplayContactDetailsArrivedReceiver);
    }

    /**
     * Clears the sticky broadcast first so the same options are not delivered again on the next
     * observe. It then moves to the UI thread, because handling the options updates views and may
     * click buttons.
     */
    private BroadcastReceiver mCustomerDisplayContactDetailsArrivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Receipt options received");
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_RECEIPT_OPTIONS_DID_ARRIVE");
            CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions options =
                    (CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions) intent.getSerializableExtra("CUSTOMER_DISPLAY_RECEIPT_OPTIONS_KEY");
            if (options == null) return;

            ThreadsHelper.runOnUiThread(() -> onReceiptOptionsDidArrive(options));
        }
    };

    /**
     * Reports whether the cashier has edited the email field. The field's text is compared with
     * the stored email in the same (possibly masked) form invalidateView put there; a missing
     * stored email always counts as changed and a missing field reads as empty text.
     */
    private boolean isEmailChanged() {
        String email = mEmailEditText == null ?
                "" :
                mEmailEditText.getText().toString();

        return mEmail == null || !email.equals(
                LocalizationManager.formatEmail(mEmail, mApplyMask));
    }

    /**
     * Same test as isEmailChanged for the phone field, compared against formatPhoneNumber of the
     * stored phone.
     */
    private boolean isPhoneChanged() {
        String phone = mPhoneEditText == null ?
                "" :
                mPhoneEditText.getText().toString();

        return mPhone == null || !phone.equals(
                LocalizationManager.formatPhoneNumber(mPhone, mApplyMask));
    }

    private TextWatcher mEmailEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // When the field holds exactly the formatted stored value, as right after invalidateView
        // sets it, the masking filter is removed, so later typing reaches the field without being
        // reformatted.
        @Override
        public void afterTextChanged(Editable s) {
            if (!isEmailChanged()) {
                mEmailEditText.setFilters(new InputFilter[0]);
            }
        }
    };

    private TextWatcher mPhoneEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!isPhoneChanged()) {
                mPhoneEditText.setFilters(new InputFilter[0]);
            }
        }
    };

    /**
     * Rewrites only input that as a whole passes validateEmail, such as a full value set with
     * setText; anything else passes through unchanged. The mask applies only while masking is on
     * and the field still matches the stored value.
     */
    private InputFilter mEmailInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (!TextUtils.isEmpty(source) && LocalizationManager.validateEmail(source.toString())) {
                return LocalizationManager.formatEmail(
                        String.valueOf(source), mApplyMask && !isEmailChanged());
            }

            return source;
        }
    };

    /**
     * Phone counterpart of mEmailInputFilter, gated on validatePhone and masked only while the
     * field still matches the stored phone.
     */
    private InputFilter mPhoneInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (!TextUtils.isEmpty(source) && LocalizationManager.validatePhone(source.toString())) {
                return LocalizationManager.formatPhoneNumber(
                        String.valueOf(source), mApplyMask && !isPhoneChanged());
            }

            return source;
        }
    };

    private void invalidateView() {
        // Setters can run before onCreateView or after the view is gone; both guards make those
        // calls no-ops, and onViewCreated and onStart redraw later.
        if (getView() == null) { return; }
        DBOrder order = getOrder();
        if (order == null) { return; }

        DBCompany company = DBCompany.currentCompany();
        DBPayment.ChangeInfo changeInfo = getChangeInfo();
        double change = changeInfo.change;
        double roundingAmount = changeInfo.rounding;
        boolean hasCashPayments = order.hasCashPayments();

        // Change and rounding lines appear only when the order has cash payments. Change must be
        // positive, while rounding shows when it is non-zero in either direction.
        boolean shouldDisplayChange = change > 0 && hasCashPayments;
        boolean shouldDisplayRoundingAmount = roundingAmount != 0 && hasCashPayments;

        int changeVisibility = shouldDisplayChange ?
                View.VISIBLE :
                View.GONE;
        int roundingAmountVisibility = shouldDisplayRoundingAmount ?
                View.VISIBLE :
                View.GONE;

        int phoneInputVisibility = company != null && company.isSmsReceiptsEnabled() ?
                View.VISIBLE :
                View.GONE;

        // The loyalty box appears only after at least one email or SMS receipt has been sent.
        int loyaltyBoxVisibility = mIsEmailReceiptSent || mIsSMSReceiptSent ?
                View.VISIBLE :
                View.GONE;

        DBCustomer customer = order.getCustomer();
        int changeCanBeAddedToBalanceVisibility = View.GONE;

        // Adding change to store credit needs every condition below: change is shown, a non-guest
        // customer, a sale rather than a refund, only cash-like payments, store credit enabled for
        // the company and permission 1063. Without a customer or company the button stays hidden.
        if (customer != null && company != null) {
            DBEmployee currentUser = DBEmployee.getCurrentUser();
            // Permission 1063 allows adding change to the customer's store credit
            boolean hasPOSAppPermission = currentUser != null && currentUser.hasPermission(1063);
            changeCanBeAddedToBalanceVisibility = shouldDisplayChange &&
                    !customer.isGuest &&
                    !order.isRefund() &&
                    areOrderPaymentsAllInCash() &&
                    company.storeCreditEnabled &&
                    hasPOSAppPermission ?
                            View.VISIBLE :
                            View.GONE;
        }

        mChangeViewGroup.setVisibility(changeVisibility);
        mAddChangeToBalanceButton.setVisibility(changeCanBeAddedToBalanceVisibility);

        String changeFormatted = String.format("%s: %s", LocalizationManager.getString(R.string.change), Money.formatCurrency(change));
        String roundingAmountFormatted = String.format("%s: %s", LocalizationManager.getString(R.string.rounding), Money.formatCurrency(roundingAmount));
        // Reconstructs what the customer handed over. Example: total 17.98, change 2.00, rounding
        // 0.02 and charity 0 sum to 20.00, and any amount paid with the "Cash discount" method is
        // then subtracted.
        double totalTendered = Money.add(order.getTotal(), change, roundingAmount, order.getCharityAmount().doubleValue());
        totalTendered = Money.subtract(totalTendered, order.getPaidTotal("Cash discount"));
        String totalTenderedTitle = LocalizationManager.getString(R.string.total_tendered, Money.formatCurrency(totalTendered));

        mSalesTotalTextView.setText(getTotalTitle());
        mTotalTenderedTextView.setText(totalTenderedTitle);
        mChangeTextView.setText(changeFormatted);
        mRoundingAmountTextView.setText(roundingAmountFormatted);
        mRoundingAmountTextView.setVisibility(roundingAmountVisibility);

        // After a receipt is sent the field is emptied so its hint can show the confirmation
        // message. Before that it shows the stored value, masked when the user lacks permission
        // 15.
        mEmailEditText.setText(
                mIsEmailReceiptSent ?
                null :
                LocalizationManager.formatEmail(getEmail(), mApplyMask));
        mPhoneEditText.setText(
                mIsSMSReceiptSent ?
                null :
                LocalizationManager.formatPhoneNumber(getPhone(), mApplyMask));
        mPhoneInputContainer.setVisibility(phoneInputVisibility);
        mLoyaltyBoxContainer.setVisibility(loyaltyBoxVisibility);

        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        boolean isLoyaltyProgramAvailable = loyaltyProgram != null;
        // Eligible when there is no current loyalty program or the current one is built in, the
        // customer is a guest, and a phone or email is ready. With no program at all the checkbox
        // label offers a sign-up link instead of joining.
        boolean canOrderCustomerJoinLoyaltyProgram = !(isLoyaltyProgramAvailable &&
                !DBLoyaltyProgram.isBuiltIn(loyaltyProgram)) &&
                customer != null && customer.isGuest && (isPhoneReady() || isEmailReady());

        // Pre-checked when the JOIN_LOYALTY_PROGRAM setting (default true) or the display's
        // sign-up confirmation is set, but never when the customer is not eligible.
        setJoinLoyaltyProgramEnabled(
                (Settings.getBool("JOIN_LOYALTY_PROGRAM", true) || mLoyaltySignUpOnCDConfirmed) &&
                canOrderCustomerJoinLoyaltyProgram);
        mJoinLoyaltyProgramCheckBox.setVisibility(canOrderCustomerJoinLoyaltyProgram ? View.VISIBLE : View.GONE);
        mJoinLoyaltyProgramCheckBox.setChecked(isJoinLoyaltyProgramEnabled());
        mJoinLoyaltyProgramCheckBox.setText(isLoyaltyProgramAvailable ? R.string.join_loyalty_program : R.string.send_sign_up_link);
    }

    /**
     * Counts Cash, StoreCredit and the "Cash discount" method as cash-like. An order with no
     * payments returns true, because the loop never runs and the flag keeps its initial value.
     */
    private boolean areOrderPaymentsAllInCash() {
        boolean areAllInCash = true;
        for (DBPayment p : getOrder().getPayments()) {
            areAllInCash &= p.getPaymentType() == PaymentMethod.Type.Cash
                    || p.getPaymentType() == PaymentMethod.Type.StoreCredit
                    || p.getMethodName().equals("Cash discount");
        }

        return areAllInCash;
    }

    /**
     * Checked in a fixed order. "No receipt" or a dismiss request only toggles the warning and
     * stops. A print request clicks the customer receipt button and stops. Otherwise phone and
     * email are each sent if present and not already sent, so one message can trigger both.
     */
    private void onReceiptOptionsDidArrive(
            CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions options) {
        if (options.noReceipt || options.dismissReceiptState) {
            mNoReceiptWarningTextView.setVisibility(options.noReceipt ? View.VISIBLE : View.GONE);
            return;
        }
        if (options.printReceipt) {
            mCustomerReceiptButton.callOnClick();
            return;
        }
        if (!mIsSMSReceiptSent && !TextUtils.isEmpty(options.phone)) {
            mPhoneEditText.setText(
                    LocalizationManager.formatPhoneNumber(options.phone));
            onPhoneButtonPressed(options.phone, mApplyMask);
        }
        if (!mIsEmailReceiptSent && !TextUtils.isEmpty(options.email)) {
            mEmailEditText.setText(
                    options.email);
            onEmailButtonPressed(options.email, mApplyMask);
        }
    }

    /**
     * While masking is on and the field is unedited, the field holds masked text, so the stored
     * unmasked email is sent instead. The same flag decides whether the confirmation message shows
     * the address masked.
     */
    private void onEmailButtonPressed() {
        boolean useOriginalEmail = mApplyMask && !isEmailChanged();
        String email = useOriginalEmail ?
                mEmail :
                mEmailEditText.getText().toString();

        onEmailButtonPressed(email, useOriginalEmail);
    }

    /**
     * An invalid email shakes the field, shows a toast and leaves every flag unchanged. setEmail
     * runs while the sent flag is still false, so its redraw refills the field. disableSendButton
     * then clears the field and redraws with the flag set.
     */
    private void onEmailButtonPressed(String email, boolean applyMask) {
        if (!LocalizationManager.validateEmail(email)) {
            mEmailEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            ICAlertDialog.toastError(R.string.email_format_incorrect);
            return;
        }

        setEmail(email);
        if (getListener() != null) getListener().onEmailButtonPressedWithEmail(email);

        String message = LocalizationManager.getString(
                R.string.order_email_receipt_scheduled_to_send,
                LocalizationManager.formatEmail(mEmail, applyMask));
        mIsEmailReceiptSent = true;

        disableSendButton(message, mEmailButton, mEmailEditText);
    }

    /**
     * Mirrors onEmailButtonPressed: an unedited masked field sends the stored phone rather than
     * the masked digits shown.
     */
    private void onPhoneButtonPressed() {
        boolean useOriginalPhone = mApplyMask && !isPhoneChanged();
        String phone = useOriginalPhone ?
                mPhone :
                mPhoneEditText.getText().toString();

        onPhoneButtonPressed(phone, useOriginalPhone);
    }

    /**
     * Checked with the phone validator rather than LocalizationManager. On success the listener
     * receives the raw phone string, and the confirmation message formats the stored phone, masked
     * only when applyMask is true.
     */
    private void onPhoneButtonPressed(String phone, boolean applyMask) {
        if (!mPhoneValidator.validate(phone)) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.phone_format_incorrect));
            mPhoneEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            return;
        }

        setPhone(phone);
        if (getListener() != null) getListener().onPhoneButtonPressedWithPhone(phone);

        String message = LocalizationManager.getString(
                R.string.order_sms_receipt_scheduled_to_send,
                LocalizationManager.formatPhoneNumber(mPhone, applyMask));
        mIsSMSReceiptSent = true;

        disableSendButton(message, mPhoneButton, mPhoneEditText);
    }

    /**
     * Shared by email and SMS. The button becomes a disabled check icon in the theme's OK color,
     * and TYPE_NULL stops further keyboard input. The message becomes the field's hint because the
     * text is cleared. The final redraw shows the loyalty box and rechecks loyalty eligibility.
     */
    private void disableSendButton(String message, Button sendButton, EditText inputEditText) {
        sendButton.setText(com.velmeren.isskit.R.string.ic_check_circle);
        sendButton.setEnabled(false);
        sendButton.setTextColor(ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_default_ok_color));
        sendButton.setTextSize(30.0f);

        inputEditText.setInputType(InputType.TYPE_NULL);
        inputEditText.setText(null);
        inputEditText.setHint(message);

        hideKeyboard();
        invalidateView();
    }

    public void onCompleteButtonPressed() {
        if (getListener() != null) {
            getListener().onOrderCompleteButtonPressed();
        }
    }

    /**
     * Completes the order before rebooking. Only the last booking in the order is reused.
     * Non-boarding bookings go straight to the booking module with the chosen weeks. Boarding
     * bookings first open a reuse-details dialog, and the boarding module is activated only from
     * its callback, together with the chosen settings.
     */
    public void onRebookButtonPressed(int weeks) {
        onCompleteButtonPressed();

        DBOrder order = getOrder();
        if (order == null) return;
        List<DBBooking> bookings = order.getBookings();
        if (bookings.isEmpty()) return;
        DBBooking booking = bookings.get(bookings.size() - 1);

        if (!booking.isBoardingType()) {
            IntentBuilder
                    .activateModule(Module.getTypeForCompany(Module.Type.BOOKING))
                    .putUserInfo("bookingForRebook", booking)
                    .putUserInfo("weeks", weeks)
                    .broadcast();
            return;
        }

        BookingInfoHelper.showBoardingReuseDetailsDialog(
                getChildFragmentManager(), booking, settings -> IntentBuilder
                        .activateModule(Module.getTypeForCompany(Module.Type.BOARDING))
                        .putUserInfo("bookingForRebook", booking)
                        .putUserInfo("weeks", weeks)
                        .putUserInfo("rebookSettings", settings)
                        .broadcast());
    }

    private View.OnClickListener onOrderCompleteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCompleteButtonPressed();
        }
    };

    /**
     * Each print button maps to exactly one ReceiptSettings receipt type; the listener does the
     * printing, and a missing listener makes the click a no-op.
     */
    private View.OnClickListener onCustomerReceiptPrintButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.CUSTOMER_COPY);
            }
        }
    };

    private View.OnClickListener onMerchantReceiptPrintButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.MERCHANT_COPY);
            }
        }
    };

    private View.OnClickListener onStarterReceiptPrintButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.STARTER_COPY);
            }
        }
    };

    private View.OnClickListener onGiftReceiptPrintButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.GIFT_COPY);
            }
        }
    };

    private View.OnClickListener onInvoiceReceiptPrintButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.INVOICE_COPY);
            }
        }
    };

    private View.OnClickListener onOrderPrintCreditCardSlipsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP);
            }
        }
    };

    private View.OnClickListener onOrderPrintGiftCardSlipsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.GIFT_CARD_SLIP);
            }
        }
    };

    private View.OnClickListener onEmailButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onEmailButtonPressed();
        }
    };

    private View.OnClickListener onPhoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onPhoneButtonPressed();
        }
    };

    /**
     * Passes the change amount currently held in mChangeInfo, so the value sent is whatever the
     * last setChangeInfo supplied.
     */
    private View.OnClickListener onAddChangeToBalanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getListener() != null) {
                getListener().onApplyChangeToBalancePressed(getChangeInfo().change);
            }
        }
    };

    /**
     * Stores the checkbox state, which the next invalidateView overwrites with its computed value.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setJoinLoyaltyProgramEnabled(isChecked);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_finalize, container, false);

        mOrderCompleteButton = view.findViewById(R.id.orderCompleteButton);
        mEmailButton = view.findViewById(R.id.emailButton);
        mPhoneButton = view.findViewById(R.id.phoneButton);
        mCustomerReceiptButton = view.findViewById(R.id.customer_receipt_button);
        mRebookLayout = view.findViewById(R.id.rebook_layout);
        mMerchantReceiptButton = view.findViewById(R.id.merchant_receipt_button);
        mGiftReceiptButton = view.findViewById(R.id.gift_receipt_button);
        mInvoiceReceiptButton = view.findViewById(R.id.invoice_receipt_button);
        mStarterReceiptButton = view.findViewById(R.id.starter_receipt_button);
        mCardSlipsButton = view.findViewById(R.id.cc_slips_button);
        mGiftCardSlipsButton = view.findViewById(R.id.gc_slips_button);
        mChangeViewGroup = view.findViewById(R.id.changeLinearLayout);
        mTotalTenderedTextView = view.findViewById(R.id.totalTenderedTextView);
        mSalesTotalTextView = view.findViewById(R.id.salesTotalTextView);
        mRoundingAmountTextView = view.findViewById(R.id.roundingAmountTextView);
        mChangeTextView = view.findViewById(R.id.changeTextView);
        mAddChangeToBalanceButton = view.findViewById(R.id.addChangeToBalanceButton);
        mEmailEditText = view.findViewById(R.id.emailEditText);
        mPhoneEditText = view.findViewById(R.id.phoneEditText);
        mPhoneInputContainer = view.findViewById(R.id.phone_input_container);
        mEmailInputContainer = view.findViewById(R.id.email_input_container);
        mLoyaltyBoxContainer = view.findViewById(R.id.loyalty_box_container);
        mNoReceiptWarningTextView = view.findViewById(R.id.no_receipt_text_view);
        mJoinLoyaltyProgramCheckBox = view.findViewById(R.id.join_loyalty_program_check_box);
        mThankYouTextView = view.findViewById(R.id.thank_you_text_view);
        TextView upcomingAppointmentView = view.findViewById(R.id.upcoming_appointment_view);
        Button printUpcomingAppointmentButton = view.findViewById(R.id.print_upcoming_appointment_button);

        mOrderCompleteButton.setOnClickListener(onOrderCompleteButtonClickListener);
        mEmailButton.setOnClickListener(onEmailButtonClickListener);
        mPhoneButton.setOnClickListener(onPhoneButtonClickListener);
        mCustomerReceiptButton.setOnClickListener(onCustomerReceiptPrintButtonClickListener);
        mMerchantReceiptButton.setOnClickListener(onMerchantReceiptPrintButtonClickListener);
        mGiftReceiptButton.setOnClickListener(onGiftReceiptPrintButtonClickListener);
        mInvoiceReceiptButton.setOnClickListener(onInvoiceReceiptPrintButtonClickListener);
        mStarterReceiptButton.setOnClickListener(onStarterReceiptPrintButtonClickListener);
        mCardSlipsButton.setOnClickListener(onOrderPrintCreditCardSlipsButtonClickListener);
        mGiftCardSlipsButton.setOnClickListener(onOrderPrintGiftCardSlipsButtonClickListener);
        mAddChangeToBalanceButton.setOnClickListener(onAddChangeToBalanceClickListener);
        // The phone field formats digits as they are typed; the masking filter and watcher are
        // added separately in onStart.
        mPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mJoinLoyaltyProgramCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);

        // Rebook frequency indexes 0 to 3 are turned into week counts by RebookFrequency, and each
        // button's label and click both use that same count.
        setUpRebookButton(view, R.id.rebook_button_1, 0);
        setUpRebookButton(view, R.id.rebook_button_2, 1);
        setUpRebookButton(view, R.id.rebook_button_3, 2);
        setUpRebookButton(view, R.id.rebook_button_4, 3);

        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();

        // Without an order or company, the optional print buttons, rebook row and appointment
        // views keep their layout defaults.
        if (order != null && company != null) {
            boolean isStarterReceiptVisible = order.getCustomAttributes().teeSheetCheckinInfo != null && company.isPrintStarterReceiptEnabled();
            boolean isOrderPrintCardSlipsButtonVisible = false;
            boolean isOrderPrintGiftCardSlipsButtonVisible = !order.getSoldGiftCardItems().isEmpty();
            View secondaryPrintControl = view.findViewById(R.id.secondaryPrintControl);
            // The secondary print row is shown only when at least one of its buttons (starter
            // receipt, card slips or gift card slips) is visible. Starter receipts need tee sheet
            // check-in info on the order and the company option enabled.
            secondaryPrintControl.setVisibility(isOrderPrintCardSlipsButtonVisible || isStarterReceiptVisible || isOrderPrintGiftCardSlipsButtonVisible ? View.VISIBLE : View.GONE);
            mStarterReceiptButton.setVisibility(isStarterReceiptVisible ? View.VISIBLE : View.GONE);
            mCardSlipsButton.setVisibility(isOrderPrintCardSlipsButtonVisible ? View.VISIBLE : View.GONE);
            mGiftCardSlipsButton.setVisibility(isOrderPrintGiftCardSlipsButtonVisible ? View.VISIBLE : View.GONE);
            // Gift receipts are hidden for full refunds, and invoices need the system printer to
            // be enabled.
            mGiftReceiptButton.setVisibility(order.isFullRefund() ? View.GONE : View.VISIBLE);

            boolean isInvoiceButtonVisible = DeviceManager.getSystemPrinter().isEnabled();
            mInvoiceReceiptButton.setVisibility(isInvoiceButtonVisible ? View.VISIBLE : View.GONE);

            List<DBBooking> bookings = order.getBookings();
            // Orders containing any boarding booking hide the rebook row and get the stay-specific
            // thank-you text.
            boolean hasBoardings = ListHelper.contains(bookings, DBBooking::isBoardingType);
            mRebookLayout.setVisibility(
                    !bookings.isEmpty() && !hasBoardings ?
                            View.VISIBLE :
                            View.GONE);
            mThankYouTextView.setText(hasBoardings ? R.string.thank_you_for_staying_with_us : R.string.thank_you_for_your_purchase);

            DBCustomer customer = order.getCustomer();
            // The upcoming appointment text and print button are filled only for a valid saved
            // customer with appointment info; these early returns still return the bound view.
            if (!DBCustomer.isValidCustomer(customer)) return view;

            DBOrder.UpcomingAppointmentInfo upcomingAppointmentInfo = order.getUpcomingAppointmentInfo();
            if (upcomingAppointmentInfo == null) return view;

            DBBooking appointment = upcomingAppointmentInfo.getOriginalAppointment();
            // The print button appears only when the original appointment is known, while the
            // summary text is set whenever appointment info exists.
            if (appointment != null) {
                printUpcomingAppointmentButton.setVisibility(View.VISIBLE);
                printUpcomingAppointmentButton.setOnClickListener(v -> AppointmentDetailsPopup.printAppointments(
                        getChildFragmentManager(),
                        Collections.singletonList(appointment),
                        AppointmentDetailsPopup.Type.CustomerCompact));
            }

            upcomingAppointmentView.setText(LocalizationManager.getString(R.string.your_upcoming_appointments,
                    upcomingAppointmentInfo.date,
                    upcomingAppointmentInfo.employee,
                    upcomingAppointmentInfo.customer,
                    upcomingAppointmentInfo.service));
        }

        return view;
    }

    private View.OnClickListener onRebookButtonClickListener(int weeks) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRebookButtonPressed(weeks);
            }
        };
    }

    /**
     * The weeks value is captured per button, so each click passes its own count to
     * onRebookButtonPressed.
     */
    private void setUpRebookButton(View view, int id, int frequencyIndex) {
        Button button = view.findViewById(id);
        int weeks = DBBooking.RebookFrequency.getValueByInterval(frequencyIndex);
        button.setOnClickListener(onRebookButtonClickListener(weeks));
        button.setText(LocalizationManager.getString(R.string.rebook_weeks, weeks));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the auto-send check. It computes the loyalty flag and fills the phone
        // field, and onPhoneButtonPressed then compares that text to decide between the stored and
        // typed phone.
        invalidateView();

        // An SMS receipt is sent automatically when loyalty sign-up is pre-checked or the
        // autoSendTextReceipt setting is on. This requires a stored phone and SMS receipts enabled
        // for the company.
        boolean isAutoSendTextReceipt = Settings.getBool("autoSendTextReceipt");
        if ((isJoinLoyaltyProgramEnabled() || isAutoSendTextReceipt) &&
                isPhoneReady()) {
            onPhoneButtonPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws before the filters are installed, so the text set here is not masked by them.
        invalidateView();

        // Installing a filter and then setting text masks that text; the watcher removes the
        // filter once the field matches the stored value.
        mEmailEditText.setFilters(new InputFilter[]{mEmailInputFilter});
        mEmailEditText.addTextChangedListener(mEmailEditTextWatcher);
        mPhoneEditText.setFilters(new InputFilter[]{mPhoneInputFilter});
        mPhoneEditText.addTextChangedListener(mPhoneEditTextWatcher);

        // Shows the order on the customer display when a display manager is available.
        if (DeviceManager.getCfdManager() != null) {
            DeviceManager.getCfdManager().displayOrderInfo(getOrder());
        }
    }

    /**
     * Casts the base fragment's listener, so whatever is set as the listener must implement this
     * EventListener.
     */
    @Override
    public EventListener getListener() { return (EventListener) super.getListener(); }

    /**
     * Callbacks through which the host completes the order, prints a receipt type, credits change
     * to the customer's balance, and sends email or SMS receipts to the given address or number.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOrderCompleteButtonPressed();
        void onOrderPrintButtonPressed(ReceiptSettings.ReceiptType printType);
        void onApplyChangeToBalancePressed(double change);
        void onEmailButtonPressedWithEmail(String email);
        void onPhoneButtonPressedWithPhone(String phone);
    }
}
