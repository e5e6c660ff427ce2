/*
 * Lists bookable times for one request. The view shows a loading text, starts
 * BookingTimeSlotsGetTask, and fills the list when the task answers. Slots are kept in mSlots in
 * the same order as the adapter rows, so a tapped position picks its slot, whose start and data go
 * to the listener after the popup closes. The listener and request are set through the instance
 * show before the view is built.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.BookingTimeSlotsGetTask;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The free times the server finds for a customer's service (with its add-ons and provider) from
 * the asked day on; picking one hands its time and reservation data to the listener.
 */
public class TimeSlotDialog extends PopupFragment {

    public interface EventListener {
        void onTimeSlotSelected(Date date, BookingTimeSlotsGetTask.ReservationData reservationData);
    }

    private EventListener mListener;
    private BookingTimeSlotsGetTask.BookingItemRequest mRequest;
    /**
     * Holds only the slots with a start date, in the order received; list row i shows mSlots entry
     * i.
     */
    private final List<BookingTimeSlotsGetTask.ReservationData> mSlots = new ArrayList<>();

    public void show(FragmentManager fragmentManager, EventListener listener, BookingTimeSlotsGetTask.BookingItemRequest request) {
        mListener = listener;
        mRequest = request;
        show(fragmentManager, TimeSlotDialog.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_booking_list, container, false);
        ((TextView) view.findViewById(R.id.popup_title_text_view)).setText(R.string.booking_time_slots_title);
        TextView emptyView = view.findViewById(R.id.popup_empty_text_view);
        emptyView.setText(R.string.booking_time_slots_loading);
        ListView listView = view.findViewById(R.id.popup_list_view);
        // The empty view stands in for the list while it has no rows, first with the loading text
        // and later with the outcome message.
        listView.setEmptyView(emptyView);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            BookingTimeSlotsGetTask.ReservationData slot = mSlots.get(position);
            dismiss();
            if (mListener != null) {
                mListener.onTimeSlotSelected(slot.getStartDate(), slot);
            }
        });
        view.findViewById(R.id.popup_close_button).setOnClickListener(v -> dismiss());

        java.text.DateFormat date = DateFormat.getMediumDateFormat(inflater.getContext());
        java.text.DateFormat time = DateFormat.getTimeFormat(inflater.getContext());
        new BookingTimeSlotsGetTask(mRequest, (task, success, message, slots) -> {
            // An answer that arrives after the popup's view is gone is ignored.
            if (getView() == null) return;
            if (!success || slots == null || slots.isEmpty()) {
                // A failure shows the task's message; success with no slots shows the "none" text.
                emptyView.setText(success ? getString(R.string.booking_time_slots_none) : message);
                return;
            }
            mSlots.clear();
            for (BookingTimeSlotsGetTask.ReservationData slot : slots) {
                // Slots without a start are dropped here, before any row is built, so row
                // positions still match mSlots.
                if (slot.getStartDate() != null) mSlots.add(slot);
            }
            for (BookingTimeSlotsGetTask.ReservationData slot : mSlots) {
                // The provider's name is appended only when the id resolves to a local employee;
                // otherwise a row holds just the date and time.
                DBEmployee provider = slot.providerId == null ? null : SyncableEntity.findById(DBEmployee.class, slot.providerId);
                Date start = slot.getStartDate();
                String when = date.format(start) + " " + time.format(start);
                adapter.add(provider == null ? when : when + " · " + provider.getFullName());
            }
        }).execute();
        return view;
    }
}
