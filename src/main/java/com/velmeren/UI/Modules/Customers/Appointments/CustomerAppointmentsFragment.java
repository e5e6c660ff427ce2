/*
 * Lists one customer's bookings of a single type in a grid and lets the user open, rebook, print
 * or otherwise act on each one. Rows come from a raw SQL cursor built in getDataCursorWithFilter,
 * which joins booking info, booking and customer tables and appends the SQL fragment of the
 * SectionType chosen in the header; bindView then loads each DBBooking by its _id to fill the row.
 * The list reloads on resume, when the header reports a section, and on the booking-refresh and
 * sync-stop broadcasts. requestRemoteDataIfNeeded asks the sync layer for the appointments of the
 * customer's family members. Row taps and dialog actions are forwarded to the host through
 * EventListener, and are dropped while no listener is attached.
 */
package com.velmeren.UI.Modules.Customers.Appointments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Booking.BaseBookingFragment;
import com.velmeren.UI.Modules.Booking.BookingMoreOptionsDialog;
import com.velmeren.UI.Modules.Booking.BookingMoreOptionsDialogFragment;
import com.velmeren.UI.Modules.Booking.Print.AppointmentDetailsPopup;
import com.velmeren.UI.Modules.Booking.Print.ReservationDetailsDialog;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerDataListBaseFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CustomerAppointmentsFragment extends CustomerDataListBaseFragment implements
        CustomerAppointmentsHeaderFragment.EventListener, BookingMoreOptionsDialogFragment.EventListener {

    /**
     * Only stored and returned by getBooking and setBooking; nothing else in this class reads it.
     */
    private DBBooking mBooking;
    protected GridView mGridView;

    /**
     * Stays null until the header reports a section; while it is null the cursor has no section
     * filter and is ordered by startDate descending.
     */
    private SectionType mSectionType;

    /**
     * Replaced on each showMoreOptions call and kept so that onClickBookingAction can dismiss the
     * dialog that raised the action.
     */
    private BookingMoreOptionsDialog mBookingMoreOptionsDialog;

    /**
     * getListener casts the inherited listener to this type, so a host that does not implement it
     * causes a ClassCastException there.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onAppointmentSelected(DBBooking booking);

        void rebook(DBBooking booking);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public DBBooking getBooking() {
        return mBooking;
    }

    public void setBooking(DBBooking booking) {
        mBooking = booking;
    }


    /**
     * Public so that observeBroadcasts can pass it to BroadcastManager; either broadcast simply
     * re-runs the list query.
     */
    public BroadcastReceiver mAppointmentRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    /**
     * Passes bObserve through for both the base class's broadcasts and this fragment's two
     * broadcast names, so the two sets are always subscribed and unsubscribed together.
     */
    @Override
    protected void observeBroadcasts(boolean bObserve) {
        super.observeBroadcasts(bObserve);
        BroadcastManager.observeBroadcasts(bObserve,
                mAppointmentRefreshReceiver,
                "BOOKING_DATA_DID_REFRESH",
                "SYNC_DID_STOP");
    }

    @Override
    protected int getEmptyViewTextId() {
        return R.string.empty_customer_appointments;
    }

    /**
     * mSwipeRefreshLayout and mListHeaderTextView are inherited fields that are assigned here. The
     * empty view takes the text from getEmptyViewTextId and is shown while the grid has no rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_appointments, container, false);
        mGridView = (GridView) v.findViewById(R.id.appointments_grid);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        mListHeaderTextView = (TextView) v.findViewById(R.id.header_view);
        TextView emptyView = (TextView) v.findViewById(R.id.empty_view);
        emptyView.setText(getEmptyViewText());
        mGridView.setEmptyView(emptyView);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        return v;
    }

    /**
     * No CursorRequest is supplied; this class provides its rows through the getDataCursor
     * override instead.
     */
    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected AdapterView getAdapterView() {
        return mGridView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_appointment_list, parent, false);
    }

    /**
     * The cursor row supplies only the booking _id and the joined customer names; every other
     * value comes from the DBBooking loaded by that id. If no booking loads, the method returns
     * before touching the row, so the row's views keep whatever they showed before.
     */
    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView
                dateTextView = view.findViewById(R.id.date_text_view),
                timeTextView = view.findViewById(R.id.time_text_view),
                customerTextView = view.findViewById(R.id.customer_text_view),
                employeeTextView = view.findViewById(R.id.employee_text_view),
                serviceTextView = view.findViewById(R.id.service_text_view),
                servicePriceView = view.findViewById(R.id.service_price_text_view),
                statusTextView = view.findViewById(R.id.status_text_view),
                statusColorTextView = view.findViewById(R.id.status_color_text_view),
                totalPriceTextView = view.findViewById(R.id.total_price_text_view),
                addonTextView = view.findViewById(R.id.addon_text_view);

        MaterialGlyphView
                bookingStatusMaterialIcon = view.findViewById(R.id.booking_status_icon);

        View moreButton = view.findViewById(R.id.more_button);

        final DBBooking booking = Model.load(DBBooking.class, cursor.getLong(cursor.getColumnIndex("_id")));
        if (booking == null) {
            return;
        }
        String clientFirstName = cursor.getString(cursor.getColumnIndex("firstName"));
        String clientLastName = cursor.getString(cursor.getColumnIndex("lastName"));
        String clientName = NameFormatter.formatMaskedFullName(clientFirstName, clientLastName);

        DBEmployee bookingEmployee = booking.getEmployee();
        DBProductService bookingService = booking.getProductService();

        // With no startDate, both the date and the time read as unknown. Otherwise the same
        // timestamp is formatted twice, with different flag values, once for the date and once for
        // the time.
        String date = booking.startDate != null
                ? LocalizationManager.formatDate(new Date(booking.startDate.getTime()), 524292)
                : LocalizationManager.getString(R.string.app_general_unknown);
        String time = booking.startDate != null
                ? LocalizationManager.formatDate(new Date(booking.startDate.getTime()), 1)
                : LocalizationManager.getString(R.string.app_general_unknown);

        // These defaults remain when the booking has no service: the service name reads unknown,
        // and the price and add-on text stay empty.
        String serviceName = LocalizationManager.getString(R.string.app_general_unknown);
        String servicePrice = "";
        String durationString;

        String description = "";

        if (bookingService != null) {
            // Boarding bookings take their duration from the booking itself. Other bookings look
            // up the employee-service pair for the booking's employee and service, and get an
            // empty duration if no pair exists.
            if (booking.isBoardingType()) {
                // Duration string for boarding is constructed differently
                durationString = booking.getFormattingDuration();
            } else {
                DBEmployeeService employeeService = booking.getEmployeeService(booking.employeeId, bookingService.id);
                durationString = employeeService != null
                        ? employeeService.getDuration()
                        : "";
            }

            servicePrice = booking.price != null
                    ? Money.formatCurrency(booking.price)
                    : "";
            serviceName = bookingService.name;

            // Joins the price and duration only when a duration exists. For example, a formatted
            // price P and a duration D give "P / D", while an empty duration leaves just P.
            if (!TextUtils.isEmpty(durationString)) {
                servicePrice = String.format("%s / %s", servicePrice, durationString);
            }

            description = booking.getAddonsShortDescription();
        }

        // The total comes from getTotalPrice and is shown whether or not the booking has a
        // service.
        String totalPrice = Money.formatCurrency(booking.getTotalPrice());

        DBBooking.BookingStatus bookingStatus = booking.getStatus();
        String bookingStatusString = bookingStatus != null ? bookingStatus.toString() : LocalizationManager.getString(R.string.app_general_unknown);

        // Canceled and NoShow statuses are underlined, drawn in the selected colour and made
        // tappable to show the cancellation reason. A reason R gives "Status / R"; with no reason
        // only the status is shown, and a tap opens the dialog with empty text.
        boolean isCancelledOrNoShowStatus = bookingStatus == DBBooking.BookingStatus.Canceled || bookingStatus == DBBooking.BookingStatus.NoShow;
        if (isCancelledOrNoShowStatus) {
            final String cancellationReason = !TextUtils.isEmpty(booking.cancellationReason) ? booking.cancellationReason : "";
            String headerString = cancellationReason.isEmpty() ? bookingStatus.toString() : String.format("%s / %s", bookingStatus, cancellationReason);
            SpannableString spannableString = new SpannableString(headerString);

            UnderlineSpan underlineSpan = new UnderlineSpan() ;
            spannableString.setSpan(underlineSpan, 0, headerString.length(), 0);

            statusTextView.setText(spannableString);
            statusTextView.setTextColor(getResources().getColor(com.velmeren.isskit.R.color.ic_theme_selected_color));
            statusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ICAlertDialog.notify(LocalizationManager.getString(R.string.booking_cancel_reason), cancellationReason);
                }
            });
        } else {
            statusTextView.setText(bookingStatusString);
            statusTextView.setTextColor(getResources().getColor(com.velmeren.isskit.R.color.ic_theme_default_text_color));
            // The listener is cleared because a row view can be reused for another booking and
            // might still carry the handler set for a cancelled one.
            statusTextView.setOnClickListener(null);
        }

        dateTextView.setText(date);
        timeTextView.setText(time);
        customerTextView.setText(clientName);
        employeeTextView.setText(bookingEmployee != null ? bookingEmployee.fullName : LocalizationManager.getString(R.string.app_general_unknown));
        serviceTextView.setText(serviceName);
        servicePriceView.setText(servicePrice);
        statusColorTextView.setBackgroundColor(booking.getStatusColor());
        totalPriceTextView.setText(totalPrice);

        addonTextView.setText(description);

        // The icon is set only for a known status; otherwise the icon already on the row view is
        // left as it was.
        if (bookingStatus != null) {
            bookingStatusMaterialIcon.setIcon(bookingStatus.getIconId());
        }

        // The handler captures this row's booking, so the options always apply to the row whose
        // button was tapped.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreOptions(booking);
            }
        });
    }

    /**
     * REBOOK and APPOINTMENT_HISTORY are always offered. APPOINTMENT_INFO is offered only while
     * cancelDates is null, the same rule the row tap uses. The dialog reports the chosen action
     * back to this fragment through onClickBookingAction.
     */
    private void showMoreOptions(DBBooking booking) {
        if (booking == null) {
            return;
        }

        List<BaseBookingFragment.BookingAction> actions = new ArrayList<>();
        actions.add(BaseBookingFragment.BookingAction.REBOOK);

        actions.add(BaseBookingFragment.BookingAction.APPOINTMENT_HISTORY);

        if (booking.cancelDates == null) {
            actions.add(BaseBookingFragment.BookingAction.APPOINTMENT_INFO);
        }

        mBookingMoreOptionsDialog = new BookingMoreOptionsDialog();
        mBookingMoreOptionsDialog.show(getChildFragmentManager(), booking, actions, this);
    }

    /**
     * Moves the cursor to the tapped position and reloads that booking by _id. The tap is ignored
     * when there is no listener, the cursor is missing or closed, the booking fails to load, or
     * cancelDates is set.
     */
    private final AdapterView.OnItemClickListener mOnItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EventListener listener = getListener();
            Cursor cursor = getCursor();
            if (listener == null || cursor == null || cursor.isClosed()) {
                return;
            }

            cursor.moveToPosition(position);
            final DBBooking booking = Model.load(DBBooking.class, cursor.getLong(cursor.getColumnIndex("_id")));
            if (booking == null || booking.cancelDates != null) {
                return;
            }

            listener.onAppointmentSelected(booking);
        }
    };

    /**
     * The dialog is dismissed before the listener check, so it closes even when no host listener
     * is attached. Actions that showMoreOptions does not offer are still handled if the dialog
     * reports them.
     */
    @Override
    public void onClickBookingAction(DBBooking booking, BaseBookingFragment.BookingAction action) {
        if (mBookingMoreOptionsDialog != null) {
            mBookingMoreOptionsDialog.dismiss();
        }

        EventListener listener = getListener();
        if (listener == null) {
            return;
        }

        switch (action) {
            case REBOOK:
                listener.rebook(booking);
                break;
            case APPOINTMENT_INFO:
                listener.onAppointmentSelected(booking);
                break;
            case PRINT_RESERVATION:
                ReservationDetailsDialog.printReservationDetails(getParentFragmentManager(), booking);
                break;
            case PRINT_APPOINTMENT_SLIP:
                AppointmentDetailsPopup.printAppointments(getParentFragmentManager(), Collections.singletonList(booking), AppointmentDetailsPopup.Type.Customer);
                break;
            case WAIVER:
                BookingInfoHelper.showWaiverDialog(getParentFragmentManager(), booking, false);
                break;
            case WAIVER_ON_DEMAND:
                BookingInfoHelper.showWaiverDialog(getParentFragmentManager(), booking, true);
                break;
            case APPOINTMENT_HISTORY:
                BookingInfoHelper.showAppointmentHistory(getParentFragmentManager(), booking);
                break;
            case CANCEL:
            case CANCEL_AND_REFUND:
                // Cancelling requires the current user to pass the permission check; otherwise
                // only a warning is shown and the booking is left untouched.
                if (DBEmployee.hasPermissionForCurrentUser(8)) {
                    BookingInfoHelper.onCancelAppointmentDialog(getParentFragmentManager(), booking);
                } else {
                    ICAlertDialog.warning(R.string.check_access_cancel_appointments);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Status changes reported by the options dialog are ignored by this fragment.
     */
    @Override
    public void updateBookingStatus(DBBooking booking, DBBooking.BookingStatus newStatus) {}

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    /**
     * Called by the header fragment, both when its view is created and whenever the user picks
     * another section.
     */
    @Override
    public void onAppointmentStatusSelected(SectionType status) {
        mSectionType = status;
        reloadData();
    }

    /**
     * Prints the same filtered cursor the grid shows, so the printout follows the selected section
     * and its ordering.
     */
    @Override
    public void onPrint() {
        AppointmentDetailsPopup.printAppointments(getParentFragmentManager(), getDataCursorWithFilter(true), AppointmentDetailsPopup.Type.CustomerCompact);
    }

    /**
     * Subclasses can override this to list another booking type; for Boarding,
     * getDataCursorWithFilter returns null unless boarding or daycare services are enabled.
     */
    protected DBBooking.Type getAppointmentType() {
        return DBBooking.Type.Appointment;
    }

    /**
     * The query argument is ignored; the grid always uses the section-filtered cursor.
     */
    @Override
    protected Cursor getDataCursor(String query) {
        return getDataCursorWithFilter(true);
    }

    /**
     * Returns null when there is no customer, or when the type is Boarding and the company has
     * neither boarding nor daycare enabled. The customer join matches on either id or mobileId and
     * skips deleted customers, and getCustomerQuerySelection narrows the rows to this customer.
     * The type condition is then added, followed by the section filter or the default order.
     */
    private Cursor getDataCursorWithFilter(boolean withFilter) {
        DBCustomer customer = getCustomer();
        if (customer == null) {
            return null;
        }

        DBBooking.Type type = getAppointmentType();
        // If company does not have boarding services enabled, we don't need to load boarding orders
        if (type == DBBooking.Type.Boarding && !DBCompany.isBoardingServicesEnabled() && !DBCompany.isDaycareServicesEnabled()) {
            return null;
        }

        String filter = "";
        if (withFilter && mSectionType != null) {
            filter = mSectionType.getFilter();
        }
        String query = "SELECT DBBookingInfo.*, DBBooking.typeId as type, DBCustomer.firstName, DBCustomer.lastName, DBCustomer.fullName FROM DBBookingInfo INNER JOIN DBCustomer ON (DBBookingInfo.customerId == DBCustomer.id OR DBBookingInfo.customerMId == DBCustomer.mobileId) INNER JOIN DBBooking ON DBBookingInfo._id == DBBooking._id WHERE DBCustomer.isDeleted = 0"
                + DBCustomer.getCustomerQuerySelection(customer);

        query += " AND type = " + type.getId();

        // Each SectionType fragment ends with its own ORDER BY, so it has to be appended last and
        // it replaces the default. For example, withFilter false, or no section selected, gives "
        // AND type = N ORDER BY startDate DESC".
        query += !TextUtils.isEmpty(filter) ? filter : " ORDER BY startDate DESC";

        return ActiveAndroid.rawQuery(query, null);
    }

    /**
     * Counts this customer's bookings of this type with no section filter. It returns false when
     * no cursor can be built (no customer, or Boarding is disabled), and the cursor is closed in
     * every other case.
     */
    public boolean isDataSyncRequired() {
        Cursor cursor = getDataCursorWithFilter(false);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() == 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Syncs the window from two years before now to one year after it, for the ids of all synced
     * family members rather than only this customer.
     */
    @Override
    public void requestRemoteDataIfNeeded() {
        if (skipDataRefresh()) return;

        final Date now = new Date();
        final Date fromDate = DateUtil.addYearsToDate(now, -2);
        final Date toDate = DateUtil.addYearsToDate(now, 1);

        final List<Integer> customerIds = getCustomer().getSyncedFamilyMembersIds(false);
        LogManager.log("Requesting appointments for customer ids: %s", customerIds);

        SyncScenario syncAppointmentsInfoScenario = ICSyncScenario.customerAppointmentsRefreshSyncScenario(fromDate, toDate, customerIds);
        startRemoteDataSync(syncAppointmentsInfoScenario);
    }

    /**
     * Each constant carries an id, a title resource that toString localizes, and an SQL fragment
     * that is appended after the type condition. In String.format, '%%s' becomes the literal
     * SQLite '%s', so strftime('%s')*1000 is the current time in milliseconds; the remaining %s
     * receives the NoShow status id.
     */
    public enum SectionType {
        /**
         * Bookings starting after now that are neither cancelled nor no-show, with the soonest
         * first.
         */
        UPCOMING(1,
                R.string.upcoming,
                String.format(" AND DBBookingInfo.startDate > strftime('%%s')*1000 AND DBBookingInfo.cancelDates IS NULL AND DBBookingInfo.statusId<>%s ORDER BY DBBookingInfo.startDate ASC",
                        DBBooking.BookingStatus.NoShow.getId())),
        /**
         * Bookings starting before now, with the same exclusions and the newest first. A booking
         * whose start equals the current millisecond matches neither UPCOMING nor PAST.
         */
        PAST(2,R.string.past,
                String.format(" AND DBBookingInfo.startDate < strftime('%%s')*1000 AND DBBookingInfo.cancelDates IS NULL AND DBBookingInfo.statusId <> %s ORDER BY DBBookingInfo.startDate DESC",
                        DBBooking.BookingStatus.NoShow.getId())),
        /**
         * Matches any booking with cancelDates set, whatever its status.
         */
        CANCELLED(3,R.string.booking_cancelled,
                " AND DBBookingInfo.cancelDates IS NOT NULL ORDER BY DBBookingInfo.startDate DESC"),
        /**
         * Matches on status alone, so a no-show booking that also has cancelDates set appears
         * under both CANCELLED and NO_SHOW.
         */
        NO_SHOW(4,R.string.booking_no_show,
                String.format(" AND DBBookingInfo.statusId=%s ORDER BY DBBookingInfo.startDate DESC",
                        DBBooking.BookingStatus.NoShow.getId()));

        private final int title;
        private final int id;
        private final String filter;

        SectionType(int id, int title, String filter) {
            this.title = title;
            this.id = id;
            this.filter = filter;
        }

        public int getId(){
            return this.id;
        }
        public String getFilter() {
            return this.filter;
        }
        @Override
        public String toString() {
            return LocalizationManager.getString(this.title);
        }
    }
}
