/*
 * Hosts a BookingRequiresApprovalFragment of the chosen type inside a NavigationFragment and gives
 * its bar a close button and an accept-selected button. The type survives re-creation through the
 * saved state; on each onCreateView a new list fragment is built with it and attached through the
 * child fragment manager. Accepting one booking runs through onAcceptApprovalPressed, which
 * records the acceptance, closes the dialog and tells the caller. Accepting the selection closes
 * the dialog only when the list reports success.
 */
package com.velmeren.UI.Modules.Booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * The bookings awaiting approval (online bookings) of one type: each can be accepted, or all the
 * selected ones at once. An accepted booking is shown on the schedule.
 */
public class BookingRequiresApprovalDialog extends PopupFragment implements BookingRequiresApprovalFragment.EventListener {

    public interface EventListener extends ICFragment.EventListener {
        void onRequiresApprovalAcceptPressed(DBBooking booking);
    }

    private EventListener mListener;
    private static final String STATE_TYPE = "type";

    /**
     * Stays Appointment unless setType or the saved state says otherwise.
     */
    private DBBooking.Type mType = DBBooking.Type.Appointment;
    private BookingRequiresApprovalFragment mFragment;

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Takes effect only if called before the view is created.
     */
    public void setType(DBBooking.Type type) {
        mType = type;
    }

    /** The list of one type; a named class, as the fragment manager re-creates fragments by name. */
    public static class TypedFragment extends BookingRequiresApprovalFragment {
        /**
         * The dialog sets this before the fragment is shown; although private to the nested class,
         * it is reachable from the outer class.
         */
        private DBBooking.Type mType = DBBooking.Type.Appointment;

        @Override
        protected DBBooking.Type getType() {
            return mType;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TYPE)) {
            // Restores the type that setType gave before the system re-created the dialog.
            mType = (DBBooking.Type) savedInstanceState.getSerializable(STATE_TYPE);
        }
        // Re-created by the system, the dialog finds its caller among the fragments it is shown beside.
        for (Fragment caller : getParentFragmentManager().getFragments()) {
            // A listener already set is kept, and among several callers the first in the manager's
            // list wins.
            if (mListener == null && caller instanceof EventListener) {
                mListener = (EventListener) caller;
            }
        }
        TypedFragment fragment = new TypedFragment();
        fragment.mType = mType;
        mFragment = fragment;
        // Routes single accepts from the list back to this dialog.
        mFragment.setListener(this);

        Button closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        closeButton.setOnClickListener(v -> dismiss());
        Button acceptAllButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);
        acceptAllButton.setText(R.string.booking_accept_selected);
        acceptAllButton.setOnClickListener(v -> {
            // The dialog closes only when onAcceptAll returns true.
            if (mFragment.onAcceptAll()) {
                dismiss();
            }
        });
        // The title and both buttons go on the list fragment's navigation item, which is then
        // pushed without animation as the first screen.
        mFragment.getNavigationItem().setTitle(R.string.booking_requires_approval_title);
        mFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mFragment.getNavigationItem().setLeftButton(closeButton);
        mFragment.getNavigationItem().setRightButton(acceptAllButton);

        NavigationFragment navigationFragment = new NavigationFragment();
        navigationFragment.pushFragmentAnimated(mFragment, false);
        // Uses replace rather than add, so a view created again swaps in a fresh navigation stack
        // instead of stacking a second one.
        getChildFragmentManager().beginTransaction().replace(R.id.container, navigationFragment).commit();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_TYPE, mType);
    }

    @Override
    public void onAcceptApprovalPressed(DBBooking booking) {
        // Accepting runs first, then the dialog closes, then the caller is told. With no caller
        // found, the acceptance still happens.
        BookingInfoHelper.onAccept(booking);
        dismiss();
        if (mListener != null) {
            mListener.onRequiresApprovalAcceptPressed(booking);
        }
    }
}
