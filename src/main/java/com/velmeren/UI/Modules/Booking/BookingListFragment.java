/*
 * Keeps the loaded bookings in mBookings, the ArrayAdapter's backing list, so each load clears and
 * refills that same list and then notifies the adapter. bindRow sets every field, the check-in
 * button's visibility and its click action on each call, because ListView hands back recycled rows
 * still showing an earlier booking. The load covers the current time range, so a week range loads
 * seven days, and a new load cancels the one in flight. Row taps and load outcomes go to the
 * EventListener, while check-in goes to the separately set BaseBookingEventListener.
 */
package com.velmeren.UI.Modules.Booking;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Settings.BaseBookingEventListener;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The booking list view: the bookings of the shown day or week in time order, each with its
 * time, customer, service, provider and status; a not-checked-in booking has a check-in button.
 */
public class BookingListFragment extends BookingViewModeFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onBookingPressed(DBBooking booking);

        void onDataLoaded(boolean hasItemsToShow);
    }

    /**
     * This field is final because the adapter holds this very list; replacing it would leave the
     * adapter showing the old one.
     */
    private final List<DBBooking> mBookings = new ArrayList<>();
    private BaseBookingEventListener mEventListener;
    private ArrayAdapter<DBBooking> mAdapter;
    private LoadBookingsTask mLoadTask;

    /**
     * Without this listener, no row shows a check-in button.
     */
    public void setEventListener(BaseBookingEventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public List<TimeRange> getSupportedTimeRanges() {
        return Arrays.asList(TimeRange.Day, TimeRange.Week);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_list, container, false);
        mProgressBar = view.findViewById(R.id.progress_bar);
        ListView listView = view.findViewById(R.id.bookings_list_view);
        mAdapter = new ArrayAdapter<DBBooking>(inflater.getContext(), R.layout.item_booking_list, mBookings) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_booking_list, parent, false);
                bindRow(row, getItem(position));
                return row;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            if (getListener() != null) {
                getListener().onBookingPressed(mBookings.get(position));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadData();
    }

    private void bindRow(View row, DBBooking booking) {
        TextView timeView = row.findViewById(R.id.booking_time_text_view);
        TextView customerView = row.findViewById(R.id.booking_customer_text_view);
        TextView detailsView = row.findViewById(R.id.booking_details_text_view);
        TextView statusView = row.findViewById(R.id.booking_status_text_view);
        Button checkInButton = row.findViewById(R.id.booking_check_in_button);

        java.text.DateFormat time = DateFormat.getTimeFormat(row.getContext());
        java.text.DateFormat date = DateFormat.getMediumDateFormat(row.getContext());
        // The conditional binds loosest, so a null start gives an empty string; otherwise the
        // whole chain is built. That gives 9:00 - 10:30 in day range, the medium date, a space and
        // 9:00 - 10:30 in week range, or just 9:00 when there is no end.
        String when = booking.startDate == null ? "" : (getTimeRange() == TimeRange.Week ? date.format(booking.startDate) + " " : "")
                + time.format(booking.startDate) + (booking.endDate == null ? "" : " - " + time.format(booking.endDate));
        timeView.setText(when);
        DBCustomer customer = booking.getCustomer();
        customerView.setText(customer == null ? "" : customer.getFullName());
        DBEmployee employee = booking.getEmployee();
        String service = booking.getProductService() == null ? "" : booking.getProductService().toString();
        // Shows service · provider when a provider is set, else the service alone, which is empty
        // when there is none.
        detailsView.setText(employee == null ? service : String.format("%s · %s", service, employee.getFullName()));
        DBBooking.BookingStatus status = booking.getStatus();
        statusView.setText(status == null ? "" : status.toString());
        statusView.setTextColor(booking.getStatusColor());

        // The button shows only for bookings not yet checked in, and only when a check-in handler
        // is set. Its click action is reset on every bind, since the row may have held another
        // booking.
        boolean canCheckIn = status == DBBooking.BookingStatus.NotCheckedIn && mEventListener != null;
        checkInButton.setVisibility(canCheckIn ? View.VISIBLE : View.GONE);
        checkInButton.setOnClickListener(v -> mEventListener.onCheckIn(booking));
    }

    @Override
    public void reloadData() {
        // Until onCreateView runs, mProgressBar and mAdapter are null.
        if (getView() == null) return;
        if (mLoadTask != null) {
            mLoadTask.cancel();
        }
        mProgressBar.setVisibility(View.VISIBLE);
        DBBooking.LoadBookingsParams params = new DBBooking.LoadBookingsParams(DBBooking.Type.Appointment,
                getMinDate(), getMaxDate(), getTimeRange());
        params.excludeCancelled = true;
        mLoadTask = new LoadBookingsTask(params, new Callback<LoadBookingsTask>() {
            @Override
            public void onSuccess(LoadBookingsTask task) {
                // The view may be gone by the time the background load calls back.
                if (getView() == null) return;
                mProgressBar.setVisibility(View.GONE);
                mBookings.clear();
                mBookings.addAll(task.getBookings());
                mAdapter.notifyDataSetChanged();
                if (getListener() != null) {
                    // An empty result reports false.
                    getListener().onDataLoaded(!mBookings.isEmpty());
                }
            }
        });
        mLoadTask.execute();
    }

    @Override
    public void invalidateView() {
        reloadData();
    }

    /** Changed bookings are rebound where listed, then the list reloads to keep its order and filter. */
    @Override
    public void onBookingsChanged(List<DBBooking> bookings) {
        for (DBBooking booking : bookings) {
            // Matching relies on DBBooking's equals. The first changed booking not in the list
            // stops the loop and reloads, leaving the rest unapplied here.
            int index = mBookings.indexOf(booking);
            if (index < 0) {
                reloadData();
                return;
            }
            mBookings.set(index, booking);
        }
        // Guards a call made before onCreateView, which reaches here only with an empty change
        // list.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        reloadData();
    }
}
