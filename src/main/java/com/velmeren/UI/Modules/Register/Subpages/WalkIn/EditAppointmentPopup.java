/*
 * Shows an existing booking in a popup for editing, with a booking form hosted inside a navigation
 * stack. setBooking stores the booking and, once the form exists, forwards it to the form.
 * onCreateView builds the form from that booking, pushes it onto the navigation fragment and then
 * commits that fragment into the popup's container. The form reports back through the listener
 * methods: Cancel dismisses, while Done validates, saves, broadcasts a booking data change,
 * dismisses and finally notifies the optional OnAppointmentChangeListener.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;
import com.velmeren.UI.Modules.Booking.New.BaseNewBookingFragment;
import com.velmeren.UI.Modules.Booking.New.BoardingAppointmentFragment;
import com.velmeren.UI.Modules.Booking.New.DaycareAppointmentFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Date;

public class EditAppointmentPopup extends PopupFragment implements BaseNewBookingFragment.EventListener {
    public interface OnAppointmentChangeListener {
        void onAppointmentChanged(DBBooking booking);
    }

    private AppointmentFragment mContentFragment;
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private DBBooking mBooking;
    private OnAppointmentChangeListener mListener;

    /**
     * Before the view exists the booking is only stored, and setupContentFragment applies it
     * later. After that it goes straight to the existing form, whose class was fixed by the first
     * booking.
     */
    public void setBooking(DBBooking booking) {
        mBooking = booking;
        if (mContentFragment != null) {
            mContentFragment.setBooking(booking);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Runs before the commit so the form is already on the navigation stack. With no booking
        // set, nothing is pushed and the popup opens empty.
        setupContentFragment();

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mNavigationFragment)
                .commit();

        return view;
    }

    private void setupContentFragment() {
        AppointmentFragment contentFragment = getContentFragment();

        if (contentFragment == null) {
            return;
        }

        contentFragment.setBooking(mBooking);

        contentFragment.setPopupMode(true);

        mNavigationFragment.pushFragmentAnimated(contentFragment, false);

        contentFragment.setListener(this);
        contentFragment.setShowBookMore(false);
        contentFragment.getNavigationItem().setTitle(R.string.edit_appointment);
    }

    /**
     * Creates the form once and caches it. Non-boarding bookings get the plain form, and boarding
     * bookings get the daycare form when isDaycareType is true, otherwise the boarding form.
     */
    private AppointmentFragment getContentFragment() {
        if (mBooking == null) {
            return null;
        }

        if (mContentFragment == null) {
            if (!mBooking.isBoardingType()) {
                mContentFragment = new AppointmentFragment();
            } else if (mBooking.isDaycareType()) {
                mContentFragment = new DaycareAppointmentFragment();
            } else {
                mContentFragment = new BoardingAppointmentFragment();
            }
        }

        return mContentFragment;
    }

    @Override
    protected float getDisplayHeightPercent() {return 0.9f;}

    @Override
    protected float getDisplayWidthPercent() {return 0.5f;}

    @Override
    public void onCancelButtonPressed(BaseNewBookingFragment fragment) {
        dismiss();
    }

    @Override
    public void onDoneButtonPressed(final BaseNewBookingFragment fragment) {
        // Item-level checks run first and synchronously. validateBooking receives the save step as
        // a callback, so nothing is saved or reported unless it runs that callback.
        if (!fragment.validateItemValues()) {
            return;
        }

        fragment.validateBooking(new Runnable() {
            @Override
            public void run() {
                // The popup is already dismissed when the listener hears of the change, and the
                // listener receives the form's booking, not mBooking.
                onSave(fragment);
                if (mListener != null) {
                    mListener.onAppointmentChanged(fragment.getBooking());
                }
            }
        });
    }

    public void onSave(BaseNewBookingFragment fragment) {
        fragment.saveChanges();
        IntentBuilder.dataDidChange(DBBooking.class).broadcast();
        dismiss();
    }

    @Override
    public void onBookMoreButtonPressed(BaseNewBookingFragment fragment) {}

    @Override
    public void onAppointmentPriceChanged(double totalPrice, AppointmentFragment fragment) {
        // The suffix is added to getOriginalTitle rather than to the title currently shown, so
        // each price change rebuilds the title from that base with the formatted total in
        // parentheses.
        String title = fragment.getNavigationItem().getOriginalTitle().toString();
        fragment.getNavigationItem().setTitle(title + String.format(" (%s)", Money.formatCurrency(totalPrice)));
    }

    @Override
    public void onCalendarDateChanged(Date date) {

    }

    @Override
    public void onAppointmentPreviewCreated(DBBooking previewBooking, Long originalBookingId) {

    }

    public void setListener(OnAppointmentChangeListener listener) {
        mListener = listener;
    }
}
