/*
 * Asks whether to fill in the report card for one booking. Both buttons close the popup. Yes then
 * opens the report card for the booking on the parent fragment manager, and does nothing more when
 * no booking was set. The message names the booking's customer, or an empty name when there is
 * none.
 */
package com.velmeren.UI.Modules.Booking.PetHealth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * At the check-out of a boarding: offers to fill in the pet's report card before paying. Shown
 * under its class name as tag, so the register never shows it twice.
 */
public class PetHealthOfferPopup extends PopupFragment {
    private DBBooking mBooking;

    public static void show(FragmentManager fragmentManager, DBBooking booking) {
        PetHealthOfferPopup popup = new PetHealthOfferPopup();
        // The booking is assigned before showing so that onCreateView can read it.
        popup.mBooking = booking;
        popup.show(fragmentManager, PetHealthOfferPopup.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The time clock popup layout is reused for its title, message and button row.
        View view = inflater.inflate(R.layout.popup_time_clock, container, false);
        DBCustomer customer = mBooking == null ? null : mBooking.getCustomer();
        ((TextView) view.findViewById(R.id.time_clock_popup_title)).setText(R.string.booking_action_complete_report_card);
        ((TextView) view.findViewById(R.id.time_clock_popup_message)).setText(
                getString(R.string.pet_health_offer_message, customer == null ? "" : customer.getFullName()));
        LinearLayout buttons = view.findViewById(R.id.time_clock_popup_buttons);
        Button later = new Button(getActivity());
        later.setText(R.string.app_general_no);
        later.setOnClickListener(v -> dismiss());
        Button fill = new Button(getActivity());
        fill.setText(R.string.app_general_yes);
        fill.setOnClickListener(v -> {
            dismiss();
            if (mBooking != null) {
                BookingInfoHelper.showPetHealthReportCard(getParentFragmentManager(), mBooking, false, true);
            }
        });
        // No comes first in the button row, yes second.
        buttons.addView(later);
        buttons.addView(fill);
        return view;
    }
}
