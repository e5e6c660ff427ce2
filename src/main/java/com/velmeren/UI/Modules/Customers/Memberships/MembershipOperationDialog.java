/*
 * Shows the input form for one membership operation. The operation is rebuilt from the serialized
 * OperationArgs in the fragment arguments, so only newInstance should be used to create the
 * dialog. The text, date, amount and store-credit views are always built in code and added to the
 * layout, then hidden or shown by the FormConfig flags. On confirm, the visible fields are checked
 * in order, the dialog is dismissed, and the filled RequestDetails goes to the listener. The
 * listener lives only in a field and is set by the caller through setListener.
 */
package com.velmeren.UI.Modules.Customers.Memberships;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Asks what a membership operation needs, as its form config says: a text (a reason), a date
 * (not before its minimum), an amount (0 or more), and for a balance whether it goes to store
 * credit. Confirming hands the details to the listener.
 */
public class MembershipOperationDialog extends PopupFragment {
    private static final String ARGS_KEY = "MEMBERSHIP_OPERATION_ARGS";

    public interface Listener {
        void onInputConfirmed(MembershipOperation.RequestDetails requestDetails);

        void onInputCancelled();
    }

    private Listener mListener;
    private Date mSelectedDate;

    public static MembershipOperationDialog newInstance(MembershipOperation.OperationArgs args) {
        MembershipOperationDialog dialog = new MembershipOperationDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGS_KEY, args);
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws when the dialog wasn't created through newInstance. A missing
        // key gives null args and a NullPointerException on the next line.
        MembershipOperation.OperationArgs args = (MembershipOperation.OperationArgs) requireArguments().getSerializable(ARGS_KEY);
        // A fresh operation is built every time the view is created, so the form config is read
        // again each time.
        MembershipOperation operation = args.createOperation();
        MembershipOperation.FormConfig config = operation.getFormConfig();

        View view = inflater.inflate(R.layout.popup_time_clock, container, false);
        ((TextView) view.findViewById(R.id.time_clock_popup_title)).setText(operation.getTitleRes());
        ((TextView) view.findViewById(R.id.time_clock_popup_message)).setText(config.message);
        LinearLayout content = view.findViewById(R.id.time_clock_popup_content);
        LinearLayout buttons = view.findViewById(R.id.time_clock_popup_buttons);

        // The balance line appears only when it is flagged visible and also has text.
        if (config.balanceVisible && config.initialBalanceTextValue != null) {
            TextView balance = new TextView(getActivity());
            balance.setText(config.initialBalanceTextValue);
            content.addView(balance);
        }
        // Every field is added even when it is hidden (GONE), so the confirm handler can always
        // reference it.
        EditText textField = new EditText(getActivity());
        textField.setText(config.initialTextValue);
        textField.setVisibility(config.textFieldVisible ? View.VISIBLE : View.GONE);
        content.addView(textField);

        Button dateButton = new Button(getActivity());
        // The picked date is reset to the configured initial value whenever the view is created
        // again.
        mSelectedDate = config.initialDateValue;
        dateButton.setText(mSelectedDate == null ? config.dateHint : LocalizationManager.getFormattedDate(mSelectedDate));
        dateButton.setVisibility(config.dateFieldVisible ? View.VISIBLE : View.GONE);
        dateButton.setOnClickListener(v -> pickDate(dateButton, config.minDateValue));
        content.addView(dateButton);

        EditText amountField = new EditText(getActivity());
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (config.initialAmountValue != null) amountField.setText(String.valueOf(config.initialAmountValue));
        amountField.setVisibility(config.amountFieldVisible ? View.VISIBLE : View.GONE);
        content.addView(amountField);

        CheckBox storeCredit = new CheckBox(getActivity());
        storeCredit.setText(R.string.balance_action_transfer_to_credit);
        // The store-credit choice shows only for a balance form without an amount field. When it
        // is hidden it stays unchecked, so false is reported.
        storeCredit.setVisibility(config.balanceVisible && !config.amountFieldVisible ? View.VISIBLE : View.GONE);
        content.addView(storeCredit);

        Button cancel = new Button(getActivity());
        cancel.setText(R.string.app_general_cancel);
        cancel.setOnClickListener(v -> {
            dismiss();
            if (mListener != null) mListener.onInputCancelled();
        });
        Button confirm = new Button(getActivity());
        // When the operation's own button title is the generic Cancel, the confirm button reads OK
        // instead, so the two buttons don't carry the same label.
        confirm.setText(operation.getButtonTitleRes() == R.string.app_general_cancel ? R.string.app_general_ok : operation.getButtonTitleRes());
        confirm.setOnClickListener(v -> {
            MembershipOperation.RequestDetails details = new MembershipOperation.RequestDetails();
            // Validation order is text, then date, then amount. The first failure marks its field
            // and returns, which leaves the dialog open. Hidden fields are skipped and keep the
            // RequestDetails defaults.
            if (config.textFieldVisible) {
                details.mText = textField.getText().toString().trim();
                if (TextUtils.isEmpty(details.mText)) {
                    textField.setError(LocalizationManager.getString(R.string.customer_field_required));
                    return;
                }
            }
            if (config.dateFieldVisible) {
                if (mSelectedDate == null) {
                    dateButton.setError(LocalizationManager.getString(R.string.customer_field_required));
                    return;
                }
                details.mDate = mSelectedDate;
            }
            if (config.amountFieldVisible) {
                Double amount = parseAmount(amountField.getText().toString());
                if (amount == null) {
                    amountField.setError(LocalizationManager.getString(R.string.time_clock_invalid_tips_amount));
                    return;
                }
                details.mAmount = amount;
            }
            details.mTransferBalanceToStoreCredit = storeCredit.isChecked();
            // The dialog is dismissed before the listener is called, so the listener runs with the
            // dialog already gone.
            dismiss();
            if (mListener != null) mListener.onInputConfirmed(details);
        });
        buttons.addView(cancel);
        buttons.addView(confirm);
        return view;
    }

    private void pickDate(Button dateButton, Long minDateUtcMillis) {
        Calendar calendar = Calendar.getInstance();
        if (mSelectedDate != null) calendar.setTime(mSelectedDate);
        DatePickerDialog picker = new DatePickerDialog(requireContext(), (datePicker, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // clear() zeroes the time fields, so the picked date falls at local midnight. The
            // picker's zero-based month matches Calendar's.
            picked.clear();
            picked.set(year, month, day);
            mSelectedDate = picked.getTime();
            dateButton.setText(LocalizationManager.getFormattedDate(mSelectedDate));
            dateButton.setError(null);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // A null minimum leaves past dates selectable.
        if (minDateUtcMillis != null) picker.getDatePicker().setMinDate(minDateUtcMillis);
        picker.show();
    }

    /** A number of 0 or more; anything else is refused. */
    static Double parseAmount(String text) {
        try {
            // A comma is read as a decimal point, so "12,5" gives 12.5 and "1,234.5" fails to
            // parse. "-1" and "NaN" are refused by the check below, and an empty string throws
            // NumberFormatException, which also yields null.
            double amount = Double.parseDouble(text.trim().replace(',', '.'));
            return amount >= 0 ? amount : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
