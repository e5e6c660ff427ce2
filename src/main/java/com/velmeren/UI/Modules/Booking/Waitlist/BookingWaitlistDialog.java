/*
 * Lists the bookings waiting in the waitlist as one text row each, reading them from the database
 * every time the view is built. A picked booking is handed to the listener after the popup closes
 * itself. The rows and the bookings list are built in the same order, so a row's position indexes
 * the booking it shows.
 */
package com.velmeren.UI.Modules.Booking.Waitlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The waitlist: bookings waiting for a free time, oldest first. Picking one opens it for booking.
 */
public class BookingWaitlistDialog extends PopupFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onWaitlistBookingSelected(DBBooking booking);
    }

    /**
     * Set through setListener before the popup is shown; with none set, a pick only closes the
     * popup.
     */
    private EventListener mListener;

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /** The waitlisted bookings (first parts), oldest first. */
    static List<DBBooking> getWaitlist() {
        // Keeps only live waitlist bookings with no cancelDates, sorted by creationDate ascending
        // so the longest waits come first.
        return new Select().from(DBBooking.class)
                .where("isDeleted = 0")
                .and("statusId = ?", DBBooking.BookingStatus.Waitlist.getId())
                .and("cancelDates IS NULL")
                .orderBy("creationDate")
                .execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_booking_list, container, false);
        ((TextView) view.findViewById(R.id.popup_title_text_view)).setText(R.string.booking_waitlist);
        ListView listView = view.findViewById(R.id.popup_list_view);
        TextView emptyView = view.findViewById(R.id.popup_empty_text_view);
        emptyView.setText(R.string.booking_waitlist_empty);
        listView.setEmptyView(emptyView);

        // Read once per view creation, and the click handler below captures this same list, so
        // positions stay in step with the adapter even if the database changes while the popup is
        // open.
        List<DBBooking> bookings = getWaitlist();
        List<String> rows = new ArrayList<>();
        for (DBBooking booking : bookings) {
            DBCustomer customer = booking.getCustomer();
            String service = booking.getProductService() == null ? "" : booking.getProductService().toString();
            String date = booking.startDate == null ? "" : LocalizationManager.getFormattedDate(booking.startDate);
            // Missing parts become empty strings and trim drops the outer spaces, so a booking
            // with no customer, service or start date yields just the dash.
            rows.add(String.format("%s — %s %s", customer == null ? "" : customer.getFullName(), service, date).trim());
        }
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // The popup is dismissed first and the listener is told afterwards; the pick is
            // dropped when no listener is set.
            dismiss();
            if (mListener != null) {
                mListener.onWaitlistBookingSelected(bookings.get(position));
            }
        });
        view.findViewById(R.id.popup_close_button).setOnClickListener(v -> dismiss());
        return view;
    }
}
