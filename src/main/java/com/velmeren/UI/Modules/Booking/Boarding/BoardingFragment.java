/*
 * Builds the timeline rows from boarding resources. When the view asks for a date range, it loads
 * boarding bookings in the background and adds an event for each new one with a start, end and
 * resource. A tap loads the booking by event id and opens one info popup at a time. A double tap
 * on free space builds a boarding booking for that row and time and hands it to the base class
 * form. Any booking change reloads both rows and events.
 */
package com.velmeren.UI.Modules.Booking.Boarding;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alamkanak.weekview.SectionObject;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.BaseBookingFragment;
import com.velmeren.UI.Modules.Booking.BookingCalendarFragment;
import com.velmeren.UI.Modules.Booking.BookingInfoPopup;
import com.velmeren.UI.Modules.Booking.BookingViewModeFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The Boarding module: the kennels (boarding resources) as rows of a timeline, the boardings and
 * daycares as bars along it. A double tap on a free spot books that kennel from that hour; a tap
 * on a bar opens the booking.
 */
public class BoardingFragment extends BaseBookingFragment
        implements WeekView.EventClickListener, BoardingView.EmptyViewDoubleTapListener {

    private BoardingView mBoardingView;
    private View mProgressBar;
    private BookingViewModeFragment.LoadBookingsTask mLoadTask;
    private BookingInfoPopup mInfoPopup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Once inflated, the view is returned as is, so views, listeners and the form container's
        // child fragment are set up only the first time.
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_boarding, container, false);
        mBoardingView = view.findViewById(R.id.boarding_view);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mBookingFormContainer = view.findViewById(R.id.booking_form_container);
        mAddFAB = view.findViewById(R.id.add_booking_fab);

        mBoardingView.setEventClickListener(this);
        mBoardingView.setEmptyViewDoubleTapListener(this);
        mBoardingView.setEventsLoader(this::loadBoardings);
        // Places the shared navigation fragment in the container; showBookingEditingFormWithType
        // pushes forms into it.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.booking_form_container, getBookingFormNavFragment())
                .commit();
        // Rows are set before any events are loaded, since each event is placed by its section id.
        reloadSections();
        return view;
    }

    private void reloadSections() {
        List<SectionObject> sections = new ArrayList<>();
        // One row per boarding resource, with the resource id as section id and its name as label,
        // in the order returned.
        for (DBBookingResources resource : DBBookingResources.getResources(DBBooking.Type.Boarding)) {
            sections.add(new SectionObject(resource.id, resource.name));
        }
        mBoardingView.setSections(sections);
    }

    private void loadBoardings(Date from, Date to) {
        // A newer range cancels the earlier load before starting its own.
        if (mLoadTask != null) {
            mLoadTask.cancel();
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mLoadTask = new BookingViewModeFragment.LoadBookingsTask(
                new DBBooking.LoadBookingsParams(DBBooking.Type.Boarding, from, to, BookingViewModeFragment.TimeRange.Resources),
                new Callback<BookingViewModeFragment.LoadBookingsTask>() {
                    @Override
                    public void onSuccess(BookingViewModeFragment.LoadBookingsTask task) {
                        if (mBoardingView == null) return;
                        mProgressBar.setVisibility(View.GONE);
                        List<WeekViewEvent> events = new ArrayList<>();
                        for (DBBooking booking : task.getBookings()) {
                            // A bar needs both ends and a row, so bookings missing any of these
                            // are skipped.
                            if (booking.startDate == null || booking.endDate == null || booking.bookingResourceId == null) continue;
                            // Events already on the timeline are skipped, so loading an
                            // overlapping range does not draw a booking twice.
                            if (mBoardingView.findEvent(booking.getEventId()) != null) continue;
                            events.add(createEvent(booking));
                        }
                        mBoardingView.showEvents(events);
                    }
                });
        mLoadTask.execute();
    }

    static WeekViewEvent createEvent(DBBooking booking) {
        WeekViewEvent event = new WeekViewEvent(booking);
        // The event id is the booking's event id; onEventClick loads the booking by this id.
        event.setId(booking.getEventId());
        event.setSectionId(booking.bookingResourceId);
        event.setName(booking.toString());
        event.setStartTime(DateUtil.getCalendar(booking.startDate));
        event.setEndTime(DateUtil.getCalendar(booking.endDate));
        event.setBodyColor(booking.getBodyColor());
        event.setBorderColor(booking.getBorderColor());
        event.setLeftTabColor(booking.getLeftTabColor());
        event.setFrameColor(booking.getStatusColor());
        // A null status becomes 0.
        event.setBookingStatusId(booking.statusId == null ? 0 : booking.statusId);
        return event;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the load is cancelled; the view kept in the base field is reused on the next
        // onCreateView.
        if (mLoadTask != null) {
            mLoadTask.cancel();
        }
    }

    @Override
    protected BookingType[] getAllBookingTypes() {
        return BookingType.getAllForBoarding();
    }

    @Override
    protected DBBooking.Type getDefaultTypeForNewBooking() {
        return DBBooking.Type.Boarding;
    }

    @Override
    protected Module.Type getModuleType() {
        return Module.Type.BOARDING;
    }

    @Override
    protected void receiveChangedBookingData(long id) {
        // The id is ignored; any change reloads every row and event.
        reloadData();
    }

    @Override
    protected void reloadData() {
        if (mBoardingView == null) return;
        // Rows are rebuilt first so new or removed resources show before events are invalidated.
        reloadSections();
        mBoardingView.invalidateData();
    }

    @Override
    protected void invalidateView() {
    }

    @Override
    protected void closeInfoPopup() {
        if (mInfoPopup != null) {
            mInfoPopup.dismiss();
        }
    }

    // region Timeline

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        // The booking is loaded from the event id set in createEvent; a null result is ignored by
        // onBookingPressed.
        onBookingPressed(SyncableEntity.load(DBBooking.class, event.getId()));
    }

    @Override
    public void onEventDoubleClick(WeekViewEvent event, RectF eventRect) {
        onEventClick(event, eventRect);
    }

    @Override
    public void onEmptyViewDoubleTap(int sectionId, Calendar date) {
        onEmptySpaceDoubleTap(sectionId, date);
    }

    // endregion

    // region BookingCalendarFragment.EventListener

    @Override
    public void onBookingPressed(DBBooking booking) {
        // Nothing opens for a missing booking, while a popup is already open, or when future
        // appointment details may not be seen.
        if (booking == null || mInfoPopup != null || !DBBooking.allowToSeeFutureAppointmentDetails(booking)) return;
        mInfoPopup = new BookingInfoPopup();
        mInfoPopup.setBooking(booking);
        mInfoPopup.setEventListener(createInfoPopupListener(booking));
        // Clearing the field on dismiss lets the next tap open a popup again.
        mInfoPopup.setDismissListener(dialog -> mInfoPopup = null);
        mInfoPopup.show(getChildFragmentManager(), "BookingInfo");
    }

    /** Boardings move only through their form. */
    @Override
    public boolean isBookingAllowedToDrag(DBBooking booking) {
        return false;
    }

    @Override
    public void onEmployeeHeaderPressed(BookingCalendarFragment fragment, DBEmployee employee) {
    }

    /** Books the kennel of the row from the tapped hour. */
    @Override
    public void onEmptySpaceDoubleTap(int sectionId, Calendar time) {
        // The booking takes the row's resource and the tapped time as its start. Because startDate
        // is set, adjustStartDate is skipped and the time stays as tapped.
        DBBooking booking = new DBBooking(DBBooking.Type.Boarding);
        booking.setHeader(new com.velmeren.DB.Models.DBBookingHeader());
        booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        booking.setResource(SyncableEntity.findById(DBBookingResources.class, sectionId));
        booking.startDate = DateUtil.toSqlDate(time.getTime());
        onNewBookingTypeSelected(BookingType.BOARDING, booking);
    }

    @Override
    public void onDataLoaded(boolean hasEvents) {
    }

    @Override
    public void onTotalBookedPercentageCalculated(int bookedPercentage) {
    }

    // endregion
}
