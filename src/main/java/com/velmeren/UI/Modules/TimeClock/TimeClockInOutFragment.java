/*
 * Shows one employee's time clock state and lets them clock in, clock out, start a break or end a
 * break after PIN authorization. setEmployee and reloadData redraw the view and start a background
 * sync that pushes local time clock records and then fetches recent ones; when that sync stops,
 * the view is redrawn on the main thread, as it is when employee, department or time clock data
 * change. A tap checks permission, checks the department pick and asks for the PIN.
 * clockInOutCurrentModel then branches on the status read before the dialog: clocked in leads to
 * break choice, the table check, cash tips or clock out; on break leads to the break popups;
 * otherwise a schedule-checked clock in runs. While the fragment is resumed, a handler reloads the
 * data every 15 minutes, and each finished action notifies the listener.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.ViewHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.UI.Modules.TimeClock.Popups.BreakEndsPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.CashTipsPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.EndBreakPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.ShiftNotStartedPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.StartBreakPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Popups.StartedBreakPopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.Synchronization.StandardPutTask;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncTask;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab fragment of the time clock module (in/out tab)
 */
public class TimeClockInOutFragment extends ICFragment implements TimeClockSubPage, StartBreakPopupFragment.EventListener, EndBreakPopupFragment.EventListener {
    /**
     * 1000 * 60 * 15 gives 900,000 ms between automatic reloads.
     */
    private static final int AUTOREFRESH_INTERVAL = 1000 * 60 * 15; // 15 minutes

    private RelativeLayout mClockOuterLayout;
    private RelativeLayout mClockInnerLayout;
    private MaterialGlyphView mClockButtonIcon;
    private Button mClockButton;
    private OptionFormItem mDepartmentOptionsFormItem;
    private TextView mCurrentDateTextView;
    private EditText mNotesItem;
    private View mScheduleCardContainer;
    private CardView mScheduleCardView;
    private TextView mScheduleTimeText, mScheduleDepartmentText;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * mClockControlEnabled turns false while a PIN dialog is pending, so repeated taps can't open
     * a second authorization. mAutoRefresh records whether a reload is scheduled.
     */
    private boolean mClockControlEnabled = true, mAutoRefresh;
    private DBEmployee mEmployee;
    /**
     * Replaced by a new instance when a sync is aborted. The inner class compares itself with this
     * field to ignore events from a replaced manager.
     */
    private TimeClockSyncManager mTimeClockSyncManager = new TimeClockSyncManager();

    /**
     * Given as both failure callbacks of the PIN dialog, so either outcome re-enables the clock
     * control.
     */
    private Runnable mOnAuthorizationUnsuccessful = new Runnable() {
        @Override
        public void run() {
            mClockControlEnabled = true;
        }
    };

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    @Override
    public void setEmployee(DBEmployee employee) {
        // Compares references, so passing the same instance again only redraws. It keeps the typed
        // notes and starts no sync.
        boolean hasChanged = mEmployee != employee;

        mEmployee = employee;

        invalidateView();

        // A different employee, including a change to or from null, gets fresh data and an empty
        // notes field.
        if (hasChanged) {
            syncTimeClockData();
            resetNotes();
        }
    }

    /**
     * Used by the auto-refresh runnable and by callers of the sub-page interface.
     */
    @Override
    public void reloadData() {
        invalidateView();
        syncTimeClockData();
    }

    private void syncTimeClockData() {
        // A busy manager is aborted and replaced rather than reused. Its later stop events then
        // fail the identity check in postIntent and can't redraw the view.
        if (!mTimeClockSyncManager.isIdle()) {
            mTimeClockSyncManager.abort();
            mTimeClockSyncManager = new TimeClockSyncManager();
        }

        // With no employee, nothing syncs and the spinner is left as it is. The spinner is only
        // touched once the view exists.
        if (getEmployee() != null) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
            mTimeClockSyncManager.syncTimeClockData();
        }
    }

    @Override
    public ICFragment getFragment() {
        return this;
    }

    @Override
    public TimeClockInOutFragment.EventListener getListener() {
        return (TimeClockInOutFragment.EventListener)super.getListener();
    }

    private Handler mAutoRefreshHandler = new Handler();

    /**
     * Returns early when the state is unchanged, so repeated resumes don't stack runnables.
     * Callbacks are removed before any new post, so at most one reload is ever pending.
     */
    public void setAutoRefresh(boolean autoRefresh) {
        if (mAutoRefresh == autoRefresh) {
            return;
        }

        mAutoRefreshHandler.removeCallbacks(mAutoRefreshRunnable);
        if (autoRefresh) {
            mAutoRefreshHandler.postDelayed(mAutoRefreshRunnable, AUTOREFRESH_INTERVAL);
        }

        mAutoRefresh = autoRefresh;
    }

    @Override
    public void onResume() {
        super.onResume();
        setAutoRefresh(true);
    }

    /**
     * Clears the spinner and cancels the pending reload, so no timed reload runs while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        mSwipeRefreshLayout.setRefreshing(false);
        setAutoRefresh(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_clock_in_out, container, false);

        mClockOuterLayout = (RelativeLayout)view.findViewById(R.id.clockOuterLayout);
        mClockInnerLayout = (RelativeLayout)view.findViewById(R.id.clockInnerLayout);
        mClockButtonIcon = (MaterialGlyphView)view.findViewById(R.id.clockButtonIcon);
        mClockButton = (Button)view.findViewById(R.id.clockButton);
        mDepartmentOptionsFormItem = (OptionFormItem)view.findViewById(R.id.timeClockDepartmentOptionsFormItem);
        mCurrentDateTextView = (TextView) view.findViewById(R.id.dateTitleTextView);
        mNotesItem = view.findViewById(R.id.notes_item);
        mScheduleCardContainer = view.findViewById(R.id.schedule_card_container);
        mScheduleCardView = view.findViewById(R.id.event_card_view);
        mScheduleTimeText = view.findViewById(R.id.event_time_text_view);
        mScheduleDepartmentText = view.findViewById(R.id.event_department_text_view);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh starts the same sync as an employee change. invalidateView clears the
        // spinner again when the sync stops.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                syncTimeClockData();
            }
        });

        TextClock textClockHour = (TextClock)view.findViewById(R.id.textClockHour);
        textClockHour.setFormat12Hour("hh : mm : ss");
        // With the 24-hour pattern null, TextClock uses the 12-hour pattern even on devices set to
        // 24-hour time. The hour clock therefore always shows hh : mm : ss.
        textClockHour.setFormat24Hour(null);

        TextClock textClockDayPoon = (TextClock)view.findViewById(R.id.textClockDayNoon);
        // The second clock shows only the AM/PM marker, using the same null 24-hour trick.
        textClockDayPoon.setFormat12Hour("a");
        textClockDayPoon.setFormat24Hour(null);

        // One handler is shared by the outer layout, the icon and the button, so a tap on any of
        // them behaves the same. The permission number is the same one invalidateView uses to
        // enable the button.
        View.OnClickListener onClockControlButtonTap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEmployee != null && mEmployee.hasPermission(358)) {
                    authorizeAndClockInOut();
                } else {
                    ICAlertDialog.toastError(R.string.clock_in_out_denied);
                }
            }
        };
        mClockOuterLayout.setOnClickListener(onClockControlButtonTap);
        mClockButtonIcon.setOnClickListener(onClockControlButtonTap);
        mClockButton.setOnClickListener(onClockControlButtonTap);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    /**
     * Redraws on change events for employees, time clock departments and time clocks. A status or
     * department change made elsewhere therefore shows up without a manual refresh.
     */
    @Override
    protected void observeBroadcasts(boolean isObserving) {
        super.observeBroadcasts(isObserving);

        BroadcastManager.observeBroadcasts(isObserving,
                mModuleDataChanged,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                SyncableEntity.getDataDidChangeEventName(DBTimeClockDepartment.class),
                SyncableEntity.getDataDidChangeEventName(DBTimeClock.class)
        );
    }

    private BroadcastReceiver mModuleDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    /**
     * Rebuilds every control from the current employee and database state. It does nothing before
     * the view is built, so setEmployee and reloadData can be called early.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // Cleared first and set again further down from the sync manager's state, so the spinner
        // only shows while a sync is in progress.
        mSwipeRefreshLayout.setRefreshing(false);

        DBEmployee employee = getEmployee();
        boolean isEmployeeSelected = employee != null;
        // Each flag is false when no employee is selected, which gives a disabled-colored,
        // clock-in-titled layout with a hidden button.
        boolean isEmployeeClockedIn = isEmployeeSelected && employee.isClockedIn();
        boolean hasPermissionToClockInOut = isEmployeeSelected && employee.hasPermission(358);
        List<DBTimeClockDepartment> departments = isEmployeeSelected ? employee.getDepartments() : null;
        boolean hasDepartments = departments != null && !departments.isEmpty();
        int clockButtonTitleId = isEmployeeClockedIn ? R.string.clock_out : R.string.clock_in;
        // Color choice: no permission gives the disabled color; clocked in gives the accent color;
        // otherwise the order-complete color.
        int layoutBackgroundColor = getResources().getColor(getClockLayoutBackgroundColorRes(hasPermissionToClockInOut, isEmployeeClockedIn));

        mClockButtonIcon.setText(isEmployeeClockedIn ? com.velmeren.isskit.R.string.ic_event_busy : com.velmeren.isskit.R.string.ic_event_available);
        mClockButton.setText(clockButtonTitleId);
        mClockButton.setEnabled(hasPermissionToClockInOut);


        int density = (int)getResources().getDisplayMetrics().density;
        int radiusWidth = (int)getResources().getDimension(R.dimen.radio_button_stroke_border);
        GradientDrawable gdLayout = (GradientDrawable)mClockInnerLayout.getBackground();
        gdLayout.setColorFilter(layoutBackgroundColor, PorterDuff.Mode.SRC);
        gdLayout.setStroke(radiusWidth * density, layoutBackgroundColor);

        mCurrentDateTextView.setText(LocalizationManager.formatDate(new Date(), 22));

        // The department picker only appears when a clock in is possible and the employee has
        // departments. Clocked-in employees see it hidden with no options.
        if (hasDepartments && !isEmployeeClockedIn) {
            // Departments with empty names are dropped. For example [A, "", B] becomes [A, B].
            List<DBTimeClockDepartment> filteredDepartments = ListHelper.filter(departments, department -> !TextUtils.isEmpty(department.name));
            // A refresh (the page's sync ending, a clock change) keeps the department picked.
            int pickedIndex = filteredDepartments.indexOf(mDepartmentOptionsFormItem.getValue());
            mDepartmentOptionsFormItem.setOptionsModels(filteredDepartments);
            mDepartmentOptionsFormItem.setVisibility(View.VISIBLE);

            // A single remaining department is always picked, overriding any earlier choice. With
            // several, the earlier pick is restored only if it is still in the list (index 0 or
            // more).
            if (filteredDepartments.size() == 1) {
                mDepartmentOptionsFormItem.setValue(filteredDepartments.get(0));
            } else if (pickedIndex >= 0) {
                mDepartmentOptionsFormItem.setValue(filteredDepartments.get(pickedIndex));
            }
        } else {
            mDepartmentOptionsFormItem.setOptionsModels(null);
            mDepartmentOptionsFormItem.setVisibility(View.GONE);
        }

        mSwipeRefreshLayout.setRefreshing(mTimeClockSyncManager.getState() == SyncManager.State.IN_PROGRESS);

        DBTimeClockSettings timeClockSettings = DBTimeClockSettings.currentTimeClockSettings();
        mClockButton.setVisibility(isEmployeeSelected ? View.VISIBLE : View.INVISIBLE);
        // The notes field shows only when settings exist and enable clock in/out notes.
        mNotesItem.setVisibility(timeClockSettings != null && timeClockSettings.enableClockInOutNotes ? View.VISIBLE : View.GONE);

        // Runs after the picker setup, so a scheduled department can replace the user's pick and
        // lock the picker.
        invalidateAdvancedSchedule(employee, isEmployeeClockedIn);
    }

    /**
     * Shows the earliest schedule still relevant today as a card. When that schedule names a
     * department and the employee is not clocked in, it forces and locks the department pick.
     */
    private void invalidateAdvancedSchedule(DBEmployee employee, boolean isEmployeeClockedIn) {
        if (mScheduleCardContainer != null) {
            mScheduleCardContainer.setVisibility(View.GONE);
        }

        // The card is hidden and the picker unlocked first, so a schedule that no longer applies
        // leaves neither behind.
        mDepartmentOptionsFormItem.setInEditableState(true);

        Context context = getContext();
        // Any missing input, or advanced scheduling being off, leaves the card hidden and the
        // picker editable.
        if (!DBCompany.isAdvancedScheduleEnabled() ||
                context == null || employee == null || mScheduleCardContainer == null) {
            return;
        }

        final DBEmployeeSchedule targetSchedule = getTargetSchedule(employee);

        if (targetSchedule == null) {
            return;
        }

        mScheduleCardContainer.setVisibility(View.VISIBLE);

        String scheduleTime = String.format("%s - %s",
                DateUtil.formatTime(targetSchedule.start), DateUtil.formatTime(targetSchedule.end));
        mScheduleTimeText.setText(scheduleTime);

        int defaultScheduleColor = ContextCompat.getColor(context, com.velmeren.isskit.R.color.ic_theme_default_schedule_item_color);
        int scheduleColor = defaultScheduleColor;

        // Stays empty when the schedule has no department or the department row is not found
        // locally. The department label is then hidden.
        String departmentName = "";
        if (targetSchedule.departmentId != null) {
            DBTimeClockDepartment timeClockDepartment = SyncableEntity.findById(DBTimeClockDepartment.class, targetSchedule.departmentId);
            if (timeClockDepartment != null) {
                departmentName = timeClockDepartment.name;
                scheduleColor = ViewHelper.parseColorOrDefault(timeClockDepartment.displayColor, defaultScheduleColor);
                // The lock only applies before clocking in. While clocked in, the picker is hidden
                // anyway.
                if (!isEmployeeClockedIn) {
                    mDepartmentOptionsFormItem.setValue(timeClockDepartment);
                    mDepartmentOptionsFormItem.setInEditableState(false);
                }
            }
        }

        // Color precedence: the theme default, then the department's display color, then the
        // schedule's override color. Each step passes the previous color as the fallback.
        scheduleColor = ViewHelper.parseColorOrDefault(targetSchedule.overrideColor, scheduleColor);

        mScheduleDepartmentText.setText(departmentName);
        mScheduleDepartmentText.setVisibility(!TextUtils.isEmpty(departmentName) ? View.VISIBLE : View.GONE);
        mScheduleCardView.setCardBackgroundColor(scheduleColor);

        // The card is clickable in every case, but a tooltip shows only when the schedule has a
        // non-empty note.
        mScheduleCardView.setOnClickListener(v -> {
            if (TextUtils.isEmpty(targetSchedule.note)) {
                return;
            }
            ICAlertDialog.showTooltip(v, targetSchedule.note);
        });
    }

    private int getClockLayoutBackgroundColorRes(boolean hasPermissionToClockInOut, boolean isEmployeeClockedIn) {
        if (!hasPermissionToClockInOut) {
            return com.velmeren.isskit.R.color.ic_theme_disabled_color;
        }

        return isEmployeeClockedIn ? com.velmeren.isskit.R.color.ic_theme_accent_color : R.color.order_status_complete;
    }

    /**
     * Validation runs before the settings check and before the re-entry guard, so a missing
     * department is reported even while a dialog is pending.
     */
    public void authorizeAndClockInOut() {
        if (!validateInputFields()) {
            return;
        }

        final DBTimeClockSettings timeClockSettings = DBTimeClockSettings.currentTimeClockSettings();
        if (timeClockSettings == null) {
            ICAlertDialog.error(R.string.time_clock_no_settings_error);
            return;
        }

        if (!mClockControlEnabled) {
            return;
        }
        // Cleared before the PIN dialog. It is set back to true on success inside the callback, or
        // by mOnAuthorizationUnsuccessful.
        mClockControlEnabled = false;

        final DBEmployee employee = getEmployee();
        // Read before authorization, so clockInOutCurrentModel can detect a status that changed
        // while the dialog was open.
        final DBEmployee.TimeClockStatus currentTimeClockStatus = employee.getTimeClockStatus();

        // On success, the action runs first and the control is then re-enabled. A sync follows,
        // pushing the new local record and refreshing the view when it stops.
        PincodeDialog.authorizeAsEmployee(employee, R.string.please_authorize, new Runnable() {
            @Override
            public void run() {
                clockInOutCurrentModel(timeClockSettings, currentTimeClockStatus);
                mClockControlEnabled = true;
                syncTimeClockData();
            }
        }, mOnAuthorizationUnsuccessful, mOnAuthorizationUnsuccessful);
    }

    /**
     * Fails when no employee is selected. It also fails when nothing is open, the employee has
     * departments and none is picked; the picker is then marked failed and an error shown. An open
     * record needs no department because the tap will close it.
     */
    private boolean validateInputFields() {
        DBEmployee employee = getEmployee();

        if (employee == null) {
            return false;
        }

        DBTimeClockDepartment department = (DBTimeClockDepartment) mDepartmentOptionsFormItem.getValue();
        List<DBTimeClockDepartment> departments = employee.getDepartments();
        final DBTimeClock currentModel = getCurrentModel();
        final boolean isCurrentModelOpened = currentModel != null && currentModel.isOpened();
        final boolean hasDepartments = departments != null && !departments.isEmpty();

        if (!isCurrentModelOpened && department == null && hasDepartments) {
            mDepartmentOptionsFormItem.showFailedValidationState();
            ICAlertDialog.toastError(R.string.please_select_department);
            return false;
        }
        return true;
    }

    private DBTimeClock getCurrentModel() {
        DBEmployee employee = getEmployee();
        return employee != null ? employee.getCurrentTimeClock() : null;
    }

    /**
     * Acts on the status captured before authorization and stops with an error if the employee's
     * status differs now. This keeps the tap from doing the opposite of what the user saw.
     */
    private void clockInOutCurrentModel(final DBTimeClockSettings timeClockSettings, final DBEmployee.TimeClockStatus timeClockStatus) {
        DBEmployee employee = getEmployee();
        DBTimeClock currentModel = getCurrentModel();

        LogManager.log("Current time clock model: %s", currentModel);

        if (timeClockStatus != employee.getTimeClockStatus()) {
            ICAlertDialog.error(R.string.time_clock_status_changed_error);
            return;
        }

        // Clocked in with an existing record: if any non-deleted department of type 2 exists,
        // those rows go to the start-break popup as choices, and this method returns before the
        // table and tip checks.
        if (currentModel != null && timeClockStatus == DBEmployee.TimeClockStatus.ClockedIn) {
            List<DBTimeClockDepartment> breaks = new Select().from(DBTimeClockDepartment.class)
                            .where("isDeleted = 0")
                            .and("type = ?", 2)
                            .execute();
            boolean isBreakTypePresent = breaks != null && !breaks.isEmpty();

            if (isBreakTypePresent) {
                showStartBreakPopup(currentModel, breaks);
                return;
            }

            if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
                // In full-service restaurants, clocking out is refused while any non-deleted,
                // non-Available table is linked by order id or mobile id to a non-deleted order
                // assigned to this employee.
                boolean hasAssignedTables = new Select().from(DBRestaurantObject.class)
                        .where("DBRestaurantObject.isDeleted = 0")
                        .and("IFNULL(DBRestaurantObject.orderId, DBRestaurantObject.orderMobileId) IS NOT NULL")
                        .and("status != ?", DBRestaurantObject.Status.Available)
                        .innerJoin(DBOrder.class).on("DBOrder.mobileId = DBRestaurantObject.orderMobileId")
                        .and("DBOrder.isDeleted = 0")
                        .and("DBOrder.assignedSalesPersonId = ?", employee.id)
                        .exists();
                if (hasAssignedTables) {
                    ICAlertDialog.warning(R.string.cant_clockout_with_assigned_tables);
                    return;
                }
            }

            // When cash tip reporting is required, clocking out waits for the popup's declaration.
            // Dismissing that cancelable popup leaves the employee clocked in.
            if (DBTipSettings.currentTipSettings().requireCashTipReporting) {
                showCashTipsPopup(currentModel);
            } else {
                clockOut();
                notifyListenerOnCompletion();
            }
            return;
        }

        if (timeClockStatus == DBEmployee.TimeClockStatus.OnBreak) {
            // On break with enforced duration and a break not yet over, only the informational
            // popup appears and nothing is changed. Otherwise the end-break popup reports back
            // through onBreakEnded.
            if (timeClockSettings.shouldEnforceBreakDuration(employee) && currentModel != null && !currentModel.isEndedNow()) {
                showBreakEndsPopup(currentModel);
            } else {
                showEndBreakPopup(currentModel);
            }
            return;
        }

        // Reached for any other status, such as clocked out, and also for clocked in with no
        // current record.
        tryClockIn(timeClockSettings);
    }

    private void showCashTipsPopup(DBTimeClock currentModel) {
        CashTipsPopupFragment popupFragment = new CashTipsPopupFragment();
        popupFragment.setTimeClock(currentModel);
        popupFragment.setCancelable(true);

        // Clock out and listener notification run only from the declaration callback, after the
        // popup is dismissed.
        CashTipsPopupFragment.EventListener eventListener = new CashTipsPopupFragment.EventListener() {
            @Override
            public void onCashTipsDeclared(CashTipsPopupFragment cashTipsPopupFragment) {
                cashTipsPopupFragment.dismiss();
                clockOut();
                notifyListenerOnCompletion();
            }
        };
        popupFragment.setEventListener(eventListener);

        popupFragment.show(getChildFragmentManager(), "CashTips");
    }

    /**
     * Stops silently without an employee, with an error without settings, and with the shift popup
     * when the schedule check fails. Otherwise it clocks in with the picked department id, or null
     * when none is picked.
     */
    private void tryClockIn(final DBTimeClockSettings timeClockSettings) {
        DBEmployee employee = getEmployee();

        if (employee == null) {
            return;
        }

        if (timeClockSettings == null) {
            ICAlertDialog.error(R.string.time_clock_no_settings_error);
            return;
        }

        if (!checkSchedule(timeClockSettings, employee)) {
            return;
        }


        DBTimeClockDepartment department = (DBTimeClockDepartment) mDepartmentOptionsFormItem.getValue();
        clockIn(department == null ? null : department.id);
        notifyListenerOnCompletion();
    }

    /**
     * Returns true without looking at schedules unless the shift check is explicitly enabled,
     * since a null flag counts as off. Without a schedule for the rest of today, clock in is
     * refused.
     */
    private boolean checkSchedule(final DBTimeClockSettings timeClockSettings, DBEmployee employee) {
        boolean shouldCheckSchedule = (timeClockSettings.enableShiftCheckOnClockIn != null && timeClockSettings.enableShiftCheckOnClockIn);
        if (!shouldCheckSchedule) {
            return true;
        }

        final long nowMillis = System.currentTimeMillis();
        DBEmployeeSchedule earliestSchedule = getTargetSchedule(employee);

        boolean isScheduleAllowed = true;
        final boolean hasTodaysSchedule = earliestSchedule != null;

        if (!hasTodaysSchedule) {
            isScheduleAllowed = false;
        } else {
            // A schedule without a start counts as already started, because its delta is 0.
            long scheduleStartDelta = earliestSchedule.start == null ? 0 : earliestSchedule.start.getTime() - nowMillis;
            boolean shiftAlreadyStarted = scheduleStartDelta <= 0;

            if (!shiftAlreadyStarted) {
                // A null allowance lets clock in happen any time before the shift. Minutes are
                // truncated: a shift 30 min 59 s away counts as 30, which passes a 30-minute
                // allowance. A shift 45 minutes away gives 2,700,000 ms, or 45 minutes, and fails
                // that allowance.
                boolean allBeforeAllowed = timeClockSettings.allowedMinutesClockInBeforeShiftStarts == null;
                int minutesToSchedule = (int)(scheduleStartDelta / 1000 / 60);
                isScheduleAllowed = allBeforeAllowed || minutesToSchedule <= timeClockSettings.allowedMinutesClockInBeforeShiftStarts;
            }
        }

        if (!isScheduleAllowed) {
            // The popup gets the schedule that failed, or null when there is none today.
            ShiftNotStartedPopupFragment popupFragment = new ShiftNotStartedPopupFragment();
            popupFragment.setEarliestSchedule(earliestSchedule);
            popupFragment.show(getChildFragmentManager(), "ShiftNotStarted");
            return false;
        }
        return true;
    }

    private void showBreakEndsPopup(DBTimeClock breakTimeClock) {
        BreakEndsPopupFragment popupFragment = new BreakEndsPopupFragment();
        popupFragment.setBreakTimeClock(breakTimeClock);
        popupFragment.show(getChildFragmentManager(), "BreakEnds");
    }

    private void showEndBreakPopup(DBTimeClock breakTimeClock) {
        EndBreakPopupFragment popupFragment = new EndBreakPopupFragment();
        popupFragment.setBreakTimeClock(breakTimeClock);
        popupFragment.setEventListener(this);
        popupFragment.show(getChildFragmentManager(), "EndBreak");
    }

    private void showStartBreakPopup(DBTimeClock currentTimeClock, List<DBTimeClockDepartment> breaks) {
        StartBreakPopupFragment popupFragment = new StartBreakPopupFragment();
        popupFragment.setBreaks(breaks);

        // Worked time is now minus timeIn. For example, a clock in at 09:00 viewed at 13:30 gives
        // 16,200,000 ms.
        long actualWorkTime = System.currentTimeMillis() - currentTimeClock.timeIn.getTime();
        popupFragment.setWorkedDuration(actualWorkTime);
        popupFragment.setEventListener(this);
        popupFragment.show(getChildFragmentManager(), "StartBreak");
    }

    private void showBreakStartedPopup(DBTimeClock timeClock) {
        StartedBreakPopupFragment popupFragment = new StartedBreakPopupFragment();
        popupFragment.setStartedBreak(timeClock);
        popupFragment.show(getChildFragmentManager(), "StartedBreak");
    }

    /*
    * StartBreakPopupFragment.EventListener
    */

    @Override
    public void onEndShiftClick(StartBreakPopupFragment popupFragment) {
        // Ends the shift from the break popup by closing the open record directly, without the
        // table or tip checks of clockInOutCurrentModel.
        clockOut();
        popupFragment.dismiss();
        notifyListenerOnCompletion();
    }

    @Override
    public void onBreakTaken(StartBreakPopupFragment popupFragment, DBTimeClockDepartment selectedBreak) {
        clockOut();
        popupFragment.dismiss();
        DBTimeClock timeClockBreak = clockIn(selectedBreak.id);
        showBreakStartedPopup(timeClockBreak);
        notifyListenerOnCompletion();
    }

    /*
    * EndBreakPopupFragment.EventListener
    */

    @Override
    public void onBreakEnded(EndBreakPopupFragment popupFragment) {
        // Closes the break record with the typed notes, then tries to resume work through the
        // usual schedule check and department pick. The notes are already cleared by then, so the
        // new work record gets none.
        DBTimeClock breakTimeClock = popupFragment.getBreakTimeClock();
        breakTimeClock.clockOut(getNotes());
        breakTimeClock.saveWithoutRelations();
        notifyListenerOnCompletion();
        popupFragment.dismiss();

        DBTimeClockSettings timeClockSettings = DBTimeClockSettings.currentTimeClockSettings();
        tryClockIn(timeClockSettings);
    }

    /*
    * CRUD operations
    */

    private void clockOut() {
        // Does nothing unless the current record exists and is open. Otherwise it closes it with
        // the notes, saves it, shows a toast and calls signOutIfNeeded last.
        DBTimeClock currentTimeClock = getCurrentModel();

        final boolean isCurrentModelOpened = currentTimeClock != null && currentTimeClock.isOpened();

        if (!isCurrentModelOpened) {
            return;
        }

        currentTimeClock.clockOut(getNotes());
        currentTimeClock.saveWithoutRelations();

        ICAlertDialog.toastMessage(R.string.you_are_clocked_out);

        currentTimeClock.signOutIfNeeded();
    }

    /**
     * Returns null without an employee or when one is already clocked in, so a second open record
     * is never created from here. Otherwise it saves a new record with the given department, which
     * may be null.
     */
    private DBTimeClock clockIn(Integer departmentId) {
        DBEmployee employee = getEmployee();
        if (employee == null || employee.isClockedIn()) {
            return null;
        }

        DBTimeClock timeClock = new DBTimeClock();
        timeClock.clockIn(employee.id, departmentId, getNotes());
        timeClock.saveWithoutRelations();
        ICAlertDialog.toastMessage(R.string.you_are_clocked_in);

        return timeClock;
    }

    /**
     * Returns the earliest-starting schedule that overlaps the period from now to the end of
     * today. For example, at 14:00 both a 09:00–17:00 and an 18:00–22:00 shift match, and the
     * 09:00 one is returned because it starts first.
     */
    private DBEmployeeSchedule getTargetSchedule(DBEmployee employee) {
        long nowTimeMillis = System.currentTimeMillis();
        long endOfTheDayMillis = DateUtil.endOfDay().getTime();

        return new Select()
                .from(DBEmployeeSchedule.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .and("employeeId = ?", employee.id)
                .and("start < ?", endOfTheDayMillis)
                .and("end > ?", nowTimeMillis)
                .orderBy("start ASC").executeSingle();
    }

    /**
     * Reading the notes clears the field. Text typed once is attached only to the first record
     * written after it, and empty text becomes null.
     */
    private String getNotes() {
        String notes = mNotesItem.getText().toString();
        resetNotes();
        return !TextUtils.isEmpty(notes) ? notes : null;
    }

    private void resetNotes() {
        if (mNotesItem != null) {
            mNotesItem.setText("");
            mNotesItem.clearFocus();
        }
    }

    /**
     * Does nothing when no listener is attached.
     */
    private void notifyListenerOnCompletion() {
        if (getListener() == null) {
            return;
        }
        getListener().onClockInOutFinished();
    }

    /**
     * Reposts itself after each reload, forming a chain that continues until setAutoRefresh(false)
     * removes it.
     */
    Runnable mAutoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadData();
            mAutoRefreshHandler.postDelayed(this, AUTOREFRESH_INTERVAL);
        }
    };

    /**
     * Sync manager for this page's time clock data. Its only view effect is a redraw when its sync
     * stops.
     */
    private class TimeClockSyncManager extends ICSyncManager {

        @Override
        protected void postIntent(Intent intent) {
            // Events are ignored once this manager is aborted or replaced. Only the stop action
            // triggers a redraw, which is posted to the main looper so the view is touched on the
            // UI thread.
            if (!isAborted() && this == mTimeClockSyncManager) {
                String action = intent.getAction();
                if (action != null && action.equals("SYNC_DID_STOP")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            invalidateView();
                        }
                    });
                }
            }
        }

        /**
         * Builds one scenario with page 0. It adds the put task for local time clock records
         * before the get task that fetches records for a date range from the v2 endpoint.
         */
        void syncTimeClockData() {
            ICSyncScenario syncScenario = new ICSyncScenario();
            SyncTask syncTask;
            Map<String, Object> params = new HashMap<>();
            params.put("page", 0);

            syncTask = new StandardPutTask("employee/timeclocks", DBTimeClock.class);
            syncScenario.addTask(syncTask);

            syncTask = new StandardGetTask("v2/employee/timeclocks", ICSyncScenario.addDateRangeParams(params, -2), DBTimeClock.class);
            syncScenario.addTask(syncTask);

            addSyncScenario(syncScenario);
        }

    }

    /**
     * Implemented by the host to learn that a clock in, clock out or break change has finished.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onClockInOutFinished();
    }
}
