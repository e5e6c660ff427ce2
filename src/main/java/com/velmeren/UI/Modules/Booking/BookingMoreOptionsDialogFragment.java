/*
 * Shows a booking's actions and, one level down, a set of options, both in the same RecyclerView.
 * setupAdapter swaps the adapter: with no list it shows the booking actions, and with a non-empty
 * list it shows those options and reveals the navigation bar's left button. Tapping
 * APPOINTMENT_STATUS builds a status list from the booking type and the current user's
 * permissions. Tapping any other action notifies the listener and then applies the action to the
 * booking. Tapping a status only reports it to the listener, which must implement this class's
 * EventListener because getListener casts to it.
 */
package com.velmeren.UI.Modules.Booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.BaseBookingFragment.BookingAction;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class BookingMoreOptionsDialogFragment extends ICFragment {

    /**
     * Set by the host dialog and read each time the action adapter is built.
     */
    List<BookingAction> mBookingActions;
    /**
     * Rebuilt in place by showStatusSelection and handed to the option adapter as is.
     */
    List<DBBooking.BookingStatus> mBookingStatusList = new ArrayList<>();
    private RecyclerView mMoreOptionsRecyclerView;
    private DBBooking mBooking;
    /**
     * One-shot flag. onCreateView opens the status list when it is set and then clears it, so a
     * later view rebuild starts from the actions.
     */
    private boolean mStartWithStatusSelection = false;

    public void setStartWithStatusSelection(boolean startWithStatusSelection) {
        this.mStartWithStatusSelection = startWithStatusSelection;
    }

    public List<BookingAction> getBookingActions() {
        return mBookingActions;
    }

    public List<DBBooking.BookingStatus> getBookingStatusList() {
        return mBookingStatusList;
    }

    public void setBookingActions(List<BookingAction> bookingActions) {
        mBookingActions = bookingActions;
    }

    public DBBooking getBooking() {
        return mBooking;
    }

    /**
     * Refreshes the list immediately. Both calls do nothing until the view exists, so setting the
     * booking before onCreateView, as the dialog does, only stores it.
     */
    public void setBooking(DBBooking booking) {
        mBooking = booking;

        setupAdapter();
        invalidateView();
    }

    private boolean isBoardingType() {
        return mBooking != null && mBooking.isBoardingType();
    }

    private boolean isDaycareType() {
        return mBooking != null && mBooking.isDaycareType();
    }

    @Override
    public EventListener getListener() {
        // Casts the listener stored by the base class. A listener that does not implement this
        // EventListener throws ClassCastException when it is first fetched here.
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_more_option_list, container, false);
        mMoreOptionsRecyclerView = fragmentView.findViewById(R.id.option_recycle_view);
        mMoreOptionsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The action list is installed first. A status start then replaces it right away.
        setupAdapter();

        if (mStartWithStatusSelection) {
            showStatusSelection();
            mStartWithStatusSelection = false;
        }

        return fragmentView;
    }

    public void setupAdapter() {
        setupAdapter(null);
    }

    /**
     * An empty list is treated like null: a list with 0 options shows the booking actions again.
     */
    public void setupAdapter(List<?> optionList) {
        if (mMoreOptionsRecyclerView == null) {
            return;
        }

        boolean showBookingOptions = optionList == null || optionList.isEmpty();
        // The left (back) button is visible only on the option level. It can be null when none was
        // attached, as when the dialog opens on statuses.
        Button leftButton = this.getNavigationItem().getLeftButton();
        if (leftButton != null) {
            this.getNavigationItem().getLeftButton().setVisibility(showBookingOptions ? View.GONE : View.VISIBLE);
        }
        // For example, setupAdapter(null) shows the actions, and setupAdapter of the status list
        // shows one row per status.
        RecyclerView.Adapter<?> optionAdapter = showBookingOptions ? new BookingOptionsAdapter(getBookingActions()) : new BookingAdditionalOptionAdapter(optionList);
        mMoreOptionsRecyclerView.setAdapter(optionAdapter);
    }

    public void invalidateView() {
        DBBooking booking = getBooking();
        // Skips the refresh until a view and a booking both exist.
        if (getView() == null || booking == null) {
            return;
        }
        setupAdapter();
    }

    private void showStatusSelection() {
        DBBooking booking = getBooking();
        if (booking == null) {
            return;
        }

        // Cleared first so that repeated taps on APPOINTMENT_STATUS do not duplicate entries.
        mBookingStatusList.clear();
        // The order of the adds is the display order. A boarding booking whose user passes both
        // permission checks gets NotCheckedIn, InService, CheckedOut, Confirmed, NotConfirmed,
        // NoShow. Any other booking whose user passes neither check gets NotCheckedIn, Confirmed,
        // NotConfirmed, LeftMessage, Rescheduled.
        mBookingStatusList.add(DBBooking.BookingStatus.NotCheckedIn);

        if (isBoardingType()) {
            mBookingStatusList.add(DBBooking.BookingStatus.InService);
        }

        if (DBEmployee.hasPermissionForCurrentUser(405)) {
            mBookingStatusList.add(DBBooking.BookingStatus.CheckedOut);
        }
        mBookingStatusList.add(DBBooking.BookingStatus.Confirmed);
        mBookingStatusList.add(DBBooking.BookingStatus.NotConfirmed);

        if (!isBoardingType()) {
            mBookingStatusList.add(DBBooking.BookingStatus.LeftMessage);
            mBookingStatusList.add(DBBooking.BookingStatus.Rescheduled);
        }

        if (DBEmployee.hasPermissionForCurrentUser(406)) {
            mBookingStatusList.add(DBBooking.BookingStatus.NoShow);
        }

        setupAdapter(getBookingStatusList());
    }

    public void onClickBookingAction(BookingAction action) {
        // APPOINTMENT_STATUS only opens the status level and is never reported to the listener.
        if (action == BookingAction.APPOINTMENT_STATUS) {
            showStatusSelection();
            return;
        }

        DBBooking booking = getBooking();
        if (booking == null) {
            return;
        }

        // The listener hears of the action before the switch below changes the booking.
        if (getListener() != null) {
            getListener().onClickBookingAction(getBooking(), action);
        }

        // Only these five actions change the booking here. Every other action is left to the
        // listener alone.
        switch (action) {
            case ADD_TO_CHECK_OUT:
                booking.addToCheckOut();
                break;
            case REMOVE_FROM_CHECK_OUT:
                booking.removeFromCheckOut();
                break;
            case CHECK_IN:
                booking.processBookingStatus(DBBooking.BookingStatus.InService);
                break;
            case UNDO_CHECK_IN:
                booking.processBookingStatus(DBBooking.BookingStatus.NotCheckedIn);
                break;
            case CHARGE_DEPOSIT:
                booking.chargeDeposit();
                break;
            default:
                break;
        }
    }

    public void onClickAdditionalOption(Object option) {
        BookingMoreOptionsDialogFragment.EventListener listener = getListener();
        // Without a listener, a tapped option does nothing.
        if (listener == null) {
            return;
        }

        // Only statuses are reported. Other option types, such as the log types the adapter can
        // display, are ignored here.
        if (option instanceof DBBooking.BookingStatus) {
            listener.updateBookingStatus(getBooking(), (DBBooking.BookingStatus) option);
        }
    }

    public interface EventListener extends ICFragment.EventListener {
        void onClickBookingAction(DBBooking booking, BookingAction action);

        void updateBookingStatus(DBBooking booking, DBBooking.BookingStatus status);
    }

    /**
     * An inner class, so it can read the booking type and send taps back to the fragment.
     */
    public class BookingOptionsAdapter extends RecyclerView.Adapter<BookingOptionsAdapter.ViewHolder> {
        private final List<BookingAction> mBookingActions;

        public BookingOptionsAdapter(List<BookingAction> bookingActions) {
            mBookingActions = bookingActions;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_booking_more_option, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Every row except the last gets a separator.
            boolean isLast = position == getItemCount() - 1;
            final BookingAction bookingAction = mBookingActions.get(position);
            // Boarding bookings use a boarding-specific title, which also depends on whether the
            // booking is daycare. Other bookings show the action's toString.
            holder.mItemView.setText(isBoardingType() ? bookingAction.getBoardingTitle(isDaycareType()) : bookingAction.toString());
            // The accessory marks the one row that leads to a further list.
            holder.mAccessoryView.setVisibility(bookingAction == BookingAction.APPOINTMENT_STATUS ? View.VISIBLE : View.GONE);
            holder.mItemView.setOnClickListener(view -> onClickBookingAction(bookingAction));
            holder.mSeparator.setVisibility(isLast ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return mBookingActions.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView mItemView;
            View mAccessoryView;
            View mSeparator;

            public ViewHolder(View itemView) {
                super(itemView);
                mItemView = itemView.findViewById(R.id.item_text_view);
                mAccessoryView = itemView.findViewById(R.id.accessoryView);
                mSeparator = itemView.findViewById(R.id.separator);
            }
        }
    }

    /**
     * Shows options of mixed types. Each row's title depends on the option's runtime type.
     */
    public class BookingAdditionalOptionAdapter extends RecyclerView.Adapter<BookingAdditionalOptionAdapter.ViewHolder> {
        private final List<?> mAdditionalOptionList;

        public BookingAdditionalOptionAdapter(List<?> optionList) {
            mAdditionalOptionList = optionList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_booking_more_option, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BookingAdditionalOptionAdapter.ViewHolder holder, int position) {
            boolean isLast = position == getItemCount() - 1;
            Object optionModel = mAdditionalOptionList.get(position);
            // Options of any other type get an empty title but can still be tapped.
            String title = "";
            if (optionModel instanceof DBBooking.BookingStatus) {
                DBBooking.BookingStatus bookingStatus = (DBBooking.BookingStatus) optionModel;
                title = bookingStatus.toString();
            }

            if (optionModel instanceof DBBookingLog.Type) {
                DBBookingLog.Type logType = (DBBookingLog.Type) optionModel;
                title = logType.getLogOptionTitle();
            }

            holder.itemView.setText(title);
            holder.itemView.setOnClickListener(v -> onClickAdditionalOption(optionModel));
            holder.mSeparator.setVisibility(isLast ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return mAdditionalOptionList.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Shadows RecyclerView.ViewHolder.itemView with the row's text view, so
             * holder.itemView in onBindViewHolder refers to this TextView, not to the row root.
             */
            TextView itemView;
            View mSeparator;

            public ViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView.findViewById(R.id.item_text_view);
                mSeparator = itemView.findViewById(R.id.separator);
            }
        }
    }
}
