/*
 * Offers two actions for one employee on a given day and is opened through the static show. The
 * transfer button closes this popup and opens the transfer dialog with the same employee and
 * listener; the listener type extends the transfer dialog's listener, so it is passed on
 * unchanged. The late-notice part reads a delay, an optional message and a shift flag. Only a
 * valid delay closes the popup and reaches the listener's onSendLateNotification.
 */
package com.velmeren.UI.Modules.Booking;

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

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Transfer.BookingTransferDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Date;

/**
 * Opened from an employee's column header on the day schedule: transfer the employee's
 * appointments of the day, or tell the day's customers the employee runs late (optionally moving
 * the appointments by the delay).
 */
public class EmployeeAdditionalOptionsDialog extends PopupFragment {

    public interface EventListener extends BookingTransferDialog.EventListener {
        void onSendLateNotification(DBEmployee employee, String additionalText, boolean shouldShiftAppointment, int minutes);
    }

    private DBEmployee mEmployee;
    private EventListener mListener;
    private Date mDate;

    /**
     * The fields are assigned before the popup is shown, so onCreateView can read them; a null
     * date leaves the title as the employee's name alone.
     */
    public static void show(FragmentManager fragmentManager, DBEmployee employee, EventListener listener, Date date) {
        EmployeeAdditionalOptionsDialog dialog = new EmployeeAdditionalOptionsDialog();
        dialog.mEmployee = employee;
        dialog.mListener = listener;
        dialog.mDate = date;
        dialog.show(fragmentManager, EmployeeAdditionalOptionsDialog.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_booking_list, container, false);
        String date = mDate == null ? "" : " — " + LocalizationManager.getFormattedDate(mDate);
        ((TextView) view.findViewById(R.id.popup_title_text_view)).setText(mEmployee.getFullName() + date);
        // The shared layout's list is hidden; this popup only uses the options area and the done
        // button.
        view.findViewById(R.id.popup_list_view).setVisibility(View.GONE);
        LinearLayout options = view.findViewById(R.id.popup_options_layout);

        Button transferButton = new Button(getActivity());
        transferButton.setText(R.string.booking_transfer_appointments);
        // The popup is dismissed before the transfer dialog opens on the parent fragment manager,
        // and the transfer dialog gets the same employee and listener.
        transferButton.setOnClickListener(v -> {
            dismiss();
            BookingTransferDialog.show(getParentFragmentManager(), mEmployee, mListener);
        });
        options.addView(transferButton);

        // The three late-notice inputs are built in code and appended below the transfer button,
        // in the order minutes, message, shift checkbox.
        EditText minutesEdit = new EditText(getActivity());
        minutesEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        minutesEdit.setHint(R.string.booking_late_minutes);
        EditText textEdit = new EditText(getActivity());
        textEdit.setHint(R.string.booking_late_message);
        CheckBox shiftCheckBox = new CheckBox(getActivity());
        shiftCheckBox.setText(R.string.booking_late_shift_appointments);
        options.addView(minutesEdit);
        options.addView(textEdit);
        options.addView(shiftCheckBox);

        Button sendButton = view.findViewById(R.id.popup_done_button);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setText(R.string.booking_send_late_notification);
        // An invalid delay puts an error on the minutes field and returns, keeping the popup open;
        // with a null listener a valid delay just closes the popup.
        sendButton.setOnClickListener(v -> {
            Integer minutes = parseMinutes(minutesEdit.getText().toString());
            if (minutes == null) {
                minutesEdit.setError(LocalizationManager.getString(R.string.booking_late_minutes_invalid));
                return;
            }
            dismiss();
            if (mListener != null) {
                mListener.onSendLateNotification(mEmployee, textEdit.getText().toString(), shiftCheckBox.isChecked(), minutes);
            }
        });
        view.findViewById(R.id.popup_close_button).setOnClickListener(v -> dismiss());
        return view;
    }

    /** The delay in whole minutes, 1 to 24 hours; anything else is refused. */
    static Integer parseMinutes(String text) {
        // Null or empty text is refused before parsing. Trimming lets " 15 " count as 15; "0",
        // "-5" and "1441" fall outside 1 to 1440; "abc" throws NumberFormatException, which also
        // yields null.
        if (TextUtils.isEmpty(text)) return null;
        try {
            int minutes = Integer.parseInt(text.trim());
            return minutes > 0 && minutes <= 24 * 60 ? minutes : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
