package com.velmeren.UI.Modules.Booking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.activeandroid.query.Select;
import com.alamkanak.weekview.SectionObject;
import com.alamkanak.weekview.WeekViewEvent;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Settings.BookingSettingsFragment;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Base of the booking views (calendar, list, board): the shown date and time range (a day, a
 * week, or a day of resources), the span of dates that range covers, and the loading of the
 * bookings and schedules in it.
 */
public abstract class BookingViewModeFragment extends ICFragment {

    public enum TimeRange {
        Day(1, false, R.string.booking_time_range_day),
        Week(7, false, R.string.booking_time_range_week),
        Resources(1, true, R.string.booking_time_range_resources);

        public final int days;
        // Not final: the local sync server sets it on the range of the bookings it loads.
        public boolean isResourceMode;
        private final int mTitleRes;

        TimeRange(int days, boolean isResourceMode, int titleRes) {
            this.days = days;
            this.isResourceMode = isResourceMode;
            mTitleRes = titleRes;
        }

        /** Day and week; the resources day only when the company has bookable resources. */
        public static List<TimeRange> getAllAvailable() {
            List<TimeRange> ranges = new ArrayList<>();
            ranges.add(Day);
            ranges.add(Week);
            if (!DBBookingResources.getResources(DBBooking.Type.Appointment).isEmpty()) {
                ranges.add(Resources);
            }
            return ranges;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleRes);
        }
    }

    protected Date mDateToShow = DateUtil.now();
    protected TimeRange mTimeRange;
    protected ProgressBar mProgressBar;

    public Date getDateToShow() {
        return mDateToShow;
    }

    public void setDateToShow(Date dateToShow) {
        mDateToShow = dateToShow;
    }

    /** The range shown; Day until one is set. */
    public TimeRange getTimeRange() {
        return mTimeRange == null ? TimeRange.Day : mTimeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        mTimeRange = timeRange;
    }

    public List<TimeRange> getSupportedTimeRanges() {
        return TimeRange.getAllAvailable();
    }

    public void goToDate(Date date) {
        setDateToShow(date);
        invalidateView();
    }

    /** Shows the range before the shown one (a day back, or a week back in week range). */
    public void goDateBack() {
        goToDate(DateUtil.addDaysToDate(getDateToShow(), -getTimeRange().days));
    }

    /** Shows the range after the shown one. */
    public void goDateForward() {
        goToDate(DateUtil.addDaysToDate(getDateToShow(), getTimeRange().days));
    }

    /**
     * The customer's parent's name as HTML for a booking card (escaped, so a name is never read as
     * markup); empty without a parent. The flags are those of DBCustomer.getFullName.
     */
    public static String getParentCustomerIndicator(DBCustomer customer, boolean shouldAddParentFirstName, boolean masked) {
        DBCustomer parent = customer != null ? customer.getParentCustomer() : null;
        if (parent == null) {
            return "";
        }
        return TextUtils.htmlEncode(parent.getFullName(masked, shouldAddParentFirstName));
    }

    /** Midnight of the shown day, or of the first day of its week in week range. */
    public Calendar getStartOfDisplayedTimeRange(Date date) {
        Date start = getTimeRange() == TimeRange.Week ? DateUtil.beginningOfWeek(date) : DateUtil.beginningOfDay(date);
        return DateUtil.getCalendar(start);
    }

    /** The last moment of the last day of the range. */
    public Calendar getEndOfDisplayedTimeRange(Date date) {
        Date start = getStartOfDisplayedTimeRange(date).getTime();
        return DateUtil.getCalendar(DateUtil.endOfDay(DateUtil.addDaysToDate(start, getTimeRange().days - 1)));
    }

    public Date getMinDate() {
        return getStartOfDisplayedTimeRange(getDateToShow()).getTime();
    }

    public Date getMaxDate() {
        return getEndOfDisplayedTimeRange(getDateToShow()).getTime();
    }

    public boolean shouldShowOnlyProvidersWorkingToday() {
        return Settings.getBool(BookingSettingsFragment.BOOKING_SHOW_ONLY_WORKING_EMPLOYEES,
                BookingSettingsFragment.DEFAULT_SHOW_ONLY_WORKING_EMPLOYEES);
    }

    public abstract void reloadData();

    public abstract void invalidateView();

    public abstract void onBookingsChanged(List<DBBooking> bookings);

    public void reloadSections() {
    }

    public void goToHour(Date startTime) {
    }

    public void showNowLineIfToday() {
    }

    public void setDialogOverlayWidth(int dialogOverlayWidth) {
    }

    public void saveScrollState() {
    }

    public void restoreScrollState() {
    }

    protected void onProviderSelected(int employeeId) {
    }

    protected void onCompanyDataDidChanged() {
    }

    protected void onDesignerSettingsDidChanged() {
    }

    protected void onImageDownloaded(int itemId, Bitmap bitmap) {
    }

    /**
     * Sections show their employee's or resource's picture where one is stored; the employee and
     * resource rows carry no picture address, so sections keep their titles.
     */
    protected void startDownloadingImagesForSections(List<SectionObject> sections) {
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);
        BroadcastManager.observeBroadcast(enable, "SERVICE_PROVIDER_SELECTED", mProviderSelectedReceiver);
        BroadcastManager.observeBroadcasts(enable, mCompanyDataReceiver, SyncableEntity.getDataDidChangeEventName(DBCompany.class));
        BroadcastManager.observeBroadcasts(enable, mDesignerSettingsReceiver,
                SyncableEntity.getDataDidChangeEventName(DBReceiptDesignerSettings.class));
    }

    private final BroadcastReceiver mProviderSelectedReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            int sectionId = intent.getIntExtra("SECTION_ID", 0);
            if (getView() != null && SyncableEntity.isValidEntityId(sectionId)) {
                onProviderSelected(sectionId);
            }
        }
    };

    private final BroadcastReceiver mCompanyDataReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            onCompanyDataDidChanged();
        }
    };

    private final BroadcastReceiver mDesignerSettingsReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            onDesignerSettingsDidChanged();
        }
    };

    /**
     * Loads the bookings of a range in the background, with the employees' working time in it as
     * schedule events (none in resource mode); a lunch break splits a schedule in two. A cancelled
     * task does not call back.
     */
    public static class LoadBookingsTask {
        private final DBBooking.LoadBookingsParams mParams;
        private final Callback<LoadBookingsTask> mCallback;
        private volatile boolean mIsCancelled;
        private List<DBBooking> mBookings = new ArrayList<>();
        private List<WeekViewEvent> mSchedules = new ArrayList<>();

        public LoadBookingsTask(DBBooking.LoadBookingsParams params, Callback<LoadBookingsTask> callback) {
            mParams = params;
            mCallback = callback;
        }

        public void execute() {
            ThreadsHelper.runOnBackground(() -> {
                List<DBBooking> bookings = DBBooking.bookingsInRange(mParams);
                List<WeekViewEvent> schedules = mParams.timeRange != null && mParams.timeRange.isResourceMode
                        ? new ArrayList<>() : loadSchedules(mParams.minDate, mParams.maxDate);
                if (mIsCancelled) return;
                ThreadsHelper.runOnUiThread(() -> {
                    if (mIsCancelled) return;
                    mBookings = bookings;
                    mSchedules = schedules;
                    if (mCallback != null) {
                        mCallback.onSuccess(this);
                    }
                });
            });
        }

        public void cancel() {
            mIsCancelled = true;
        }

        public List<DBBooking> getBookings() {
            return mBookings;
        }

        public List<? extends WeekViewEvent> getSchedules() {
            return mSchedules;
        }

        static List<WeekViewEvent> loadSchedules(Date minDate, Date maxDate) {
            List<WeekViewEvent> events = new ArrayList<>();
            if (minDate == null || maxDate == null) return events;
            List<DBEmployeeSchedule> schedules = new Select().from(DBEmployeeSchedule.class)
                    .where("isDeleted = 0")
                    .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                    .and("start < ?", maxDate.getTime())
                    .and("end > ?", minDate.getTime())
                    .execute();
            for (DBEmployeeSchedule schedule : schedules) {
                if (schedule.employeeId == null || schedule.start == null || schedule.end == null) continue;
                boolean hasLunch = schedule.startLunch != null && schedule.endLunch != null;
                events.add(scheduleEvent(schedule, schedule.start, hasLunch ? schedule.startLunch : schedule.end));
                if (hasLunch) {
                    events.add(scheduleEvent(schedule, schedule.endLunch, schedule.end));
                }
            }
            return events;
        }

        private static WeekViewEvent scheduleEvent(DBEmployeeSchedule schedule, Date start, Date end) {
            WeekViewEvent event = new WeekViewEvent(schedule);
            event.setId(schedule.getId() == null ? 0 : schedule.getId());
            event.setSectionId(schedule.employeeId);
            event.setStartTime(DateUtil.getCalendar(start));
            event.setEndTime(DateUtil.getCalendar(end));
            return event;
        }
    }
}
