/*
 * Loads one day's appointments in the background, without cancelled ones, and lays them out as
 * columns, one per Stage in declaration order. Each column lists the cards whose status maps to
 * it. Every reload, whether from view creation, a refresh or a booking change, cancels the load in
 * flight and rebuilds all columns from scratch, so no card is updated in place. Taps and the
 * outcome of each load go to the listener, which must implement this class's EventListener for the
 * cast in getListener to hold.
 */
package com.velmeren.UI.Modules.Booking;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Collections;
import java.util.List;

/**
 * The booking board: the day's bookings as cards in one column per stage (booked, checked in,
 * in service, done, checked out). A tap on a card opens the booking.
 */
public class BookingBoardFragment extends BookingViewModeFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onBookingPressed(DBBooking booking);

        void onDataLoaded(boolean hasItemsToShow);
    }

    /** The board's columns; a booking goes in the first whose statuses hold its status. */
    enum Stage {
        Booked(DBBooking.BookingStatus.NotCheckedIn, DBBooking.BookingStatus.Confirmed, DBBooking.BookingStatus.NotConfirmed,
                DBBooking.BookingStatus.LeftMessage, DBBooking.BookingStatus.RequiresApproval),
        CheckedIn(DBBooking.BookingStatus.CheckedIn),
        InService(DBBooking.BookingStatus.InService),
        Done(DBBooking.BookingStatus.ServiceComplete, DBBooking.BookingStatus.CheckingOut),
        CheckedOut(DBBooking.BookingStatus.CheckedOut);

        final DBBooking.BookingStatus[] statuses;

        Stage(DBBooking.BookingStatus... statuses) {
            this.statuses = statuses;
        }

        /**
         * Scans the stages in declaration order, checking each one's statuses in turn. A status
         * that no stage lists, or null, gives null, and such a booking appears in no column.
         */
        static Stage of(DBBooking.BookingStatus status) {
            for (Stage stage : values()) {
                for (DBBooking.BookingStatus s : stage.statuses) {
                    if (s == status) return stage;
                }
            }
            return null;
        }
    }

    private LinearLayout mColumnsLayout;
    private LoadBookingsTask mLoadTask;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public List<TimeRange> getSupportedTimeRanges() {
        // Only a day is offered, matching reloadData, which always loads TimeRange.Day whatever
        // range is set.
        return Collections.singletonList(TimeRange.Day);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_board, container, false);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mColumnsLayout = view.findViewById(R.id.board_columns_layout);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadData();
    }

    @Override
    public void reloadData() {
        // Before the view exists, the progress bar and columns layout are not yet found, so there
        // is nothing to fill.
        if (getView() == null) return;
        if (mLoadTask != null) {
            // Cancelling the earlier load keeps a slower, older result from replacing this one.
            mLoadTask.cancel();
        }
        mProgressBar.setVisibility(View.VISIBLE);
        DBBooking.LoadBookingsParams params = new DBBooking.LoadBookingsParams(DBBooking.Type.Appointment,
                getMinDate(), getMaxDate(), TimeRange.Day);
        params.excludeCancelled = true;
        mLoadTask = new LoadBookingsTask(params, new Callback<LoadBookingsTask>() {
            @Override
            public void onSuccess(LoadBookingsTask task) {
                // The view may have been destroyed while the load ran in the background.
                if (getView() == null) return;
                mProgressBar.setVisibility(View.GONE);
                showBookings(task.getBookings());
            }
        });
        mLoadTask.execute();
    }

    private void showBookings(List<DBBooking> bookings) {
        // Each call rebuilds every column, so repeated loads do not stack cards.
        mColumnsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mColumnsLayout.getContext());
        java.text.DateFormat time = DateFormat.getTimeFormat(mColumnsLayout.getContext());
        int shown = 0;
        for (Stage stage : Stage.values()) {
            View column = inflater.inflate(R.layout.item_booking_board_column, mColumnsLayout, false);
            LinearLayout cards = column.findViewById(R.id.board_cards_layout);
            int count = 0;
            // Every stage scans the whole list, so cards keep the loaded order within a column.
            for (DBBooking booking : bookings) {
                if (Stage.of(booking.getStatus()) != stage) continue;
                View card = inflater.inflate(R.layout.item_booking_board_card, cards, false);
                DBCustomer customer = booking.getCustomer();
                ((TextView) card.findViewById(R.id.card_customer_text_view)).setText(customer == null ? "" : customer.getFullName());
                ((TextView) card.findViewById(R.id.card_time_text_view)).setText(booking.startDate == null ? "" : time.format(booking.startDate));
                ((TextView) card.findViewById(R.id.card_service_text_view)).setText(
                        booking.getProductService() == null ? "" : booking.getProductService().toString());
                card.findViewById(R.id.card_status_view).setBackgroundColor(booking.getStatusColor());
                card.setOnClickListener(v -> {
                    if (getListener() != null) getListener().onBookingPressed(booking);
                });
                cards.addView(card);
                count++;
            }
            ((TextView) column.findViewById(R.id.board_column_title_text_view))
                    .setText(String.format("%s (%d)", stage.statuses[0].toString(), count));
            mColumnsLayout.addView(column);
            shown += count;
        }
        if (getListener() != null) {
            // Counts only placed cards, so a day whose bookings all have unmapped statuses reports
            // no items.
            getListener().onDataLoaded(shown > 0);
        }
    }

    @Override
    public void invalidateView() {
        // A refresh loads from the database again rather than redrawing the cards already built.
        reloadData();
    }

    @Override
    public void onBookingsChanged(List<DBBooking> bookings) {
        // The changed bookings are not merged. The whole day is loaded again, which also moves a
        // booking whose status changed into its new column.
        reloadData();
    }
}
