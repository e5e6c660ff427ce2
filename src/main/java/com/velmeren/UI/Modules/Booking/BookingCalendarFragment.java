/*
 * Shows appointment bookings in a time grid with one column section per employee or booking
 * resource, plus a boarding strip, and lets staff open, preview, hover over and drag bookings to a
 * new time or section. A full load starts in invalidateView, which sets the grid's date bounds and
 * calls reloadData. LoadBookingsTask then fetches bookings and schedules, and three chained steps
 * on a single-thread executor build display flags and events before applyPrepareDataToUi hands
 * them to the grid and reloadSections rebuilds the section headers with LoadSectionsTask. Smaller
 * changes go through onBookingsChanged, which rebinds events in place. A shared request counter
 * makes every step drop the results of a load that a newer one has replaced. ICEventAdapter and
 * EventViewHolder draw each booking according to the receipt designer settings.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.activeandroid.query.Select;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.SectionObject;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHoliday;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBReceiptDesignerSettings.ReceiptDesignerType;
import com.velmeren.DB.Models.DBReceiptDesignerSettings.ReceiptFieldType;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.CustomIconHelper;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.Helpers.ViewHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.UI.Modules.Booking.Boarding.BoardingView;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.FA6GlyphView;
import com.velmeren.UI.Shared.Controls.IconLabelView;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;


import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Takes the grid's click, double tap, section header and drop callbacks, and the boarding view's
 * empty-space double tap, and turns them into calls on the host's EventListener or into changes to
 * the booking.
 */
@SuppressWarnings("deprecation")
public class BookingCalendarFragment extends BookingViewModeFragment
        implements WeekView.EventClickListener,
        WeekView.EmptyViewDoubleTapListener,
        WeekView.SectionHeaderClickListener,
        WeekView.EventDropListener,
        BoardingView.EmptyViewDoubleTapListener {

    /**
     * Sentinel stored in mLastHoveredEventId while the pointer is not over any event; findEventAt
     * returning null maps to this value.
     */
    private static final long NO_EVENT_ID = -1L;

    public static final int NO_RESOURCE = 0;

    private WeekView mWeekView;
    private BoardingView mBoardingView;

    private ViewGroup mEmployeeNavLayout;
    private IconLabelView mPrevEmployeeNavView;
    private IconLabelView mNextEmployeeNavView;

    /**
     * Kept so that each reloadSections call can cancel the previous section load and onDestroyView
     * can cancel the last one; a cancelled AsyncTask does not reach onPostExecute, so its sections
     * are never applied.
     */
    private LoadSectionsTask mLoadSectionsTask;
    /**
     * Holds the one bookings load in flight. reloadData and the boarding view loader both store
     * their task here and cancel whatever is already stored, so a load started from one path
     * cancels a load started from the other.
     */
    private BookingViewModeFragment.LoadBookingsTask mReloadBookingsTask;

    /**
     * Base visible hour range of the grid; invalidateWorkingHours only ever widens it to fit
     * events, and never narrows it below these values.
     */
    private float mMinHour = 0;
    private float mMaxHour = 24;
    /**
     * Slot length in minutes and the number of divider lines per slot; both reach the grid only in
     * invalidateView.
     */
    private int mTimeSlotTime = 30;
    private int mTimeSlotDividers = 1;

    /**
     * Mobile ids of bookings announced as newly created; bindEvent gives these a green border
     * while they are under 10 seconds old and not checked in.
     */
    private List<Long> mNewestMIds = new ArrayList<>();
    /**
     * Id of the booking whose preview is on screen. reloadData leaves this booking out and keeps
     * the preview event instead, and onBookingsChanged removes the event with this id while it is
     * set.
     */
    private Long mOriginalPreviewBookingId;
    /**
     * Per-event display flags keyed by event id. bindEvent and adjustWeekEvents read it and run
     * their own queries for each booking when it is null; applyPrepareDataToUi and
     * onBookingsChanged set it to null.
     */
    private Map<Long, BookingDisplayData> mBookingDisplayCache;
    /**
     * Lazily created single-thread executor for the data preparation steps. reloadData shuts down
     * the old one before each new load, so queued steps of an older load are dropped. It is
     * volatile because steps read it from the worker thread.
     */
    private volatile ExecutorService mPrepareDataExecutor;
    /**
     * Raised by one on each reloadData. Every preparation step and the UI apply compare it with
     * the id saved in their context and stop on a mismatch, so only the newest load reaches the
     * grid. It is volatile because the worker thread reads it.
     */
    private volatile long mReloadDataRequestId = 0;

    /**
     * Casts the base listener to this fragment's interface; a listener of another type makes the
     * cast throw ClassCastException, and null passes through.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Clears the grid when a different range is set and recomputes holiday flags for the new
     * number of days. Sections are reloaded only when a view exists and either no range was set
     * before or resource mode flips, because sections switch between employees and resources.
     */
    @Override
    public void setTimeRange(TimeRange timeRange) {
        boolean reloadSections = (getView() != null) && (mTimeRange == null || mTimeRange.isResourceMode != timeRange.isResourceMode);
        // Compares by identity, so setting the same range again keeps the current events instead
        // of blanking the grid.
        boolean scheduleOrEventsChanged = (mTimeRange != timeRange);
        mTimeRange = timeRange;
        if (mWeekView != null && scheduleOrEventsChanged) {
            clearWeekViewItemsForPendingReload();
        }
        if (mWeekView != null) {
            mWeekView.setHolidayFlags(DBCompanyHoliday.getHolidayFlagsForRange(mDateToShow, mTimeRange.days));
        }
        if (reloadSections) {
            reloadSections();
        }
    }

    public Long getOriginalPreviewBookingId() {
        return mOriginalPreviewBookingId;
    }

    public void setOriginalPreviewBookingId(Long id) {
        mOriginalPreviewBookingId = id;
    }

    public void resetOriginalPreviewBookingId() {
        mOriginalPreviewBookingId = null;
    }

    /**
     * Uses onBookingsChanged, which strips the preview event. Passing the original booking rebinds
     * it at its stored time; when the id is null or the booking no longer exists, only the preview
     * is removed.
     */
    public void removePreviewFor(Long originalId) {
        if (mWeekView == null) return;

        if (originalId == null) {
            onBookingsChanged(Collections.emptyList());
        } else {
            DBBooking booking = SyncableEntity.load(DBBooking.class, originalId);
            if (booking != null) {
                onBookingsChanged(Collections.singletonList(booking));
            } else {
                onBookingsChanged(Collections.emptyList());
            }
        }
    }

    /**
     * Drops every pending highlight so that green borders do not carry over to a newly shown date.
     */
    public void resetNewBookingId() {
        if (mNewestMIds != null) {
            mNewestMIds.clear();
        }
    }

    /**
     * Valid only while the view exists: mWeekView is null before onCreateView and after
     * onDestroyView, and then this call throws a NullPointerException.
     */
    @Override
    public Date getMinDate() {
        return mWeekView.getMinDate().getTime();
    }

    @Override
    public Date getMaxDate() {
        return mWeekView.getMaxDate().getTime();
    }

    /**
     * Clears the grid only when the day changes, because a time change within the same day keeps
     * the same data. Sections are reloaded here only when the provider list depends on who works
     * that day; otherwise the next data load reloads them.
     */
    @Override
    public void setDateToShow(Date dateToShow) {
        resetNewBookingId();

        boolean scheduleOrEventsChanged = (mDateToShow == null || !DateUtil.isOnTheSameDay(mDateToShow, dateToShow));
        mDateToShow = dateToShow;
        if (mWeekView != null && scheduleOrEventsChanged) {
            clearWeekViewItemsForPendingReload();
        }
        if (mWeekView != null) {
            mWeekView.setHolidayFlags(DBCompanyHoliday.getHolidayFlagsForRange(dateToShow, getTimeRange().days));
        }
        // The provider list can change from day to day in this mode, so it has to be rebuilt for
        // the new date.
        if (shouldShowOnlyProvidersWorkingToday()) {
            reloadSections();
        }
        if (mBoardingView != null) {
            mBoardingView.setStartDate(dateToShow);
        }
    }

    /**
     * Only stores the range; it takes effect at the next invalidateWorkingHours, which runs from
     * invalidateView, applyPrepareDataToUi and onBookingsChanged.
     */
    public void setMinMaxHour(float minHour, float maxHour) {
        mMinHour = minHour;
        mMaxHour = maxHour;
    }

    /**
     * Null falls back to 30 minute slots with 1 divider; the values reach the grid at the next
     * invalidateView.
     */
    public void setTimeSlotSettings(Integer timeSlotTime, Integer timeSlotDividers) {
        mTimeSlotTime = (timeSlotTime == null) ? 30 : timeSlotTime;
        mTimeSlotDividers = (timeSlotDividers == null) ? 1 : timeSlotDividers;
    }

    /**
     * Maps percent linearly between the minimum and maximum slot heights: with a minimum of 40 px
     * and a maximum of 140 px, 50 gives (140 - 40) / 100 * 50 + 40 = 90 px. Values outside 0 to
     * 100 extrapolate past the limits. It returns early when the fragment is detached, because
     * getResources would throw.
     */
    public void setGridScale(int percent) {
        if (!isAdded()) return;
        Resources resources = getResources();
        float min = resources.getDimension(R.dimen.booking_min_timeslot_heght);
        float max = resources.getDimension(R.dimen.booking_max_timeslot_heght);
        int timeSlotHeight = (int)((max - min) / 100 * percent + min);
        mWeekView.setTimeSlotHeight(timeSlotHeight);
    }

    /**
     * Same linear mapping for column width: percent 0 gives the minimum width dimension and
     * percent 100 the maximum.
     */
    public void setGridScaleHorizontal(int percent) {
        if (!isAdded()) return;
        Resources resources = getResources();
        float min = resources.getDimension(R.dimen.booking_min_column_width);
        float max = resources.getDimension(R.dimen.booking_max_column_width);
        int columnWidth = (int)((max - min) / 100 * percent + min);
        mWeekView.setColumnWidth(columnWidth);
    }

    /**
     * Percent 0 gives gray 230 on each channel and percent 100 gives black. For 50, 230 -
     * 230*50/100 = 115, so the color is 0xFF737373. Integer division rounds the subtracted part
     * down: 33 gives 230 - 75 = 155.
     */
    public void setGridDarkness(int percent) {
        int colorComponentStart = 230;
        int colorValue = colorComponentStart - (colorComponentStart*percent/100);
        // Repeats the same value in red, green and blue over a fully opaque alpha.
        int color = 0xFF000000 | (colorValue << 16) | (colorValue << 8) | colorValue;
        mWeekView.setTimeSlotSeparatorColor(color);
    }

    public void setNowLineThickness(int thickness) {
        mWeekView.setNowLineThickness(thickness);
    }

    /**
     * Registers or unregisters this fragment's three receivers together with the base class
     * receivers; a call with false must follow a call with true.
     */
    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);
        BroadcastManager.observeBroadcasts(enable, mNewAppointmentCreatedReceiver, "NEW_APPOINTMENT_CREATED");
        BroadcastManager.observeBroadcasts(enable, mEnableTooltipDidChangeReceiver, "ENABLE_TOOLTIP");
        BroadcastManager.observeBroadcasts(enable, mConversationsChangedReceiver,
                "CONVERSATION_DID_SYNC", "CONVERSATION_UPDATED");
    }

    /**
     * Any conversation sync or update recounts the unread badges of every event on the grid.
     */
    private final BroadcastReceiver mConversationsChangedReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            invalidateUnreadMessages();
        }
    };

    /**
     * Re-runs the hover setup so that toggling the tooltip setting attaches or removes the hover
     * listener at once.
     */
    public BroadcastReceiver mEnableTooltipDidChangeReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            setupWeekViewHover();
        }
    };

    /**
     * Records the new booking's mobile id so that bindEvent highlights it, then schedules a rebind
     * 10 seconds later.
     */
    public BroadcastReceiver mNewAppointmentCreatedReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            long bookingMobileId = intent.getLongExtra("APPOINTMENT_MID", 0);
            // The extra defaults to 0 when absent, and an id that SyncableEntity does not accept
            // ends the handler before anything is recorded.
            if (!SyncableEntity.isValidEntityId(bookingMobileId)) return;

            if (mNewestMIds == null) {
                mNewestMIds = new ArrayList<>();
            }
            // The id is added before the booking lookup, so a booking bound through reloadData is
            // highlighted even when the lookup below finds nothing.
            mNewestMIds.add(bookingMobileId);

            DBBooking booking = SyncableEntity.findByMobileId(DBBooking.class, bookingMobileId);
            // Boarding bookings are not drawn in this grid, so they get no delayed rebind.
            if (booking == null || booking.isBoardingType()) return;

            // Keep the new booking highlighted for a while, then redraw it normally
            new Handler().postDelayed(() -> {
                // After 10 seconds the booking's age check in bindEvent fails, so this rebind
                // draws the normal border; the id is then removed from the list.
                onBookingsChanged(Collections.singletonList(booking));
                if (mNewestMIds != null) {
                    mNewestMIds.remove(booking.mobileId);
                }
            }, 10000);
        }
    };

    /**
     * Each unread count needs a database query, so the counts are set on the grid's own event
     * objects on a background thread, and the grid is redrawn on the UI thread only if it still
     * exists.
     */
    private void invalidateUnreadMessages() {
        if (mWeekView == null) return;

        final List<WeekViewEvent> events = mWeekView.getEvents();
        // The list was read on the UI thread; the background loop changes the event objects but
        // not the list.
        ThreadsHelper.runOnBackground(() -> {
            for (WeekViewEvent event : events) {
                Object eventData = event.getData();
                if (eventData instanceof DBBooking) {
                    final DBBooking booking = (DBBooking) eventData;
                    int unreadMessagesCount = DBConversation.getUnreadMessagesCount(booking.getCustomer());
                    event.setUnreadMessagesCount(unreadMessagesCount);
                }
            }
            ThreadsHelper.runOnUiThread(() -> {
                if (mWeekView != null) {
                    mWeekView.invalidate();
                }
            });
        });
    }

    /**
     * Section ids are employee ids in employee mode, so this scrolls the grid to that provider's
     * column.
     */
    @Override
    protected void onProviderSelected(int employeeId) {
        mWeekView.scrollToSection(employeeId);
    }

    @Override
    protected void onCompanyDataDidChanged() {
        setupAdapter();
    }

    /**
     * Reloads the adapter's field list and flags, then makes the grid rebuild its event views,
     * because createView decides which field views exist when a view is built.
     */
    @Override
    protected void onDesignerSettingsDidChanged() {
        if (mEventAdapter != null) {
            mEventAdapter.reloadSettings();
        }
        if (mWeekView == null) return;

        mWeekView.invalidateEventViews();
        mWeekView.invalidate();
    }

    /**
     * itemId matches a section id, so the downloaded picture goes to that section header. The view
     * is read once into a local, so a destroy between the null check and the use does not matter.
     */
    @Override
    protected void onImageDownloaded(int itemId, Bitmap bitmap) {
        WeekView weekView = mWeekView;
        if (weekView == null) return;

        SectionObject sectionObject = weekView.getSectionById(itemId);
        if (sectionObject != null) {
            sectionObject.setBitmap(bitmap);
            weekView.invalidate();
        }
    }

    /**
     * Wires the grid and the boarding view, applies the stored scale and darkness settings, and
     * returns the layout. getView is still null while this runs, so setTimeRange does not reload
     * sections here; the first load starts from onViewCreated.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_calendar, container, false);
        mWeekView = view.findViewById(R.id.week_view);
        mBoardingView = view.findViewById(R.id.boarding_view);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mEmployeeNavLayout = view.findViewById(R.id.employee_nav_layout);
        mPrevEmployeeNavView = view.findViewById(R.id.prev_nav_view);
        mNextEmployeeNavView = view.findViewById(R.id.next_nav_vew);
        TextView employeeNameTextView = view.findViewById(R.id.employee_name_text_view);

        final TimeRange currentTimeRange = getTimeRange();
        // Falls back to the day range when none has been set before the view is built.
        setTimeRange((currentTimeRange != null) ? currentTimeRange : TimeRange.Day);

        mWeekView.setShowNowLine(true);
        mWeekView.setHolidayFlags(DBCompanyHoliday.getHolidayFlagsForRange(mDateToShow, getTimeRange().days));
        mWeekView.setEmptyViewDoubleTapListener(this);
        mWeekView.setOnEventClickListener(this);
        mWeekView.setSectionHeaderClickListener(this);
        mWeekView.setEventDropListener(this);
        mWeekView.setDateTimeInterpreter(mDateTimeInterpreter);
        setupWeekViewHover();
        invalidateWorkingHours();
        setupAdapter();

        // Opens the provider picker with every sales person and the currently stored
        // single-employee filter preselected.
        employeeNameTextView.setOnClickListener((v) -> {
            showEmployeeSelectionDialog(
                    getActivity(),
                    DBEmployee.getSalesPersons(),
                    Settings.getEntity("BOOKING_SHOW_EMPLOYEE", DBEmployee.class));
        });

        mBoardingView.setEmptyViewDoubleTapListener(this);
        mBoardingView.setEventClickListener(this);
        // The boarding view asks for bookings of its own date range; the result becomes events for
        // that view and then the sections are rebuilt. This path uses the same task field as
        // reloadData.
        mBoardingView.setEventsLoader(new BoardingView.EventsLoader() {
            @Override
            public void requestedDataLoad(final Date fromDate, final Date toDate) {
                if (mReloadBookingsTask != null) {
                    mReloadBookingsTask.cancel();
                }
                mProgressBar.setVisibility(View.VISIBLE);

                Callback<LoadBookingsTask> callback = new Callback<LoadBookingsTask>() {
                    @Override
                    public void onSuccess(LoadBookingsTask data) {
                        mProgressBar.setVisibility(View.GONE);

                        if (data == null) return;

                        List<DBBooking> bookings = data.getBookings();

                        List<WeekViewEvent> events = new ArrayList<>();
                        for (DBBooking booking : bookings) {
                            WeekViewEvent event = createEvent(booking);
                            events.add(event);
                        }
                        mBoardingView.showEvents(events);
                        reloadSections();
                    }
                };

                mReloadBookingsTask = new LoadBookingsTask(new DBBooking.LoadBookingsParams(
                        DBBooking.Type.Appointment, fromDate, toDate, getTimeRange()), callback);
                mReloadBookingsTask.execute();
            }
        });

        int gridScale = Settings.getInt("BOOKING_CALENDAR_GRID_SCALE", 50);
        setGridScale(gridScale);

        int gridScaleHorizontal = Settings.getInt("BOOKING_CALENDAR_GRID_SCALE_HORIZONTAL", 50);
        setGridScaleHorizontal(gridScaleHorizontal);

        int gridDarkness = Settings.getInt("BOOKING_CALENDAR_GRID_DARKNESS", 0);
        setGridDarkness(gridDarkness);

        int nowLineThickness = Settings.getInt("BOOKING_CALENDAR_NOWLINE_THICKNESS", 1);
        setNowLineThickness(nowLineThickness);
        return view;
    }

    // region Hover
    private long mLastHoveredEventId = NO_EVENT_ID;
    /**
     * Popup for the hovered event; it is dismissed and set back to null before another one is
     * shown.
     */
    private PopupWindow mHoverPopup;

    /**
     * Hover tooltips are attached only when the tooltip setting is on and a hover-capable pointing
     * device is connected; otherwise any listener is removed. The listener returns true, so it
     * consumes every hover event on the grid.
     */
    private void setupWeekViewHover() {
        boolean isTooltipEnabled = Settings.getBool("ENABLE_TOOLTIP");
        boolean hasPointingDevice = DeviceManager.isHoverCapableDeviceConnected(getContext());

        if (isTooltipEnabled && hasPointingDevice) {
            mWeekView.setOnHoverListener((v, event) -> {
                WeekViewEvent hoveredEvent = findEventAt(event.getX(), event.getY());
                long currentEventId = hoveredEvent != null ? hoveredEvent.getId() : NO_EVENT_ID;

                boolean isEventExist = currentEventId != NO_EVENT_ID;

                // Moving onto a different event replaces the popup, moving onto empty space hides
                // it, and moving within the same event leaves it untouched, so the popup is not
                // rebuilt on each pointer move.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                    case MotionEvent.ACTION_HOVER_MOVE:
                        if (isEventExist && currentEventId != mLastHoveredEventId) {
                            // hideHoverPopup also resets mLastHoveredEventId, so the new id must
                            // be stored after the popup is shown, not before it is hidden.
                            hideHoverPopup();
                            showHoverPopup(hoveredEvent, (int) event.getRawX(), (int) event.getRawY());
                            mLastHoveredEventId = currentEventId;
                        } else if (!isEventExist && mLastHoveredEventId != NO_EVENT_ID) {
                            hideHoverPopup();
                            mLastHoveredEventId = NO_EVENT_ID;
                        }
                        break;

                    case MotionEvent.ACTION_HOVER_EXIT:
                        hideHoverPopup();
                        mLastHoveredEventId = NO_EVENT_ID;
                        break;
                }
                return true;
            });
        } else {
            mWeekView.setOnHoverListener(null);
        }
    }

    /**
     * Hit-tests the grid's event rectangles in the grid's own coordinates; the bounds are strict,
     * so a point exactly on an edge counts as outside.
     */
    private WeekViewEvent findEventAt(float x, float y) {
        List<WeekView.EventRect> eventRects = mWeekView.getEventRects();
        if (eventRects == null) return null;

        // Walks the list from its end, so where rectangles overlap the one later in the list wins.
        for (int i = eventRects.size() - 1; i >= 0; i--) {
            WeekView.EventRect eventRect = eventRects.get(i);
            if (eventRect != null && eventRect.rectF != null) {
                if (x > eventRect.rectF.left && x < eventRect.rectF.right &&
                        y > eventRect.rectF.top && y < eventRect.rectF.bottom) {
                    return eventRect.originalEvent;
                }
            }
        }
        return null;
    }

    /**
     * Resets the hovered id even when no popup is showing, which lets the next hover over any
     * event open a popup.
     */
    private void hideHoverPopup() {
        if (mHoverPopup != null && mHoverPopup.isShowing()) {
            mHoverPopup.dismiss();
            mHoverPopup = null;
        }
        mLastHoveredEventId = NO_EVENT_ID;
    }

    /**
     * Builds the popup from the same adapter view the grid uses for an event, then appends total,
     * booking type and booked-by lines. It returns without a popup when the adapter, the booking,
     * the view holder or its fields container is missing.
     */
    private void showHoverPopup(WeekViewEvent event, int x, int y) {
        if (mEventAdapter == null) return;

        View popupContentView = mEventAdapter.createView();
        mEventAdapter.bindView(popupContentView, event);
        EventViewHolder vh = (EventViewHolder) popupContentView.getTag();
        DBBooking booking = (DBBooking) event.getData();

        // The event view is already built and bound at this point; an early return here simply
        // discards it.
        if (booking == null || vh == null || vh.fieldsContainer == null) return;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View extraFieldsView = inflater.inflate(R.layout.hover_popup_extra_fields, vh.fieldsContainer, false);

        TextView totalTextView = extraFieldsView.findViewById(R.id.booking_total_text_view);
        TextView typeTextView = extraFieldsView.findViewById(R.id.booking_type_text_view);
        TextView bookedByTextView = extraFieldsView.findViewById(R.id.booked_by_text_view);

        // lastTextColor is 0 until the holder has applied a color, and in that case the inflated
        // lines keep their layout color.
        if (vh.lastTextColor != 0) {
            totalTextView.setTextColor(vh.lastTextColor);
            typeTextView.setTextColor(vh.lastTextColor);
            bookedByTextView.setTextColor(vh.lastTextColor);
        }

        DBBookingRetentionType retentionType = booking.getRetentionType();
        // A booking without a retention type shows an empty type name.
        String bookingType = retentionType != null ? retentionType.bookingTypeName : "";

        DBEmployee employee = booking.getSalesPerson();

        totalTextView.setText(String.format("%s: %s", LocalizationManager.getString(R.string.order_total),
                Money.formatCurrency(booking.getTotalPrice())));

        typeTextView.setText(String.format("%s: %s", LocalizationManager.getString(R.string.app_general_type), bookingType));

        // The booked-by line is filled only when the sales person has a full name; otherwise it
        // keeps whatever text the layout gives it.
        if (employee != null && employee.fullName != null) {
            String dateTimeString = LocalizationManager.formatDate(booking.creationDate, 131092);
            bookedByTextView.setText(String.format("%s: %s", LocalizationManager.getString(R.string.booked_by),
                    String.format("%s %s", employee.fullName, dateTimeString)));
        }

        vh.fieldsContainer.addView(extraFieldsView);

        // Set max width and height for the popup
        int maxWidthInDp = 260;
        int maxHeightInDp = 300;

        // Convert dp to pixels
        int maxWidthInPx = ViewHelper.dpToPx(maxWidthInDp);
        int maxHeightInPx = ViewHelper.dpToPx(maxHeightInDp);

        // AT_MOST caps the measured size at 260 by 300 dp; smaller content keeps its own smaller
        // size, and the popup gets exactly the measured size.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidthInPx, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeightInPx, View.MeasureSpec.AT_MOST);
        popupContentView.measure(widthMeasureSpec, heightMeasureSpec);

        int popupWidth = popupContentView.getMeasuredWidth();
        int popupHeight = popupContentView.getMeasuredHeight();

        // A non-focusable popup leaves input focus on the grid, and the transparent background
        // drawable lets the popup receive touches outside its bounds.
        mHoverPopup = new PopupWindow(popupContentView, popupWidth, popupHeight, false);
        mHoverPopup.setElevation(20.0f);
        mHoverPopup.setOutsideTouchable(true);
        mHoverPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int xOffset = 20;
        int yOffset = 20;

        // With NO_GRAVITY the coordinates are screen positions, so the raw pointer position is
        // offset 20 px right and down.
        mHoverPopup.showAtLocation(mWeekView, Gravity.NO_GRAVITY, x + xOffset, y + yOffset);
    }
    // endregion


    private DateTimeInterpreter mDateTimeInterpreter = new DateTimeInterpreter() {
        // Formats day headers as the weekday, day and month, upper-cased, and hour labels in
        // 12-hour form such as "09:30 AM", both in the default locale. A formatting failure gives
        // an empty label.
        private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        private SimpleDateFormat mTimeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

        @Override
        public String interpretDate(Calendar date) {
            try {
                return mDateFormat.format(date.getTime()).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        // Uses today's date with only hour and minute replaced, since only the time of day is
        // printed.
        @Override
        public String interpretTime(int hour, int minutes) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minutes);
            try {
                return mTimeFormat.format(calendar.getTime());
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    };

    /**
     * Created once and reused for every view the fragment builds; setupAdapter attaches it again
     * to each new grid instance.
     */
    private ICEventAdapter mEventAdapter;

    /**
     * Must run after mWeekView is assigned; it does nothing while the view is absent.
     */
    private void setupAdapter() {
        if (mWeekView == null) return;

        if (mEventAdapter == null) {
            mEventAdapter = new ICEventAdapter(getActivity(), false, R.layout.view_booking_event);
        }
        mEventAdapter.setWeekView(mWeekView);
        mWeekView.setEventAdapter(mEventAdapter);
    }

    /**
     * The first full load starts here because getView is non-null from this point on, which
     * invalidateView requires.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();

        // The scroll to the current time runs 500 ms later on the main looper and does nothing if
        // the view was destroyed in between.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showNowLineIfToday();
            }
        }, 500);
    }

    /**
     * Scrolls only when the displayed date is today; for any other date the grid keeps its
     * position.
     */
    @Override
    public void showNowLineIfToday() {
        if (mWeekView == null) return;
        if (DateUtil.isOnTheSameDay(getDateToShow(), DateUtil.now())) {
            mWeekView.goToCurrentTime();
        }
    }

    /**
     * The grid counts hours from its first shown hour: with the grid starting at 8 and a booking
     * at 10:15, this scrolls by 2.
     */
    @Override
    public void goToHour(Date startTime) {
        if (mWeekView == null) return;

        int hourStart = DateUtil.getCalendar(startTime).get(Calendar.HOUR_OF_DAY);
        // Minutes are dropped, so the scroll lands on the start of the booking's hour.
        mWeekView.goToHour(hourStart - mWeekView.getStartHour());
    }

    @Override
    public void setDialogOverlayWidth(int dialogOverlayWidth) {
        if (mWeekView == null) return;

        mWeekView.setDialogOverlayWidth(dialogOverlayWidth);
    }

    /**
     * Starts a full load for the grid's current date bounds. Its callback hands bookings and
     * schedules to the preparation chain, which ends in applyPrepareDataToUi. Any earlier bookings
     * load is cancelled, and the request id marks every later step as belonging to this load.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void reloadData() {
        if (mWeekView == null) return;

        if (mReloadBookingsTask != null) {
            mReloadBookingsTask.cancel();
        }

        // Increments before use, so each load gets a new id and any step still running for an
        // older load sees the mismatch.
        long requestId = ++mReloadDataRequestId;

        // While a preview is active, the preview event is looked up by the preview status id,
        // which it uses as its event id, before the grid's events are replaced, so that it
        // survives the reload.
        final Long originalPreviewBookingId = getOriginalPreviewBookingId();
        WeekViewEvent finalPreviewEvent = null;
        if (originalPreviewBookingId != null) {
            finalPreviewEvent = mWeekView.getEventById(DBBooking.BookingStatus.AppointmentPreview.getId());
        }

        mProgressBar.setVisibility(View.VISIBLE);

        long startTime = System.currentTimeMillis();

        WeekViewEvent previewEvent = finalPreviewEvent;
        Callback<LoadBookingsTask> callback = new Callback<LoadBookingsTask>() {
            @Override
            public void onSuccess(LoadBookingsTask data) {
                long endTime = System.currentTimeMillis();
                System.out.println("~~~ LoadBookingsTask: " + (endTime - startTime) + " ms");

                // A null result ends this load without touching the grid.
                if (data == null) return;

                // A newer reloadData has started since this one, so its results are dropped.
                if (requestId != mReloadDataRequestId) return;

                List<DBBooking> bookings = data.getBookings();
                List<? extends WeekViewEvent> schedules = data.getSchedules();

                PrepareDataContext ctx = new PrepareDataContext(requestId, bookings, schedules, getListener(), originalPreviewBookingId, previewEvent);

                // shutdownNow drops queued steps of the previous load and interrupts a running
                // one; clearing the field makes getPrepareDataExecutor build a new executor.
                ExecutorService prev = mPrepareDataExecutor;
                if (prev != null) {
                    System.out.println("~~~ shutting down previous executor");
                    prev.shutdownNow();
                    mPrepareDataExecutor = null;
                }

                ExecutorService executor = getPrepareDataExecutor();
                if (executor != null) {
                    // Each step submits the next one to the executor instead of running everything
                    // at once, so a shutdown between steps drops the rest of the chain, and each
                    // step checks the request id again.
                    executor.execute(() -> BookingCalendarFragment.this.buildCacheStep(ctx));
                }
            }
        };

        // The range comes from the min and max dates set on the grid in invalidateView.
        mReloadBookingsTask = new LoadBookingsTask(new DBBooking.LoadBookingsParams(
                DBBooking.Type.Appointment, mWeekView.getMinDate().getTime(),  mWeekView.getMaxDate().getTime(), getTimeRange()), callback);
        mReloadBookingsTask.execute();
    }

    /**
     * Carries one load's input from the UI thread and its intermediate results across the
     * preparation steps. Only the single executor thread writes cache and events, and the UI
     * thread reads them after the hand-off through runOnUiThread.
     */
    private static class PrepareDataContext {
        final long requestId;
        final List<DBBooking> bookings;
        final List<? extends WeekViewEvent> schedules;
        final EventListener listener;
        final Long originalPreviewBookingId;
        final WeekViewEvent finalPreviewEvent;

        /**
         * Filled in order by buildCacheStep and addEventsFromBookingsStep; both are still null if
         * the chain stops early.
         */
        Map<Long, BookingDisplayData> cache;
        List<WeekViewEvent> events;

        PrepareDataContext(long requestId, List<DBBooking> bookings, List<? extends WeekViewEvent> schedules,
                           EventListener listener, Long originalPreviewBookingId, WeekViewEvent finalPreviewEvent) {
            this.requestId = requestId;
            this.bookings = bookings;
            this.schedules = schedules;
            this.listener = listener;
            this.originalPreviewBookingId = originalPreviewBookingId;
            this.finalPreviewEvent = finalPreviewEvent;
        }
    }

    /**
     * Builds the per-booking display flags, the slowest database part of the chain; the request id
     * is checked both before and after so a replaced load does no further work.
     */
    private void buildCacheStep(PrepareDataContext ctx) {
        if (ctx.requestId != mReloadDataRequestId) return;

        ctx.cache = buildBookingDisplayCache(ctx.bookings);
        if (ctx.requestId != mReloadDataRequestId) return;

        ExecutorService executor = getPrepareDataExecutor();
        if (executor != null) {
            executor.execute(() -> BookingCalendarFragment.this.addEventsFromBookingsStep(ctx));
        }
    }

    /**
     * Builds one event per booking, with the preview event first when there is one. createEvent
     * runs bindEvent on the worker thread here, including its unread count query.
     */
    private void addEventsFromBookingsStep(PrepareDataContext ctx) {
        if (ctx.requestId != mReloadDataRequestId) return;

        List<WeekViewEvent> events = new ArrayList<>();
        if (ctx.finalPreviewEvent != null) {
            events.add(ctx.finalPreviewEvent);
        }

        for (DBBooking booking : ctx.bookings) {
            // The original booking of an active preview is left out, so the preview event stands
            // in for it and the booking is not drawn twice.
            if (Objects.equals(booking.getId(), ctx.originalPreviewBookingId)) continue;

            WeekViewEvent event = createEvent(booking);
            events.add(event);
        }
        ctx.events = events;

        if (ctx.requestId != mReloadDataRequestId) return;

        ExecutorService executor = getPrepareDataExecutor();
        if (executor != null) {
            executor.execute(() -> BookingCalendarFragment.this.detectBoardingOverlapStep(ctx));
        }
    }

    /**
     * Sets the boarding icon flag on every event that carries a DBBooking, schedule events
     * included, reading from the cache built in the first step.
     */
    private void detectBoardingOverlapStep(PrepareDataContext ctx) {
        if (ctx.requestId != mReloadDataRequestId) return;

        List<WeekViewEvent> dataList = new ArrayList<>(ctx.events);
        if (ctx.schedules != null) {
            dataList.addAll(ctx.schedules);
        }
        for (WeekViewEvent event : dataList) {
            Object object = event.getData();
            if (object instanceof DBBooking) {
                DBBooking booking = (DBBooking) object;
                boolean showBoardingIcon;
                // The cache from the first step is normally present; without it each booking's
                // overlap is queried on its own.
                if (ctx.cache != null) {
                    BookingDisplayData cached = ctx.cache.get(booking.getEventId());
                    showBoardingIcon = (cached != null && cached.showBoardingIcon);
                } else {
                    DBCustomer customer = booking.getCustomer();
                    showBoardingIcon = DBBooking.boardingOverlappingSelection(booking, customer);
                }
                event.setShowBoardingIcon(showBoardingIcon);
            }
        }

        if (ctx.requestId != mReloadDataRequestId) return;

        ThreadsHelper.runOnUiThread(() -> applyPrepareDataToUi(ctx));
    }

    /**
     * Runs on the UI thread. It drops stale or orphaned results, installs events and schedules,
     * reports to the listener whether there are any events, widens the hour range and rebuilds
     * sections.
     */
    private void applyPrepareDataToUi(PrepareDataContext ctx) {
        if (ctx.requestId != mReloadDataRequestId) return;

        // The view may have been destroyed while the chain ran; then nothing is applied.
        View view = getView();
        if (view == null) return;

        if (mWeekView == null) return;

        mBookingDisplayCache = null;

        mProgressBar.setVisibility(View.GONE);
        mWeekView.setEvents(ctx.events);
        mWeekView.setSchedules(ctx.schedules);

        if (ctx.listener != null) {
            ctx.listener.onDataLoaded(!ctx.events.isEmpty());
        }

        // Must follow setEvents and setSchedules, because both this and reloadSections read the
        // events and schedules that the grid now holds.
        invalidateWorkingHours();

        reloadSections();
    }

    /**
     * Double-checked creation: the lock keeps two threads from each building a new executor at
     * once, and an executor that was shut down is replaced by a new one.
     */
    private ExecutorService getPrepareDataExecutor() {
        ExecutorService s = mPrepareDataExecutor;
        if (s == null || s.isShutdown()) {
            synchronized (this) {
                s = mPrepareDataExecutor;
                if (s == null || s.isShutdown()) {
                    mPrepareDataExecutor = Executors.newSingleThreadExecutor();
                    s = mPrepareDataExecutor;
                }
            }
        }
        return s;
    }

    /**
     * Precomputes, for each booking, whether the customer has expiring date fields at the
     * booking's start and whether a boarding booking overlaps it, keyed by event id. An empty list
     * returns an empty map before any query runs.
     */
    private Map<Long, BookingDisplayData> buildBookingDisplayCache(List<DBBooking> bookings) {
        Map<Long, BookingDisplayData> cache = new HashMap<>();
        if (bookings.isEmpty()) return cache;

        // Sub-contacts are checked against the sub-contact form's visible date fields and other
        // customers against the customer form's, so both lists are loaded once up front.
        List<DBFormFieldSettings> customerFormDateFields = DBFormFieldSettings.getVisibleCustomerFields(DBFormFieldSettings.CUSTOMER_FORM, DBFormFieldSettings.INPUT_TYPE_DATE);
        List<DBFormFieldSettings> subContactFormDateFields = DBFormFieldSettings.getVisibleCustomerFields(DBFormFieldSettings.SUB_CONTACT_FORM, DBFormFieldSettings.INPUT_TYPE_DATE);

        // Single batch lookup of boarding overlaps over the full bookings range
        long dayStart = Long.MAX_VALUE;
        // Bookings without a start or end date do not widen the range.
        long dayEnd = Long.MIN_VALUE;
        for (DBBooking booking : bookings) {
            if (booking.startDate == null || booking.endDate == null) continue;
            dayStart = Math.min(dayStart, booking.startDate.getTime());
            dayEnd = Math.max(dayEnd, booking.endDate.getTime());
        }
        // The range is widened to whole days: bookings from Monday 10:00 to Wednesday 15:00 give
        // Monday 00:00 to the end of Wednesday, covered by one overlap query instead of one per
        // booking.
        dayStart = DateUtil.beginningOfDay(new Date(dayStart)).getTime();
        dayEnd = DateUtil.endOfDay(new Date(dayEnd)).getTime();
        Set<Long> boardingOverlappingIds = DBBooking.getBoardingOverlappingBookingIds(dayStart, dayEnd);

        for (DBBooking booking : bookings) {
            DBCustomer customer = booking.getCustomer();

            // Requires both a customer and a start date; otherwise the alert flag is false.
            boolean customerHasExpiredAlert = customer != null
                    && booking.startDate != null
                    && customer.hasExpiringDates(booking.startDate,
                    customer.hasParent() ? subContactFormDateFields : customerFormDateFields);

            Long bookingId = booking.getId();
            boolean showBoardingIcon = bookingId != null && boardingOverlappingIds.contains(bookingId);

            cache.put(booking.getEventId(), new BookingDisplayData(customerHasExpiredAlert, showBoardingIcon));
        }
        return cache;
    }

    /**
     * Recomputes boarding icon flags off the UI thread, then runs the action on the UI thread. The
     * list is copied before the loop, but the flags are set on the same event objects the caller
     * holds.
     */
    private void adjustWeekEvents(List<WeekViewEvent>events, List<? extends WeekViewEvent> schedules, Runnable acton) {
        ThreadsHelper.runOnBackground(() -> {
            List<WeekViewEvent> data = new ArrayList<>(events);
            if (schedules != null) {
                data.addAll(schedules);
            }
            for (WeekViewEvent event : data) {
                Object object = event.getData();
                if (object instanceof DBBooking) {
                    DBBooking booking = (DBBooking) object;
                    Map<Long, BookingDisplayData> displayCache = mBookingDisplayCache;
                    boolean showBoardingIcon;
                    if (displayCache != null) {
                        BookingDisplayData cached = displayCache.get(booking.getEventId());
                        showBoardingIcon = cached != null && cached.showBoardingIcon;
                    } else {
                        DBCustomer customer = booking.getCustomer();
                        showBoardingIcon = DBBooking.boardingOverlappingSelection(booking, customer);
                    }

                    event.setShowBoardingIcon(showBoardingIcon);
                }
            }
            ThreadsHelper.runOnUiThread(acton);
        });
    }

    // region Cached display data

    private static class BookingDisplayData {
        /**
         * Immutable pair of flags for one booking, built in buildBookingDisplayCache.
         */
        final boolean customerHasExpiredAlert;
        final boolean showBoardingIcon;

        BookingDisplayData(boolean customerHasExpiredAlert, boolean showBoardingIcon) {
            this.customerHasExpiredAlert = customerHasExpiredAlert;
            this.showBoardingIcon = showBoardingIcon;
        }
    }

    // endregion

    private void invalidateWorkingHours() {
        // Widens the stored hour range so that every event and schedule is visible, then hands it
        // to the grid. Starts use the hour only, so 7:45 counts as 7. With a base range of 9 to 18
        // and an event from 7:45 to 19:30, the grid shows 7 to 20.
        float minHour = mMinHour;
        float maxHour = mMaxHour;

        List<WeekViewEvent> events = new ArrayList<>();
        events.addAll(mWeekView.getEvents());
        events.addAll(mWeekView.getScheduleEvents());

        for (WeekViewEvent event : events) {
            // Only the hour of day is read, so an event that ends on a later day is measured by
            // its end hour on that day.
            float eventStartAsFloat = event.getStartTime().get(Calendar.HOUR_OF_DAY);
            float eventEndAsFloat = event.getEndTime().get(Calendar.HOUR_OF_DAY);

            if (event.getEndTime().get(Calendar.MINUTE) != 0) {
                // Add 1 hour to make sure that the event is fully visible,
                // for example, if the appointment ends at 9:30 PM, we need to set the end of the working day 10:00 PM.
                eventEndAsFloat += 1;
            }
            minHour = Math.min(minHour, eventStartAsFloat);
            // The end is capped at 24, so an event ending at 23:30, rounded up to 24, still fits.
            maxHour = Math.min(24, Math.max(maxHour, eventEndAsFloat));
        }

        mWeekView.setHoursToShow(minHour, maxHour);
    }

    @Override
    public void reloadSections() {
        if (mWeekView == null) return;

        // Per-employee percentages use a single day's schedule, so they are turned on only when
        // exactly one day is visible.
        boolean showEmployeeBookedPercentage = (mWeekView.getNumberOfVisibleDays() == 1);

        List<WeekViewEvent> scheduleEvents = mWeekView.getScheduleEvents();
        List<WeekViewEvent> bookingEvents = mWeekView.getEvents();

        if (mLoadSectionsTask != null) {
            mLoadSectionsTask.cancel(true);
        }

        Callback<LoadSectionsTask> callback = new Callback<LoadSectionsTask>() {
            @Override
            public void onSuccess(LoadSectionsTask data) {
                if (data == null) return;

                List<SectionObject> sections = data.getSections();
                int bookedPercentage = data.getTotalBookedPercentage();
                // Headers are set first and images are applied later through onImageDownloaded,
                // which looks up the section by id.
                startDownloadingImagesForSections(sections);
                mWeekView.setSections(sections);
                mWeekView.invalidate();
                if (getListener() != null) {
                    getListener().onTotalBookedPercentageCalculated(bookedPercentage);
                }
                setupEmployeeNavLayout();
            }
        };
        mLoadSectionsTask = new LoadSectionsTask(callback, scheduleEvents, bookingEvents);

        Date dateToShow = getDateToShow();
        Date startDate = getStartOfDisplayedTimeRange(dateToShow).getTime();
        Date endDate = getEndOfDisplayedTimeRange(dateToShow).getTime();

        Calendar minDate = mWeekView.getMinDate();
        // The grid's first shown day is the date used for the booked percentages; without a min
        // date no percentages are computed.
        Date minTime = (minDate != null) ? minDate.getTime() : null ;

        LoadSectionsTask.LoadSectionsParams loadSectionsParams = new LoadSectionsTask.LoadSectionsParams(
                startDate, endDate, getTimeRange(), minTime, showEmployeeBookedPercentage, shouldShowOnlyProvidersWorkingToday());
        mLoadSectionsTask.execute(loadSectionsParams);
    }

    /**
     * Shows previous and next buttons when the calendar is filtered to one employee. With
     * providers A, B and C and B shown, the buttons lead to A and C; with A shown, only next
     * appears; when the stored employee is not in the list, both buttons are hidden.
     */
    private void setupEmployeeNavLayout() {
        final DBEmployee employeeToShow = Settings.getEntity("BOOKING_SHOW_EMPLOYEE", DBEmployee.class);
        mEmployeeNavLayout.setVisibility((employeeToShow == null) ? View.GONE : View.VISIBLE);
        if (employeeToShow == null) return;

        final List<DBEmployee> employees = DBEmployee.getSalesPersonsForCurrentUser();
        if (employees.isEmpty()) return;

        // Employees are matched by id, so a stored copy of an employee still finds its place in
        // the freshly loaded list.
        int currentIndex = -1;
        for (int idx = 0; idx < employees.size(); idx++) {
            if (Objects.equals(employees.get(idx).id, employeeToShow.id)) {
                currentIndex = idx;
                break;
            }
        }

        // The previous button needs an index above 0 and the next button needs a found index
        // before the last one.
        boolean showPrevEmployee = currentIndex > 0;
        boolean showNextEmployee = currentIndex != -1 && currentIndex < employees.size() - 1;

        mPrevEmployeeNavView.setVisibility(showPrevEmployee ? View.VISIBLE : View.GONE);
        mNextEmployeeNavView.setVisibility(showNextEmployee ? View.VISIBLE : View.GONE);

        if (currentIndex == -1) return;

        if (showPrevEmployee) {
            final DBEmployee prevEmployee = employees.get(currentIndex - 1);
            mPrevEmployeeNavView.setText(prevEmployee.getFullName());
            mPrevEmployeeNavView.setOnClickListener((v) -> {
                // Storing the filter and reloading makes the section task read the new employee
                // from settings.
                Settings.putEntity("BOOKING_SHOW_EMPLOYEE", prevEmployee);
                reloadData();
            });
        }

        if (showNextEmployee) {
            final DBEmployee nextEmployee = employees.get(currentIndex + 1);
            mNextEmployeeNavView.setText(nextEmployee.getFullName());
            mNextEmployeeNavView.setOnClickListener((v) -> {
                Settings.putEntity("BOOKING_SHOW_EMPLOYEE", nextEmployee);
                reloadData();
            });
        }
    }

    /**
     * Lists employees by name with the stored one marked; choosing a row stores that employee as
     * the filter and reloads. Null or empty input shows nothing.
     */
    public void showEmployeeSelectionDialog(Context context, List<DBEmployee> employees, DBEmployee selectedEmployee) {
        if (employees == null || employees.isEmpty()) return;

        final String[] employeeNames = new String[employees.size()];
        // Stays -1 when the selected employee is not in the list, so no row is marked.
        int selectedIndex = -1;
        for (int i = 0; i < employees.size(); i++) {
            employeeNames[i] = employees.get(i).getFullName();
            if (selectedEmployee != null && selectedEmployee.getId().equals(employees.get(i).getId())) {
                selectedIndex = i;
            }
        }
        final int finalSelectedIndex = selectedIndex;
        final EmployeeAdapter adapter = new EmployeeAdapter(context, employees, finalSelectedIndex);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setAdapter(adapter, (dialog, which) -> {
                    dialog.dismiss();
                    // which is the row position, and it matches the index in employees because the
                    // adapter is built from that same list.
                    Settings.putEntity("BOOKING_SHOW_EMPLOYEE", employees.get(which));
                    reloadData();
                })
                .create();

        alertDialog.show();
        // The size is set after show(), once the dialog has a window; the width is 30 percent of
        // the screen and the height follows the content.
        Window window = alertDialog.getWindow();
        if(window != null) {
            // 30% of the screen width, and the content's height.
            window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.3), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Clears the view references and stops the bookings load, the sections task and the
     * preparation executor, so no pending work touches the destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWeekView = null;
        mProgressBar = null;
        if (mReloadBookingsTask != null) {
            mReloadBookingsTask.cancel();
        }
        if (mLoadSectionsTask != null) {
            mLoadSectionsTask.cancel(true);
        }
        mLoadSectionsTask = null;
        ExecutorService executor = mPrepareDataExecutor;
        if (executor != null) {
            executor.shutdownNow();
            mPrepareDataExecutor = null;
        }
    }

    /**
     * Resets the grid for the current date and range and then starts a full load. It does nothing
     * without a view, because every step needs the grid.
     */
    @Override
    public void invalidateView() {
        if (getView() == null) return;

        mWeekView.stopScrolling();
        clearWeekViewItemsForPendingReload();
        // Both bounds are cleared before the new ones are set, so the grid never holds one new
        // bound next to one from the old range.
        mWeekView.setMinDate(null);
        mWeekView.setMaxDate(null);

        Date dateToShow = getDateToShow();
        mWeekView.setMinDate(getStartOfDisplayedTimeRange(dateToShow));
        mWeekView.setMaxDate(getEndOfDisplayedTimeRange(dateToShow));
        mWeekView.setTimeSlotInterval(mTimeSlotTime);
        mWeekView.setTimeSlotDividers(mTimeSlotDividers);
        invalidateWorkingHours();

        mWeekView.setNumberOfVisibleDays(getTimeRange().days);
        reloadData();
    }

    /**
     * Empties events and schedules so that the old date's bookings are not shown while the new
     * load runs.
     */
    private void clearWeekViewItemsForPendingReload() {
        if (mWeekView == null) return;

        mWeekView.setEvents(Collections.emptyList());
        mWeekView.setSchedules(Collections.emptyList());
    }

    /**
     * Scroller offsets saved by saveScrollState and used again by restoreScrollState.
     */
    private int currX;
    private int currY;

    /**
     * Stops any fling first so that the saved offsets are final rather than taken in mid-motion.
     */
    @Override
    public void saveScrollState() {
        mWeekView.stopScrolling();
        currX = mWeekView.getScroller().getCurrX();
        currY = mWeekView.getScroller().getCurrY();
    }

    @Override
    public void restoreScrollState() {
        // startScroll from 0,0 by the saved offsets with a duration of 0 jumps straight to the
        // saved position.
        mWeekView.getScroller().startScroll(0, 0, currX, currY, 0);
    }

    /**
     * The event asks the listener at drag time whether the booking may move, using the event's
     * current data so that a later rebind is taken into account; with no listener it cannot be
     * dragged.
     */
    private WeekViewEvent createEvent(final DBBooking booking) {
        WeekViewEvent event = new WeekViewEvent(booking) {
            @Override
            public boolean isDraggable() {
                Object data = getData();
                DBBooking currentBooking = (data instanceof DBBooking) ? (DBBooking) data : booking;
                // Falls back to the booking captured at creation if the data is no longer a
                // DBBooking.
                return getListener() != null && getListener().isBookingAllowedToDrag(currentBooking);
            }
        };
        bindEvent(event, booking);
        return event;
    }

    /**
     * Reloads the booking from the database by the event id, so the listener gets the stored state
     * rather than the event's copy; the result may be null.
     */
    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        DBBooking booking = SyncableEntity.load(DBBooking.class, event.getId());
        notifyListenerBookingPressed(booking);
    }

    /**
     * With tooltips enabled, a double click shows the hover popup at the event's top-left corner,
     * turned into screen coordinates by adding the grid's own position on screen.
     */
    @Override
    public void onEventDoubleClick(WeekViewEvent event, RectF eventRect) {
        boolean isTooltipEnabled = Settings.getBool("ENABLE_TOOLTIP");
        if (!isTooltipEnabled) {
            return;
        }

        hideHoverPopup();

        int[] location = new int[2];
        mWeekView.getLocationOnScreen(location);

        int hoverX = location[0] + (int)eventRect.left;
        int hoverY = location[1] + (int)eventRect.top;
        showHoverPopup(event, hoverX, hoverY);
    }

    private void notifyListenerBookingPressed(DBBooking booking) {
        if (getListener() != null) {
            getListener().onBookingPressed(booking);
        }
    }

    private void notifyListenerEmployeeHeaderClicked(DBEmployee employee) {
        if (getListener() != null) {
            getListener().onEmployeeHeaderPressed(this, employee);
        }
    }

    /**
     * groupId is the section id under the tap, which is an employee or a resource depending on the
     * mode.
     */
    @Override
    public void onEmptyViewDoubleTap(int groupId, Calendar time) {
        if (getListener() != null) {
            getListener().onEmptySpaceDoubleTap(groupId, time);
        }
    }

    /**
     * Header clicks act only in the single-day range and when more than one section is shown; the
     * employee is loaded by the section id.
     */
    @Override
    public void onSectionHeaderClicked(int employeeID) {
        if (mTimeRange != TimeRange.Day || mWeekView.getSections().size() <= 1) return;

        DBEmployee employee = new Select().from(DBEmployee.class).where("id = ?", employeeID).executeSingle();
        if (employee == null) return;

        notifyListenerEmployeeHeaderClicked(employee);
    }

    /**
     * Moves a dropped booking to the new section and start time, keeping its length and the gaps
     * to its linked first or last part. The changes are made in memory at once, but they are saved
     * only after a confirmation, a permission check by pincode and, when validation fails, a
     * warning the user accepts.
     */
    @Override
    public void onEventDrop(WeekViewEvent event, int newSectionId, Calendar newStartDate) {
        long id = event.getId();
        DBBooking booking = DBBooking.findByField(DBBooking.class, "_id", id);
        // Undated, unknown and boarding bookings cannot be moved; the invalidate redraws the event
        // at its old place.
        if (booking == null || booking.startDate == null || booking.endDate == null) {
            mWeekView.postInvalidate();
            return;
        }

        if (booking.isBoardingType()) {
            mWeekView.postInvalidate();
            return;
        }
        // Removed from its cache before the fields change.
        booking.removeFromCache();

        DBEmployee newEmployee = booking.getEmployee();
        DBBookingResources newResource = booking.getResource();
        // The target section id means a resource in resource mode and an employee otherwise; an
        // unknown id aborts the move.
        if (getTimeRange().isResourceMode) {
            newResource = DBBookingResources.findById(DBBookingResources.class, newSectionId);
            if (newResource == null) {
                mWeekView.postInvalidate();
                return;
            }
            booking.setResource(newResource);
        } else {
            newEmployee = DBEmployee.findById(DBEmployee.class, newSectionId);
            if (newEmployee == null) {
                mWeekView.postInvalidate();
                return;
            }
            booking.setEmployee(newEmployee);
        }

        // The model's date fields take java.sql.Date. The end keeps the booking's duration: a 45
        // minute booking dropped at 13:00 ends at 13:45.
        java.sql.Date newStartTime = new java.sql.Date(newStartDate.getTimeInMillis());
        java.sql.Date newEndTime = new java.sql.Date(newStartDate.getTimeInMillis() + booking.getDurationTime());

        // For a split booking these are its linked parts; a booking may itself be the first or the
        // last part.
        DBBooking firstPart = booking.getFirstPart();
        DBBooking lastPart = booking.getLastPart();

        // When the dragged booking is not the first part, the first part moves with it and keeps
        // the same gap before it. With the first part 9:00 to 10:00 and the dragged part at 10:30,
        // a drop at 13:00 puts the first part at 11:30 to 12:30.
        if (!booking.equals(firstPart)) {
            // Update time interval for firstPart
            firstPart.removeFromCache();
            // The moved part follows the booking to the same employee and resource.
            firstPart.setEmployee(newEmployee);
            firstPart.setResource(newResource);

            // breakTime uses the dragged booking's old start, which is why booking.setTimeInterval
            // runs only after this block.
            long processTime = firstPart.getDurationTime();
            long breakTime = booking.startDate.getTime() - firstPart.endDate.getTime();

            long finishEndTime = newStartTime.getTime() - breakTime;
            long finishStartTime = finishEndTime - processTime;

            firstPart.setTimeInterval(new java.sql.Date(finishStartTime), new java.sql.Date(finishEndTime));


        } else if (lastPart != null && !booking.equals(lastPart)) {
            // Update time interval for lastPart
            lastPart.removeFromCache();
            lastPart.setEmployee(newEmployee);
            lastPart.setResource(newResource);

            // Here the dragged booking is the first part, so the gap is measured from its old end.
            // With the booking 9:00 to 10:00 and the last part 10:30 to 11:00, a drop at 13:00
            // puts the last part at 14:30 to 15:00.
            long breakTime = lastPart.startDate.getTime() - firstPart.endDate.getTime();
            long finishTime = lastPart.getDurationTime();

            long finishStartTime = newEndTime.getTime() + breakTime;
            long finishEndTime = finishStartTime + finishTime;

            lastPart.setTimeInterval(new java.sql.Date(finishStartTime), new java.sql.Date(finishEndTime));
        }
        // Set last, because both part calculations above read the booking's old dates.
        booking.setTimeInterval(newStartTime, newEndTime);

        // Saves the booking and the one linked part that moved, links a check-in to the updated
        // appointment, starts the upload, and redraws the moved events and the section headers.
        Runnable completion = new Runnable() {
            @Override
            public void run() {
                booking.markAsUpdated();
                booking.saveWithRelations();

                List<DBBooking> updatedBookings = new ArrayList<>();
                updatedBookings.add(booking);
                // Mirrors the branch taken above, so only the part whose interval changed is
                // saved.
                if (!booking.equals(firstPart)) {
                    firstPart.markAsUpdated();
                    firstPart.saveWithRelations();
                    updatedBookings.add(firstPart);
                } else if (lastPart != null && !booking.equals(lastPart)) {
                    lastPart.markAsUpdated();
                    lastPart.saveWithRelations();
                    updatedBookings.add(lastPart);
                }

                // A walk-in check-in tied to this appointment is pointed at the updated booking
                // and saved too.
                DBWalkInCustomer checkIn = DBWalkInCustomer.findWithAppointment(booking);
                if (checkIn != null) {
                    checkIn.setAppointment(booking);
                    checkIn.markAsUpdated();
                    checkIn.saveAndNotifyChanges();
                }

                WalkInAndBookingSyncManager.uploadBookingChanges();

                onBookingsChanged(updatedBookings);
                reloadSections();
                mWeekView.postInvalidate();
            }
        };

        // Runs after the permission check and validates the new time. A start in the past or an
        // employee without a matching schedule raises a warning dialog; with no problems the move
        // is saved at once.
        Callback<DBEmployee> callback = new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee approvedBy) {
                try {
                    ArrayList<String> validationErrors = new ArrayList<>();
                    // Compared with the current time, so moving a booking into the past always
                    // asks for confirmation.
                    if (booking.startDate.getTime() < DateUtil.timeInMillis()) {
                        validationErrors.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_past_time));
                    }

                    boolean isEmployeeWorking = isEmployeeWorking(booking);

                    if (!isEmployeeWorking) {
                        validationErrors.add(LocalizationManager.getString(R.string.booking_appointment_creation_warning_employee_schedule));
                    }

                    if (!validationErrors.isEmpty()) {
                        // The exception carries the joined messages and the schedule result to the
                        // catch block below, which builds the warning dialog.
                        throw AppointmentFragment.BookingValidationException.createFormattedException(validationErrors, isEmployeeWorking);
                    }
                    completion.run();
                } catch (AppointmentFragment.BookingValidationException bve) {
                    new CustomDialogBuilder(getActivity())
                            .setTitle(R.string.app_general_warning)
                            .setMessage(bve.getMessage())
                            .setNegativeButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mWeekView.invalidate();
                                    dialogInterface.cancel();
                                }
                            })
                            .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When the employee has no matching schedule, accepting the
                                    // warning needs a further permission check by pincode before
                                    // the move is saved.
                                    if (!bve.isEmployeeWorking()) {
                                        PincodeDialog.runActionWithPermission(
                                                DBEmployee.getCurrentUser(),
                                                390,
                                                R.string.enter_managers_pincode_to_save_appt_with_not_scheduled_employee,
                                                R.string.user_has_no_permissions_to_save_appt_with_not_scheduled_employee,
                                                new Callback<DBEmployee>() {
                                                    @Override
                                                    public void onSuccess(DBEmployee approvedBy) {
                                                        // The save is posted to the grid's handler queue.
                                                        mWeekView.post(completion);
                                                    }
                                                },
                                                getFragmentManager());
                                    } else {
                                        mWeekView.post(completion);
                                    }
                                }
                            })
                            .show();
                }
            }
        };

        // Block time is recognised from the first part's status, and it needs a different
        // permission than a normal appointment.
        final DBBooking finalFirstPart = firstPart;
        ICAlertDialog.confirm(R.string.move_appointment, null, R.string.app_general_cancel, R.string.app_general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mWeekView != null) {
                    mWeekView.invalidate();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each branch sends the same callback, so validation and saving work the same way
                // once permission is given.
                final boolean isBlockTime = (finalFirstPart.statusId == DBBooking.BookingStatus.Blocked.getId());

                if (isBlockTime) {
                    PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                            389,
                            R.string.enter_managers_pincode_to_change_blocktime,
                            R.string.user_has_no_permissions_to_change_blocktime,
                            callback,
                            getFragmentManager());
                } else {
                    PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                            12,
                            R.string.enter_managers_pincode_to_edit_appts,
                            R.string.user_has_no_permissions_to_edit_appts,
                            callback,
                            getFragmentManager());
                }
            }
        });
    }

    /**
     * Copies a booking onto an event: section, id, name, times, colors, alert flag, unread count,
     * status and the booking itself. It runs on the UI thread from onBookingsChanged and on the
     * worker thread during reloadData.
     */
    public void bindEvent(WeekViewEvent event, DBBooking booking) {
        Integer sectionId = booking.employeeId;
        // Resource mode files the event under its resource; a missing resource or employee puts it
        // in section 0.
        if (getTimeRange().isResourceMode) {
            sectionId = booking.bookingResourceId == null ? 0 : booking.bookingResourceId;
        }
        if (sectionId == null) {
            sectionId = 0;
        }

        Calendar startTime = DateUtil.getCalendar(booking.startDate);
        Calendar endTime = DateUtil.getCalendar(booking.endDate);

        int bodyColor = booking.getBodyColor();
        int borderColor = booking.getBorderColor();

        // Highlight a just created appointment during the first 10 seconds
        if (mNewestMIds != null && mNewestMIds.contains(booking.mobileId)) {
            // The green border lasts only while the booking is under 10 seconds old and not
            // checked in; once either fails, the id is dropped from the list while binding.
            boolean isNotCheckedIn = booking.getStatus() == DBBooking.BookingStatus.NotCheckedIn;
            if (DateUtil.dateDifference(booking.creationDate, TimeUnit.MILLISECONDS) < 10000 && isNotCheckedIn) {
                borderColor = Color.GREEN;
            } else if (mNewestMIds != null) {
                mNewestMIds.remove(booking.mobileId);
            }
        }

        // Preview events are always solid blue, overriding any highlight set above.
        if (booking.getStatus() == DBBooking.BookingStatus.AppointmentPreview) {
            bodyColor = Color.BLUE;
            borderColor = Color.BLUE;
        }

        // With no cache, the alert falls back to a direct query of the customer's expiring dates
        // at the booking start.
        Map<Long, BookingDisplayData> displayCache = mBookingDisplayCache;
        boolean customerHasExpiredAlert;
        if (displayCache != null) {
            BookingDisplayData cached = displayCache.get(booking.getEventId());
            customerHasExpiredAlert = cached != null && cached.customerHasExpiredAlert;
        } else {
            DBCustomer customer = booking.getCustomer();
            customerHasExpiredAlert = customer != null && !customer.getExpiringDates(booking.startDate).isEmpty();
        }

        // One database query per bound booking; invalidateUnreadMessages refreshes these counts
        // later.
        int unreadMessagesCount = DBConversation.getUnreadMessagesCount(booking.getCustomer());

        event.setSectionId(sectionId);
        event.setId(booking.getEventId());
        event.setName(booking.toString());
        event.setStartTime(startTime);
        event.setEndTime(endTime);
        event.setBodyColor(bodyColor);
        event.setBorderColor(borderColor);
        event.setLeftTabColor(booking.getLeftTabColor());
        event.setCustomerHasExpiredAlert(customerHasExpiredAlert);
        event.setUnreadMessagesCount(unreadMessagesCount);
        event.setFrameColor(booking.getStatusColor());
        event.setBookingStatusId(booking.statusId == null ? 0 : booking.statusId);
        // Checked-out bookings are marked as not draggable; for other bookings the event's
        // isDraggable override asks the listener.
        event.setDraggable(booking.getStatus() != DBBooking.BookingStatus.CheckedOut);
        event.setData(booking);
    }

    /**
     * True only when the employee has a schedule row in the current company covering the whole
     * booking and clear of the lunch break. It is false when the employee, either date or the
     * employee service is missing.
     */
    public static boolean isEmployeeWorking(DBBooking booking) {
        java.sql.Date startDate = booking.startDate;
        java.sql.Date endDate = booking.endDate;
        if (booking.employeeId == null || startDate == null || endDate == null) return false;

        int processTime = booking.getProcessTimeDuration();
        int finishTime = booking.getFinishTimeDuration();
        int employeeId = booking.employeeId;

        DBEmployeeService employeeService = booking.getEmployeeService();
        if (employeeService == null) return false;

        // The lunch clause passes when there is no complete lunch, when the booking ends by lunch
        // start, or when it starts after lunch end. For a 9 to 17 schedule with lunch 12 to 13, a
        // booking from 11:00 to 12:00 passes and one from 12:30 to 13:30 fails.
        boolean isWorking = new Select().from(DBEmployeeSchedule.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))",
                        startDate.getTime(), endDate.getTime(), startDate.getTime(), endDate.getTime())
                .and("start <= ?", startDate.getTime())
                .and("end >= ?", endDate.getTime())
                .and("employeeId = ?", employeeId)
                .count() > 0;

        // Services with extended time also need a schedule covering the finishing part
        if (employeeService.hasExtendedTime() && isWorking) {
            // The finishing part starts processTime minutes after the booking end and lasts
            // finishTime minutes: a booking ending at 10:00 with 20 and 30 minutes is checked
            // again for 10:20 to 10:50.
            Date lastPartStart = DateUtil.addMinutesToDate(endDate, processTime);
            Date lastPartEnd = DateUtil.addMinutesToDate(lastPartStart, finishTime);
            isWorking = new Select().from(DBEmployeeSchedule.class)
                    .where("isDeleted = 0")
                    .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                    .and("((startLunch IS NULL OR endLunch IS NULL) OR (start <= ? AND startLunch >= ?) OR (endLunch <= ? AND end >= ?))",
                            lastPartStart.getTime(), lastPartEnd.getTime(), lastPartStart.getTime(), lastPartEnd.getTime())
                    .and("start <= ?", lastPartStart.getTime())
                    .and("end >= ?", lastPartEnd.getTime())
                    .and("employeeId = ?", employeeId)
                    .count() > 0;
        }
        return isWorking;
    }

    /**
     * Applies changed bookings to the grid's own event list in place. It removes the preview or
     * the preview original first, drops bookings hidden by cancellation, and rebinds or creates
     * events for the rest; boarding flags are then recomputed off the UI thread before the list is
     * handed back to the grid.
     */
    @Override
    public void onBookingsChanged(List<DBBooking> bookings) {
        if (mWeekView == null) return;

        // This is the grid's live list, so the removals and additions below change what the grid
        // holds even before setEvents runs.
        List<WeekViewEvent> events = mWeekView.getEvents();
        // While a preview is active the event with the original booking's id is removed; otherwise
        // every event holding a preview-status booking is removed.
        if (mOriginalPreviewBookingId != null) {
            events.removeIf(item -> Objects.equals(item.getId(), mOriginalPreviewBookingId));
        } else {
            events.removeIf(item -> {
                Object data = item.getData();
                return data instanceof DBBooking
                        && ((DBBooking) data).getStatus() == DBBooking.BookingStatus.AppointmentPreview;
            });
        }

        for (DBBooking booking : bookings) {
            // The per-booking permission cache is cleared so that bindEvent and the adapter
            // re-check whether details may be shown.
            DBBooking.clearAllowToSeeDetailsCache(booking.mobileId);
            if (booking.isHiddenDueToCancellation()) {
                events.removeIf(item -> Objects.equals(item.getId(), booking.getEventId()));
                continue;
            }

            // An existing event is moved to the end of the list and rebound; a booking without an
            // event gets a new one.
            WeekViewEvent event = mWeekView.getEventById(booking.getEventId());
            if (event == null) {
                event = createEvent(booking);
            } else {
                events.remove(event);
            }
            events.add(event);
            bindEvent(event, booking);
        }

        // Schedules are not passed, so only booking events get new boarding flags here.
        adjustWeekEvents(events, null, () -> {
            if (mWeekView == null) return;

            mBookingDisplayCache = null;
            EventListener listener = getListener();
            if (listener != null) {
                listener.onDataLoaded(!events.isEmpty());
            }
            mWeekView.setEvents(events);
            invalidateWorkingHours();
            mWeekView.invalidate();
        });
    }

    /**
     * Builds and binds the view for each booking on the grid and in the hover popup. Which text
     * fields exist and which optional icons may appear comes from the appointment receipt designer
     * settings, read in reloadSettings.
     */
    public static class ICEventAdapter extends WeekView.EventAdapter {
        private List<DBReceiptDesignerSettings> mEventFields = new ArrayList<>();
        private boolean mIsShowBookingAlertsIcon;

        /**
         * Lateness kinds, each drawn in the color of its matching booking status.
         */
        public enum LateType {
            CUSTOMER_LATE_FOR_APPOINTMENT(DBBooking.BookingStatus.CustomerLateForAppointment),
            CUSTOMER_LATE_FOR_PICKUP(DBBooking.BookingStatus.CustomerLateForPickUp),
            SERVICE_LATE_TO_COMPLETE(DBBooking.BookingStatus.ServiceLateToComplete);

            private final DBBooking.BookingStatus bookingStatus;

            LateType(DBBooking.BookingStatus status) {
                bookingStatus = status;
            }

            public int getColor() {
                return DBBooking.getStatusColor(bookingStatus);
            }
        }

        /**
         * Company values read once in the constructor; a threshold of null switches off that
         * lateness check.
         */
        private final boolean mIsInBoardingMode;
        private boolean mIsShowFirstAppointmentIcon;
        private boolean mIsShowCustomerIcons;
        private boolean mIsShowStatusIconsVertically;
        private boolean mIsShowMembershipStatus;
        private final int mDefaultWarningColor;
        private final boolean mIsPetIndustry;
        private final Integer mCustomerLateThreshold;
        private final Integer mCustomerLateForPickUpThreshold;
        private final Integer mServiceLateToCompleteThreshold;
        private boolean mIsShowUnsubscribeIcon;
        private boolean mIsShowExpiredFieldsAlertIcon;

        private WeekView mWeekView;

        public ICEventAdapter(Context context, boolean isInBoardingMode, int eventViewLayoutId) {
            super(context, eventViewLayoutId);
            mIsInBoardingMode = isInBoardingMode;
            mIsPetIndustry = DBCompany.isPetIndustry();
            mCustomerLateThreshold = DBCompany.getCustomerLateThreshold();
            mCustomerLateForPickUpThreshold = DBCompany.getCustomerLateForPickUpThreshold();
            mServiceLateToCompleteThreshold = DBCompany.getServiceLateToCompleteThreshold();
            mDefaultWarningColor = ContextCompat.getColor(context, com.velmeren.isskit.R.color.ic_theme_default_warning_color);
            reloadSettings();
        }

        public void setWeekView(WeekView weekView) {
            this.mWeekView = weekView;
        }

        /**
         * Icons loaded asynchronously redraw this event's view once they arrive; an immediate load
         * needs no redraw because the bind that triggered it is still running.
         */
        private Consumer<Boolean> createIconImageLoadedCallback(WeekViewEvent event) {
            return (isImmediate) -> {
                if (!isImmediate && mWeekView != null) {
                    mWeekView.invalidateEventView(event);
                    mWeekView.invalidate();
                }
            };
        }

        /**
         * Every flag is reset before the loop, so a setting missing from the list means its icon
         * stays hidden.
         */
        public void reloadSettings() {
            mEventFields = DBReceiptDesignerSettings.getReceiptDesignerSettings(ReceiptDesignerType.APPOINTMENT);
            mIsShowCustomerIcons = false;
            mIsShowStatusIconsVertically = false;
            mIsShowMembershipStatus = false;
            mIsShowFirstAppointmentIcon = false;
            mIsShowUnsubscribeIcon = false;
            mIsShowExpiredFieldsAlertIcon = false;
            mIsShowBookingAlertsIcon = false;

            for (DBReceiptDesignerSettings field : mEventFields) {
                ReceiptFieldType type = field.getFieldType();
                if (type == null) continue;

                // Any nonzero state counts as visible.
                boolean isVisible = field.state != 0;

                switch (type) {
                    case ShowStatusIconsVertically:
                        mIsShowStatusIconsVertically = isVisible;
                        break;
                    case ShowCustomerIcons:
                        mIsShowCustomerIcons = isVisible;
                        break;
                    case ShowMembershipStatus:
                        mIsShowMembershipStatus = isVisible;
                        break;
                    case ShowFirstAppointmentIcon:
                        mIsShowFirstAppointmentIcon = isVisible;
                        break;
                    case ShowUnsubscribedIcon:
                        mIsShowUnsubscribeIcon = isVisible;
                        break;
                    case ShowAlertForExpiredFields:
                        mIsShowExpiredFieldsAlertIcon = isVisible;
                        break;
                    case ShowAlertForBookingAlerts:
                        mIsShowBookingAlertsIcon = isVisible;
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * True once the current time is past the date plus the threshold: with a start at 10:00
         * and 15 minutes, the booking is late from 10:15. A null date or threshold gives false.
         */
        private boolean isLate(Date date, Integer minutes) {
            if (minutes == null || date == null) return false;

            Instant instant = date.toInstant();
            Instant limitDate = instant.plus(minutes, ChronoUnit.MINUTES);
            return Instant.now().isAfter(limitDate);
        }

        /**
         * Checks only three statuses: not checked in against the start time, and service complete
         * and in service against the end time. Any other status, or a null booking or status,
         * gives null.
         */
        public LateType checkBookingLateness(DBBooking booking) {
            if (booking == null) return null;

            DBBooking.BookingStatus status = booking.getStatus();
            if (status == null) return null;

            switch (status) {
                case NotCheckedIn:
                    if (isLate(booking.startDate, mCustomerLateThreshold)) {
                        return LateType.CUSTOMER_LATE_FOR_APPOINTMENT;
                    }
                    break;
                case ServiceComplete:
                    if (isLate(booking.endDate, mCustomerLateForPickUpThreshold)) {
                        return LateType.CUSTOMER_LATE_FOR_PICKUP;
                    }
                    break;
                case InService:
                    if (isLate(booking.endDate, mServiceLateToCompleteThreshold)) {
                        return LateType.SERVICE_LATE_TO_COMPLETE;
                    }
                    break;
            }

            return null;
        }

        /**
         * Builds one event view with a text field per visible designer field, a block time field
         * always first, and places the status icon row in the vertical or horizontal container
         * according to the settings.
         */
        @Override
        public View createView() {
            View view = super.createView();
            EventViewHolder viewHolder = new EventViewHolder(view, mDefaultWarningColor);
            view.setTag(viewHolder);

            // Added before the designer fields so that the block time text sits at the top.
            addTextField(viewHolder, ReceiptFieldType.BlockTime);

            for (DBReceiptDesignerSettings field : mEventFields) {
                ReceiptFieldType fieldType = field.getFieldType();
                // The capacity field, fields with a nonzero groupId and hidden fields get no view.
                if (fieldType == null || fieldType == ReceiptFieldType.ShowCapacity || field.groupId != 0) continue;
                if (!field.isVisible()) continue;

                // With customer icons enabled, the name fields get a row that holds both the text
                // and that customer's icons.
                if (mIsShowCustomerIcons && (fieldType == ReceiptFieldType.ShowCustomerName || fieldType == ReceiptFieldType.ShowParentName)) {
                    ViewGroup wrappedTextView = createTextViewWithIconsLayout(getContext(), fieldType, viewHolder);
                    viewHolder.fieldsContainer.addView(wrappedTextView);
                    continue;
                }

                addTextField(viewHolder, fieldType);
            }

            // A view can have only one parent, so the icon row is taken out of the layout's
            // container before it is added to the chosen one.
            ViewGroup oldIconsLayoutParent = (ViewGroup) viewHolder.iconsLayout.getParent();
            if (oldIconsLayoutParent != null)
            {
                oldIconsLayoutParent.removeView(viewHolder.iconsLayout);
            }
            ViewGroup newParent = mIsShowStatusIconsVertically ? viewHolder.verticalIconsContainer : viewHolder.horizontalIconsContainer;
            ((LinearLayout) viewHolder.iconsLayout).setOrientation(mIsShowStatusIconsVertically ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            newParent.addView(viewHolder.iconsLayout);

            return view;
        }

        /**
         * Fields start hidden and bindView decides their visibility. A second field of the same
         * type replaces the first one in the map, which leaves the earlier view unbound.
         */
        private void addTextField(EventViewHolder viewHolder, ReceiptFieldType fieldType) {
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setVisibility(View.GONE);
            textView.setTextColor(getContext().getResources().getColor(com.velmeren.isskit.R.color.ic_theme_default_text_color));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.fixed_medium_font_size));

            viewHolder.fieldsContainer.addView(textView);
            // bindView finds the field through this map by type.
            viewHolder.dynamicFields.put(fieldType, textView);
        }

        /**
         * Builds a horizontal row of the name text followed by a 30 dp high icon container with a
         * 10 dp start margin, and registers both under the field type.
         */
        private ViewGroup createTextViewWithIconsLayout(Context context, ReceiptFieldType fieldType, EventViewHolder viewHolder) {
            // Create the main ViewGroup
            LinearLayout layout = new LinearLayout(context);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);

            // Create the TextView
            TextView textView = new TextView(context);
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setTextColor(context.getResources().getColor(com.velmeren.isskit.R.color.ic_theme_default_text_color));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.fixed_medium_font_size));

            // Create the LinearLayout
            LinearLayout customerIconsLayout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    GraphicsHelper.dpToPx(context, 30.0f)
            );
            layoutParams.setMarginStart(GraphicsHelper.dpToPx(context, 10.0f));
            customerIconsLayout.setLayoutParams(layoutParams);
            customerIconsLayout.setOrientation(LinearLayout.HORIZONTAL);
            customerIconsLayout.setGravity(Gravity.CENTER);

            // Add the TextView and LinearLayout to the main ViewGroup
            layout.addView(textView);
            layout.addView(customerIconsLayout);

            viewHolder.dynamicFields.put(fieldType, textView);
            viewHolder.dynamicIcons.put(fieldType, customerIconsLayout);

            return layout;
        }

        /**
         * Fills a view built by createView from the event and its booking. The event data must be
         * a non-null DBBooking, since its fields are read without a check.
         */
        @Override
        public void bindView(View view, WeekViewEvent event) {
            EventViewHolder vh = (EventViewHolder) view.getTag();
            // A view not built by createView gets a holder with empty field maps, so only the
            // fixed icons are bound.
            if (vh == null) {
                vh = new EventViewHolder(view, mDefaultWarningColor);
                view.setTag(vh);
            }

            // Each lookup below runs on every bind, so all values are read once up front.
            final DBBooking booking = (DBBooking) event.getData();
            final DBCustomerNote customerNote = booking.getCustomerNote();
            final DBCustomer customer = booking.getCustomer();
            final DBBooking.BookingStatus bookingStatus = booking.getStatus();
            final LateType lateType = checkBookingLateness(booking);

            final boolean isCustomerPresent = customer != null;
            final boolean isBlockTime = bookingStatus == DBBooking.BookingStatus.Blocked;
            final boolean isAppointmentPreview = bookingStatus == DBBooking.BookingStatus.AppointmentPreview;
            final boolean employeePreference = booking.employeePreference != null && booking.employeePreference;
            final boolean hasNote = customerNote != null;
            // Late bookings get a colored top strip, except block time.
            final boolean topStatusVisible = lateType != null && !isBlockTime;

            // Without permission to see details, and for block time, the personal fields below are
            // hidden.
            final boolean allowToSeeAppointmentDetails = DBBooking.allowToSeeFutureAppointmentDetails(booking) && !isBlockTime;
            final boolean isCustomerFirstAppointment = booking.isCustomerFirstAppointment;
            final String formattingDuration = booking.getFormattingDuration();
            final DBCustomer parent = isCustomerPresent ? customer.getParentCustomer() : null;
            final boolean hasParent = parent != null;

            int bodyColor = event.getBodyColor();
            // A dark body color switches the text and icons to the light theme color.
            boolean adaptTextColor = AppearanceManager.isDarkColor(bodyColor);

            DBCustomer parentOrSelf = isCustomerPresent ? customer.getParentOrSelf() : null;
            // The unsubscribe icon is shown for the parent when there is one, otherwise for the
            // customer.
            boolean isUnsubscribeIconVisible = parentOrSelf != null && parentOrSelf.automatedMarketingSmsUnsubscribed && mIsShowUnsubscribeIcon;

            vh.topStatusView.setVisibility(topStatusVisible ? View.VISIBLE : View.GONE);
            vh.unsubscribeIconView.setVisibility(isUnsubscribeIconVisible ? View.VISIBLE : View.GONE);

            // mutate() gives this view its own drawable state, so recoloring does not spread to
            // other views that share the drawable.
            if (topStatusVisible) {
                int lateColor = lateType.getColor();
                Drawable topStatusBg = vh.topStatusView.getBackground();
                if (topStatusBg instanceof GradientDrawable) {
                    ((GradientDrawable) topStatusBg.mutate()).setColor(lateColor);
                } else {
                    vh.topStatusView.setBackgroundColor(lateColor);
                }
            }

            // Set booking type color
            Drawable bookingTypeBg = vh.bookingTypeView.getBackground();
            // The left tab takes the event's tab color, set in bindEvent from the booking.
            if (bookingTypeBg instanceof GradientDrawable) {
                ((GradientDrawable) bookingTypeBg.mutate()).setColor(event.getLeftTabColor());
            } else {
                vh.bookingTypeView.setBackgroundColor(event.getLeftTabColor());
            }

            vh.statusIconView.setIcon(bookingStatus.getIconId());

            vh.employeePreferenceIconView.setIcon(com.velmeren.isskit.R.string.ic_favorite);
            vh.employeePreferenceIconView.setVisibility(employeePreference ? View.VISIBLE : View.GONE);

            vh.onlineBookingIconView.setVisibility(booking.bookingSourceId != null && booking.bookingSourceId == DBBooking.Source.OnlineWebsite.ordinal()
                    ? View.VISIBLE
                    : View.GONE);

            vh.depositIconView.setVisibility(booking.hasDeposit() ? View.VISIBLE : View.GONE);
            vh.boardingIconView.setVisibility(event.showBoardingIcon() ? View.VISIBLE : View.GONE);

            int borderColor = booking.getStatusColor();

            // Set event frame color
            Drawable bg = vh.eventLayout.getBackground();
            // The layout background must be a LayerDrawable whose first layer is a
            // GradientDrawable, and the foreground a GradientDrawable; any other drawable throws
            // ClassCastException. Block time is filled with its status color instead of the body
            // color.
            LayerDrawable layerDrawable = (LayerDrawable) bg;
            GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
            gradientDrawable.setColor(isBlockTime ? borderColor : bodyColor);

            GradientDrawable gradient = (GradientDrawable) vh.eventLayout.getForeground();
            // 4 px stroke in the event's border color, which is green for a fresh booking and blue
            // for a preview.
            gradient.setStroke(4, isBlockTime ? borderColor : event.getBorderColor());

            // Adapt text color for dark background depending on its brightness
            vh.updateTextColorForDarkBackground(view.getContext(), adaptTextColor);

            vh.familyIconView.setVisibility(booking.isFamilyBooking() ? View.VISIBLE : View.GONE);
            vh.firstAppointmentView.setVisibility(mIsShowFirstAppointmentIcon && isCustomerFirstAppointment ? View.VISIBLE : View.GONE);
            vh.noteIconView.setVisibility(hasNote ? View.VISIBLE : View.GONE);

            String fullName = "";
            String age = "";
            String parentCustomerIndicator = "";
            boolean isCustomerHasBookingAlert = false;
            boolean hasActiveMembership = false;
            boolean isDefaultCreditCardAvailable = false;
            DBCustomer.ChildDescriptionParts childDescriptionParts = new DBCustomer.ChildDescriptionParts();

            if (isCustomerPresent) {
                DBCustomer.ContactDisplayDetails contactDisplayDetails = DBCustomer.ContactDisplayDetails.getFromCacheOrCreate(customer);
                fullName = contactDisplayDetails.fullName;
                age = contactDisplayDetails.age;
                childDescriptionParts = contactDisplayDetails.childDescriptionParts;
                parentCustomerIndicator = contactDisplayDetails.parentCustomerIndicator;
                isCustomerHasBookingAlert = contactDisplayDetails.isCustomerHasBookingAlert;
                hasActiveMembership = contactDisplayDetails.hasActiveMembership;
                isDefaultCreditCardAvailable = contactDisplayDetails.isDefaultCreditCardAvailable;
            }

            boolean isCustomerHasExpiredAlert = event.isCustomerHasExpiredAlert();
            boolean isExpiredFieldsAlertVisible = isCustomerHasExpiredAlert && mIsShowExpiredFieldsAlertIcon;
            boolean isBookingAlertVisible = isCustomerHasBookingAlert && mIsShowBookingAlertsIcon;

            // The general warning icon covers incomplete booking info and any alert whose own icon
            // is switched off, so each alert shows either its own icon or this warning. An
            // expired-fields alert with its icon setting off, for example, turns on the warning
            // icon.
            boolean isWarningIconVisible = booking.isInfoCompleted == Boolean.FALSE
                    || (isCustomerHasExpiredAlert && !mIsShowExpiredFieldsAlertIcon)
                    || (isCustomerHasBookingAlert && !mIsShowBookingAlertsIcon);
            vh.warningIconView.setVisibility(isWarningIconVisible ? View.VISIBLE : View.GONE);

            vh.expiredFieldsAlertIconView.setVisibility(isExpiredFieldsAlertVisible ? View.VISIBLE : View.GONE);
            vh.bookingAlertsIconView.setVisibility(isBookingAlertVisible ? View.VISIBLE : View.GONE);

            vh.membershipIconView.setVisibility(mIsShowMembershipStatus && hasActiveMembership
                    ? View.VISIBLE
                    : View.GONE);

            vh.creditCardIconView.setVisibility(isDefaultCreditCardAvailable
                    ? View.VISIBLE
                    : View.GONE);

            int unreadMessagesCount = event.getUnreadMessagesCount();
            vh.unreadMessagesBadge.setVisibility(unreadMessagesCount > 0 ? View.VISIBLE : View.GONE);
            // The badge text is set only for a positive count; a zero count simply hides it.
            if (unreadMessagesCount > 0) {
                vh.unreadMessagesBadge.setText(DBConversation.formatUnreadMessagesCount(unreadMessagesCount));
            }

            // Block time reads "blocked" followed by the duration, with the note added after a
            // blank line, and is visible only for block time.
            TextView blockTimeTextView = getFieldTextView(vh, ReceiptFieldType.BlockTime);
            if (blockTimeTextView != null) {
                String text = String.format("%s %s", LocalizationManager.getString(R.string.booking_blocked), formattingDuration);
                if (customerNote != null && !TextUtils.isEmpty(customerNote.note)) {
                    text = String.format("%s\n\n%s", text, customerNote.note);
                }
                blockTimeTextView.setText(text);
                blockTimeTextView.setVisibility(isBlockTime ? View.VISIBLE : View.GONE);
            }

            TextView customerNameTextView = getFieldTextView(vh, ReceiptFieldType.ShowCustomerName);
            if (customerNameTextView != null) {
                String text = !isCustomerPresent ? "" : fullName;
                // A preview shows the preview status name in place of the customer name.
                text = isAppointmentPreview ? DBBooking.BookingStatus.AppointmentPreview.toString() : text;

                if (TextUtils.isEmpty(text)) {
                    customerNameTextView.setText("");
                } else {
                    // The display name is parsed as HTML so that markup in it shows as styling.
                    Spanned fromHtmlText = Html.fromHtml(text);
                    customerNameTextView.setText(fromHtmlText, TextView.BufferType.SPANNABLE);
                }

                LinearLayout customerIconsLayout = getFieldIconsLayout(vh, ReceiptFieldType.ShowCustomerName);
                if (customerIconsLayout != null) {
                    // The icon row is shown only when icons were set up, the setting is on and
                    // details may be seen.
                    boolean visible = CustomIconHelper.setupIconsLayout(customerIconsLayout, customer, true, createIconImageLoadedCallback(event));
                    customerIconsLayout.setVisibility(visible && mIsShowCustomerIcons && allowToSeeAppointmentDetails ? View.VISIBLE : View.GONE);
                }

                customerNameTextView.setVisibility(!TextUtils.isEmpty(text) && allowToSeeAppointmentDetails ? View.VISIBLE : View.GONE);
            }

            TextView parentNameTextView = getFieldTextView(vh, ReceiptFieldType.ShowParentName);
            if (parentNameTextView != null) {
                boolean isParentVisible = !TextUtils.isEmpty(parentCustomerIndicator);
                // The text is replaced only when there is a parent and an indicator; the
                // visibility below depends only on the indicator and the detail permission.
                if (hasParent && isParentVisible) {
                    parentNameTextView.setText(Html.fromHtml(parentCustomerIndicator), TextView.BufferType.SPANNABLE);
                }

                LinearLayout parentIconsLayout = getFieldIconsLayout(vh, ReceiptFieldType.ShowParentName);
                if (parentIconsLayout != null) {
                    boolean visible = CustomIconHelper.setupIconsLayout(parentIconsLayout, parent, true, createIconImageLoadedCallback(event));
                    parentIconsLayout.setVisibility(visible && mIsShowCustomerIcons && allowToSeeAppointmentDetails ? View.VISIBLE : View.GONE);
                }

                parentNameTextView.setVisibility(isParentVisible && allowToSeeAppointmentDetails ? View.VISIBLE : View.GONE);
            }

            TextView serviceTextView = getFieldTextView(vh, ReceiptFieldType.ShowServiceName);
            if (serviceTextView != null) {
                DBProductService productService = booking.getProductService();
                String text = productService == null ? "" : productService.name;
                // Add-ons go on a new line under the service name.
                String addonsText = booking.getAddonsDescription(false);
                if (!TextUtils.isEmpty(addonsText)) {
                    text += "\n" + addonsText;
                }
                serviceTextView.setText(text);

                serviceTextView.setVisibility(!TextUtils.isEmpty(text) && allowToSeeAppointmentDetails ? View.VISIBLE : View.GONE);
            }

            TextView employeeTextView = getFieldTextView(vh, ReceiptFieldType.ShowServiceProvider);
            if (employeeTextView != null) {
                DBEmployee employee = booking.getEmployee();
                String text = employee != null ? employee.toString() : "";
                employeeTextView.setText(text);

                employeeTextView.setVisibility(!TextUtils.isEmpty(text) && allowToSeeAppointmentDetails ? View.VISIBLE : View.GONE);
            }

            TextView petBreedWeightTextView = getFieldTextView(vh, ReceiptFieldType.ShowPetBreedWeight);
            if (petBreedWeightTextView != null) {
                // Breed and weight without age, shown only in the pet industry.
                String breedWeightString = childDescriptionParts.getCombined(DBCustomer.ChildDescriptionMode.NO_AGE);
                petBreedWeightTextView.setVisibility(mIsPetIndustry && !TextUtils.isEmpty(breedWeightString) && allowToSeeAppointmentDetails ? View.VISIBLE : View.GONE);
                petBreedWeightTextView.setText(breedWeightString);
            }

            TextView ageTextView = getFieldTextView(vh, ReceiptFieldType.ShowAge);
            if (ageTextView != null) {
                // Sub-contacts show the age part of their description and other customers their
                // own age.
                String text = hasParent ? childDescriptionParts.getCombined(DBCustomer.ChildDescriptionMode.AGE_ONLY) : age;
                ageTextView.setVisibility(!TextUtils.isEmpty(text) && allowToSeeAppointmentDetails ? View.VISIBLE : View.GONE);
                ageTextView.setText(text);
            }

            TextView timeTextView = getFieldTextView(vh, ReceiptFieldType.ShowStartEndTime);
            if (timeTextView != null) {
                String text = String.format("%s — %s",
                        LocalizationManager.formatDate(booking.startDate, 1),
                        LocalizationManager.formatDate(booking.endDate, 1));
                timeTextView.setText(text);

                // Start and end times are hidden for block time, whose own field already shows its
                // duration.
                timeTextView.setVisibility(!TextUtils.isEmpty(text) && !isBlockTime ? View.VISIBLE : View.GONE);
            }

            TextView durationTextView = getFieldTextView(vh, ReceiptFieldType.ShowDuration);
            if (durationTextView != null) {
                durationTextView.setText(formattingDuration);

                durationTextView.setVisibility(!TextUtils.isEmpty(formattingDuration) && !isBlockTime ? View.VISIBLE : View.GONE);
            }

            // In boarding mode a booking shorter than one hour has its field text and three icon
            // texts cleared, because its rectangle is too small. 45 minutes gives toHours of 0 and
            // is cleared; 60 minutes is not. Visibility is not changed.
            if (mIsInBoardingMode) {
                if (TimeUnit.MILLISECONDS.toHours(booking.getDurationTime()) < 1) {
                    // The rectangle for a booking is too small, we need to hide all its field.
                    for (Map.Entry<ReceiptFieldType, TextView> field : vh.dynamicFields.entrySet()) {
                        TextView textView = field.getValue();
                        if (textView != null) {
                            textView.setText(null);
                        }
                    }

                    vh.statusIconView.setText(null);
                    vh.warningIconView.setText(null);
                    vh.unsubscribeIconView.setText(null);
                }
            }
        }

        private TextView getFieldTextView(EventViewHolder vh, ReceiptFieldType fieldType) {
            return vh.dynamicFields.get(fieldType);
        }

        private LinearLayout getFieldIconsLayout(EventViewHolder vh, ReceiptFieldType fieldType) {
            return vh.dynamicIcons.get(fieldType);
        }
    }

    /**
     * Caches the child views of one event view so that binding does not search the layout each
     * time; dynamicFields and dynamicIcons are filled by createView.
     */
    public static class EventViewHolder {
        /**
         * Last text color applied, or 0 before the first call; it lets
         * updateTextColorForDarkBackground skip repeated work, and the hover popup copies it.
         */
        int lastTextColor = 0;
        final int defaultWarningColor;

        final View bookingTypeView;
        final MaterialGlyphView statusIconView;
        final View topStatusView;
        final MaterialGlyphView employeePreferenceIconView;
        final FA6GlyphView familyIconView;
        final MaterialGlyphView membershipIconView;
        final FA6GlyphView firstAppointmentView;
        final MaterialGlyphView noteIconView;
        final MaterialGlyphView warningIconView;
        final MaterialGlyphView onlineBookingIconView;
        final MaterialGlyphView depositIconView;
        final FA6GlyphView boardingIconView;
        final RelativeLayout eventLayout;
        final ViewGroup fieldsContainer;
        final ViewGroup iconsLayout;
        final TextView unreadMessagesBadge;
        final ViewGroup horizontalIconsContainer;
        final ViewGroup verticalIconsContainer;
        final FA6GlyphView unsubscribeIconView;
        final FA6GlyphView expiredFieldsAlertIconView;
        final FA6GlyphView bookingAlertsIconView;
        final MaterialGlyphView creditCardIconView;
        final Map<ReceiptFieldType, TextView> dynamicFields = new HashMap<>();
        final Map<ReceiptFieldType, LinearLayout> dynamicIcons = new HashMap<>();

        public EventViewHolder(View view, int defaultWarningColor) {
            bookingTypeView = view.findViewById(R.id.booking_type_view);
            statusIconView = view.findViewById(R.id.status_icon_view);
            topStatusView = view.findViewById(R.id.top_status_view);
            employeePreferenceIconView = view.findViewById(R.id.employee_preference_icon_view);
            familyIconView = view.findViewById(R.id.family_icon_view);
            membershipIconView = view.findViewById(R.id.membership_icon_view);
            firstAppointmentView = view.findViewById(R.id.first_appointment_icon_view);
            noteIconView = view.findViewById(R.id.note_icon_view);
            warningIconView = view.findViewById(R.id.warning_icon_view);
            onlineBookingIconView = view.findViewById(R.id.online_booking_icon);
            depositIconView = view.findViewById(R.id.deposit_icon);
            boardingIconView = view.findViewById(R.id.boarding_icon_view);
            eventLayout = view.findViewById(R.id.event_layout);
            fieldsContainer = view.findViewById(R.id.fields_container);
            iconsLayout = view.findViewById(R.id.icons_layout);
            unreadMessagesBadge = view.findViewById(R.id.unread_messages_badge);
            horizontalIconsContainer = view.findViewById(R.id.horizontal_icons_container);
            verticalIconsContainer = view.findViewById(R.id.vertical_icons_container);
            unsubscribeIconView = view.findViewById(R.id.parent_unsubscribe_icon_view);
            expiredFieldsAlertIconView = view.findViewById(R.id.alert_expired_fields_icon_view);
            bookingAlertsIconView = view.findViewById(R.id.booking_alerts_icon_view);
            creditCardIconView = view.findViewById(R.id.credit_card_icon_view);
            this.defaultWarningColor = defaultWarningColor;
        }

        /**
         * Recolors all fields and icons for a dark or light body. The call returns at once when
         * the color is unchanged.
         */
        public void updateTextColorForDarkBackground(Context context, boolean isDarkBackground) {
            int textColor = ContextCompat.getColor(context, isDarkBackground ? com.velmeren.isskit.R.color.ic_theme_background_color : com.velmeren.isskit.R.color.ic_theme_default_text_color);
            if (lastTextColor == textColor) return;

            lastTextColor = textColor;

            for (Map.Entry<ReceiptFieldType, TextView> field : dynamicFields.entrySet()) {
                TextView textView = field.getValue();
                if (textView != null) {
                    textView.setTextColor(textColor);
                }
            }

            statusIconView.setTextColor(textColor);
            employeePreferenceIconView.setTextColor(textColor);
            familyIconView.setTextColor(textColor);
            membershipIconView.setTextColor(textColor);
            firstAppointmentView.setTextColor(textColor);
            noteIconView.setTextColor(textColor);
            onlineBookingIconView.setTextColor(textColor);
            depositIconView.setTextColor(textColor);
            boardingIconView.setTextColor(textColor);
            expiredFieldsAlertIconView.setTextColor(textColor);
            bookingAlertsIconView.setTextColor(textColor);

            // Warning and unsubscribe icons keep the warning color on light bodies and use the
            // text color on dark bodies.
            int specialColor = isDarkBackground ? textColor : defaultWarningColor;
            warningIconView.setTextColor(specialColor);
            unsubscribeIconView.setTextColor(specialColor);
        }
    }

    /**
     * Callbacks the host must provide: taps, drag permission, header presses, empty-space double
     * taps, load results and the total booked percentage.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onBookingPressed(DBBooking booking);
        boolean isBookingAllowedToDrag(DBBooking booking);
        void onEmployeeHeaderPressed(BookingCalendarFragment fragment, DBEmployee employee);
        void onEmptySpaceDoubleTap(int groupId, Calendar time);
        void onDataLoaded(boolean hasEvents);
        void onTotalBookedPercentageCalculated(int bookedPercentage);
    }

    /**
     * Builds the section headers off the UI thread: providers or resources, limited by permission
     * and the employee filter, each optionally titled with its booked percentage for the day.
     * Totals over all employees are added up in the same pass.
     */
    private static class LoadSectionsTask extends AsyncTask<LoadSectionsTask.LoadSectionsParams, Void, List<SectionObject>> {
        private final Callback<LoadSectionsTask> mCallback;
        private final List<WeekViewEvent> mScheduleEvents;
        private final List<WeekViewEvent> mBookingEvents;
        private List<SectionObject> mSections;
        /**
         * Sums over every employee with a schedule on the day, in milliseconds, read through
         * getTotalBookedPercentage.
         */
        private long mTotalScheduledTime = 0;
        private long mTotalBookedTime = 0;

        private LoadSectionsTask(Callback<LoadSectionsTask> callback, List<WeekViewEvent> scheduleEvents, List<WeekViewEvent> bookingEvents) {
            mCallback = callback;
            mScheduleEvents = scheduleEvents;
            mBookingEvents = bookingEvents;
        }

        /**
         * Booked time over scheduled time, rounded: 6 hours of 8 gives 75. With no scheduled time
         * both totals are 0, 0f/0f is NaN and Math.round gives 0.
         */
        public int getTotalBookedPercentage() {
            return Math.round((float)mTotalBookedTime / (float) mTotalScheduledTime * 100f);
        }

        public List<SectionObject> getSections() {
            return mSections;
        }

        @Override
        protected List<SectionObject> doInBackground(LoadSectionsParams... params) {
            // The first parameter object is the only one used.
            if (params == null || params.length == 0) return null;

            final LoadSectionsParams loadSectionsParams = params[0];

            DBBookingGroups departmentToShow = null;
            // A single-employee filter takes precedence; the department filter is read only when
            // no employee is set.
            DBEmployee employeeToShow = Settings.getEntity("BOOKING_SHOW_EMPLOYEE", DBEmployee.class);
            if (employeeToShow == null) {
                departmentToShow = Settings.getEntity("BOOKING_SHOW_DEPARTMENT", DBBookingGroups.class);
            }

            boolean isInResourceMode = loadSectionsParams.timeRange.isResourceMode;
            // Filtering by who works on the date applies only without an employee filter.
            boolean filterByDate = (employeeToShow == null) && loadSectionsParams.shouldShowOnlyProvidersWorkingToday;
            List<? extends SyncableEntity> items = isInResourceMode ?
                    DBBookingResources.getResources(DBBooking.Type.Appointment) :
                    DBEmployee.getSalesPersons(loadSectionsParams.minDate, loadSectionsParams.maxDate, departmentToShow, filterByDate, true);

            List<SyncableEntity> sortedItems = new ArrayList<>();
            DBEmployee currentEmployee = DBEmployee.getCurrentUser();

            // Without a current user, or with that permission, every item is kept; otherwise only
            // the user's own entry stays, matched by id.
            if (currentEmployee == null || currentEmployee.hasPermission(83)) {
                sortedItems.addAll(items);
            } else {
                for (SyncableEntity item : items) {
                    if (item.id != null && item.id.equals(currentEmployee.id)) {
                        sortedItems.add(item);
                        break;
                    }
                }
            }

            // Display only selected employee
            if (employeeToShow != null && !isInResourceMode) {
                // The stored employee is shown only if it is among the permitted items; otherwise
                // there are no sections at all. In resource mode the filter is ignored.
                if (sortedItems.contains(employeeToShow)) {
                    sortedItems.clear();
                    sortedItems.add(employeeToShow);
                } else {
                    sortedItems.clear();
                }
            }
            return ListHelper.select(sortedItems, new ListHelper.ItemDelegate<SyncableEntity, SectionObject>() {
                @Override
                public SectionObject getItem(SyncableEntity item) {
                    if (item instanceof DBEmployee) {
                        DBEmployee employee = (DBEmployee) item;

                        String employeeTitle = employee.fullName;

                        // The title gains a second line: an 8 hour schedule with 6 hours booked
                        // gives "(75% booked)", and no schedule that day gives "(not scheduled)".
                        if (loadSectionsParams.showEmployeeBookedPercentage && loadSectionsParams.scheduleStartDate != null) {
                            Pair<Long, Long> employeeScheduleAndBookedTime = getScheduleAndBookedTime(loadSectionsParams.scheduleStartDate, employee.id);
                            int bookedPercentage = -1;

                            if (employeeScheduleAndBookedTime != null) {
                                // Also adds to the running totals, so those totals cover only
                                // employees that have a schedule.
                                bookedPercentage = Math.round((float)employeeScheduleAndBookedTime.second / (float)employeeScheduleAndBookedTime.first * 100);
                                mTotalScheduledTime += employeeScheduleAndBookedTime.first;
                                mTotalBookedTime += employeeScheduleAndBookedTime.second;
                            }

                            employeeTitle = (bookedPercentage != -1)
                                    ? String.format("%s\n(%s%% booked)", employeeTitle, bookedPercentage)
                                    : String.format("%s\n(not scheduled)", employeeTitle);
                        }

                        return new SectionObject(employee.id, employeeTitle);
                    } else if (item instanceof DBBookingResources) {
                        return new SectionObject(item.id, ((DBBookingResources) item).name);
                    }
                    return null;
                }
            });
        }

        /**
         * Returns scheduled and booked milliseconds for one employee on the day of date, or null
         * when no schedule starts that day. Bookings are clipped to each schedule interval and
         * merged where they overlap, so the same time is not counted twice.
         */
        private Pair<Long, Long> getScheduleAndBookedTime(Date date, final int employeeSectionId) {
            final Date beginningOfDay = DateUtil.beginningOfDay(date);
            final Date endOfDay = DateUtil.endOfDay(date);

            // Find all schedule events of specified employee for the day of 'date'
            ListHelper.ItemDelegate<WeekViewEvent, Boolean> scheduleFilter = new ListHelper.ItemDelegate<WeekViewEvent, Boolean>() {
                @Override
                public Boolean getItem(WeekViewEvent scheduleEvent) {
                    Calendar startTime = scheduleEvent.getStartTime();
                    Calendar endTime = scheduleEvent.getEndTime();

                    if (startTime == null || endTime == null) return false;

                    long scheduleStartTime = startTime.getTimeInMillis();
                    // Section ids equal employee ids here, and only schedules that start within
                    // that day count.
                    return scheduleEvent.getSectionId() == employeeSectionId &&
                            scheduleStartTime >= beginningOfDay.getTime() &&
                            scheduleStartTime < endOfDay.getTime();
                }
            };
            List<WeekViewEvent> employeeScheduleEvents = ListHelper.filter(mScheduleEvents, scheduleFilter);

            if (employeeScheduleEvents.isEmpty()) {
                return null;
            }

            long totalScheduleTime = 0;
            List<Pair<Long, Long>> bookedIntervals = new ArrayList<>();

            // Every schedule interval adds its full length; bookings outside it are skipped.
            for (WeekViewEvent employeeScheduleInterval : employeeScheduleEvents) {
                long scheduleStartTime = employeeScheduleInterval.getStartTime().getTimeInMillis();
                long scheduleEndTime = employeeScheduleInterval.getEndTime().getTimeInMillis();

                totalScheduleTime += scheduleEndTime - scheduleStartTime;

                for (WeekViewEvent bookingEvent : mBookingEvents) {
                    if (bookingEvent.getSectionId() != employeeSectionId) continue;

                    Calendar bookStartTime = bookingEvent.getStartTime();
                    Calendar bookEndTime = bookingEvent.getEndTime();

                    if (bookStartTime == null || bookEndTime == null) continue;

                    long bookingStartTime = bookStartTime.getTimeInMillis();
                    long bookingEndTime = bookEndTime.getTimeInMillis();

                    // Bookings that do not touch this schedule interval add nothing.
                    if (!collideWithInterval(bookingStartTime, bookingEndTime, scheduleStartTime, scheduleEndTime)) continue;

                    // Clipping to the schedule keeps booked time within scheduled time: a booking
                    // from 8:00 to 10:00 against a 9:00 schedule start counts from 9:00.
                    bookingStartTime = Math.max(scheduleStartTime, bookingStartTime);
                    bookingEndTime = Math.min(scheduleEndTime, bookingEndTime);

                    if (bookedIntervals.isEmpty()) {
                        bookedIntervals.add(Pair.create(bookingStartTime, bookingEndTime));
                        continue;
                    }

                    // A clipped booking merges into the first stored interval it touches. With
                    // bookings 10:00 to 11:00 and 10:30 to 12:00, the result is 10:00 to 12:00,
                    // which is 2 hours, or 25 percent of an 8 hour day.
                    int collideIndex = -1;
                    for (int i = 0; i < bookedIntervals.size(); i++) {
                        Pair<Long, Long> interval = bookedIntervals.get(i);
                        if (collideWithInterval(bookingStartTime, bookingEndTime, interval.first, interval.second)) {
                            collideIndex = i;
                            break;
                        }
                    }

                    if (collideIndex != -1) {
                        // overlap found - extend the intersection interval
                        Pair<Long, Long> interval = bookedIntervals.get(collideIndex);
                        long newStart = Math.min(interval.first, bookingStartTime);
                        long newEnd = Math.max(interval.second, bookingEndTime);
                        bookedIntervals.set(collideIndex, Pair.create(newStart, newEnd));
                    } else {
                        bookedIntervals.add(Pair.create(bookingStartTime, bookingEndTime));
                    }
                }
            }

            // Adds up the lengths of the merged intervals.
            long totalBookedTime = ListHelper.sumLong(bookedIntervals, new ListHelper.ItemDelegate<Pair<Long, Long>, Long>() {
                @Override
                public Long getItem(Pair<Long, Long> item) {
                    return item.second - item.first;
                }
            });

            return Pair.create(totalScheduleTime, totalBookedTime);
        }

        /**
         * Endpoints are inclusive, so intervals that only touch, such as 10 to 11 and 11 to 12,
         * count as colliding and are merged into 10 to 12 with the same total.
         */
        private boolean collideWithInterval(long start1, long end1, long start2, long end2) {
            boolean startsBeforeInterval = start1 <= start2;
            boolean endsAfterInterval = end1 >= end2;
            boolean coversInterval = startsBeforeInterval && endsAfterInterval;
            boolean startsInsideInterval = start2 <= start1 && end2 >= start1;
            boolean endsInsideInterval = start2 <= end1 && end2 >= end1;
            boolean insideInterval = startsInsideInterval || endsInsideInterval;
            return insideInterval || coversInterval;
        }

        /**
         * Runs on the UI thread after the background work; a task cancelled first does not get
         * here, so replaced loads never reach the callback.
         */
        @Override
        protected void onPostExecute(List<SectionObject> sectionList) {
            mSections = sectionList;

            if (mCallback != null) {
                mCallback.onSuccess(this);
            }
        }

        /**
         * Reuses the bookings parameter type with no booking type; minDate and maxDate bound the
         * employee query, and scheduleStartDate is the day used for the percentages.
         */
        public static class LoadSectionsParams extends DBBooking.LoadBookingsParams {
            public final boolean showEmployeeBookedPercentage;
            public final boolean shouldShowOnlyProvidersWorkingToday;
            public final Date scheduleStartDate;

            LoadSectionsParams(Date minDate, Date maxDate, TimeRange timeRange, Date scheduleDate, boolean showBooked, boolean shouldShowOnlyProvidersWorkingToday) {
                super(null, minDate, maxDate, timeRange);
                this.scheduleStartDate = scheduleDate;
                this.shouldShowOnlyProvidersWorkingToday = shouldShowOnlyProvidersWorkingToday;
                this.showEmployeeBookedPercentage = showBooked;
            }
        }
    }

    /**
     * Rows for the provider picker, reusing recycled row views; the row at selectedIndex is drawn
     * activated, and -1 activates none.
     */
    public static class EmployeeAdapter extends ArrayAdapter<DBEmployee> {
        private final int selectedIndex;

        public EmployeeAdapter(Context context, List<DBEmployee> employees, int initialSelectedIndex) {
            super(context, 0, employees);
            this.selectedIndex = initialSelectedIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.employee_item, parent, false);
            }

            TextView textView = view.findViewById(R.id.item_text);
            DBEmployee employee = getItem(position);
            String employeeName = (employee != null) ? employee.getFullName() : "";
            textView.setText(employeeName);

            // Set on every bind, so a recycled view does not keep the activated state of its
            // earlier row.
            view.setActivated(position == selectedIndex);

            return view;
        }
    }
}
