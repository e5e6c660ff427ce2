/*
 * Lists the bookings that still need approval and lets the user accept them, one row per booking
 * read from the local database. The cursor query picks bookings of getType() that are not
 * cancelled, not deleted, still awaiting approval and not yet ended, and bindView fills each row
 * from the full loaded booking. When a setting allows it, per-customer statistics are fetched in
 * the background, cached by customer id and shown on the next rebind. For boarding types, each
 * cursor swap refreshes bookingIds, and the row and select-all checkboxes edit selectedBookingIds,
 * which onAcceptAll passes to BookingInfoHelper.onAccept.
 */
package com.velmeren.UI.Modules.Booking;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.AppointmentStatisticsGetTask;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Shared.Controls.MaterialCheckBox;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BookingRequiresApprovalFragment extends CursorFragment {

    private ListView listView;

    /**
     * The host listener is cast to EventListener, so a listener of any other type makes this throw
     * ClassCastException.
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    /**
     * Booking ids the user has checked; setupSelectedBookingIds trims it to the ids in the current
     * cursor.
     */
    private final Set<Long> selectedBookingIds = new HashSet<>();
    /**
     * Every booking id in the current cursor, refilled on each cursor swap and only for the
     * boarding type.
     */
    private final Set<Long> bookingIds = new HashSet<>();

    private View mSelectAllContainer;
    private MaterialCheckBox mSelectAllCheckBox;
    private boolean isBoardingType() {
        return getType() == DBBooking.Type.Boarding;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_requires_approval_list, container, false);
        listView = (ListView)view.findViewById(R.id.listView);
        mSelectAllCheckBox = view.findViewById(R.id.select_all_check_box);
        mSelectAllContainer = view.findViewById(R.id.select_all_container);
        // Tapping the container flips the checkbox, which in turn fires the checked-change
        // listener set just below.
        mSelectAllContainer.setOnClickListener(clickedView -> mSelectAllCheckBox.setChecked(!mSelectAllCheckBox.isChecked()));

        mSelectAllCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            onSelectAllItems(isChecked);
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateSelectAllView();
        // Read after super.onViewCreated and before any statistics work; bindView checks it before
        // requesting statistics.
        mShouldShowStatistics = Settings.getBool("ENABLE_BOOKING_STATISTICS_IN_REQUIRE_APPROVAL_DIALOG");
    }

    public void invalidateSelectAllView() {
        boolean isBoardingType = isBoardingType();
        boolean isAcceptAllFeatureEnabled = false;

        mSelectAllContainer.setVisibility(isBoardingType && isAcceptAllFeatureEnabled ? View.VISIBLE : View.GONE);
        // With isAcceptAllFeatureEnabled set to false above, the container stays hidden and the
        // method returns here.
        if (!isBoardingType || !isAcceptAllFeatureEnabled) {
            return;
        }

        // Only sizes are compared; this works because selectedBookingIds is kept a subset of
        // bookingIds, so 3 of 3 means all are checked, and an empty list (0 == 0) also counts as
        // all checked.
        boolean isAllChecked = bookingIds.size() == selectedBookingIds.size();
        if (mSelectAllCheckBox.isChecked() == isAllChecked) {
            return;
        }
        // The listener is detached so this programmatic change does not call onSelectAllItems;
        // otherwise unchecking one row would clear every selection.
        mSelectAllCheckBox.setOnCheckedChangeListener(null);
        mSelectAllCheckBox.setChecked(isAllChecked);
        mSelectAllCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            onSelectAllItems(isChecked);
        });
    }

    private void onSelectAllItems(boolean isChecked) {
        if (isChecked) {
            selectedBookingIds.addAll(bookingIds);
        } else {
            selectedBookingIds.clear();
        }

        // Rebinding makes each row's checkbox read the updated set again.
        getCursorAdapter().notifyDataSetChanged();
    }

    protected DBBooking.Type getType() {
        return DBBooking.Type.Appointment;
    }

    @Override
    protected CursorRequest getCursorRequest() {

        // The arguments fill the placeholders in order: the approval status id, the current time
        // in milliseconds, then the type id. The time is taken each time the request is built, so
        // bookings that have ended drop out on the next query.
        return new CursorRequest(DBBooking.class,
                null,
                "cancelDates IS NULL AND " +
                "isDeleted = 0 AND " +
                "statusId = ? AND " +
                "endDate > ? AND " +
                "typeId = ?",
                new String[] {
                        String.valueOf(DBBooking.BookingStatus.RequiresApproval.getId()),
                        String.valueOf(DateUtil.timeInMillis()),
                        String.valueOf(getType().getId())
                },
                "creationDate");
    }

    @Override
    protected AdapterView getAdapterView() {
        return listView;
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        return new RequiresApprovalCursorAdapter(this, getActivity(), null);
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_booking_requires_approval_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView customerTextView = (TextView)view.findViewById(R.id.customer_text_view);
        TextView customerStatisticTextView = (TextView)view.findViewById(R.id.customer_statics_text_view);
        TextView descriptionTextView = (TextView)view.findViewById(R.id.description_text_view);
        TextView serviceTextView = (TextView)view.findViewById(R.id.service_text_view);
        TextView dateTextView = (TextView)view.findViewById(R.id.date_text_view);
        TextView employeeTextView = (TextView)view.findViewById(R.id.employee_text_view);
        Button acceptButton = (Button)view.findViewById(R.id.requires_approval_button);
        MaterialCheckBox checkBox = view.findViewById(R.id.check_box);

        // A cursor without an _id column leaves the row unbound.
        int bookingIdIndex = cursor.getColumnIndex("_id");
        if(bookingIdIndex < 0){
            return;
        }

        final long bookingId = cursor.getLong(bookingIdIndex);
        // The full booking is loaded per row; if it is no longer found, the row is left as it was.
        DBBooking booking = DBBooking.load(DBBooking.class, bookingId);

        if (booking == null) {
            return;
        }
        boolean isBoardingType = isBoardingType();
        boolean isAcceptAllFeatureEnabled = false;

        checkBox.setVisibility(isBoardingType && isAcceptAllFeatureEnabled ? View.VISIBLE : View.GONE);
        if (isBoardingType && isAcceptAllFeatureEnabled) {
            checkBox.setChecked(selectedBookingIds.contains(bookingId));

            // The click handler flips the checked state itself and mirrors it into
            // selectedBookingIds.
            checkBox.setOnClickListener(clickedView -> {
                final boolean isChecked = !checkBox.isChecked();
                checkBox.setChecked(isChecked);
                if (isChecked) {
                    selectedBookingIds.add(bookingId);
                } else {
                    selectedBookingIds.remove(bookingId);
                }

                // Keeps the select-all box in step, for example checking it once the last
                // unchecked row is checked.
                invalidateSelectAllView();
            });
        }

        DBEmployee employee = booking.getEmployee();
        DBCustomer customer = booking.getCustomer();
        DBProductService service = booking.getProductService();

        // Boarding rows show only dates; other types also show the time of day.
        int dateTimeFlags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        if (!isBoardingType) {
            dateTimeFlags |= DateUtils.FORMAT_SHOW_TIME;
        }

        String dateString = LocalizationManager.formatDate(booking.startDate, dateTimeFlags);
        // Non-daycare boarding bookings show a range with duration, in the form "start - end
        // (duration)".
        if (isBoardingType && !booking.isDaycareType()) {
            String endDate = LocalizationManager.formatDate(booking.endDate, dateTimeFlags);

            String duration = booking.getFormattingDuration();
            dateString = String.format("%s - %s (%s)", dateString, endDate, duration);
        }

        String description = "";
        if (customer != null) {
            description = customer.getChildCustomerDescription();
        }

        customerTextView.setText(customer != null ? customer.getFullName() : null);
        descriptionTextView.setText(description);
        serviceTextView.setText(service != null ? service.name : null);
        dateTextView.setText(dateString);
        employeeTextView.setText(employee != null ? LocalizationManager.getString(R.string.order_first_provider_name_format, employee.fullName) : null);
        // The employee line is hidden for boarding bookings.
        employeeTextView.setVisibility(isBoardingType ? View.GONE : View.VISIBLE);

        // The listener is looked up at click time, so a missing listener just ignores the press.
        acceptButton.setOnClickListener(clickedView -> {
            if (getListener() != null) {
                getListener().onAcceptApprovalPressed(booking);
            }
        });

        // Rows whose customer fails this check get no statistics line, and binding stops here.
        if (!DBCustomer.isValidCustomer(customer)) {
            customerStatisticTextView.setVisibility(View.GONE);
            return;
        }

        boolean shouldShowCustomerStatistic = mShouldShowStatistics && customer.isSynced();
        customerStatisticTextView.setVisibility(shouldShowCustomerStatistic ? View.VISIBLE : View.GONE);
        if (!shouldShowCustomerStatistic) {
            return;
        }

        // On a cache hit the text is shown at once. On a miss, a loading text is shown until the
        // request finishes and notifyDataSetChanged rebinds the row, which then hits the cache.
        if (mCustomerStatisticsCache.containsKey(customer.id)) {
            customerStatisticTextView.setText(mCustomerStatisticsCache.get(customer.id));
        } else {
            customerStatisticTextView.setText(LocalizationManager.getString(R.string.loading));
            loadCustomerStatisticAsync(customer);
        }
    }

    private void loadCustomerStatisticAsync(DBCustomer customer) {
        if (customer == null || !customer.isSynced()) {
            return;
        }
        final Integer customerId = customer.id;
        // Many rows for one customer, or rebinds while a request is running, start only one
        // request.
        if (mPendingStatisticsRequests.contains(customerId)) {
            return;
        }
        mPendingStatisticsRequests.add(customer.id);

        boolean isBoardingRelated = isBoardingType();
        // The value 6 is passed to the task and also used as the last value in the statistics
        // text. Boarding requests add a Service filter; other types pass null.
        AppointmentStatisticsGetTask task = new AppointmentStatisticsGetTask(
                customer,
                6,
                getType(),
                isBoardingRelated ? DBProductService.ServiceType.Service : null,
                (task1, success, message, result) -> {
                    // The pending mark is cleared first, so a failed or dropped result leaves no
                    // cache entry and a later bind can request again.
                    mPendingStatisticsRequests.remove(customerId);

                    // Results that arrive after the fragment has lost its view are dropped without
                    // caching.
                    if (getView() == null || !isAdded()) {
                        return;
                    }

                    if (!success || result == null) {
                        return;
                    }

                    String customerStatistic;
                    // A customer with no history is shown the not-available text instead of zero
                    // counts.
                    if (result.isHistoryEmpty()) {
                        customerStatistic = LocalizationManager.getString(R.string.not_available);
                    } else {
                        // The format gets cancelled, no-show and total counts plus the 6 used for
                        // the request.
                        customerStatistic = String.format(
                                LocalizationManager.getString(R.string.appointments_statistic),
                                result.getCancelledAppointments(),
                                result.getNoShowAppointments(),
                                result.getTotalAppointments(),
                                6);
                    }
                    mCustomerStatisticsCache.put(customerId, customerStatistic);
                    if (getCursorAdapter() != null) {
                        getCursorAdapter().notifyDataSetChanged();
                    }
                });
        task.execute();
    }

    /**
     * Filled only by statistics results and never cleared here, so text persists for the
     * fragment's lifetime.
     */
    private final Map<Integer, String> mCustomerStatisticsCache = new HashMap<>();
    private final Set<Integer> mPendingStatisticsRequests = new HashSet<>();
    private boolean mShouldShowStatistics = false;

    private class RequiresApprovalCursorAdapter extends CustomCursorAdapter {

        public RequiresApprovalCursorAdapter(CursorFragment parent, Context context, Cursor cursor) {
            super(parent, context, cursor);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // Even positions get the light background and odd positions the dark one, giving
            // alternating rows.
            if(position % 2 == 0)
                view.setBackgroundColor(getResources().getColor(com.velmeren.isskit.R.color.ic_theme_colored_background_light_color));
            else
                view.setBackgroundColor(getResources().getColor(com.velmeren.isskit.R.color.ic_theme_colored_background_dark_color));

            return view;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // Ids are collected before the new cursor is installed. Moving it to the first row
            // does no harm, because the adapter positions the cursor itself for each row.
            setupSelectedBookingIds(cursor);
            super.changeCursor(cursor);
        }
    }

    private void setupSelectedBookingIds(Cursor cursor) {
        // Non-boarding types skip selection tracking entirely.
        if (!isBoardingType() || cursor == null || cursor.isClosed()) {
            return;
        }

        int bookingIdColumnIndex = cursor.getColumnIndex("_id");
        // Nothing changes when the cursor has no _id column or no rows.
        if (bookingIdColumnIndex < 0 || !cursor.moveToFirst()) {
            return;
        }

        bookingIds.clear();
        do {
            bookingIds.add(cursor.getLong(bookingIdColumnIndex));
        } while (cursor.moveToNext());

        // Drops selections for bookings that have left the list, such as ones already accepted or
        // ended.
        selectedBookingIds.retainAll(bookingIds);

        invalidateSelectAllView();
    }

    /**
     * Returns false when nothing is selected; otherwise it reloads each selected booking, hands it
     * to BookingInfoHelper.onAccept and returns true. The selection itself is not cleared here.
     */
    public boolean onAcceptAll() {
        if (selectedBookingIds.isEmpty()) {
            return false;
        }

        for (final Long selectedBookingId : selectedBookingIds) {
            final DBBooking bookingToAccept = DBBooking.load(DBBooking.class, selectedBookingId);
            BookingInfoHelper.onAccept(bookingToAccept);
        }
        return true;
    }

    /**
     * Implemented by the host to receive the accept press for one booking.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onAcceptApprovalPressed(DBBooking booking);
    }
}
