/*
 * Builds the cancellation form: a segmented choice between Canceled and NoShow that defaults to
 * Canceled, and a reason field that must not be empty. Pressing the cancel button validates the
 * form. If validation passes and a listener is set, the button reports the booking, the chosen
 * status and the reason text. For a booking whose status is Blocked the status choice is hidden,
 * so the preselected Canceled is what gets reported.
 */
package com.velmeren.UI.Modules.Booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookingCancelAppointmentFragment extends FormFragment {

    DBBooking mBooking;

    private EventListener mListener;
    private TextInputFormItem mReasonTextInputFormItem;
    private SegmentedControlFormItem mAppointmentsStatusItem;

    /**
     * A fixed, ordered list of the statuses that count as a cancellation. Arrays.asList returns a
     * fixed-size list backed by these values.
     */
    private List<DBBooking.BookingStatus> getCancellingStatuses() {
        List<DBBooking.BookingStatus> cancellingStatusList = Arrays.asList(
                DBBooking.BookingStatus.Canceled,
                DBBooking.BookingStatus.NoShow
        );
        return cancellingStatusList;
    }

    public DBBooking getBooking() {
        return mBooking;
    }

    public void setBooking(DBBooking booking) {
        mBooking = booking;
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_cancel_appointment_dialog, container, false);

        mReasonTextInputFormItem = fragmentView.findViewById(R.id.reason_form_item);
        mAppointmentsStatusItem = fragmentView.findViewById(R.id.appointment_status_item);
        Button cancelAppointmentButton = fragmentView.findViewById(R.id.cancel_appointment_button);
        // Copied into an ArrayList instead of passing the fixed-size list from Arrays.asList.
        List<DBBooking.BookingStatus> cancelStatusList = new ArrayList<>(getCancellingStatuses());
        mAppointmentsStatusItem.setOptionsModels(cancelStatusList);
        // Preselects Canceled. This is also the value reported when the control is hidden for
        // blocked bookings.
        mAppointmentsStatusItem.setValue(DBBooking.BookingStatus.Canceled);

        // An empty reason fails validation, which stops the button handler below.
        mReasonTextInputFormItem.addValidator(new NonEmptyStringValidator());

        cancelAppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any failing item, such as an empty reason, ends the click here without notifying
                // the listener.
                if (!getForm().validateItemValues()) {
                    return;
                }
                if (mListener != null) {
                    // The control's value is cast back to a BookingStatus. The cast holds because
                    // the control's only options are the two statuses set above.
                    mListener.onCanceledAppointment(getBooking(), (DBBooking.BookingStatus) mAppointmentsStatusItem.getValue(), String.valueOf(mReasonTextInputFormItem.getValue()));
                }
            }
        });

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the status item already exists. mBooking must be set by now,
        // since its status is read here.
        mAppointmentsStatusItem.setVisibility(mBooking.getStatus() == DBBooking.BookingStatus.Blocked ? View.GONE : View.VISIBLE);
    }

    /**
     * Implemented by BookingCancelAppointmentDialog, which relays the call to its own listener.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCanceledAppointment(DBBooking booking, DBBooking.BookingStatus status, String reason);
    }
}
