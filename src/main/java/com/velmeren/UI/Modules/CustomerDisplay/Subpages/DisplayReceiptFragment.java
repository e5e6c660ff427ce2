/*
 * Shows the receipt choice screen on a customer display after payment: the total paid, optional
 * email and SMS entry, print and no-receipt buttons, and a note about the next appointment. Order
 * data arrives through setOrderInfo, which caches the customer's cell phone and calls
 * invalidateView. onViewCreated also calls invalidateView, so whichever of the two runs last fills
 * the views. Each receipt choice builds a CustomerDisplayReceiptOptions, sends it with the order
 * through the CustomerDisplayClient singleton, then tells the listener the order is complete.
 * Phone digits are typed on a child NumpadFragment, which writes the mCustomerPhone value that the
 * SMS button validates.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayReceiptFragment extends ICFragment implements
        NumpadFragment.EventListener {

    /**
     * Set by setOrderInfo. invalidateView does nothing while it is null, and every receipt choice
     * sends it along with its options.
     */
    private OrderInfo mOrderInfo;

    private TextView mTotalTextView;
    private EditText mPhoneInputEditText;
    private EditText mEmailInputEditText;
    private Button mEmailButton;
    private Button mPhoneButton;
    private Button mPrintReceiptButton;
    private View mPhoneInputContainer;
    private View mEmailInputContainer;
    private View mReceiptButtonsContainer;
    private Button mNoReceiptButton;
    private View mNumpadContainer;
    private NumpadFragment mNumpadFragment;
    private TextView mUpcomingAppointmentView;

    /**
     * Checks the raw digits in mCustomerPhone before an SMS receipt is sent, not the text shown in
     * the field.
     */
    private Validator<String> mPhoneValidator = new PhoneNumberValidator(true);
    /**
     * Set by invalidateView when the customer has a non-empty email. dismissNumberPad reads it to
     * decide whether to bring the email row back.
     */
    private boolean mCustomerHasEmail;

    /**
     * Raw phone digits for the SMS receipt, kept apart from the field, which shows a redacted or
     * formatted form. It starts as the customer's cell phone in setOrderInfo, is cleared when the
     * field is tapped, and is replaced on every numpad change.
     */
    private String mCustomerPhone;

    /**
     * Both the no-receipt button and the close button use this listener, so closing the screen
     * sends noReceipt and completes the order.
     */
    private View.OnClickListener mNoReceiptButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions = new CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions();
            receiptOptions.noReceipt = true;
            sendReceiptOptionsToServer(receiptOptions);
            notifyAboutOrderComplete();
        }
    };

    /**
     * Reachable only while invalidateView leaves the print button visible.
     */
    private View.OnClickListener mPrintReceiptButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions = new CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions();
            receiptOptions.printReceipt = true;
            sendReceiptOptionsToServer(receiptOptions);
            notifyAboutOrderComplete();
        }
    };

    public OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

    /**
     * orderInfo is dereferenced at once, so it must not be null. Any phone number typed earlier is
     * replaced by the customer's stored cell phone.
     */
    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        CustomerInfo customerInfo = orderInfo.getCustomerInfo();
        // With no customer the phone becomes null, and the SMS button then fails validation until
        // digits are entered on the numpad.
        mCustomerPhone = customerInfo == null ? null : customerInfo.getCustomerCellPhone();
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_receipt_fragment, container, false);

        mTotalTextView = (TextView)view.findViewById(R.id.total_text_view);
        mPhoneInputEditText = (EditText)view.findViewById(R.id.phone_input_edit_text);
        mEmailInputEditText = (EditText)view.findViewById(R.id.email_input_edit_text);
        mEmailButton = (Button)view.findViewById(R.id.email_button);
        mPhoneButton = (Button)view.findViewById(R.id.phone_button);
        mPhoneInputContainer = view.findViewById(R.id.phone_input_container);
        mEmailInputContainer = view.findViewById(R.id.email_input_container);
 		mReceiptButtonsContainer = view.findViewById(R.id.receipt_buttons_container);
        mNoReceiptButton = (Button)view.findViewById(R.id.no_receipt_button);
        mPrintReceiptButton = (Button)view.findViewById(R.id.print_receipt_button);
        mNumpadContainer = view.findViewById(R.id.numpadContainer);
        mUpcomingAppointmentView = view.findViewById(R.id.upcoming_appointment_view);
        Button closeButton = (Button) view.findViewById(R.id.close_button);

        mEmailButton.setOnClickListener(onEmailButtonClickListener);
        mPhoneButton.setOnClickListener(onPhoneButtonClickListener);
        mNoReceiptButton.setOnClickListener(mNoReceiptButtonClickListener);
        // Closing goes through the same path as declining a receipt.
        closeButton.setOnClickListener(mNoReceiptButtonClickListener);
        mPrintReceiptButton.setOnClickListener(mPrintReceiptButtonClickListener);

        mPhoneInputEditText.setTypeface(Typeface.DEFAULT);
        // The transformation returns its source unchanged, so the field shows exactly the text set
        // on it.
        mPhoneInputEditText.setTransformationMethod(new TransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return source;
            }

            @Override
            public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {

            }
        });
        // A tap on the phone field opens the numpad through onPhoneNumberFieldClicked.
        mPhoneInputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPhoneNumberFieldClicked();
            }
        });

        return view;
    }

    private void onPhoneNumberFieldClicked() {
        // onPhoneButtonPressed sets TYPE_NULL after sending an SMS receipt, so later taps are
        // ignored.
        if (mPhoneInputEditText.getInputType() == InputType.TYPE_NULL) {
            // field is disabled, means sms was already sent.
            return;
        }

        // Hides the other controls while the numpad is open. dismissNumberPad puts them back.
        mReceiptButtonsContainer.setVisibility(View.GONE);
        mEmailInputContainer.setVisibility(View.GONE);
        mNumpadContainer.setVisibility(View.VISIBLE);

        // Clears the stored digits and the prefilled redacted number, so entry starts from an
        // empty field.
        mCustomerPhone = null;
        mPhoneInputEditText.getText().clear();

        // A new numpad is built on each tap and replaces whatever is in numpadContainer.
        mNumpadFragment = new NumpadFragment(R.layout.fragment_customer_display_receipt_numpad_phone);
        mNumpadFragment.setShowEnterButton(true);
        mNumpadFragment.setEnterButtonTitle(LocaleHelper.CLOSE);
        mNumpadFragment.setStyle(NumpadFragment.Style.PHONE_NUMBER);
        mNumpadFragment.setListener(this);

        withChildTransaction(fragmentTransaction ->
            fragmentTransaction.replace(R.id.numpadContainer, mNumpadFragment));
    }

    /**
     * Restores the receipt buttons and, only for customers with an email, the email row. The child
     * numpad is removed only if one is showing, and the reference is dropped.
     */
    private void dismissNumberPad() {
        mReceiptButtonsContainer.setVisibility(View.VISIBLE);
        mEmailInputContainer.setVisibility(mCustomerHasEmail ? View.VISIBLE : View.GONE);
        mNumpadContainer.setVisibility(View.GONE);

        if (mNumpadFragment != null) {
            withChildTransaction(fragmentTransaction -> fragmentTransaction.remove(mNumpadFragment));
            mNumpadFragment = null;
        }
    }

    // NumpadFragment.EventListener

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number newValue) {
        // The value is read as a long, so the string holds its decimal digits. A value of 0
        // becomes "" so the field is blanked rather than showing "0".
        String strValue = String.valueOf(newValue.longValue());
        if (strValue.equals("0")) {
            strValue = "";
        }

        mCustomerPhone = strValue;

        mPhoneInputEditText.setText(LocalizationManager.formatPhoneNumber(strValue));
        // Puts the cursor after the last character of the newly formatted text.
        int startPos = mPhoneInputEditText.getText().length();
        mPhoneInputEditText.setSelection(startPos);
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        // The enter key is titled CLOSE, so pressing it only closes the numpad and sends nothing.
        dismissNumberPad();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ICAppearanceManager.updateTextSizes(view);
        // Fills the views now that they exist, in case setOrderInfo ran before the view was
        // created.
        invalidateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    private void sendReceiptOptionsToServer(CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions) {
        CustomerDisplayClient.getInstance().sendReceiptOptions(mOrderInfo, receiptOptions);
    }

    /**
     * Returns early until both the view and the order exist, so it is safe to call from
     * setOrderInfo at any time.
     */
    public void invalidateView() {
        OrderInfo orderInfo = getOrderInfo();
        if (getView() == null || orderInfo == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        CustomerInfo customerInfo = orderInfo.getCustomerInfo();

        // The SMS row is shown only when a current company exists and has SMS receipts enabled.
        boolean smsReceiptEnabled = company != null && company.isSmsReceiptsEnabled();

        boolean hasCustomer = customerInfo != null;
        boolean customerHasEmail = hasCustomer && !TextUtils.isEmpty(customerInfo.getCustomerEmail());
        mCustomerHasEmail = customerHasEmail;

        // Prepare input fields
        if (customerHasEmail) {
            mEmailInputEditText.setText(customerInfo.getCustomerEmail());
        }
        // Shows a redacted form of the stored phone, while the raw digits stay in mCustomerPhone
        // for sending.
        mPhoneInputEditText.setText(LocalizationManager.redactPhoneNumber(mCustomerPhone));

        // Toggle visibility of the input fields
        mPhoneInputContainer.setVisibility(smsReceiptEnabled ? View.VISIBLE : View.GONE);
        mEmailInputContainer.setVisibility(mCustomerHasEmail ? View.VISIBLE : View.GONE);
        mUpcomingAppointmentView.setVisibility(hasCustomer && customerInfo.isUpcomingAppointmentVisible() ? View.VISIBLE : View.GONE);

        if (hasCustomer && customerInfo.isUpcomingAppointmentVisible()) {
            String formatted = LocalizationManager.getString(
                    R.string.your_upcoming_appointments,
                    customerInfo.getNextAppointmentDate(),
                    customerInfo.getNextAppointmentEmployee(),
                    customerInfo.getNextAppointmentCustomer(),
                    customerInfo.getNextAppointmentService()
            );

            mUpcomingAppointmentView.setText(formatted);
        }

        // Set total value
        double totalPaid = orderInfo.getTotal();
        // The service fee and charity amount are added with Money.add. For example, a total of
        // 50.00 with a 2.50 fee and a 1.00 charity shows 53.50.
        totalPaid = Money.add(totalPaid, orderInfo.getServiceFee()); // add service fee
        totalPaid = Money.add(totalPaid, orderInfo.getCharityAmount());
        mTotalTextView.setText(LocalizationManager.getString(R.string.customer_display_total_paid,
                Money.formatCurrency(totalPaid)));

        // The print button needs three things: the order does not auto-print, the display setting
        // enables the button, and either the app runs in customer display configuration or a
        // default printer exists.
        boolean isPrintReceiptVisible = !orderInfo.isAutoPrintReceiptEnabled() &&
                DBCustomerDisplay.getPrintReceiptButtonEnabled();

        // Configure the visibility of the "Print Receipt" button
        if  (isPrintReceiptVisible &&
             (Settings.isCustomerDisplayAppConfig() || DeviceManager.getDefaultPrinter() != null)) {
            mPrintReceiptButton.setVisibility(View.VISIBLE);
        } else {
            mPrintReceiptButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only one of email or phone is non-null. The order is marked complete straight after sending.
     */
    private void sendValidContactDetails(String email, String phone) {
        CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions = new CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions();
        receiptOptions.email = email;
        receiptOptions.phone = phone;
        sendReceiptOptionsToServer(receiptOptions);
        notifyAboutOrderComplete();
    }

    private void onEmailButtonPressed() {
        String email = mEmailInputEditText.getText().toString();

        // An invalid email shakes the row and shows a toast, and nothing is sent.
        if (!LocalizationManager.validateEmail(email)) {
            mEmailInputContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            ICAlertDialog.toastError(R.string.email_format_incorrect);
            return;
        }

        // After sending, the button turns into a disabled check mark and the field shows the sent
        // message.
        this.sendValidContactDetails(email, null);

        mEmailButton.setText(com.velmeren.isskit.R.string.ic_check);
        mEmailButton.setTextSize(30);
        mEmailButton.setEnabled(false);
        mEmailInputEditText.setText(R.string.customer_display_receipt_has_been_sent);
        hideKeyboard();
    }

    private void onPhoneButtonPressed() {
        // A failed check shows a toast and shakes the phone row, and nothing is sent.
        if (!mPhoneValidator.validate(mCustomerPhone)) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.phone_format_incorrect));
            mPhoneInputContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            return;
        }

        this.sendValidContactDetails(null, mCustomerPhone);

        mPhoneButton.setText(com.velmeren.isskit.R.string.ic_check);
        mPhoneButton.setTextSize(50);
        mPhoneButton.setEnabled(false);
        mPhoneInputEditText.setText(R.string.customer_display_receipt_has_been_sent);
        // Marks the field as used, which makes onPhoneNumberFieldClicked return early.
        mPhoneInputEditText.setInputType(InputType.TYPE_NULL);
        dismissNumberPad();
    }

    /**
     * With no listener attached the call is skipped.
     */
    private void notifyAboutOrderComplete() {
        if (getListener() != null) {
            getListener().onOrderComplete();
        }
    }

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

    @Override
    public DisplayReceiptFragment.EventListener getListener() {
        // The attached listener must implement this fragment's EventListener, or the cast fails.
        return (DisplayReceiptFragment.EventListener) super.getListener();
    }

    /**
     * onOrderComplete is called after each receipt choice: none, print, email or SMS.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOrderComplete();
    }
}
