/*
 * Shows the cancel-appointment form in a popup. The dialog wraps a navigation stack whose root is
 * a BookingCancelAppointmentFragment, gives that form a close button and the booking, and listens
 * for its result. When the form reports a cancellation, the dialog passes the booking, status and
 * reason on to its own listener and closes. Call setBooking and setListener before the view is
 * created, because onCreateView hands the booking to the form only once.
 */
package com.velmeren.UI.Modules.Booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class BookingCancelAppointmentDialog extends ICDialogFragment implements BookingCancelAppointmentFragment.EventListener {

    /**
     * Built together with the dialog, so each dialog has exactly one form instance, which
     * onCreateView configures whenever the view is built.
     */
    private final BookingCancelAppointmentFragment mInitialFragment = new BookingCancelAppointmentFragment();
    private EventListener mListener;
    DBBooking booking;

    public void setBooking(DBBooking booking) {
        this.booking = booking;
    }

    public DBBooking getBooking() {
        return booking;
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = inflater.inflate(R.layout.popup_container, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();

        // The close button is styled from a theme attribute. Tapping it dismisses the whole dialog
        // without notifying the listener.
        MaterialGlyphButton cancelButton = new MaterialGlyphButton(this.getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_closebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mInitialFragment.setListener(this);
        mInitialFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mInitialFragment.getNavigationItem().setTitle(R.string.booking_action_cancel);
        mInitialFragment.getNavigationItem().setLeftButton(cancelButton);
        // Reads the booking at this moment, so a booking set after the view is created never
        // reaches the form.
        mInitialFragment.setBooking(getBooking());

        navigationFragment.pushFragmentAnimated(mInitialFragment, false);

        // Places the navigation stack in the popup layout's container. replace removes any
        // fragment already placed there.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, navigationFragment)
                .commit();

        return containerView;
    }

    @Override
    public void onCanceledAppointment(DBBooking booking, DBBooking.BookingStatus status, String reason) {
        if (mListener != null) {
            mListener.onCanceledAppointment(booking, status, reason);
            dismiss();
        }
    }

    /**
     * Has the same callback as the form's listener, so a host gets the result without knowing
     * about the inner fragment.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCanceledAppointment(DBBooking booking, DBBooking.BookingStatus status, String reason);
    }
}
