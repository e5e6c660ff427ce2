/*
 * Stores one booking row (an appointment, a boarding stay or a mobile-grooming visit) through
 * ActiveAndroid, together with the queries, relation lookups and workflow actions built around it.
 * Static methods build Select/From queries for date ranges, family members, and customer, employee
 * and resource overlaps. LoadBookingsParams and FamilyAppointmentsParams carry the filters into
 * getBookingsInRangeSelection and buildTimeClauseForRange. Each instance caches its product
 * service, employee, customer and retention type until saveWithoutRelations clears them, and a
 * multi-part service is reached through the shared oneServiceUId by getFirstPart and getLastPart.
 * Status changes go through processBookingStatus, which saves every part, uploads changes and
 * broadcasts intents; the checkout cart is a static set saved as server ids in Settings, and
 * waiver signing runs a server task before completeWaivers refreshes the parts.
 */
package com.velmeren.DB.Models;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.Syncronization.Specific.SignedWaiverTermsGetTask;
import com.velmeren.UI.Modules.Booking.BookingViewModeFragment;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.isskit.DB.IgnoreServerValue;
import com.velmeren.isskit.DB.LogIgnore;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FranposEntityType;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.R;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * The row id lives in the "_id" column, which is why getLastPart excludes itself with "_id != ?"
 * while related rows are matched on the server "id" column or on "mobileId".
 */
@Table(name = "DBBooking", id = "_id")
public class DBBooking extends VersionedSyncableEntity {
    /**
     * Sentinel group id: getFirstPart returns this booking and getLastPart returns null when
     * oneServiceUId equals it, exactly as they do when it is null, so no sibling query is run.
     */
    private static final String DEFAULT_ONE_SERVICE_UID = "00000000-0000-0000-0000-000000000000";

    /**
     * Broadcast action names offered to other classes; no method in this class sends these two.
     */
    public static final String BOOKING_DATA_DID_REFRESH = "BOOKING_DATA_DID_REFRESH";
    public static final String BOOKING_SYNC_SCENARIO_DID_FINISH = "BOOKING_SYNC_SCENARIO_DID_FINISH";

    /**
     * These values equal the nested JSON keys that replaceFromJSON reads and saves before the
     * booking itself.
     */
    public static final String MAP_REPRESENTATION_BOOKING_HEADER = "bookingHeader";
    public static final String MAP_REPRESENTATION_BOOKING_NOTE = "bookingNote";
    public static final String MAP_REPRESENTATION_EMPLOYEE_SERVICE = "employeeService";
    public static final String MAP_REPRESENTATION_RESOURCE = "resource";
    public static final String MAP_REPRESENTATION_RETENTION_TYPE = "retentionType";

    /**
     * Each limit is 12 * 60 = 720 minutes, the same cap for the service, processing and finish
     * phases; none of the methods here reads them.
     */
    public static final int MAX_SERVICE_TIME_DURATION = 12 * 60; // minutes
    public static final int MAX_PROCESSING_TIME_DURATION = 12 * 60; // minutes
    public static final int MAX_FINISH_TIME_DURATION = 12 * 60; // minutes

    /**
     * Year limits for standing appointments and block time, declared for other classes; nothing in
     * this class reads them.
     */
    public static final int STANDING_APPOINTMENT_LIMIT_YEARS = 1;
    public static final int BLOCK_TIME_LIMIT_YEARS = 1;
    /**
     * Permission results of allowToSeeFutureAppointmentDetails, keyed by booking mobileId. It is
     * created lazily, emptied by clearAllowToSeeAppointmentDetailsCache and trimmed per booking by
     * clearAllowToSeeDetailsCache.
     */
    private static Map<Long, Boolean> sAllowToSeeAppointmentDetailsCache;

    @Column
    public String customAttributes;
    @Column
    public boolean isCustomerFirstAppointment;
    @Column
    public boolean isFamilyBooking;
    public boolean shouldChargeDeposit;
    private String temporaryOrderId;
    /**
     * Holds a Type id, starting as Appointment (0); getType turns it back into an enum, and
     * unknown ids fall back to Appointment.
     */
    @Column
    public int typeId = Type.Appointment.getId();
    @Column
    public Date creationDate;
    @Column
    public Integer companyId;
    @Column
    public Integer salesPersonId;
    /**
     * Shared by every booking in a recurring series; isPartOfSeries counts the active rows with
     * the same value.
     */
    @Column
    public String reccuringId;
    /**
     * Groups the parts of one service, for example a service part and a later finish part. The
     * first and last parts are found by ordering rows with this value by startDate.
     */
    @Column
    public String oneServiceUId;
    /**
     * True on the newest part; getOrCreateLastPart clears it on this booking when it creates a new
     * last part.
     */
    @Column
    public boolean isLastPart;
    @Column
    public Integer statusId;
    /**
     * Most relations are kept twice, as a server id (Integer) and a mobile id (Long). The getters
     * query by the server id when it is set and fall back to the mobile id.
     */
    @Column
    @LogIgnore
    public Integer headerId;
    @Column
    @LogIgnore
    public Long headerMId;
    @Column
    public Integer bookingColorId;
    @Column
    public Integer bookingResourceId;
    @Column
    public Integer customerId;
    @Column
    public Long customerMId;
    @Column
    public Integer customerNoteId;
    @Column
    public Long customerNoteMId;
    @Column
    public Integer employeeId;
    @Column
    public Double price;
    @Column
    public Integer productServiceId;
    /**
     * startDate and endDate belong to this part only; getStartDate() and getEndDate() read them
     * from the first part of the service instead.
     */
    @Column
    public Date startDate;
    @Column
    public Date endDate;
    /**
     * Filled only by adjustStartTime, which keeps the interval as it was before the shift, and
     * cleared by setTimeInterval. startService reads originalEndDate to keep the gap between
     * parts.
     */
    @Column
    public Date originalStartDate;
    @Column
    public Date originalEndDate;
    @Column
    public Date modifiedDate;
    /**
     * A non-null value means the booking is cancelled. markAsDeleted sets it instead of isDeleted,
     * and most queries here filter on "cancelDates IS NULL".
     */
    @Column
    public Date cancelDates;
    @Column
    public boolean isEmailReminderSent;
    @Column
    public boolean issmsReminderSent;
    /**
     * Order links are indexed because restoreOrderLinksIfNeeded and other lookups search bookings
     * by order. The mobile-id copies are marked to ignore server values.
     */
    @Column(index = true)
    public Integer orderId;
    @Column(index = true)
    @IgnoreServerValue
    public Long orderMId;
    @Column(index = true)
    public Integer orderItemId;
    @Column(index = true)
    @IgnoreServerValue
    public Long orderItemMId;
    @Column(index = true)
    public Integer depositOrderId;
    @Column(index = true)
    @IgnoreServerValue
    public Long depositOrderMId;
    @Column
    public Double depositAmount;
    @Column
    public Boolean employeePreference;
    @Column
    @LogIgnore
    public Boolean isInfoCompleted;
    @Column
    public String cancellationReason;
    @Column
    public long addOnDuration;
    @Column
    public Integer bookingSourceId;

    /**
     * A new booking gets fresh random reccuringId and oneServiceUId values, so it starts as its
     * own one-item series and one-part service. companyId and salesPersonId become 0 when there is
     * no current company or user.
     */
    public DBBooking() {
        DBCompany company = DBCompany.currentCompany();
        DBEmployee currentUser = DBEmployee.getCurrentUser();
        creationDate = DateUtil.sqlNow();
        companyId = company != null ? company.id : 0;
        salesPersonId = currentUser != null ? currentUser.id : 0;
        reccuringId = UUID.randomUUID().toString();
        oneServiceUId = UUID.randomUUID().toString();
        isLastPart = true;
    }

    /**
     * Copy constructor. It copies the listed column values one by one; customAttributes,
     * isCustomerFirstAppointment, isFamilyBooking, shouldChargeDeposit, temporaryOrderId and the
     * cached relation objects keep their defaults. Base-class fields are left to the base
     * constructor.
     */
    public DBBooking(DBBooking booking) {
        companyId = booking.companyId;
        statusId = booking.statusId;
        headerId = booking.headerId;
        headerMId = booking.headerMId;
        bookingColorId = booking.bookingColorId;
        bookingResourceId = booking.bookingResourceId;
        reccuringId = booking.reccuringId;
        oneServiceUId = booking.oneServiceUId;
        customerId = booking.customerId;
        customerMId = booking.customerMId;
        customerNoteId = booking.customerNoteId;
        customerNoteMId = booking.customerNoteMId;
        employeeId = booking.employeeId;
        salesPersonId = booking.salesPersonId;
        price = booking.price;
        productServiceId = booking.productServiceId;
        startDate = booking.startDate;
        endDate = booking.endDate;
        originalStartDate = booking.originalStartDate;
        originalEndDate = booking.originalEndDate;
        creationDate = booking.creationDate;
        modifiedDate = booking.modifiedDate;
        cancelDates = booking.cancelDates;
        isEmailReminderSent = booking.isEmailReminderSent;
        isLastPart = booking.isLastPart;
        issmsReminderSent = booking.issmsReminderSent;
        orderId = booking.orderId;
        orderMId = booking.orderMId;
        orderItemId = booking.orderItemId;
        orderItemMId = booking.orderItemMId;
        depositOrderId = booking.depositOrderId;
        depositOrderMId = booking.depositOrderMId;
        depositAmount = booking.depositAmount;
        employeePreference = booking.employeePreference;
        isInfoCompleted = booking.isInfoCompleted;
        cancellationReason = booking.cancellationReason;
        addOnDuration = booking.addOnDuration;
        bookingSourceId = booking.bookingSourceId;
        typeId = booking.typeId;
    }

    /**
     * Runs the default constructor first, so the copy gets new group ids and the current company
     * and user, then overrides the type.
     */
    public DBBooking(Type type) {
        this();
        typeId = type.getId();
    }

    /**
     * Loads the cart lazily from Settings on first access. Later calls return the same mutable set
     * until clearCheckOutCache drops it and the next call reloads it.
     */
    public static Set<DBBooking> getCheckOutBookings() {
        if (mCheckOutBookings == null) {
            mCheckOutBookings = loadCheckOutBookings();
        }

        return mCheckOutBookings;
    }

    /**
     * Settings hold only server ids under CHECKOUT_BOOKING_IDS. A null or empty list gives an
     * empty set without running a query.
     */
    private static Set<DBBooking> loadCheckOutBookings() {
        List<Integer> bookingIds = Settings.getList("CHECKOUT_BOOKING_IDS", Integer.class);
        Set<DBBooking> bookings = new HashSet<>();
        if (bookingIds == null || bookingIds.isEmpty()) {
            return bookings;
        }

        List<DBBooking> loadBookings = DBBooking.getBookingsByIds(bookingIds);
        bookings.addAll(loadBookings);
        return bookings;
    }

    public static void clearCheckOutCache() {
        mCheckOutBookings = null;
    }

    /**
     * Writes the whole cart back as server ids. Bookings whose id is still null are skipped, so
     * they stay in the in-memory set but are not present after the next reload.
     */
    private static void saveCheckOutBookings() {
        List<Integer> ids = new ArrayList<>();
        for (DBBooking booking : getCheckOutBookings()) {
            if (booking.id == null) continue;
            ids.add(booking.id);
        }
        Settings.putList("CHECKOUT_BOOKING_IDS", ids);
    }

    /**
     * Builds one "?" per id so every id is bound as a query argument. Empty or null input returns
     * an immutable empty list without querying.
     */
    public static List<DBBooking> getBookingsByIds(List<Integer> bookingIds) {
        if (bookingIds == null || bookingIds.isEmpty()) {
            return Collections.emptyList();
        }
        String workingIdsText = ListHelper.join(Collections.nCopies(bookingIds.size(), "?"));
        return new Select()
            .from(DBBooking.class)
            .where("id IN (" + workingIdsText + ")", bookingIds.toArray())
            .execute();
    }

    public boolean isFamilyBooking() {
        return this.isFamilyBooking;
    }

    public void setFamilyBooking(boolean familyBooking) {
        this.isFamilyBooking = familyBooking;
    }

    /**
     * Needs a deposit order id (server or mobile) that isValidEntityId accepts and a positive
     * amount. For example, a linked deposit order with depositAmount 0.0 still returns false.
     */
    public boolean hasDeposit() {
        return (isValidEntityId(this.depositOrderId) || isValidEntityId(this.depositOrderMId))
            && this.depositAmount != null && this.depositAmount > 0;
    }

    /**
     * Soft-deleted rows, cancelled rows and checked-out bookings cannot go into the cart;
     * addToCheckOut shows an error dialog for them.
     */
    public boolean isEligibleForCheckOut() {
        return !this.isDeleted && this.cancelDates == null && this.getStatus() != BookingStatus.CheckedOut;
    }

    /**
     * An unsaved booking in AppointmentPreview status returns that status id (-4) in place of a
     * row id. Saved bookings and bookings in any other status return getId(), which can be null
     * for an unsaved booking.
     */
    public Long getEventId() {
        if (isSaved() || !Objects.equals(statusId, BookingStatus.AppointmentPreview.getId())) {
            return getId();
        } else {
            return (long)BookingStatus.AppointmentPreview.getId();
        }
    }

    /**
     * Each constant carries no id field, so only its name and declaration order identify it.
     */
    public enum Source {
        @SuppressWarnings("unused")
        Register,
        /// Comes from Backoffice
        Backoffice,
        /// Comes from website
        OnlineWebsite,
        /// Comes from app
        OnlineApp,
        /// Comes from any external client using public api
        PublicApi
    }

    /**
     * Ids are not contiguous (0, 2, 5), so lookups go through getBookingTypeWithId and never
     * through ordinal().
     */
    public enum Type {
        Appointment(0),
        Boarding(2),
        MobileGrooming(5);

        private final int mId;

        Type(int id) { mId = id; }

        public int getId() {
            return mId;
        }

        /**
         * Linear scan over the three values; an unmatched id such as 1 returns Appointment.
         */
        public static Type getBookingTypeWithId(int id) {
            for (int i = 0; i < Type.values().length; i++) {
                Type currentType = Type.values()[i];
                if (currentType.getId() == id) {
                    return currentType;
                }
            }
            return Appointment;
        }
    }

    /**
     * Each status carries a stored id, a title string, an optional action label and an icon. Ids
     * run 0 to 17, then 19, plus -4 for the preview state; 18 has no constant.
     */
    public enum BookingStatus {
        RequiresApproval(0, com.velmeren.R.string.booking_requires_approval, R.string.ic_radio_button_unchecked),
        NotCheckedIn(1, com.velmeren.R.string.booking_not_checked_in, com.velmeren.R.string.booking_action_check_in, R.string.ic_radio_button_unchecked),
        CheckedIn(2, com.velmeren.R.string.booking_checked_in, R.string.ic_radio_button_checked),
        Confirmed(3, com.velmeren.R.string.booking_confirmed, R.string.ic_bookmark),
        NotConfirmed(4, com.velmeren.R.string.booking_not_confirmed, R.string.ic_help),
        LeftMessage(5, com.velmeren.R.string.booking_left_message, R.string.ic_voicemail),
        CheckedOut(6, com.velmeren.R.string.booking_checked_out, R.string.ic_check_circle),
        NoShow(7, com.velmeren.R.string.booking_no_show, R.string.ic_block),
        Waitlist(8, com.velmeren.R.string.booking_waitlist, R.string.ic_help),
        Blocked(9, com.velmeren.R.string.booking_blocked, R.string.ic_not_interested),
        Rescheduled(10, com.velmeren.R.string.booking_rescheduled, R.string.ic_restore),
        Class(11, com.velmeren.R.string.booking_class, R.string.ic_class),
        Canceled(12, com.velmeren.R.string.booking_cancelled, R.string.ic_cancel),
        InService(13, com.velmeren.R.string.in_service, com.velmeren.R.string.booking_check_out, R.string.ic_airline_seat_recline_normal),
        ServiceComplete(14, com.velmeren.R.string.service_complete, com.velmeren.R.string.booking_check_out, R.string.ic_hourglass_empty),
        CustomerLateForAppointment(15, com.velmeren.R.string.customer_late_for_appointment, R.string.ic_watch_later),
        CustomerLateForPickUp(16, com.velmeren.R.string.customer_late_for_pickup, R.string.ic_watch_later),
        ServiceLateToComplete(17, com.velmeren.R.string.service_late_to_complete, R.string.ic_watch_later),

        CheckingOut(19, com.velmeren.R.string.booking_checking_out, R.string.ic_check),
        AppointmentPreview(-4, com.velmeren.R.string.appointment_preview, R.string.icon_eye_slash);

        /**
         * -1 matches no constant, so getBookingStatusWithId(-1) returns NotCheckedIn like any
         * other unmatched id.
         */
        public static final int UNKNOWN_STATUS_ID = -1;
        private final int mId;
        private final int mTitleRes;
        private final Integer mActionRes;
        private final int mIconId;

        BookingStatus(int id, int titleRes, int iconResId) {
            this(id, titleRes, null, iconResId);
        }

        /**
         * mActionRes stays null for statuses built with the three-argument constructor; only
         * NotCheckedIn, InService and ServiceComplete pass an action label.
         */
        BookingStatus(int id, int titleRes, Integer actionRes, int iconResId) {
            mId = id;
            mTitleRes = titleRes;
            mActionRes = actionRes;
            mIconId = iconResId;
        }

        /**
         * Scans values() in order and returns NotCheckedIn when nothing matches. For example, id
         * 18 returns NotCheckedIn.
         */
        public static BookingStatus getBookingStatusWithId(int id) {
            for (int i = 0; i < BookingStatus.values().length; i++) {
                BookingStatus currentStatus = BookingStatus.values()[i];
                if (currentStatus.getId() == id) {
                    return currentStatus;
                }
            }
            return NotCheckedIn;
        }

        /**
         * The boarding workflow: NotCheckedIn, Confirmed and NotConfirmed advance to InService,
         * and InService advances to CheckedOut. Any other status comes back unchanged; for example
         * CheckedIn (2) stays CheckedIn.
         */
        public static BookingStatus getNextBoardingStatus(int id) {
            BookingStatus currentStatus = getBookingStatusWithId(id);
            switch (currentStatus) {
                case NotCheckedIn:
                case Confirmed:
                case NotConfirmed:
                    currentStatus = InService;
                    break;
                case InService:
                    currentStatus = CheckedOut;
                    break;
                default:
                    break;
            }
            return currentStatus;
        }

        /**
         * The statuses offered for boarding bookings, in display order.
         */
        public static List<BookingStatus> getSupportedBoarding() {
            return Arrays.asList(
                Confirmed,
                NotConfirmed,
                NotCheckedIn,
                CheckedIn,
                InService,
                ServiceComplete,
                CheckedOut);
        }

        /**
         * Count caches filled by getBookingCount. RequiresApproval counts are keyed by booking
         * type id; every other status is keyed by its own status id.
         */
        private static Map<Integer, Integer> sCountByStatusMap = new HashMap<>();
        private static Map<Integer, Integer> sCountByRequiresApprovalStatusMap = new HashMap<>();

        /**
         * resetCaches calls this on every saveWithoutRelations, so counts are recomputed after any
         * booking is saved.
         */
        public static void resetBookingCountCache() {
            sCountByStatusMap.clear();
            sCountByRequiresApprovalStatusMap.clear();
        }

        public int getBookingCount() {
            return getBookingCount(Type.Appointment);
        }

        /**
         * Counts rows that are not deleted, not cancelled and end after now, with this status and
         * the given type. The result is kept in the matching map until resetBookingCountCache
         * runs. For RequiresApproval with Boarding the key is 2, and for CheckedIn the key is 2 as
         * well but in the other map.
         */
        public int getBookingCount(Type type) {
            boolean isRequiresApproval = (this == RequiresApproval);
            Map<Integer, Integer> map = isRequiresApproval
                    ? sCountByRequiresApprovalStatusMap
                    : sCountByStatusMap;
            Integer mapKey = isRequiresApproval ? type.getId() : getId();

            Integer result = map.get(mapKey);
            if (result == null) {
                From select = new Select()
                    .from(DBBooking.class)
                    .where("statusId == ?", this.getId())
                    .and("typeId == ?", type.getId())
                    .and("isDeleted = 0")
                    .and("cancelDates IS NULL")
                    .and("endDate > ?", DateUtil.now().getTime());

                result = select.count();
                map.put(mapKey, result);
                LogManager.log("sCountByStatusMap %s: %s", this, result);
            }
            return result;
        }

        public int getId() {
            return mId;
        }
        public int getIconId() {
            return mIconId;
        }

        /**
         * Returns the localized title, so the display text follows the current locale and must not
         * be used as a stored key.
         */
        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleRes);
        }

        /**
         * Null for every status that has no action label.
         */
        public String getAction() {
            return mActionRes != null ? LocalizationManager.getString(mActionRes) : null;
        }
    }

    public enum DepositAction {
        Refund,
        Charge
    }

    /**
     * Tells a rebooked boarding which schedules and notes to carry over from the booking passed to
     * setBooking. Until setBooking is called, every getter returns an empty result.
     */
    public static class RebookSettings {
        private final boolean useNotes;
        private final List<DBBookingLog.Type> types;

        private DBBooking booking;

        /**
         * Defaults to copying notes and every log type that supports notes.
         */
        public RebookSettings() {
            this(true, DBBookingLog.Type.getNotesSupported());
        }

        public RebookSettings(boolean useNotes, List<DBBookingLog.Type> types) {
            this.useNotes = useNotes;
            this.types = types;
        }

        public void setBooking(DBBooking booking) {
            this.booking = booking;
        }

        /**
         * Returns nothing unless the booking is a boarding and at least one type was given. Each
         * stored schedule found for a type is passed through the DBBookingSchedule constructor
         * that takes a schedule, so the list holds new objects rather than the stored rows.
         */
        public List<DBBookingSchedule> getSchedules() {
            if (this.booking == null || !this.booking.isBoardingType() || types.isEmpty()) {
                return Collections.emptyList();
            }

            List<DBBookingSchedule> schedules = new ArrayList<>();
            for (DBBookingLog.Type type : this.types) {
                schedules.addAll(DBBookingSchedule.getAll(this.booking, type, true));
            }
            return ListHelper.map(schedules, DBBookingSchedule::new);
        }

        /**
         * Ignores the types field and walks every note-supported type. Types whose note is missing
         * or has null text get no entry.
         */
        public Map<DBBookingLog.Type, String> getScheduleNotes() {
            if (!useNotes || this.booking == null || !booking.isBoardingType()) {
                return new HashMap<>();
            }

            Map<DBBookingLog.Type, String> noteMap = new HashMap<>();
            List<DBBookingLog.Type> supportedTypes = DBBookingLog.Type.getNotesSupported();
            for (DBBookingLog.Type type : supportedTypes) {
                DBCustomerNote note = this.booking.getNote(type);
                if (note != null && note.note != null) {
                    noteMap.put(type, note.note);
                }
            }

            return noteMap;
        }

        /**
         * Gives the general customer note of the booking, or null when notes are turned off, no
         * booking is set or no live note is linked.
         */
        public String getCustomerNote() {
            if (!useNotes || this.booking == null) return null;

            DBCustomerNote note = this.booking.getCustomerNote();
            return note == null ? null : note.note;
        }

        /**
         * The reuse-details choice, saved in Settings by id; missing or unknown ids fall back to
         * AskEveryTime.
         */
        public enum Option {
            Never(0, com.velmeren.R.string.boarding_reuse_options_never),
            Always(1, com.velmeren.R.string.boarding_reuse_options_always),
            AskEveryTime(2, com.velmeren.R.string.boarding_reuse_options_every_time);

            public static final String REUSE_BOARDING_DETAILS_KEY = "REUSE_BOARDING_DETAILS_KEY";

            private final int id;
            private final int titleResId;

            Option(int id, int titleRes) {
                this.id = id;
                this.titleResId = titleRes;
            }

            @Override
            public String toString() {
                return LocalizationManager.getString(this.titleResId);
            }

            public int getId() {
                return this.id;
            }

            public static List<Option> getAll() {
                return Arrays.asList(Option.values());
            }

            /**
             * For example, fromId(1) returns Always, while fromId(7) and fromId(null) both return
             * AskEveryTime.
             */
            public static Option fromId(Integer id) {
                if (id == null) {
                    return AskEveryTime;
                } else {
                    for (Option option : Option.getAll()) {
                        if (option.getId() == id) {
                            return option;
                        }
                    }
                    return AskEveryTime;
                }
            }

            public static void saveCurrentOption(Option option) {
                Settings.putInt(REUSE_BOARDING_DETAILS_KEY,option.getId());
            }

            public static Option getCurrentOption() {
                return Option.fromId(Settings.getInt(REUSE_BOARDING_DETAILS_KEY, Option.AskEveryTime.getId()));
            }
        }
    }

    /**
     * A percentage setting per interval index, saved in Settings under
     * BOOKING_FREQUENCY_KEY_<interval>. Unsaved intervals use the default table.
     */
    public static class RebookFrequency {
        private static final String BOOKING_FREQUENCY_KEY = "BOOKING_FREQUENCY_KEY_%s";
        /**
         * Defaults by interval index: 0 gives 3, 1 gives 4, 2 gives 5 and 3 gives 6. Any other
         * index gives 0 through getDefaultValue.
         */
        private static final int[] sDefaultValues = new int[] { 3, 4, 5,  6 };

        private int mInterval;
        private int mValue;

        public static int getDefaultValue(int interval) {
            if (interval >=0 && interval < sDefaultValues.length) {
                return sDefaultValues[interval];
            }
            return 0;
        }

        public RebookFrequency(int interval) {
            mInterval = interval;
            mValue = getDefaultValue(interval);
        }

        public int getInterval() {
            return mInterval;
        }

        /**
         * Reads Settings again and overwrites mValue, so a setValue that was not followed by
         * save() is lost on the next getValue() or toString(). For example, setValue(9) followed
         * by getValue() on interval 2 with nothing saved returns 5.
         */
        public int getValue() {
            mValue = Settings.getInt(getValueKey(), getDefaultValue(getInterval()));
            return mValue;
        }

        public static int getValueByInterval(int interval) {
            return Settings.getInt(getValueKeyByInterval(interval), getDefaultValue(interval));
        }

        public void setValue(int value) {
            mValue = value;
        }

        /**
         * Stores whatever mValue holds, which is the default from the constructor unless setValue
         * or getValue changed it.
         */
        public void save() {
            Settings.putInt(getValueKey(), mValue);
        }

        public String getValueKey() {
            return String.format(Locale.US, BOOKING_FREQUENCY_KEY, getInterval());
        }

        public static String getValueKeyByInterval(int interval) {
            return String.format(Locale.US, BOOKING_FREQUENCY_KEY, interval);
        }

        /**
         * Renders the saved value with a percent sign; for interval 1 with nothing saved it gives
         * "4%".
         */
        @Override
        public String toString() {
            return String.format(Locale.US, "%d%%", getValue());
        }
    }

    /**
     * Filter set consumed by getBookingsInRangeSelection and buildTimeClauseForRange. minDate and
     * maxDate are final and are read without a null check there, so callers that skip
     * bookingsInRange or boardingsInRange must supply both.
     */
    public static class LoadBookingsParams {
        public final Type mType;
        public final java.util.Date minDate;
        public final java.util.Date maxDate;
        public boolean checkoutFlag;
        public boolean lateCheckoutFlag;
        public boolean isEditMode;
        public DBProductService.ServiceType serviceType;
        public String extraFilter;
        public String searchQuery;
        /**
         * Sorting by anything other than START_DATE makes the query left-join DBCustomer, and
         * EMPLOYEE_NAME or STATUS add their own join, so every column named in SortField is
         * available.
         */
        public SortField sortBy = SortField.START_DATE;
        public SortOrder sortOrder = SortOrder.ASC;
        public List<DBCustomer.PetType> petTypes;
        public boolean excludeCancelled;
        public final BookingViewModeFragment.TimeRange timeRange;

        /**
         * Each constant carries the column text written after ORDER BY; CUSTOMER_NAME_NO_CASE adds
         * COLLATE NOCASE so names sort without regard to case.
         */
        public enum SortField {
            CUSTOMER_NAME(1, "DBCustomer.fullName"),
            EMPLOYEE_NAME(2, "DBEmployee.fullName"),
            START_DATE(3, "DBBooking.startDate"),
            STATUS(4, "DBBookingStatusAttributes.displayOrder"),
            CUSTOMER_NAME_NO_CASE(5, "DBCustomer.fullName COLLATE NOCASE");

            public final int mId;
            public final String column;

            SortField(int id, String column) {
                mId = id;
                this.column = column;
            }

            /**
             * Unknown ids fall back to START_DATE, which also avoids the extra customer join.
             */
            public static SortField fromId(int id) {
                for (SortField sortField : SortField.values()) {
                    if (sortField.mId == id) {
                        return sortField;
                    }
                }
                return START_DATE;
            }
        }

        public enum SortOrder {
            ASC(1, "ASC"),
            DESC(2, "DESC");

            public final int mId;
            public final String direction;

            SortOrder(int id, String direction) {
                mId = id;
                this.direction = direction;
            }

            /**
             * Unknown ids fall back to DESC, while a new LoadBookingsParams starts with ASC.
             */
            public static SortOrder fromId(int id) {
                for (SortOrder sortOrder : SortOrder.values()) {
                    if (sortOrder.mId == id) {
                        return sortOrder;
                    }
                }
                return DESC;
            }
        }

        /**
         * Null or empty means no explicit status filter, in which case only Waitlist is excluded.
         */
        public List<BookingStatus> mStatuses;

        /**
         * A null type becomes Appointment, so the query always filters on a type id; timeRange is
         * read later by bookingsInRangeSelection to decide on resource mode.
         */
        public LoadBookingsParams(Type type, java.util.Date minDate, java.util.Date maxDate, BookingViewModeFragment.TimeRange timeRange) {
            mType = type != null ? type : Type.Appointment;
            this.minDate = minDate;
            this.maxDate = maxDate;
            this.timeRange = timeRange;
        }

        public LoadBookingsParams(java.util.Date minDate, java.util.Date maxDate) {
            this(null, minDate, maxDate, BookingViewModeFragment.TimeRange.Day);
        }

        public LoadBookingsParams(Type type, java.util.Date minDate, java.util.Date maxDate) {
            this(type, minDate, maxDate, BookingViewModeFragment.TimeRange.Day);
        }

        /**
         * A filter is applied only when some, but not all, pet types are chosen. Selecting every
         * type from DBCustomer.PetType.getAll() gives the same result as selecting none.
         */
        public boolean hasPetTypeFilter() {
            return petTypes != null && !petTypes.isEmpty() && DBCustomer.PetType.getAll().size() != petTypes.size();
        }

        public boolean hasStatuses() {
            return mStatuses != null && !mStatuses.isEmpty();
        }

        public List<BookingStatus> getStatuses() {
            if (mStatuses == null) {
                mStatuses = new ArrayList<>();
            }
            return mStatuses;
        }

        public void addStatus(BookingStatus status) {
            getStatuses().add(status);
        }

        public void setStatuses(List<BookingStatus> statuses) {
            mStatuses = statuses;
        }
    }

    /**
     * Returns false without querying when either argument is null; otherwise it tests whether any
     * matching boarding row exists.
     */
    public static boolean boardingOverlappingSelection(DBBooking booking, DBCustomer customer) {
        if (booking == null || customer == null) return false;
        
        From query = getBoardingOverlappingQuery(booking, customer);
        return query.exists();
    }

    /**
     * The caller gets the executed rows, which can include the passed booking itself when it is an
     * active boarding.
     */
    public static List<DBBooking> getOverlappingBoardings(DBBooking booking) {
        if (booking == null) return Collections.emptyList();
        
        DBCustomer customer = booking.getCustomer();
        if (customer == null) return Collections.emptyList();
        
        From query = getBoardingOverlappingQuery(booking, customer);
        return query.execute();
    }

    /**
     * Widens the booking to whole days, from the start of its first part's start day to the end of
     * its end day. Any active boarding of the same customer that touches that window matches. For
     * example, a booking Monday 10:00 to Wednesday 15:00 matches a boarding that ends Monday
     * 08:00.
     */
    private static From getBoardingOverlappingQuery(DBBooking booking, DBCustomer customer) {
        java.util.Date bookingMinDate = DateUtil.beginningOfDay(booking.getStartDate());
        java.util.Date bookingMaxDate = DateUtil.endOfDay(booking.getEndDate());
        long minTime = bookingMinDate.getTime();
        long maxTime = bookingMaxDate.getTime();
        From query = new Select()
                .from(DBBooking.class)
                .where("isDeleted = 0")
                .and("(cancelDates IS NULL OR cancelDates = 0)")
                .and("typeId = ?", Type.Boarding.getId())
                .and("startDate <= ? AND endDate >= ?", maxTime, minTime);
        // Matches on the customer's server id when it has one and on the mobile id otherwise, so a
        // customer not yet synced is still found.
        if (customer.id != null) {
            query.and("customerId = ?", customer.id);
        } else {
            query.and("customerMId = ?", customer.mobileId);
        }
        return query;
    }

    /**
     * <p>Returns IDs of non-boarding bookings overlapping with boarding bookings of the same customer for the date range.</p>
     * 
     * @param startTimestamp Start of date range as Unix timestamp in milliseconds
     * @param endTimestamp End of date range as Unix timestamp in milliseconds
     * @return Set of non-boarding booking IDs that overlap with boarding bookings
     */
    public static Set<Long> getBoardingOverlappingBookingIds(long startTimestamp, long endTimestamp) {
        // The set is empty when nothing matches; ids that come back null are skipped.
        Set<Long> boardingBookingIds = new HashSet<>();
        final int boardingId = Type.Boarding.getId();
        // Self-join: nb is any non-boarding booking and b a boarding of the same customer, matched
        // on either id pair, whose date range overlaps nb's. Both must also touch the requested
        // window. Only b is checked for deletion and cancellation. DISTINCT keeps one row per nb
        // even when several boardings overlap it.
        From query = new Select("nb._id")
            .distinct()
            .from(DBBooking.class).as("nb")
            .innerJoin(DBBooking.class).as("b").on(
                // Same customer AND overlapping date ranges
                "(nb.customerId = b.customerId OR nb.customerMId = b.customerMId) " +
                "AND (b.startDate <= nb.endDate AND b.endDate >= nb.startDate)")
            .and("b.typeId = ? AND nb.typeId != ?", boardingId, boardingId)
            .and("b.isDeleted = 0")
            .and("(b.cancelDates IS NULL OR b.cancelDates = 0)")
            .and("nb.startDate <= ? AND nb.endDate >= ?", endTimestamp, startTimestamp)
            .and("b.startDate <= ? AND b.endDate >= ?", endTimestamp, startTimestamp);
        // Only nb._id is selected, so each returned DBBooking carries just its row id, which
        // getId() reads back.
        List<DBBooking> internalBookingIds = query.execute();
        if (internalBookingIds == null) {
            return boardingBookingIds;
        }
        for (DBBooking nonBoardingBooking : internalBookingIds) {
            if (nonBoardingBooking.getId() != null) {
                boardingBookingIds.add(nonBoardingBooking.getId());
            }
        }
        
        return boardingBookingIds;
    }

    /**
     * A booking counts when it starts strictly inside the window, starts before minDate and ends
     * after it, or starts exactly at minDate; waitlisted, deleted and cancelled rows are skipped.
     * With a 10:00–11:00 window, 9:30–10:15 and 10:30–10:45 match, but 11:00–12:00 does not.
     */
    public static From employeeOverlappingSelection(Integer employeeId, java.util.Date minDate, java.util.Date maxDate) {
        return new Select()
                .from(DBBooking.class)
                .and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0")
                .and("DBBooking.employeeId = ?", employeeId)
                .and("((DBBooking.startDate > ? AND DBBooking.startDate < ?) OR (DBBooking.startDate < ? AND DBBooking.endDate > ?) OR (DBBooking.startDate = ?))",
                        minDate.getTime(),
                        maxDate.getTime(),
                        minDate.getTime(),
                        minDate.getTime(),
                        minDate.getTime());
    }

    /**
     * Same overlap test as the type-aware overload, without a type filter.
     */
    public static From customerOverlappingSelection(DBCustomer customer, java.util.Date minDate, java.util.Date maxDate) {
        return customerOverlappingSelection(customer, null, minDate, maxDate);
    }

    /**
     * Uses the same three overlap branches as employeeOverlappingSelection. The optional type
     * filter lets addOverlappingAppointmentsToCheckout look only for appointments.
     */
    public static From customerOverlappingSelection(DBCustomer customer, Type type, java.util.Date minDate, java.util.Date maxDate) {
        From select = new Select()
                .from(DBBooking.class)
                .and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0")
                .and("((DBBooking.startDate > ? AND DBBooking.startDate < ?) OR (DBBooking.startDate < ? AND DBBooking.endDate > ?) OR (DBBooking.startDate = ?))",
                        minDate.getTime(),
                        maxDate.getTime(),
                        minDate.getTime(),
                        minDate.getTime(),
                        minDate.getTime());

        if (type != null) {
            select.and("DBBooking.typeId = ?", type.getId());
        }

        // Server customer id when present, otherwise the mobile id, as in the other
        // customer-scoped queries here.
        if (customer.id != null) {
            select.and("DBBooking.customerId = ?", customer.id);
        } else {
            select.and("DBBooking.customerMId = ?", customer.mobileId);
        }

        return select;
    }

    /**
     * Bookings on one resource that pass the overlap test in applyResourceOverlapBaseClause.
     */
    public static From resourceOverlappingSelection(Integer resourceId, Type type, java.util.Date minDate, java.util.Date maxDate) {
        From select = new Select()
                .from(DBBooking.class)
                .and("DBBooking.bookingResourceId = ?", resourceId);
        applyResourceOverlapBaseClause(select, type, minDate, maxDate);
        return select;
    }

    /**
     * Counts overlapping bookings per resource in a single grouped query. Resources with no
     * overlap are absent from the map rather than mapped to 0.
     */
    public static Map<Integer, Integer> getResourceOverlapCounts(Type type, java.util.Date minDate, java.util.Date maxDate, Set<Long> excludedMIds) {
        From select = new Select("DBBooking.bookingResourceId AS resourceId", "COUNT(*) AS overlapCount")
                .from(DBBooking.class)
                .and("DBBooking.bookingResourceId IS NOT NULL");
        applyResourceOverlapBaseClause(select, type, minDate, maxDate);
        // Copies the excluded ids into a new set and drops null, so the caller's set is left
        // unchanged and no null is bound into the NOT IN list.
        Set<Long> mIdSet = new HashSet<>(excludedMIds);
        mIdSet.remove(null);
        if (!mIdSet.isEmpty()) {
            String condition = DBManager.buildNotInClause("DBBooking.mobileId", mIdSet.size());
            select.and(condition, mIdSet.toArray());
        }
        select.groupBy("DBBooking.bookingResourceId");
        Map<Integer, Integer> result = new HashMap<>();
        // The From is turned into raw SQL and run directly, because the select has aliased
        // aggregate columns rather than DBBooking fields. try-with-resources closes the cursor
        // even when getColumnIndexOrThrow fails.
        try (Cursor cursor = ActiveAndroid.rawQuery(select.toSql(), select.getArguments())) {
            int resourceIdIndex = cursor.getColumnIndexOrThrow("resourceId");
            int countIndex = cursor.getColumnIndexOrThrow("overlapCount");
            while (cursor.moveToNext()) {
                result.put(cursor.getInt(resourceIdIndex), cursor.getInt(countIndex));
            }
        }
        return result;
    }

    /**
     * Four-way overlap test: the booking starts strictly inside the window, ends within it
     * inclusively, covers it entirely, or matches it exactly. With a 10:00–11:00 window,
     * 9:00–10:00 counts because its end equals the window start, but 11:00–12:00 does not.
     */
    private static void applyResourceOverlapBaseClause(From select, Type type, java.util.Date minDate, java.util.Date maxDate) {
        select.and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId())
                .and("DBBooking.isDeleted = 0")
                .and("ifnull(DBBooking.cancelDates, 0) = 0")
                .and("((DBBooking.startDate > ? AND DBBooking.startDate < ?) OR (DBBooking.endDate >= ? AND DBBooking.endDate <= ?) OR (DBBooking.startDate <= ? AND DBBooking.endDate >= ?) OR (DBBooking.startDate = ? AND DBBooking.endDate = ?))",
                        minDate.getTime(),
                        maxDate.getTime(),
                        minDate.getTime(),
                        maxDate.getTime(),
                        minDate.getTime(),
                        maxDate.getTime(),
                        minDate.getTime(),
                        maxDate.getTime());

        if (type != null) {
            select.and("DBBooking.typeId = ?", type.getId());
        }
    }

    /**
     * Statuses from which a booking may proceed to checkout, in a fixed order.
     */
    public static List<BookingStatus> getBookingStatusesForCheckOut() {
        return Arrays.asList(
            BookingStatus.CheckedIn,
            BookingStatus.Confirmed,
            BookingStatus.NotConfirmed,
            BookingStatus.InService,
            BookingStatus.ServiceComplete);
    }

    /**
     * Runs the base range query for today's Appointment bookings, without the note join and
     * resource-mode filter that bookingsInRangeSelection adds.
     */
    public static List<DBBooking> bookingsForToday() {
        java.util.Date today = DateUtil.now();
        java.util.Date minDate = DateUtil.beginningOfDay(today);
        java.util.Date maxDate = DateUtil.endOfDay(today);
        From select = getBookingsInRangeSelection(new LoadBookingsParams(minDate, maxDate));
        return select.execute();
    }

    /**
     * Inputs for getFamilyAppointments. The reference booking supplies the type, service type and
     * dates, and the parent customer limits results to that family.
     */
    public static class FamilyAppointmentsParams {
        public DBCustomer parentCustomer;
        public DBBooking booking;
        public boolean checkoutFlag;
        public boolean isEditMode;
        public boolean excludeCancelled;
        public List<BookingStatus> statuses;

        public FamilyAppointmentsParams(DBCustomer parentCustomer, DBBooking booking) {
            this(parentCustomer, booking, false, false, false, null);
        }

        public FamilyAppointmentsParams(DBCustomer parentCustomer, boolean excludeCancelled, DBBooking booking) {
            this(parentCustomer, booking, false, false, excludeCancelled, null);
        }

        public FamilyAppointmentsParams(DBCustomer parentCustomer, DBBooking booking, BookingStatus status) {
            this(parentCustomer, booking, false, false, false, Collections.singletonList(status));
        }

        public FamilyAppointmentsParams(DBCustomer parentCustomer, DBBooking booking, boolean checkoutFlag, BookingStatus status) {
            this(parentCustomer, booking, checkoutFlag, false, false, Collections.singletonList(status));
        }

        public FamilyAppointmentsParams(DBCustomer parentCustomer, List<BookingStatus> statuses) {
            this(parentCustomer, null, false, false, false, statuses);
        }

        public FamilyAppointmentsParams(
                DBCustomer parentCustomer,
                DBBooking booking,
                boolean checkoutFlag,
                boolean isEditMode,
                boolean excludeCancelled,
                List<BookingStatus> statuses) {
            this.parentCustomer = parentCustomer;
            this.booking = booking;
            this.checkoutFlag = checkoutFlag;
            this.isEditMode = isEditMode;
            this.excludeCancelled = excludeCancelled;
            this.statuses = statuses;
        }

        /**
         * Null when no booking is set, which LoadBookingsParams then turns into Appointment.
         */
        public Type getBookingType() {
            return this.booking != null ? this.booking.getType() : null;
        }

        public DBProductService.ServiceType getServiceType() {
            if (this.booking == null) return null;
            DBProductService productService = this.booking.getProductService();
            return productService == null ? null : DBProductService.ServiceType.fromId(productService.serviceTypeId);
        }

        /**
         * Both dates fall back to the current time, so without a booking the search window becomes
         * today once getFamilyAppointments widens it.
         */
        public java.util.Date getStartDate() {
            return this.booking != null && this.booking.startDate != null
                ? this.booking.startDate
                : DateUtil.now();
        }

        public java.util.Date getEndDate() {
            return this.booking != null && this.booking.endDate != null
                ? this.booking.endDate
                : DateUtil.now();
        }

        public boolean isCheckout() {
            return this.checkoutFlag;
        }

        /**
         * Never returns null, but hasStatuses() is what decides whether a status clause is added.
         */
        public List<BookingStatus> getStatuses() {
            return this.statuses == null ? Collections.emptyList() : this.statuses;
        }

        public boolean hasStatuses() {
            return this.statuses != null && !statuses.isEmpty();
        }
    }

    /**
     * What happens to family bookings after one member's status changes. The id is saved in
     * Settings under FAMILY_BOOKING_STATUS_BEHAVIOR, and unknown ids fall back to NewerUpdate,
     * which stops the propagation.
     */
    public enum FamilyBookingStatusBehavior {
        NewerUpdate(0, com.velmeren.R.string.do_not_update),
        AskBeforeUpdate(1, com.velmeren.R.string.ask_before_update),
        AlwaysUpdate(2, com.velmeren.R.string.always_update);

        private final int id;
        private final int description;

        FamilyBookingStatusBehavior(int id, int descr) {
            this.id = id;
            this.description = descr;
        }

        public int getId() {
            return id;
        }

        public static FamilyBookingStatusBehavior fromId(int id) {
            for (FamilyBookingStatusBehavior behavior : FamilyBookingStatusBehavior.values()) {
                if (behavior.id == id) {
                    return behavior;
                }
            }
            return FamilyBookingStatusBehavior.NewerUpdate;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(description);
        }
    }

    /**
     * Finds bookings of the parent customer and its children around the reference booking. The
     * Waitlist exclusion is added whatever statuses were requested.
     */
    public static List<DBBooking> getFamilyAppointments(FamilyAppointmentsParams params) {
        Type type = params.getBookingType();
        boolean isBoarding = type == Type.Boarding;
        boolean isCheckoutMode = params.isCheckout();
        java.util.Date startDate = params.getStartDate();
        java.util.Date endDate = params.getEndDate();

        // Non-boarding bookings search their whole day, so an appointment at 14:00 on Tuesday
        // finds every family booking starting that Tuesday. Boarding keeps the exact dates, and
        // buildTimeClauseForRange then decides how they are compared.
        if (!isBoarding) {
            startDate = DateUtil.beginningOfDay(startDate);
            endDate = DateUtil.endOfDay(endDate);
        }

        // At boarding checkout the window becomes the day of the end date, so
        // buildTimeClauseForRange's checkout branch matches stays that end that day.
        if (isBoarding && isCheckoutMode) {
            startDate = DateUtil.beginningOfDay(endDate);
            endDate = DateUtil.endOfDay(endDate);
        }

        LoadBookingsParams bookingParams = new LoadBookingsParams(type, startDate, endDate);
        bookingParams.checkoutFlag = isCheckoutMode;
        bookingParams.isEditMode = params.isEditMode;
        bookingParams.serviceType = params.getServiceType();
        bookingParams.excludeCancelled = params.excludeCancelled;
        // No sort, search or pet filter is set here, so the base query has no customer join and
        // the join below is the only one.
        From select = getBookingsInRangeSelection(bookingParams);

        select.leftJoin(DBCustomer.class).on("(DBCustomer.id = DBBooking.customerId or DBCustomer.mobileId = DBBooking.customerMId)");

        // If the parent has neither a server nor a mobile id, no family clause is added and every
        // booking in the window passes.
        Integer parentCustomerId = params.parentCustomer.id;
        Long parentCustomerMId = params.parentCustomer.mobileId;
        if (parentCustomerId != null) {
            select.and("(DBCustomer.parentCustomerId = ? or DBCustomer.id = ?)", parentCustomerId, parentCustomerId);
        } else if (parentCustomerMId != null) {
            select.and("(DBCustomer.parentCustomerMobileId = ? or DBCustomer.mobileId = ?)", parentCustomerMId, parentCustomerMId);
        }

        if (params.hasStatuses()) {
            appendBookingStatusClause(select, params.getStatuses());
        }
        select.and("DBBooking.statusId <> ?", BookingStatus.Waitlist.getId());

        return select.execute();
    }

    private static boolean shouldShowCancelledAppointments() {
        return Settings.getBool("BOOKING_SHOW_CANCELLED_APPOINTMENTS", false);
    }

    /**
     * A cancelled booking is hidden unless the BOOKING_SHOW_CANCELLED_APPOINTMENTS setting is on.
     */
    public boolean isHiddenDueToCancellation() {
        return cancelDates != null && !shouldShowCancelledAppointments();
    }

    /**
     * Bookings needing approval are hidden from users lacking permission 81;
     * getBookingsInRangeSelection adds the matching status filter.
     */
    public static boolean hideRequiresApprovalAppointments() { return !DBEmployee.hasPermissionForCurrentUser(81); }

    public static void clearAllowToSeeAppointmentDetailsCache() {
        sAllowToSeeAppointmentDetailsCache = null;
    }

    public static void clearAllowToSeeDetailsCache(Long bookingMId) {
        if (bookingMId == null || sAllowToSeeAppointmentDetailsCache == null) return;
        sAllowToSeeAppointmentDetailsCache.remove(bookingMId);
    }

    /**
     * Denies when the booking, the current user, the mobile id or the start date is missing.
     * Admins and bookings that have already started are allowed at once, without using the cache.
     */
    public static boolean allowToSeeFutureAppointmentDetails(DBBooking booking) {
        DBEmployee employee = DBEmployee.getCurrentUser();
        if (booking == null || employee == null || booking.mobileId == null || booking.startDate == null) return false;
        
        java.util.Date now = DateUtil.now();
        if (employee.isCompanyAdmin || booking.startDate.before(now)) {
            return true;
        }
        
        if (sAllowToSeeAppointmentDetailsCache == null) {
            sAllowToSeeAppointmentDetailsCache = new HashMap<>();
        }
        Boolean result = sAllowToSeeAppointmentDetailsCache.get(booking.mobileId);
        if (result != null) return result;
        
        // Otherwise access comes from permission 1105, or from today's first schedule having
        // started while the booking starts before the end of today. With the shift starting at
        // 8:00, now at 9:00 and the booking at 15:00 today, the result is true; a booking tomorrow
        // depends on the permission alone.
        boolean hasPermission = DBEmployee.hasPermissionForCurrentUser(1105);
        boolean isRightSchedule = false;
        List<DBEmployeeSchedule> schedules = DBEmployeeSchedule.schedulesForDay(now, employee.id);
        if (!schedules.isEmpty()) {
            DBEmployeeSchedule employeeSchedule = schedules.get(0);
            java.util.Date endOfDay = DateUtil.endOfDay(now);
            isRightSchedule = employeeSchedule.start != null
                    && now.after(employeeSchedule.start)
                    && booking.startDate.before(endOfDay);
        }
        result = hasPermission || isRightSchedule;
        // The result stays cached per mobileId until one of the clear methods runs, so later
        // changes in permissions or schedules are not seen before that.
        sAllowToSeeAppointmentDetailsCache.put(booking.mobileId, result);
        
        return result;
    }

    /**
     * Returns an empty list rather than null when the params or either date is missing.
     */
    public static List<DBBooking> bookingsInRange(LoadBookingsParams params) {
        From select = bookingsInRangeSelection(params);
        if (select == null) {
            return new ArrayList<>();
        } else {
            return select.execute();
        }
    }

    /**
     * Boarding list variant. The optional pair narrows endDate to [first, second), and a service
     * type adds a product-service join filtered on serviceTypeId.
     */
    public static List<DBBooking> boardingsInRange(
        LoadBookingsParams params,
        DBProductService.ServiceType serviceType,
        Pair<java.util.Date, java.util.Date> lateCheckOutOptions) {

        if (params == null || params.minDate == null || params.maxDate == null) {
            return new ArrayList<>();
        }

        From select = getBookingsInRangeSelection(params);
        if (lateCheckOutOptions != null && lateCheckOutOptions.first != null) {
            select = select.and("DBBooking.endDate >= ?", lateCheckOutOptions.first.getTime());
        }
        if (lateCheckOutOptions != null && lateCheckOutOptions.second != null) {
            select = select.and("DBBooking.endDate < ?", lateCheckOutOptions.second.getTime());
        }
        if (serviceType != null) {
            select
                .join(DBProductService.class)
                .on("DBProductService.id = DBBooking.productServiceId")
                .and("DBProductService.serviceTypeId = ?", serviceType.getId());
        }

        return select.execute();
    }

    /**
     * Null when the params or either date is missing, which lets bookingsInRange return an empty
     * list.
     */
    public static From bookingsInRangeSelection(LoadBookingsParams params) {
        if (params == null || params.minDate == null || params.maxDate == null) {
            return null;
        }

        From select = getBookingsInRangeSelection(params);
        // The left join with this extra condition keeps bookings that have no note id and bookings
        // whose note row exists, and drops bookings whose customerNoteId points to no row.
        select
                .leftJoin(DBCustomerNote.class)
                .on("DBBooking.customerNoteId = DBCustomerNote.id")
                .and("(DBBooking.customerNoteId IS NULL OR DBCustomerNote.id IS NOT NULL)");

        // In resource view only bookings assigned to a resource are listed.
        if (params.timeRange.isResourceMode) {
            select.and("bookingResourceId IS NOT NULL");
        }

        return select;
    }

    /**
     * Core list query. It needs params with non-null minDate and maxDate, because
     * buildTimeClauseForRange reads them without checking.
     */
    public static From getBookingsInRangeSelection(LoadBookingsParams params) {
        From select = new Select("DBBooking.*")
                .distinct()
                .from(DBBooking.class);

        // The customer join's ON clause uses OR over the two id columns, so one booking can
        // produce several rows; DISTINCT on DBBooking.* folds those back into one.
        boolean shouldJoinCustomer = params.hasPetTypeFilter();
        if (params.sortBy != LoadBookingsParams.SortField.START_DATE
                || !TextUtils.isEmpty(params.searchQuery)
                || shouldJoinCustomer) {
            select.leftJoin(DBCustomer.class)
                    .on("DBCustomer.id = DBBooking.customerId OR DBCustomer.mobileId = DBBooking.customerMId");
        }
        if (params.sortBy == LoadBookingsParams.SortField.EMPLOYEE_NAME) {
            select.leftJoin(DBEmployee.class)
                    .on("DBEmployee.id = DBBooking.employeeId");
        }
        // STATUS sorting needs DBBookingStatusAttributes for displayOrder. The where clause that
        // follows keeps bookings whose customer exists by server or mobile id, plus uncancelled
        // Blocked rows, which have no customer; AND binds tighter than OR there.
        if (params.sortBy == LoadBookingsParams.SortField.STATUS) {
            select.leftJoin(DBBookingStatusAttributes.class)
                    .on("DBBookingStatusAttributes.id = DBBooking.statusId");
        }
        select
                .where("(exists(select 1 from DBCustomer where DBCustomer.id = DBBooking.customerId) "
                        + "OR exists(select 1 from DBCustomer where DBCustomer.mobileId = DBBooking.customerMId) "
                        + "OR DBBooking.statusId = ? AND DBBooking.cancelDates IS NULL)", BookingStatus.Blocked.getId())
                .and("DBBooking.isDeleted = 0");

        // Explicit statuses replace the default Waitlist exclusion, so waitlisted bookings appear
        // only when Waitlist is requested.
        if (params.hasStatuses()) {
            appendBookingStatusClause(select, params.getStatuses());
        } else {
            select.and("DBBooking.statusId != ?", BookingStatus.Waitlist.getId());
        }

        // Cancelled bookings are dropped when the caller asks for it or when the show-cancelled
        // setting is off; both must allow them for them to appear.
        if (params.excludeCancelled || !shouldShowCancelledAppointments()) {
            select.and("DBBooking.cancelDates IS NULL");
        }
        if (hideRequiresApprovalAppointments()) {
            select.and("DBBooking.statusId != ?", BookingStatus.RequiresApproval.getId());
        }

        if (params.mType != null) {
            select.and("DBBooking.typeId = ?", params.mType.getId());
        }

        select = buildTimeClauseForRange(select, params);
        // extraFilter is appended as raw SQL with no bound arguments.
        if (!TextUtils.isEmpty(params.extraFilter)) {
            select.and(params.extraFilter);
        }

        // The search text is wrapped in % so it matches anywhere in the name, phone or email. A
        // non-empty search has already forced the DBCustomer join above.
        if (!TextUtils.isEmpty(params.searchQuery)) {
            String escapedSearch = "%" + params.searchQuery + "%";
            select.and(
                    "(" +
                            "DBCustomer.fullName LIKE ? OR " +
                            "DBCustomer.cellPhone LIKE ? OR " +
                            "DBCustomer.email LIKE ?)",
                    escapedSearch,
                    escapedSearch,
                    escapedSearch);
        }

        // The pet clause relies on the customer join, which hasPetTypeFilter forced earlier.
        if (shouldJoinCustomer) {
            appendPetTypeFilterClause(select, params.petTypes);
        }

        if (params.sortBy != null && params.sortOrder != null) {
            select.orderBy(params.sortBy.column + " " + params.sortOrder.direction);
        }
        return select;
    }

    /**
     * Appointment-style types need the start to fall in [minDate, maxDate). Boarding stays span
     * days, so they get the branches below.
     */
    private static From buildTimeClauseForRange(From select, LoadBookingsParams params) {
        long minTime = params.minDate.getTime();
        long maxTime = params.maxDate.getTime();
        if (params.mType != Type.Boarding) {
            return select
                    .and("DBBooking.startDate >= ?", minTime)
                    .and("DBBooking.startDate < ?", maxTime);
        }

        // For late checkout no time clause is added; boardingsInRange bounds endDate itself with
        // lateCheckOutOptions.
        if (params.lateCheckoutFlag) {
            return select;
        }

        // Edit mode looks for bookings that start at exactly the same moment; for Boarding service
        // types the end must match too, while other types such as daycare match on start alone.
        if (params.isEditMode) {
            select = select.and("DBBooking.startDate = ?", minTime);
            if (params.serviceType == DBProductService.ServiceType.Boarding) {
                // strict check
                select = select.and("DBBooking.endDate = ?", maxTime);
            }
            // Checkout matches stays whose end falls inside the window, including both bounds; a
            // stay that started before the window is kept.
            return select;
        } else if (params.checkoutFlag) {
            // hide any that ends outside of range
            // check and hide any that starts outside of range is not necessary
            // because those we need to checkout
            return select
                    .and("((DBBooking.endDate > ? AND DBBooking.endDate < ?) OR " +
                                    "DBBooking.endDate = ? OR " +
                                    "DBBooking.endDate = ?)",
                            minTime, maxTime,
                            minTime, maxTime);
        }

        // booking touches or overlaps the range
        return select
            .and("(DBBooking.startDate = ? OR DBBooking.startDate = ? OR " +
                            "DBBooking.endDate = ? OR DBBooking.endDate = ? OR " +
                            "(DBBooking.startDate > ? AND DBBooking.startDate < ?) OR " +
                            "(DBBooking.endDate > ? AND DBBooking.endDate < ?) OR " +
                            "(DBBooking.startDate < ? AND DBBooking.endDate > ?))",
                    minTime, maxTime,
                    minTime, maxTime,
                    minTime, maxTime,
                    minTime, maxTime,
                    minTime, maxTime);
    }

    /**
     * ORs one substring test on customFields per selected pet type. It is only called when
     * hasPetTypeFilter is true, so the list is never empty here.
     */
    private static void appendPetTypeFilterClause(From select, List<DBCustomer.PetType> pets) {
        List<String> queries = ListHelper.map(pets, DBCustomer.PetType::getQuery);
        List<String> formattedQueries = new ArrayList<>();
        List<String> params = new ArrayList<>();
        for (String q : queries) {
            formattedQueries.add("DBCustomer.customFields LIKE ?");
            params.add("%" + q + "%");
        }
        String query = String.join(" OR ", formattedQueries);
        select.and("(" + query + ")", params.toArray());
    }

    /**
     * Binds each status id through its own placeholder; for example, three statuses give
     * "DBBooking.statusId IN (?, ?, ?)".
     */
    private static void appendBookingStatusClause(From select, List<BookingStatus> statuses) {
        List<Integer> statusIds = ListHelper.select(statuses, BookingStatus::getId);
        Integer[] statusesIdArray = statusIds.toArray(new Integer[0]);
        String clause = "DBBooking.statusId IN (" + TextUtils.join(", ", Collections.nCopies(statusesIdArray.length, "?")) + ")";
        select.and(clause, (Object[]) statusesIdArray);
    }

    /**
     * The most recently started boarding of the given service type for this customer, excluding
     * deleted and cancelled rows; bookings starting in the future are skipped.
     */
    public static DBBooking getPreviousBoardingForCustomer(DBCustomer customer, DBProductService.ServiceType serviceType) {
        if (customer == null || serviceType == null) return null;
        From select = new Select("DBBooking.*").distinct().from(DBBooking.class)
            .leftJoin(DBCustomer.class).on("DBCustomer.id = DBBooking.customerId OR DBCustomer.mobileId = DBBooking.customerMId")
            .where("DBBooking.isDeleted = 0")
            .and("DBBooking.cancelDates IS NULL")
            .and("DBBooking.typeId = ?", Type.Boarding.getId())
            .and("DBBooking.startDate <= ?", DateUtil.now().getTime())
            .join(DBProductService.class).on("DBProductService.id = DBBooking.productServiceId")
            .and("DBProductService.serviceTypeId = ?", serviceType.getId());
        if (customer.id != null) {
            select.and("DBCustomer.id = ?", customer.id);
        } else {
            select.and("DBCustomer.mobileId = ?", customer.mobileId);
        }
        return select
            .orderBy("DBBooking.startDate DESC")
            .executeSingle();
    }

    /**
     * Slot length divided by the number of dividers, using integer division. For example, 60 and 4
     * give 15 minutes, and the company defaults are used when either value is missing.
     */
    public static int getTimeSlotIncrementInMinutes() {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.timeSlotTime != null && company.timeSlotDividers != null) {
            return company.timeSlotTime / company.timeSlotDividers;
        }
        return DBCompany.DEFAULT_TIME_SLOT_TIME / DBCompany.DEFAULT_TIME_SLOT_DIVIDERS;
    }

    public static long getTimeSlotDurationInMinutes() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.timeSlotTime != null ? company.timeSlotTime : DBCompany.DEFAULT_TIME_SLOT_TIME;
    }

    /**
     * getBookingStatusWithId maps an unknown statusId to NotCheckedIn.
     */
    public BookingStatus getStatus() {
        return BookingStatus.getBookingStatusWithId(this.statusId);
    }

    /**
     * Marks the row updated and saves only this row, not its header; saveWithoutRelations also
     * resets the relation and count caches.
     */
    public void saveWithStatus(BookingStatus status) {
        this.statusId = status.getId();
        markAsUpdated();
        saveWithoutRelations();
    }

    /**
     * Also copies the order's temporaryOrderId into the in-memory field, which isInCart and
     * getOrder use while the order has no server or mobile id.
     */
    public void setOrder(DBOrder order) {
        orderId = (order == null) ? null : order.id;
        orderMId = (order == null) ? null : order.mobileId;
        temporaryOrderId = (order != null) ? order.temporaryOrderId : null;
    }

    public void setOrderItem(DBOrderItem orderItem) {
        this.orderItemMId = (orderItem == null) ? null : orderItem.mobileId;
        this.orderItemId = (orderItem != null) ? orderItem.id : null;
    }

    public void setDepositOrder(DBOrder order) {
        this.depositOrderId = (order == null) ? null : order.id;
        this.depositOrderMId = (order != null) ? order.mobileId : null;
    }

    /**
     * Setting a new interval directly discards the interval that adjustStartTime kept, so
     * startService has no earlier end to measure from.
     */
    public void setTimeInterval(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;

        originalStartDate = null;
        originalEndDate = null;
        LogManager.log("Appointment time interval changed: [%s]", this);
    }

    /**
     * Moves the booking while keeping its length, and keeps the old interval in the original
     * fields. For example, 10:00–11:30 moved to 10:20 becomes 10:20–11:50.
     */
    public void adjustStartTime(Date startDate) {
        originalStartDate = this.startDate;
        originalEndDate = this.endDate;

        long durationTime = getDurationTime();
	    this.startDate = startDate;
	    this.endDate = new Date(startDate.getTime() + durationTime);

        LogManager.log("Appointment time adjusted: [%s]", this);
    }

    /**
     * Every active part sharing oneServiceUId, including this booking when it is saved. The
     * ordering of the parts is left to the database.
     */
    public List<DBBooking> getAllParts() {
        return new Select()
            .from(DBBooking.class)
            .where("oneServiceUId = ?", oneServiceUId)
            .and("isDeleted = 0")
            .and("cancelDates IS NULL")
            .execute();
    }

    /**
     * The part with the earliest start, or this booking itself when the group id is missing or the
     * sentinel, or when no active part is found.
     */
    public DBBooking getFirstPart() {
        if (this.oneServiceUId == null || this.oneServiceUId.equals(DEFAULT_ONE_SERVICE_UID)) return this;
        DBBooking result = new Select()
            .from(DBBooking.class)
            .where("oneServiceUId = ?", oneServiceUId)
            .and("isDeleted = 0")
            .and("cancelDates IS NULL")
            .orderBy("startDate ASC")
            .executeSingle();
        return (result == null) ? this : result;
    }

    /**
     * Returns an existing other part when there is one. Otherwise it builds a new unsaved booking
     * in the same header and series and gives both bookings a fresh group id. This booking's new
     * oneServiceUId and cleared isLastPart are in memory only, so the caller must save both rows.
     */
    public DBBooking getOrCreateLastPart() {
        DBBooking lastPart = getLastPart();
        if (lastPart != null) {
            return lastPart;
        }

        lastPart = new DBBooking();
        oneServiceUId = UUID.randomUUID().toString();
        lastPart.headerId = headerId;
        lastPart.headerMId = headerMId;
        lastPart.oneServiceUId = oneServiceUId;
        lastPart.reccuringId = reccuringId;

        lastPart.isLastPart = true;
        isLastPart = false;
        return lastPart;
    }

    /**
     * The latest-starting active part other than this row, or null. A single-part service
     * therefore gives null.
     */
    public DBBooking getLastPart() {
        if (this.oneServiceUId == null || this.oneServiceUId.equals(DEFAULT_ONE_SERVICE_UID)) return null;
        From select = new Select()
            .from(DBBooking.class)
            .where("oneServiceUId = ?", oneServiceUId)
            .and("isDeleted = 0")
            .and("cancelDates IS NULL")
            .orderBy("startDate DESC");
        if (getId() != null) {
            select.and("_id != ?", getId());
        }
        return (DBBooking) select.executeSingle();
    }

    /**
     * Cached after the first lookup; resetCaches clears it on every saveWithoutRelations.
     */
    private DBProductService mProductService;

    public DBProductService getProductService() {
        if (mProductService == null && this.productServiceId != null) {
            mProductService = new Select()
                .from(DBProductService.class)
                .where("id = ?", this.productServiceId)
                .executeSingle();
        }
        return mProductService;
    }

    /**
     * Passing null clears the cached object but leaves productServiceId alone, which is how
     * resetCaches empties caches without losing ids.
     */
    public void setProductService(DBProductService productService) {
        this.mProductService = productService;

        if (productService != null) {
            productServiceId = productService.id;
        }
    }

    /**
     * Collects the main service and any add-on products that are still present locally but flagged
     * deleted. Add-ons whose product row is gone are not included.
     */
    public List<DBProductService> getDeletedProductServices() {
        List<DBProductService> result = new ArrayList<>();

        if (this.productServiceId != null) {
            DBProductService productService = SyncableEntity.findById(DBProductService.class, this.productServiceId);
            if (productService != null && productService.isDeleted) {
                result.add(productService);
            }
        }

        List<DBBookingAddon> addons = this.getAddons();
        for (DBBookingAddon addon : addons) {
            DBProductService productService = addon.getProductService();
            if (productService != null && productService.isDeleted) {
                result.add(productService);
            }
        }

        return result;
    }

    /**
     * Billing quantity: 1 when time selection is off or no product or service type is known.
     * Boarding charges whole days between the first part's dates. Daycare charges blocks of
     * serviceTime rounded up: 150 minutes with serviceTime 60 gives 2 full blocks plus 30 left
     * over, so 3. Every other service type gives 1.
     */
    public int getServiceQuantity() {
        if (!isTimeSelectionEnabled()) return 1;
        DBProductService productService = getProductService();
        if (productService == null || productService.serviceTypeId == null) return 1;
        if (productService.isBoardingType()) {
            return (int) DateUtil.getFullDays(getStartDate(), getEndDate());
        }
        if (!productService.isDaycareType()) return 1;
        if (productService.serviceTime == null || productService.serviceTime == 0) return 1;
        long duration = getDurationTime() / DateUtil.MILLISECONDS_PER_MINUTE; // milliseconds to minutes
        long half = duration % productService.serviceTime;
        duration /= productService.serviceTime;
        if (half > 0) {
            duration++;
        }
        return (int) duration;
    }

    public DBEmployeeService getEmployeeService() {
        return getEmployeeService(this.employeeId, this.productServiceId);
    }

    /**
     * Null when either id is missing; otherwise the first employee-service row for that pair.
     */
    public DBEmployeeService getEmployeeService(Integer employeeId, Integer productId) {
        if (employeeId == null || productId == null) {
            return null;
        }

        return new Select()
            .from(DBEmployeeService.class)
            .where("employeeId = ?", employeeId)
            .and("productId = ?", productId)
            .executeSingle();
    }

    private DBEmployee mEmployee;

    /**
     * Cached like the product service; setEmployee(null) clears the cache but keeps employeeId.
     */
    public DBEmployee getEmployee() {
        if (mEmployee == null && this.employeeId != null) {
            mEmployee = new Select()
                .from(DBEmployee.class)
                .where("id = ?", this.employeeId)
                .executeSingle();
        }
        return mEmployee;
    }

    public void setEmployee(DBEmployee employee) {
        this.mEmployee = employee;

        if (employee != null) {
            this.employeeId = employee.id;
        }
    }

    private DBCustomer mCustomer;

    /**
     * Queries by server id when set, otherwise by mobile id, and caches the row until the next
     * save.
     */
    public DBCustomer getCustomer() {
        if (mCustomer == null && (this.customerId != null || this.customerMId != null)) {
            From select = new Select().from(DBCustomer.class);
            if (this.customerId != null) {
                select.and("id = ?", this.customerId);
            } else if (this.customerMId != null) {
                select.and("mobileId = ?", this.customerMId);
            }
            mCustomer = (DBCustomer) select.executeSingle();
        }
        return mCustomer;
    }

    /**
     * A null customer only clears the cache; both ids are kept.
     */
    public void setCustomer(DBCustomer customer) {
        this.mCustomer = customer;

        if (customer != null) {
            this.customerId = customer.id;
            this.customerMId = customer.mobileId;
        }
    }

    private DBBookingRetentionType mRetentionType;

    /**
     * The retention type is stored in bookingColorId, so the colour field doubles as the retention
     * type id.
     */
    public DBBookingRetentionType getRetentionType() {
        if (mRetentionType == null && this.bookingColorId != null) {
            mRetentionType = new Select().from(DBBookingRetentionType.class).where("id = ?", this.bookingColorId).executeSingle();
        }
        return mRetentionType;
    }

    public void setRetentionType(DBBookingRetentionType retentionType) {
        this.mRetentionType = retentionType;

        if (retentionType != null) {
            bookingColorId = retentionType.id;
        }
    }

    private DBBookingHeader mHeader;

    /**
     * Cached like the other relations, but resetCaches does not clear it.
     */
    public DBBookingHeader getHeader() {
        if (mHeader == null && (this.headerMId != null || this.headerId != null)) {
            From select = new Select().from(DBBookingHeader.class);
            if (this.headerId != null) {
                select.and("id = ?", this.headerId);
            } else if (this.headerMId != null) {
                select.and("mobileId = ?", this.headerMId);
            }
            mHeader = (DBBookingHeader) select.executeSingle();
        }
        return mHeader;
    }

    /**
     * Reads header.id directly, so a null header throws here, unlike the other setters.
     */
    public void setHeader(DBBookingHeader header) {
        this.mHeader = header;
        this.headerId = header.id;
        this.headerMId = header.mobileId;
    }

    /**
     * Not cached, so every call runs a new query.
     */
    public DBEmployee getSalesPerson() {
        if (salesPersonId == null) {
            return null;
        }

        return new Select()
            .from(DBEmployee.class)
            .where("id == ?", salesPersonId)
            .executeSingle();
    }

    /**
     * Prefers the server id, and skips notes that are soft-deleted.
     */
    public DBCustomerNote getCustomerNote() {
        if (this.customerNoteId == null && this.customerNoteMId == null) return null;
        From select = new Select().from(DBCustomerNote.class);
        if (this.customerNoteId != null) {
            select.and("id = ?", this.customerNoteId);
        } else if (this.customerNoteMId != null) {
            select.and("mobileId = ?", this.customerNoteMId);
        }
        select.and("isDeleted = 0");
        return (DBCustomerNote) select.executeSingle();
    }

    /**
     * Maps the log type to a note type first; an unmapped type gives a null note.
     */
    public DBCustomerNote getNote(DBBookingLog.Type type) {
        return getNote(DBCustomerNoteType.getByLogType(type));
    }

    public DBCustomerNote getNote(DBCustomerNoteType type) {
        if (type == null) return null;
        DBCustomerNote note = DBCustomerNote.getNote(type, this);
        return note;
    }

    public void setCustomerNote(DBCustomerNote customerNote) {
        if (customerNote == null) {
            customerNoteId = null;
            customerNoteMId = null;
        } else {
            customerNoteId = customerNote.id;
            customerNoteMId = customerNote.mobileId;
        }
    }

    /**
     * Reuses the existing link between this booking and the note, or creates one in this company.
     * The link is marked updated but not saved here; the caller saves the returned map.
     */
    public DBBookingCustomerNoteMap setNote(DBCustomerNote customerNote) {
        DBBookingCustomerNoteMap map = DBBookingCustomerNoteMap.getMap(customerNote, this);
        if (map == null) {
            map = new DBBookingCustomerNoteMap(companyId);
        }

        map.setNote(customerNote);
        map.setBooking(this);
        map.markAsUpdated();
        return map;
    }

    /**
     * Marks the existing link deleted and returns it for the caller to save, or returns null when
     * no link exists.
     */
    public DBBookingCustomerNoteMap removeNote(DBCustomerNote note) {
        DBBookingCustomerNoteMap map = DBBookingCustomerNoteMap.getMap(note, this);
        if (map == null) return null;
        map.markAsDeleted();
        return map;
    }

    public DBBookingResources getResource() {
        return bookingResourceId == null ? null : findById(DBBookingResources.class, bookingResourceId);
    }

    public void setResource(DBBookingResources resource) {
        bookingResourceId = resource == null ? null : resource.id;
    }

    /**
     * True only when at least two active rows share reccuringId; a saved booking counts itself
     * among them.
     */
    public boolean isPartOfSeries() {
        if (this.reccuringId == null) return false;

        int itemsInSeries = new Select()
            .from(DBBooking.class)
            .where("reccuringId = ?", this.reccuringId)
            .and("cancelDates IS NULL")
            .and("isDeleted = 0")
            .count();

        return (itemsInSeries > 1);
    }

    /**
     * -1 signals a missing start or end date; getFormattingDuration turns it into an empty string.
     */
    public long getDurationTime() {
        if (startDate == null || endDate == null) {
            return -1;
        }

        return endDate.getTime() - startDate.getTime();
    }

    /**
     * Missing ids are bound as 0 so the query always has two arguments; add-ons may be linked by
     * the server or the mobile booking id.
     */
    public List<DBBookingAddon> getAddons() {
        From select = new Select()
            .from(DBBookingAddon.class)
            .where("isDeleted = 0 and (bookingId = ? or bookingMobileId = ?)", this.id == null ? 0 : this.id, this.mobileId == null ? 0 : this.mobileId);

        return select.execute();
    }

    public Integer getAddonsDuration() {
        int duration = 0;
        for (DBBookingAddon item : this.getAddons()) {
            duration += item.getDuration();
        }
        return Integer.valueOf(duration);
    }

    /**
     * Boarding shows a localized day count. Other bookings split the length into hours and
     * minutes, dropping zero parts: 5,400,000 ms gives "1 h 30 min", 45 minutes gives "45 min",
     * and less than a minute gives "".
     */
    public String getFormattingDuration() {
        if (!isTimeSelectionEnabled()) return "";
        DBProductService productService = getProductService();
        if (productService != null && productService.serviceTypeId != null && productService.isBoardingType()) {
            long fullDays = DateUtil.getFullDays(startDate, endDate);
            return LocalizationManager.getString(R.string.format_count_days, fullDays);
        }
        long duration = getDurationTime();
        if (duration == -1) return "";
        long seconds = duration / 1000;
        int hours = (int) (seconds / 3600);
        int minutes = (int) ((seconds % 3600) / 60);

        List<String> times = new ArrayList<>();
        if (hours > 0) {
            String time = String.format(Locale.US, "%d h", hours);
            times.add(time);
        }
        if (minutes > 0) {
            String time = String.format(Locale.US, "%d min", minutes);
            times.add(time);
        }
        return TextUtils.join(" ", times);
    }

    public ArrayList<ItemSelectionInfo> getAddonServices() {
        return getAddonServices(null);
    }

    /**
     * A null list loads the booking's own add-ons. Add-ons whose product can no longer be found
     * are left out.
     */
    public ArrayList<ItemSelectionInfo> getAddonServices(List<DBBookingAddon> bookingAddons) {
        ArrayList<ItemSelectionInfo> services = new ArrayList<>();
        if (bookingAddons == null) {
            bookingAddons = this.getAddons();
        }

        for (DBBookingAddon addon : bookingAddons) {
            DBProductService productService = SyncableEntity.findById(DBProductService.class, addon.productId);
            if (productService == null) continue;
            services.add(new ItemSelectionInfo(addon));
        }

        return services;
    }

    public void removeAllAddons() {
        for (DBBookingAddon addon : this.getAddons()) {
            addon.markAsDeleted();
            addon.saveWithRelations();
        }
    }

    /**
     * The first add-on's description, followed by a count of the rest. For example, three add-ons
     * give the first line and then "\n+ 2 more...".
     */
    public String getAddonsShortDescription() {
        ArrayList<ItemSelectionInfo> addons = this.getAddonServices();
        int quantityAddons = addons.size();

        String result = "";
        if (quantityAddons > 0) {
            result = getDescriptionForAddon(addons.get(0), !isBoardingType());
        }

        if (quantityAddons > 1) {
            result += String.format("\n+ %s more...", quantityAddons - 1);
        }

        return result;
    }

    /**
     * Price order: the add-on's own price, then the employee-service price for services, then the
     * product price, then 0. A provider name in parentheses is appended only when it differs from
     * the booking's employee, and the time is shown only when needDuration is set and serviceTime
     * exists. The product must be non-null, which getAddonServices ensures.
     */
    private String getDescriptionForAddon(ItemSelectionInfo addon, boolean needDuration) {
        DBEmployee addonProvider = addon.getAddonProvider();
        String serviceProviderName = "";
        if (addonProvider != null && !Objects.equals(addonProvider.id, this.employeeId)) {
            serviceProviderName = String.format(" (%s)", addonProvider.getFullName(true));
        }

        DBProductService productService = addon.getProductService();

        double addonPrice = addon.getPrice() == null
                ? productService.price == null ? 0 : productService.price
                : addon.getPrice();

        if (addon.getPrice() == null && productService.isService) {
            DBEmployeeService employeeService = this.getEmployeeService(this.employeeId, productService.id);
            addonPrice = employeeService == null ? addonPrice : employeeService.getPrice();
        }
        DBEmployeeService employeeService = this.getEmployeeService(this.employeeId, productService.id);
        if (needDuration && productService.serviceTime != null) {
            String time = employeeService == null ? productService.serviceTime.toString() : employeeService.getDuration();
            return String.format("%s - (%s / %s)%s",
                productService.name,
                Money.formatCurrency(addonPrice),
                time,
                serviceProviderName);
        } else {
            return String.format("%s - %s%s",
                productService.name,
                Money.formatCurrency(addonPrice),
                serviceProviderName);
        }
    }

    /**
     * Items are joined with "\n+ " and the result is prefixed with "+ ", so two add-ons give "+
     * A\n+ B" and none give "".
     */
    public String getAddonsDescription(boolean needDuration) {
        String addonsDescription = ListHelper.join(this.getAddonServices(), "\n+ ",
            new ListHelper.ItemDelegate<ItemSelectionInfo, Object>() {
                @Override
                public Object getItem(ItemSelectionInfo addon) {
                    return getDescriptionForAddon(addon, needDuration);
                }
            });

        // if string not empty, then add delimiter "+ " char
        addonsDescription = TextUtils.isEmpty(addonsDescription) ? addonsDescription : "+ " + addonsDescription;
        return addonsDescription;
    }

    /**
     * Blocked time costs nothing. Otherwise each add-on adds its explicit price, the product price
     * for non-services, or the employee-service price (falling back to the product price) for
     * services. The booking price times getServiceQuantity is then added: price 20 with daycare
     * quantity 3 plus an add-on priced 5 gives 65.
     */
    public double getTotalPrice() {
        if (this.getStatus() == BookingStatus.Blocked) return 0;

        double result = 0.0;
        List<DBBookingAddon> bookingAddons = this.getAddons();
        for (DBBookingAddon bookingAddon : bookingAddons) {
            DBProductService productService = SyncableEntity.findById(DBProductService.class, bookingAddon.productId);
            if (productService == null) continue;
            double currentPrice = productService.price == null ? 0 : productService.price;
            if (bookingAddon.price != null) {
                result += bookingAddon.price;
                continue;
            }

            if (!productService.isService) {
                result += currentPrice;
                continue;
            }

            DBEmployeeService employeeService = this.getEmployeeService(this.employeeId, bookingAddon.productId);
            result += employeeService == null ? currentPrice : employeeService.getPrice();
        }

        double servicePrice = price != null ? price : 0;
        result = Money.add(result, Money.multiply(servicePrice, getServiceQuantity()));
        return result;
    }

    // DBEntity

    @Override
    public void markAsDeleted() {
        // Cancels rather than deletes: the timestamp in cancelDates is what the "cancelDates IS
        // NULL" filters exclude, while isDeleted stays as it was.
        this.cancelDates = DateUtil.sqlNow();
        markAsUpdated();
    }

    /**
     * Stamps creationDate on rows that are neither saved nor synced. Relation caches and status
     * counts are reset on every save so they never serve data older than the row.
     */
    @Override
    public boolean saveWithoutRelations() {
        if (!isSaved() && !isSynced()) {
            this.creationDate = DateUtil.sqlNow();
        }

        resetCaches();
        return super.saveWithoutRelations();
    }

    /**
     * Audit entries use the service-group id, so all parts of one service share one log entity id.
     */
    @Override
    public String getLogEntityId() {
        return this.oneServiceUId;
    }

    @Override
    public Long getLogEntityMId() {
        return this.mobileId;
    }

    @Override
    public FranposEntityType getEntityType() {
        return FranposEntityType.Bookings;
    }

    @Override
    protected void logChanges() {
        DBAuditLog.createAuditLog(DBBooking.class, this);
    }

    /**
     * customerMId is logged only while there is no valid server customer id, so it is not logged
     * once the server id is known.
     */
    @Override
    public boolean shouldLogFieldValue(String fieldName, Object originalValue, Object newValue, Map<String, Object> originalFields, Map<String, Object> newFields) {
        switch (fieldName) {
            case "customerMId":
                return !SyncableEntity.isValidEntityId(this.customerId);
            default:
                return super.shouldLogFieldValue(fieldName, originalValue, newValue, originalFields, newFields);
        }
    }

    /**
     * Each setter receives null, which clears the cached object but keeps the id columns.
     */
    private void resetCaches() {
        setProductService(null);
        setEmployee(null);
        setCustomer(null);
        setRetentionType(null);
        BookingStatus.resetBookingCountCache();
    }

    // SyncableEntity overrides

    @Override
    public boolean saveWithRelations() {
        // The header is saved with its relations before the booking, so it exists when the booking
        // row is stored.
        DBBookingHeader header = getHeader();
        if (header != null) {
            header.saveWithRelations();
        }
        return super.saveWithRelations();
    }

    /**
     * Add-on audit logs point to the booking through its mobile id, because they may predate its
     * server id.
     */
    public List<DBAuditLog> GetChildAuditLogs() {
        From select = new Select()
            .from(DBAuditLog.class)
            .where("isDeleted = 0")
            .and("parentEntityMId = ?", this.mobileId)
            .and("entityType = ?", FranposEntityType.BookingAddon.id);
        return select.execute();
    }

    /**
     * Once the server assigns an id, rows created offline that point to this booking (add-ons,
     * add-on audit logs, schedules, booking logs and note links) get it too.
     */
    @Override
    protected void onPermanentIdAssigned(Integer permanentId) {
        super.onPermanentIdAssigned(permanentId);

        for (DBBookingAddon addon : getAddons()) {
            addon.bookingId = permanentId;
            addon.saveWithoutRelations(false);
        }

        for (DBAuditLog auditLog : GetChildAuditLogs()) {
            auditLog.parentEntityId = String.valueOf(permanentId);
            auditLog.saveWithoutRelations();
        }

        for (DBBookingSchedule schedule : DBBookingSchedule.getAllUnlinkedByBooking(this)) {
            schedule.bookingId = permanentId;
            schedule.saveWithoutRelations();
        }

        for (DBBookingLog log : DBBookingLog.getAllUnlinkedByBooking(this)) {
            log.bookingId = permanentId;
            log.saveWithoutRelations();
        }

        for (DBBookingCustomerNoteMap map : DBBookingCustomerNoteMap.getAllUnlinked(this)) {
            map.bookingId = permanentId;
            map.saveWithoutRelations();
        }
    }

    /**
     * Colour per status, including 0 when no status attributes exist; kept until
     * resetStatusColorCache clears it.
     */
    private static final Map<BookingStatus, Integer> sStatusColorCache = new HashMap<>();
    public static void resetStatusColorCache() {
        sStatusColorCache.clear();
    }

    public int getStatusColor() {
        return DBBooking.getStatusColor(this.getStatus());
    }

    public static int getStatusColor(BookingStatus status) {
        if (!sStatusColorCache.containsKey(status)) {
            DBBookingStatusAttributes statusAttributes = DBBookingStatusAttributes.getStatusAttributes(status);

            int statusColor = statusAttributes != null ? statusAttributes.getColor() : 0;
            sStatusColorCache.put(status, statusColor);
        }

        Integer result = sStatusColorCache.get(status);
        return result != null ? result : 0;
    }

    public int getRetentionColor() {
        DBBookingRetentionType retention = getRetentionType();
        return retention != null ? retention.bookingColor() : 0;
    }

    /**
     * Uses the company's configured source, or the given default when there is no company or
     * setting. ButtonColor returns the product button colour, -1 when that is unset, or the
     * retention colour when there is no product; DefaultBodyColor returns -1, and any other source
     * the retention colour.
     */
    private int getColorFromSource(
            Function<DBCompany, DBCompany.BookingColorSource> sourceSupplier,
            DBCompany.BookingColorSource defaultColorSource) {
        DBCompany company = DBCompany.currentCompany();
        DBCompany.BookingColorSource colorSource = company != null ? sourceSupplier.apply(company) : null;
        if (colorSource == null) {
            colorSource = defaultColorSource;
        }

        switch (colorSource) {
            case Status:
                return getStatusColor();
            case ButtonColor: {
                DBProductService productService = getProductService();
                if (productService == null) {
                    return getRetentionColor();
                }

                if (productService.buttonColor == null) {
                    return -1;
                }

                return productService.buttonColor;
            }
            case DefaultBodyColor:
                return -1;
            default:
                return getRetentionColor();
        }
    }

    /**
     * Body colour defaults to DefaultBodyColor, which returns -1; border and left tab default to
     * Status.
     */
    public int getBodyColor() {
        return getColorFromSource(DBCompany::getBookingColorSource, DBCompany.BookingColorSource.DefaultBodyColor);
    }

    public int getBorderColor() {
        return getColorFromSource(DBCompany::getBookingBorderColorSource, DBCompany.BookingColorSource.Status);
    }

    public int getLeftTabColor() {
        return getColorFromSource(DBCompany::getBookingLeftTabColorSource, DBCompany.BookingColorSource.Status);
    }

    // Start date and end date from the first part of series.
    public Date getStartDate() {
        // Runs getFirstPart's query unless the group id is null or the sentinel, in which case
        // this booking's own date is returned.
        return getFirstPart().startDate;
    }

    public Date getEndDate() {
        return getFirstPart().endDate;
    }

    /**
     * Waitlist, Blocked, a missing status or missing dates use the employee-service time (0 if
     * absent). Otherwise it is the first part's length in minutes, using whole seconds:
     * 10:00–10:45 gives 45.
     */
    public int getServiceTimeDuration() {
        if (this.statusId == null || this.statusId == BookingStatus.Waitlist.getId() || this.statusId == BookingStatus.Blocked.getId() || startDate == null || endDate == null) {
            DBEmployeeService employeeService = getEmployeeService();
            return employeeService == null || employeeService.serviceTime == null ? 0 : employeeService.serviceTime;
        }

        DBBooking firstPart = getFirstPart();
        int result = (int)(((firstPart.endDate.getTime() / 1000) - (firstPart.startDate.getTime() / 1000)) / 60);

        return result;
    }

    /**
     * The gap between the end of the first part and the start of the last part, in minutes. For
     * example, a first part ending 10:45 and a last part starting 11:15 give 30. Without a second
     * part, or for Waitlist and Blocked, the employee-service processTime is used.
     */
    public int getProcessTimeDuration() {
        int result = 0;
        DBEmployeeService employeeService = getEmployeeService();
        if (employeeService != null && employeeService.processTime != null) {
            result = employeeService.processTime;
        }

        if (this.statusId == null || this.statusId == BookingStatus.Waitlist.getId() || this.statusId == BookingStatus.Blocked.getId()) {
            return result;
        }

        DBBooking firstPart = getFirstPart();
        DBBooking lastPart = firstPart.getLastPart();
        if (lastPart == null || firstPart.endDate == null || lastPart.startDate == null) {
            return result;
        }

        result = (int)(((lastPart.startDate.getTime() / 1000) - (firstPart.endDate.getTime() / 1000)) / 60);
        return result;
    }

    /**
     * The length of the last part in minutes, with the same fallback to the employee-service
     * finishTime as the process time.
     */
    public int getFinishTimeDuration() {
        int result = 0;
        DBEmployeeService employeeService = getEmployeeService();
        if (employeeService != null && employeeService.finishTime != null) {
            result = employeeService.finishTime;
        }

        if (this.statusId == null || this.statusId == BookingStatus.Waitlist.getId() || this.statusId == BookingStatus.Blocked.getId()) {
            return result;
        }

        DBBooking firstPart = getFirstPart();
        DBBooking lastPart = firstPart.getLastPart();
        if (lastPart == null || lastPart.startDate == null || lastPart.endDate == null) {
            return result;
        }

        result = (int)(((lastPart.endDate.getTime() / 1000) - (lastPart.startDate.getTime() / 1000)) / 60);
        return result;
    }

    public DBCompany getCompany() {
        if (companyId == null) {
            return null;
        }
        return new Select().from(DBCompany.class).where("id = ?", companyId).executeSingle();
    }

    /**
     * Prints only a hash of oneServiceUId, or 0 when it is empty, so log lines can group parts
     * without showing the id itself.
     */
    @Override
    public String toString() {
        String startDateStr = "null";
        String endDateStr = "null";
        if (this.startDate != null) {
            startDateStr = SyncableEntity.getReceiveDateFormatter().format(this.startDate);
        }
        if (this.endDate != null) {
            endDateStr = SyncableEntity.getReceiveDateFormatter().format(this.endDate);
        }
        return String.format("%s:status:%s:orderItemId:%s:orderItemMId:%s:headerMID:%s:customer:%s:employee:%s:product:%s:price:%s:start:%s:end:%s:oneServiceId:%s",
                super.toString(),
                statusId,
                orderItemId,
                orderItemMId,
                headerMId,
                customerId,
                employeeId,
                productServiceId,
                price,
                startDateStr,
                endDateStr,
                TextUtils.isEmpty(oneServiceUId) ? 0 : oneServiceUId.hashCode());
    }

    // WalkInCustomer

    /// Delete any checkins that might be linked to this booking
    public void deleteRelatedCheckIn() {
        // The check-in is marked deleted and saved with change notification; nothing happens when
        // no check-in is linked.
        DBWalkInCustomer customer = DBWalkInCustomer.findWithAppointment(this);
        if (customer == null) return;
        customer.markAsDeleted();
        customer.saveAndNotifyChanges();
    }

    // Service start

    public void startService() {
        // Starts the service and uploads booking changes afterwards.
        startService(true);
    }

    /**
     * Moves first and last part to InService. With ADJUST_BOOKING_ON_SERVICE_START on, the first
     * part moves to now and the last part keeps its gap. For example, parts 10:00–10:45 and
     * 11:15–11:30 started at 10:10 become 10:10–10:55 and 11:25–11:40.
     */
    public void startService(boolean performSync) {
        DBBooking first = getFirstPart();
        DBBooking last = first.getLastPart();

        boolean adjust = Settings.getBool("ADJUST_BOOKING_ON_SERVICE_START");
        if (adjust) {
            first.adjustStartTime(DateUtil.sqlNow());
        }
        // The first part keeps an existing sales person, but the last part is always given this
        // booking's employee.
        if (first.salesPersonId == null) {
            first.salesPersonId = employeeId;
        }
        first.saveWithStatus(BookingStatus.InService);

        if (last != null && !Objects.equals(last.mobileId, first.mobileId)) {
            if (adjust) {
                // originalEndDate was filled by the adjustStartTime call above, so that call must
                // come first; both run only under the same adjust flag.
                long difference = last.startDate.getTime() - first.originalEndDate.getTime();
                last.adjustStartTime(new Date(first.endDate.getTime() + difference));
            }
            last.salesPersonId = employeeId;
            last.saveWithStatus(BookingStatus.InService);
        }

        if (performSync) {
            WalkInAndBookingSyncManager.uploadBookingChanges();
        }

        IntentBuilder.dataDidChange(SyncableEntity.getDataDidChangeEventName(DBBooking.class), mobileId).broadcast();
    }

    /**
     * Saves the nested header, employee service, retention type, resource and note before the
     * booking. Each is in its own try, so a bad nested object is only logged and does not stop the
     * booking from being stored. The booking itself is then handled by the generic SyncableEntity
     * version.
     */
    @SuppressWarnings("unchecked")
    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> klass, JSONObject jsonObject, boolean clearModified) throws InstantiationException, IllegalAccessException, ParseException {
        if (klass != DBBooking.class) {
            throw new RuntimeException("Entity class doesn't match, expected DBBooking. Must call generic version of this method defined in SyncableEntity.java!");
        }

        try {
            if (!jsonObject.isNull("bookingHeader")) {
                JSONObject bookingHeaderJson = jsonObject.getJSONObject("bookingHeader");
                if (bookingHeaderJson != null) {
                    SyncableEntity.replaceFromJSON(DBBookingHeader.class, bookingHeaderJson, clearModified);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking header while saving booking from JSON: %s", jsonObject);
        }

        try {
            if (!jsonObject.isNull("employeeService")) {
                JSONObject employeeServiceJson = jsonObject.getJSONObject("employeeService");
                if (employeeServiceJson != null) {
                    SyncableEntity.replaceFromJSON(DBEmployeeService.class, employeeServiceJson, clearModified);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract employee service while saving booking from JSON: %s", jsonObject);
        }

        try {
            if (!jsonObject.isNull("retentionType")) {
                JSONObject retentionTypeJson = jsonObject.getJSONObject("retentionType");
                if (retentionTypeJson != null) {
                    SyncableEntity.replaceFromJSON(DBBookingRetentionType.class, retentionTypeJson, clearModified);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking retention type while saving booking from JSON: %s", jsonObject);
        }

        try {
            if (!jsonObject.isNull("resource")) {
                JSONObject resourceJson = jsonObject.getJSONObject("resource");
                if (resourceJson != null) {
                    SyncableEntity.replaceFromJSON(DBBookingResources.class, resourceJson, clearModified);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking resource while saving booking from JSON: %s", jsonObject);
        }

        try {
            if (!jsonObject.isNull("bookingNote")) {
                JSONObject customerNoteJson = jsonObject.getJSONObject("bookingNote");
                if (customerNoteJson != null) {
                    SyncableEntity.replaceFromJSON(DBCustomerNote.class, customerNoteJson, clearModified);
                }
            }
        } catch (Exception e) {
            LogManager.log("Failed to extract booking note while saving booking from JSON: %s", jsonObject);
        }

        return SyncableEntity.replaceFromJSON(klass, jsonObject, clearModified);
    }

    /**
     * True when the unsaved temporaryOrderId is the current transaction, or when a live order
     * carries it. A booking freshly loaded from the database has no temporaryOrderId and returns
     * false.
     */
    public boolean isInCart() {
        if (this.temporaryOrderId == null) return false;
        if (this.temporaryOrderId.equals(Settings.getString("CURRENT_TRANSACTION_ID"))) {
            return true;
        }

        DBOrder order = (DBOrder) new Select()
            .from(DBOrder.class)
            .where("temporaryOrderId=?", this.temporaryOrderId)
            .and("isDeleted=?", 0)
            .executeSingle();

        return order != null;
    }

    /**
     * Tries the server order id, then the mobile id, then the temporary id, using the first field
     * that is set; only non-deleted orders are returned.
     */
    public DBOrder getOrder() {
        if (this.orderId != null) {
            return (DBOrder)new Select()
                .from(DBOrder.class)
                .where("id=?", this.orderId)
                .and("isDeleted=0")
                .executeSingle();
        }
        if (this.orderMId != null) {
            return (DBOrder)new Select()
                .from(DBOrder.class)
                .where("mobileId=?", this.orderMId)
                .and("isDeleted=0")
                .executeSingle();
        }
        if (this.temporaryOrderId != null) {
            return (DBOrder)new Select()
                .from(DBOrder.class)
                .where("temporaryOrderId=?", this.temporaryOrderId)
                .and("isDeleted=0")
                .executeSingle();
        }
        return null;
    }

    /**
     * When no order is found, the links are rebuilt from order items and the lookup is run again.
     */
    public DBOrder getOrRestoreOrder() {
        DBOrder order = getOrder();
        if (order != null) {
            return order;
        }
        restoreOrderLinksIfNeeded();
        return getOrder();
    }

    /**
     * Finds a live order item pointing to this booking's mobile id and re-links the booking to
     * that item's order. The other bookings on the same order that have lost their link are
     * re-linked too.
     */
    public void restoreOrderLinksIfNeeded() {
        if (getOrder() != null) return;
        DBOrderItem orderItem = (DBOrderItem)new Select()
            .from(DBOrderItem.class)
            .where("bookingMId=?", this.mobileId)
            .and("isDeleted=?", 0)
            .executeSingle();
        if (orderItem == null) return;

        DBOrder order = orderItem.getOrder();
        if (order == null) return;

        restoreBookingOrderLinks(this, order, orderItem);

        for (DBOrderItem orderItemEntry : order.getItems()) {
            // Do not process the same booking twice
            if (orderItemEntry.bookingMId != null && !orderItemEntry.bookingMId.equals(this.mobileId)) {
                DBBooking booking = (DBBooking)new Select()
                    .from(DBBooking.class)
                    .where("mobileId=?", orderItemEntry.bookingMId)
                    .executeSingle();
                if (booking != null && booking.getOrder() == null) {
                    restoreBookingOrderLinks(booking, order, orderItemEntry);
                }
            }
        }
    }

    /**
     * The same order is stored as both the order and the deposit order before saving.
     */
    private static void restoreBookingOrderLinks(DBBooking booking, DBOrder order, DBOrderItem orderItem) {
        booking.setOrder(order);
        booking.setDepositOrder(order);
        booking.setOrderItem(orderItem);
        booking.saveWithoutRelations();
    }

    /**
     * Answers are keyed by oneServiceUId, so every part of the service shares them.
     */
    public boolean hasCustomerAnswers() {
        return DBQuestionnaireAnswer.answersExist(DBQuestionnaireQuestion.Group.Booking, this.oneServiceUId);
    }

    public Type getType() {
        return Type.getBookingTypeWithId(typeId);
    }

    public boolean isBoardingType() {
        return getType() == Type.Boarding;
    }

    public boolean isBookingType() {
        return (getType() == Type.Appointment);
    }

    /**
     * Daycare is a boarding-type booking whose product service type is Daycare; without a product
     * it is not daycare.
     */
    public boolean isDaycareType() {
        if (!isBoardingType()) return false;
        DBProductService.ServiceType serviceType = getServiceType();
        if (serviceType == null) return false;
        return serviceType == DBProductService.ServiceType.Daycare;
    }

    /**
     * Only daycare depends on the company setting; every other booking allows time selection.
     */
    public boolean isTimeSelectionEnabled() {
        if (!isDaycareType()) return true;
        return DBCompany.isTimeSelectionEnabledForDaycare();
    }

    public DBProductService.ServiceType getServiceType() {
        DBProductService productService = getProductService();
        return productService != null ? DBProductService.ServiceType.fromId(productService.serviceTypeId) : null;
    }

    /**
     * Appointments and mobile grooming use the Booking waiver set, and boarding splits into
     * Daycare and Boarding.
     */
    public DBWaiver.AppliedTo getWaiverType() {
        if (!isBoardingType()) return DBWaiver.AppliedTo.Booking;
        return isDaycareType() ?  DBWaiver.AppliedTo.Daycare : DBWaiver.AppliedTo.Boarding;
    }

    /**
     * Family bookings that share this booking's exact start, as required by edit mode. For
     * boarding they must also have the same quantity and service type. Fewer than two matches give
     * an empty list.
     */
    public List<DBBooking> getEditableFamilyBookings() {
        List<DBBooking> bookingListResponse = new ArrayList<>();
        DBCustomer customer = getCustomer();
        if (customer == null) return bookingListResponse;

        DBCustomer parentCustomer = customer.getParentOrSelf();
        FamilyAppointmentsParams params = new FamilyAppointmentsParams(parentCustomer, this);
        params.isEditMode = true;
        List<DBBooking> bookingList = DBBooking.getFamilyAppointments(params);

        if (isBoardingType()) {
            int quantity = getServiceQuantity();
            DBProductService.ServiceType serviceType = getServiceType();
            if (serviceType == null) return bookingListResponse;

            bookingList = ListHelper.filter(bookingList, item ->
                quantity == item.getServiceQuantity() && serviceType == item.getServiceType());
        }

        if (bookingList == null || bookingList.size() < 2) return bookingListResponse;
        return bookingList;
    }

    /**
     * Completing a boarding before its end date first asks for confirmation, and the dialog's
     * confirm button applies the status. Without a product service the status is applied directly.
     */
    public void processBoardingStatus(BookingStatus bookingStatus) {
        if (bookingStatus == BookingStatus.ServiceComplete && (new java.util.Date().before(getEndDate()))) {
            DBProductService productService = getProductService();
            if (productService == null) {
                processBookingStatus(bookingStatus);
                return;
            }
            DBProductService.ServiceType serviceType = DBProductService.ServiceType.fromId(productService.serviceTypeId);
            String serviceName = serviceType.getName().toLowerCase();
            String title = LocalizationManager.getString(com.velmeren.R.string.confirm_early_appt_completion_title, serviceName);
            String message = LocalizationManager.getString(com.velmeren.R.string.confirm_early_appt_completion_message, serviceName);
            ICAlertDialog.confirm(
                    title,
                    message,
                    com.velmeren.R.string.not_now,
                    com.velmeren.R.string.complete,
                    null,
                    (dialogInterface, i) -> processBookingStatus(bookingStatus));
        } else {
            processBookingStatus(bookingStatus);
        }
    }

    public static final String BOOKING_FOR_EDIT = "BOOKING_FOR_EDIT";
    public static final String BOOKING_FOR_EDIT_AS_FAMILY = "BOOKING_FOR_EDIT_AS_FAMILY";
    public static final String BOOKING_REQUEST_CHARGING_DEPOSIT_IF_NEEDED = "BOOKING_REQUEST_CHARGING_DEPOSIT_IF_NEEDED";
    public static final String BOOKING_EXTRA = "BOOKING_EXTRA";
    public static final String BOOKING_REQUEST_TIME_EXTRA = "BOOKING_REQUEST_TIME_EXTRA";
    public static final String BOOKING_REQUEST_FOR_PET_HEALTH_OFFER = "BOOKING_REQUEST_FOR_PET_HEALTH_OFFER";

    /**
     * A sticky broadcast, so a receiver registered later still gets the booking's mobile id.
     */
    public void chargeDeposit() {
        Intent intent = new Intent(BOOKING_REQUEST_CHARGING_DEPOSIT_IF_NEEDED);
        intent.putExtra(BOOKING_EXTRA, this.mobileId);
        BroadcastManager.sendStickyBroadcast(intent);
    }

    public void processBookingStatus(BookingStatus bookingStatus) {
        processBookingStatus(bookingStatus, true, true);
    }

    public void processBookingStatus(BookingStatus bookingStatus, boolean shouldProcessFamilyBooking) {
        processBookingStatus(bookingStatus, shouldProcessFamilyBooking, true);
    }

    /**
     * InService defers to the kennel check and then to startService, either through a check-in
     * broadcast or directly, and returns without saving here. CheckedIn creates or saves a
     * check-in; any other status removes it. All parts are then saved, uploaded and announced.
     */
    public void processBookingStatus(BookingStatus bookingStatus, boolean shouldProcessFamilyBooking, boolean performSync) {
        DBBooking booking = this.getFirstPart();
        // Captured before any save, because family propagation looks for bookings still in the old
        // status.
        Integer oldStatusId = this.statusId;

        // The runnable runs only after ensureBoardingKennelAssigned accepts the booking. When a
        // check-in exists, the receiver of WALKIN_CHECKIN_ON_START_SERVICE handles the start;
        // otherwise startService runs directly.
        if (bookingStatus == BookingStatus.InService) {
            Runnable onCheckInSuccess = () -> {
                // Find or create check in for this appointment
                DBWalkInCustomer checkIn = DBWalkInCustomer.findWithAppointment(booking);
                if (checkIn == null) {
                    checkIn = createCheckInForAppointment(booking);
                }

                Runnable startServiceCallback = () -> startService(performSync);
                if (checkIn != null) {
                    Intent startServiceIntent = new Intent(WALKIN_CHECKIN_ON_START_SERVICE);
                    startServiceIntent.putExtra(WALKIN_CHECKIN_KEY, checkIn.mobileId);
                    BroadcastManager.sendBroadcast(startServiceIntent);
                } else {
                    startServiceCallback.run();
                }
            };
            BookingInfoHelper.ensureBoardingKennelAssigned(this, onCheckInSuccess);
            return;
        } else if (bookingStatus == BookingStatus.CheckedIn) {
            // Find or create check in for this appointment
            DBWalkInCustomer checkIn = DBWalkInCustomer.findWithAppointment(booking);
            if (checkIn == null) {
                checkIn = createCheckInForAppointment(booking);
            }

            // If check in was created - save it
            if (checkIn != null) {
                checkIn.saveAndNotifyChanges();
            }
        } else {
            deleteRelatedCheckIn();
        }

        List<DBBooking> allParts = getAllParts();
        // Boarding is judged from the first part found; with no active parts the booking counts as
        // non-boarding, so family propagation still runs.
        boolean isBoardingBooking = !allParts.isEmpty() && allParts.get(0).isBoardingType();
        for (DBBooking bookingPart : getAllParts()) {
            bookingPart.saveWithStatus(bookingStatus);
        }

        if (performSync) {
            WalkInAndBookingSyncManager.uploadBookingChanges();
        }

        IntentBuilder.dataDidChange(SyncableEntity.getDataDidChangeEventName(DBBooking.class), mobileId).broadcast();

        // Boarding bookings never propagate status changes to family bookings.
        if (shouldProcessFamilyBooking && !isBoardingBooking) {
            checkAndProcessFamilyBookings(oldStatusId, bookingStatus, performSync);
        }
    }

    public static final String FAMILY_BOOKING_STATUS_CHANGE_CONFIRMATION = "FAMILY_BOOKING_STATUS_CHANGE_CONFIRMATION";
    public static final String FAMILY_BOOKING_ID_LIST_KEY = "FAMILY_BOOKING_ID_LIST_KEY";
    public static final String BOOKING_STATUS_ID_KEY = "BOOKING_STATUS_ID_KEY";

    public void checkAndProcessFamilyBookings(Integer originalStatusId, BookingStatus bookingStatus) {
        checkAndProcessFamilyBookings(originalStatusId, bookingStatus, true);
    }

    /**
     * NewerUpdate or an unknown original status stops here. Family members still in the original
     * status are reduced to one booking per other service group, leaving out items already in the
     * cart.
     */
    public void checkAndProcessFamilyBookings(Integer originalStatusId, BookingStatus bookingStatus, boolean performSync) {
        FamilyBookingStatusBehavior behavior = FamilyBookingStatusBehavior.fromId(Settings.getInt("FAMILY_BOOKING_STATUS_BEHAVIOR", 0));
        if (behavior == FamilyBookingStatusBehavior.NewerUpdate || originalStatusId == null) return; // Do not update or invalid state, return
        DBCustomer customer = getCustomer();
        if (customer == null) return; // Cancel processing
        // Let's check family bookings
        FamilyAppointmentsParams afParams = new FamilyAppointmentsParams(customer.getParentOrSelf(),
                this,
                BookingStatus.getBookingStatusWithId(originalStatusId));

        List<DBBooking> familyBookings = DBBooking.getFamilyAppointments(afParams);
        List<DBBooking> requiredBookingList = getFilteredFamilyBookings(familyBookings);
        if (requiredBookingList.isEmpty()) {
            // There are no family bookings, exiting
            return;
        }

        // AskBeforeUpdate always asks. AlwaysUpdate asks only for NotCheckedIn moving to CheckedIn
        // or InService and applies other changes directly. For example, Confirmed (3) to CheckedIn
        // updates at once, while NotCheckedIn (1) to CheckedIn sends the confirmation broadcast.
        boolean askForUpdate = (behavior == FamilyBookingStatusBehavior.AskBeforeUpdate);
        boolean shouldUpdate = originalStatusId == BookingStatus.NotCheckedIn.getId()
                && (bookingStatus == BookingStatus.CheckedIn || bookingStatus == BookingStatus.InService)
                && behavior == FamilyBookingStatusBehavior.AlwaysUpdate;

        if (askForUpdate || shouldUpdate) {
            // Ask when allowed to update or all conditions were met
            List<Integer> ids = ListHelper.select(requiredBookingList, input -> input.id);
            Intent intent = new Intent(FAMILY_BOOKING_STATUS_CHANGE_CONFIRMATION);
            intent.putIntegerArrayListExtra(FAMILY_BOOKING_ID_LIST_KEY, new ArrayList<>(ids));
            intent.putExtra(BOOKING_STATUS_ID_KEY, bookingStatus.getId());
            BroadcastManager.sendBroadcast(intent);
        } else if (behavior == FamilyBookingStatusBehavior.AlwaysUpdate) {
            // Update all family bookings
            for (DBBooking booking : requiredBookingList) {
                // Propagation is turned off for these calls so the update does not spread through
                // the family again.
                booking.processBookingStatus(bookingStatus, false, performSync);
            }
        }
    }

    /**
     * Links the check-in to the first part of the service. Any exception is logged and null is
     * returned, and callers then fall back to not having a check-in.
     */
    private DBWalkInCustomer createCheckInForAppointment(DBBooking booking) {
        DBCustomer customer = booking.getCustomer();
        if (customer == null) return null;

        try {
            DBWalkInCustomer checkIn = new DBWalkInCustomer();
            checkIn.setCustomer(customer);
            checkIn.setAppointment(booking.getFirstPart());
            checkIn.saveAndNotifyChanges();
            return checkIn;
        } catch (Exception e) {
            LogManager.log(e);
        }
        return null;
    }

    public static final String WALKIN_CHECKIN_KEY = "WALKIN_CHECKIN_KEY";
    public static final String WALKIN_CHECKIN_ON_START_SERVICE = "WALKIN_CHECKIN_ON_START_SERVICE";

    /**
     * Waiver state shared between requestSignWaivers, signWaiver and getWaiverInfo.
     * prepareWaiverTermsForRequest clears both lists; the sign list otherwise only grows.
     */
    private final List<DBWaiverTerms> mWaiverTermsForSign = new ArrayList<>();
    private SignedWaiverTermsGetTask mSignedWaiverTermsGetTask = null;
    private final List<Integer> mTermsIdsForRequest = new ArrayList<>();

    /**
     * Returns without calling the callback when there is no customer. A task still running from an
     * earlier call is stopped first, so only one server request is live.
     */
    public void requestSignWaivers(Callback<Void> callback) {
        DBCustomer customer = this.getCustomer();
        if (customer == null) return;

        if (mSignedWaiverTermsGetTask != null) {
            mSignedWaiverTermsGetTask.stop();
            mSignedWaiverTermsGetTask = null;
        }

        prepareWaiverTermsForRequest();

        // With no terms to check on the server, only sign-each-visit terms can remain, and
        // signWaiver decides between finishing and asking for signatures.
        if (mTermsIdsForRequest.isEmpty()) {
            signWaiver(null, callback);
            return;
        }

        mSignedWaiverTermsGetTask =
            new SignedWaiverTermsGetTask(
            Collections.singletonList(customer.id),
            mTermsIdsForRequest,
            new TaskWithResultCompletionListener<Map<Integer, List<SignedWaiverTermsGetTask.WaiverTerm>>>() {
                // The task reference is cleared first so a later call does not stop a finished
                // task. Failure reaches the callback as an error, and an empty sign list completes
                // the waivers.
                @Override
                public void onCompleted(ICJsonTask task, boolean success, String error, Map<Integer, List<SignedWaiverTermsGetTask.WaiverTerm>> result) {
                    mSignedWaiverTermsGetTask = null;
                    if (!success || result == null) {
                        callback.onError(new Exception("Task failed or result is null"));
                        return;
                    }

                    prepareWaiverTermsForSign(result);
                    if (mWaiverTermsForSign.isEmpty()) {
                        completeWaivers(callback);
                    } else {
                        callback.onSuccess(null);
                    }
                }
            });
        mSignedWaiverTermsGetTask.execute();
    }

    /**
     * Marks the booking info complete and saves it, then refreshes every part from the server by
     * server id and broadcasts each part once the refresh succeeds. The progress dialog is
     * dismissed only in that success path.
     */
    public void completeWaivers(Callback<Void> callback) {
        this.isInfoCompleted = true;
        this.markAsUpdated();
        this.saveWithoutRelations();

        List<DBBooking> bookingList = getAllParts();
        List<Integer> ids = new ArrayList<>();
        for (DBBooking booking : bookingList) {
            ids.add(booking.id);
        }

        ICProgressDialog.loading();
        WalkInAndBookingSyncManager.refreshBookings(ids, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                for (DBBooking booking : bookingList) {
                    IntentBuilder.dataDidChange(SyncableEntity.getDataDidChangeEventName(DBBooking.class), booking.mobileId).broadcast();
                }
                ICProgressDialog.dismiss();
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });

        // A checked-in booking, or a not-checked-in boarding flagged to start after the waiver,
        // clears the flag and asks the UI for the check-in dialog.
        if (this.getStatus() == BookingStatus.CheckedIn ||
            isBoardingType() && BookingInfoHelper.shouldStartServiceAfterWaiver() && this.getStatus() == BookingStatus.NotCheckedIn) {
            BookingInfoHelper.scheduleStartServiceAfterWaiver(false);
            Intent intent = new Intent(BOOKING_REQUEST_FOR_SHOW_CHECKIN_DIALOG);
            intent.putExtra(BOOKING_EXTRA, this.mobileId);
            BroadcastManager.sendBroadcast(intent);
        }
    }
    public static final String BOOKING_REQUEST_FOR_SHOW_CHECKIN_DIALOG = "BOOKING_REQUEST_FOR_SHOW_CHECKIN_DIALOG";

    /**
     * A server response adds unsigned terms first. Nothing left to sign completes the waivers;
     * otherwise the callback is told signing is needed.
     */
    public void signWaiver(Map<Integer, List<SignedWaiverTermsGetTask.WaiverTerm>> response, Callback<Void> callback) {
        if (response != null) {
            prepareWaiverTermsForSign(response);
        }

        if (mWaiverTermsForSign.isEmpty()) {
            completeWaivers(callback);
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Sign-each-visit waivers go straight to the sign list; the others are sent to the server to
     * learn whether the customer has already signed. Waivers without active terms are skipped.
     */
    public void prepareWaiverTermsForRequest() {
        mWaiverTermsForSign.clear();
        mTermsIdsForRequest.clear();

        List<DBWaiver> waivers = DBWaiver.getWaivers(getWaiverType());
        if (waivers == null || waivers.isEmpty()) return;

        for (DBWaiver waiver : waivers) {
            DBWaiverTerms terms = waiver.getActiveTerms();
            if (terms == null) continue;

            if (waiver.signOnEachVisit) {
                mWaiverTermsForSign.add(terms);
            } else {
                mTermsIdsForRequest.add(terms.id);
            }
        }
    }

    /**
     * Keeps only terms with no signed date that exist locally, and appends to the list without
     * clearing it.
     */
    private void prepareWaiverTermsForSign(Map<Integer, List<SignedWaiverTermsGetTask.WaiverTerm>> response) {
        for (Map.Entry<Integer, List<SignedWaiverTermsGetTask.WaiverTerm>> container : response.entrySet()) {
            for (SignedWaiverTermsGetTask.WaiverTerm responseTerm : container.getValue()) {
                if (responseTerm.signedDate != null) {
                    continue;
                }

                DBWaiverTerms waiverTerms = SyncableEntity.findById(DBWaiverTerms.class, responseTerm.waiverTermId);
                if (waiverTerms != null) {
                    mWaiverTermsForSign.add(waiverTerms);
                }
            }
        }
    }

    /**
     * Returns the live list, so changes made by the caller affect the next check.
     */
    public List<DBWaiverTerms> getWaiverTermsForSign() {
        return mWaiverTermsForSign;
    }

    public WaiverInfo getWaiverInfo() {
        return new WaiverInfo(this, mWaiverTermsForSign);
    }

    // Cart

    public static final String BOOKING_REQUEST_FOR_UI_UPDATE = "BOOKING_REQUEST_FOR_UI_UPDATE";

    /**
     * Shared cart for all bookings, loaded lazily by getCheckOutBookings and saved after each
     * change.
     */
    private static Set<DBBooking> mCheckOutBookings = null;

    /**
     * Works on the first part so a service enters the cart once. Ineligible bookings and bookings
     * already in an order cart show an error and are not added. Non-boarding bookings switch to
     * CheckingOut without family propagation.
     */
    public void addToCheckOut() {
        DBBooking booking = this.getFirstPart();
        if (!booking.isEligibleForCheckOut()) {
            ICAlertDialog.error(com.velmeren.R.string.the_appointment_is_no_eligible_for_checkout);
            return;
        }
        if (booking.isInCart()) {
            ICAlertDialog.error(com.velmeren.R.string.the_appointment_already_in_the_cart);
            return;
        }

        getCheckOutBookings().add(booking);
        saveCheckOutBookings();

        if (!booking.isBoardingType()) {
            booking.processBookingStatus(BookingStatus.CheckingOut, false, true);
        }
        BroadcastManager.sendBroadcast(new Intent(BOOKING_REQUEST_FOR_UI_UPDATE));
    }

    /**
     * Removing a CheckingOut booking restores the status it had before checkout.
     */
    public void removeFromCheckOut() {
        DBBooking booking = this.getFirstPart();
        getCheckOutBookings().remove(booking);
        saveCheckOutBookings();
        if (booking.getStatus() == BookingStatus.CheckingOut) {
            booking.restorePreCheckoutStatus();
        }
        BroadcastManager.sendBroadcast(new Intent(BOOKING_REQUEST_FOR_UI_UPDATE));
    }

    /**
     * Mobile ids of the first parts, which onCheckOut hands to the register module.
     */
    public static Set<Long> getCheckOutBookingMIds() {
        Set<Long> bookingMobileIds = new HashSet<>();
        for (DBBooking booking : getCheckOutBookings()) {
            bookingMobileIds.add(booking.getFirstPart().mobileId);
        }
        return bookingMobileIds;
    }

    /**
     * Ids are taken before the cart is cleared, then the register module is activated with them.
     */
    public static void onCheckOut() {
        Set<Long> ids = getCheckOutBookingMIds();

        getCheckOutBookings().clear();
        saveCheckOutBookings();
        BroadcastManager.sendBroadcast(new Intent(BOOKING_REQUEST_FOR_UI_UPDATE));

        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
            .putUserInfo("bookingMobileIds", new ArrayList<>(ids))
            .broadcast();
    }

    /**
     * An order on hold resumes that checkout instead of starting a new one. Ending before the
     * scheduled day asks for confirmation first.
     */
    public void onCheckOutBoarding() {
        DBOrder order = getOrRestoreOrder();
        if (order != null && order.isOnHold()) {
            onResumeCheckout(false);
            return;
        }

        if (isEarlyCheckOut()) {
            String message = LocalizationManager.getString(com.velmeren.R.string.would_you_like_check_out_early_service, LocalizationManager.getFormattedDate(getEndDate()));
            ICAlertDialog.confirm(
                LocalizationManager.getString(com.velmeren.R.string.booking_early_check_out),
                message,
                com.velmeren.R.string.app_general_no,
                com.velmeren.R.string.app_general_yes,
                null,
                (dialog, which) -> onCheckOutNow()
            );
        } else {
            onCheckOutNow();
        }
    }

    /**
     * Early means the end falls on a later day than today, based on this part's endDate. For
     * example, ending tomorrow at 10:00 is early, while ending today at 18:00 is not.
     */
    public boolean isEarlyCheckOut() {
        java.util.Date nowDate = DateUtil.now();
        java.util.Date lastPartEndDate = (this.endDate == null)
                ? nowDate
                : DateUtil.fromSqlDate(this.endDate);
        return !DateUtil.isOnTheSameDay(lastPartEndDate, nowDate) && nowDate.before(lastPartEndDate);
    };

    /**
     * Only boarding with an end date can be late, and daycare without time selection never is; the
     * stay is late when the company's late-checkout moment is after its end.
     */
    public boolean isLateCheckout() {
        if (!isBoardingType() || endDate == null) {
            return false;
        }
        if (!isTimeSelectionEnabled() && isDaycareType()) {
            return false;
        }
        java.util.Date lateCheckOutDate = DBCompany.getBoardingLateCheckoutDate();
        return lateCheckOutDate != null && lateCheckOutDate.after(endDate);
    };

    public void onCheckOutNow() {
        BookingInfoHelper.refreshPetHealthReportCardData();
        // Runs proceedCheckOutNow as the continuation after the deleted-service check.
        BookingInfoHelper.checkDeletedProductServices(this, this::proceedCheckOutNow);
    }

    /**
     * Non-boarding bookings return to ServiceComplete when the company uses a completion step;
     * everything else returns to InService.
     */
    public BookingStatus getPreCheckoutStatus() {
        DBCompany company = DBCompany.currentCompany();
        boolean isCompleteStepEnabledForCurrentCompany = company != null && company.isCompleteStepForAppointmentEnabled;
        return !isBoardingType() && isCompleteStepEnabledForCurrentCompany
                ? BookingStatus.ServiceComplete
                : BookingStatus.InService;
    }

    /**
     * Boarding status is not changed when it leaves the cart; the row is only re-saved.
     */
    public void restorePreCheckoutStatus() {
        if (isBoardingType()) {
            // not change status for boarding when we remove from cart
            saveWithoutRelations();
            return;
        }
        processBookingStatus(getPreCheckoutStatus(), false, false);
    }

    /**
     * Family bookings in the pre-checkout status are gathered before this booking is added to the
     * cart. Declining checks out this booking alone, with its boardings; accepting adds each
     * family booking and its overlapping appointments first.
     */
    public void proceedCheckOutNow() {
        DBCustomer customer = getCustomer();
        if (customer == null) return;

        boolean isBoarding = isBoardingType();
        BookingStatus currentStatus = getPreCheckoutStatus();
        DBCustomer parentCustomer = customer.getParentOrSelf();
        List<DBBooking> bookingList = getFamilyAppointments(new FamilyAppointmentsParams(parentCustomer, this, isBoarding, currentStatus));
        List<DBBooking> requiredBookingList = getFilteredFamilyBookings(bookingList);
        addToCheckOut();
        addOverlappingAppointmentsToCheckout();

        if (DBCompany.isPetHealthPromptEnabled()) {
            Intent intent = new Intent(BOOKING_REQUEST_FOR_PET_HEALTH_OFFER);
            intent.putExtra(BOOKING_EXTRA, this.mobileId);
            intent.putExtra(BOOKING_REQUEST_TIME_EXTRA, System.currentTimeMillis());
            BroadcastManager.sendStickyBroadcast(intent);
        }

        if (!isBoarding) {
            BroadcastManager.sendBroadcast(new Intent(BOOKING_REQUEST_FOR_UI_UPDATE));
        }

        if (requiredBookingList.isEmpty()) {
            checkOutWithBoardings();
        } else {
            String message;
            if (isBoarding) {
                message = LocalizationManager.getString(com.velmeren.R.string.multiple_checkout_boarding,
                    parentCustomer.getFullName(), requiredBookingList.size());
            } else {
                String statusTitle;
                if (currentStatus == BookingStatus.ServiceComplete) {
                    statusTitle = LocalizationManager.getString(com.velmeren.R.string.completed).toLowerCase();
                } else {
                    statusTitle = LocalizationManager.getString(com.velmeren.R.string.in_service_with_dash);
                }
                message = LocalizationManager.getString(com.velmeren.R.string.multiple_checkout_appt,
                    parentCustomer.getFullName(), requiredBookingList.size(), statusTitle);
            }
            ICAlertDialog.confirm(
                LocalizationManager.getString(com.velmeren.R.string.app_general_please_confirm),
                message,
                com.velmeren.R.string.app_general_no,
                com.velmeren.R.string.app_general_yes,
                (dialogInterface, i) -> checkOutWithBoardings(),
                (dialogInterface, i) -> {
                    for (DBBooking item : requiredBookingList) {
                        item.addToCheckOut();
                        item.addOverlappingAppointmentsToCheckout();
                        if (!item.isBoardingType()) {
                            BroadcastManager.sendBroadcast(new Intent(BOOKING_REQUEST_FOR_UI_UPDATE));
                        }
                    }
                    checkOutWithBoardings(requiredBookingList);
                }
            );
        }
    }

    private void checkOutWithBoardings() {
        checkOutWithBoardings(Collections.emptyList());
    }

    /**
     * Non-boarding checkouts look for boardings of the same customer overlapping this booking or
     * the extra bookings, dropping duplicates. If any exist, the user is asked whether to add
     * them; either answer ends in onCheckOut.
     */
    private void checkOutWithBoardings(List<DBBooking> bookings) {
        DBCustomer customer = getCustomer();
        if (customer == null || isBoardingType()) {
            onCheckOut();
            return;
        }

        List<DBBooking> boardings = DBBooking.getOverlappingBoardings(this);
        for (DBBooking booking : bookings) {
            boardings.addAll(getOverlappingBoardings(booking));
        }

        List<DBBooking> distinct = ListHelper.distinct(boardings);
        if (distinct.isEmpty()) {
            onCheckOut();
            return;
        }

        DBCustomer parentCustomer = customer.getParentOrSelf();
        String message = LocalizationManager.getString(com.velmeren.R.string.multiple_checkout_boarding,
                parentCustomer.getFullName(), distinct.size());
        ICAlertDialog.confirm(
                LocalizationManager.getString(com.velmeren.R.string.app_general_please_confirm),
                message,
                com.velmeren.R.string.app_general_no,
                com.velmeren.R.string.app_general_yes,
                (dialogInterface, i) -> onCheckOut(),
                (dialogInterface, i) -> {
                    for (DBBooking item : distinct) {
                        item.addToCheckOut();
                        item.addOverlappingAppointmentsToCheckout();
                    }
                    BroadcastManager.sendBroadcast(new Intent(BOOKING_REQUEST_FOR_UI_UPDATE));
                    onCheckOut();
                });
    }

    // Add all overlapping appointments to checkout
    private void addOverlappingAppointmentsToCheckout()
    {
        // Only a boarding pulls in appointments. The stay is widened to whole days and each
        // eligible appointment without an order and not in a cart is added.
        DBCustomer customer = getCustomer();
        if (customer == null || startDate == null || endDate == null) return;

        if (!isBoardingType()) return;

        java.util.Date from = DateUtil.fromSqlDate(this.startDate);
        java.util.Date to = DateUtil.fromSqlDate(this.endDate);

        from = DateUtil.beginningOfDay(from);
        to = DateUtil.endOfDay(to);

        List<DBBooking> appointments = DBBooking
            .customerOverlappingSelection(customer, DBBooking.Type.Appointment, from, to)
            .execute();

        if (appointments == null || appointments.isEmpty()) return;

        for (DBBooking appointment : appointments) {
            if (appointment.isEligibleForCheckOut() && appointment.orderId == null && !appointment.isInCart()) {
                appointment.addToCheckOut();
            }
        }
    }

    /**
     * Only an order on hold can be resumed; the register opens it and, when asked, the booking for
     * editing.
     */
    public void onResumeCheckout(boolean openBooking) {
        DBOrder order = getOrder();
        if (order == null || !order.isOnHold()) return;

        BroadcastManager.sendBroadcast(new Intent(BOOKING_REQUEST_FOR_UI_UPDATE));

        ActivateModuleIntentBuilder builder = IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER));
        builder.putUserInfo("onHoldOrderModelId", order.getId());
        if (openBooking) {
            builder.putUserInfo("bookingForEdit", this.getId());
        }
        builder.broadcast();
    }

    public static final String BOOKING_DID_DOWNLOAD = "BOOKING_DID_DOWNLOAD";
    public static final String BOOKING_IDS = "BOOKING_IDS";

    public static final String BOOKING_CONFIRM_DEPOSIT_ACTION = "BOOKING_CONFIRM_DEPOSIT_ACTION";
    public static final String BOOKING_REQUEST_FOR_PET_HEALTH_REPORT_CARD = "BOOKING_REQUEST_FOR_PET_HEALTH_REPORT_CARD";
    public static final String BOOKING_REQUEST_FOR_SHOW_CUSTOMER_NOTES = "BOOKING_REQUEST_FOR_SHOW_CUSTOMER_NOTES";
    public static final String BOOKING_REQUEST_FOR_SIGN_WAIVER = "BOOKING_REQUEST_FOR_SIGN_WAIVER";
    public static final String BOOKING_REQUEST_CHANGE_NOT_FOR_SALE_SERVICE = "BOOKING_REQUEST_CHANGE_NOT_FOR_SALE_SERVICE";
    public static final String BOOKING_REQUEST_FOR_RELOAD_DATA = "BOOKING_REQUEST_FOR_RELOAD_DATA";

    /**
     * True only when the booking's employee is among the providers saved for automatic slip
     * printing.
     */
    public boolean shouldAutoPrintSlip() {
        List<DBEmployee> employeeList = DBEmployee.getSavedProvidersForAutoPrintSlip();
        DBEmployee currentProvider = getEmployee();
        if (currentProvider == null || employeeList.isEmpty()) return false;
        return employeeList.contains(currentProvider);
    }

    /**
     * The cancellation is posted to a Handler, so it needs a thread with a Looper and runs later.
     * The deposit check below runs first, while the booking still has its deposit.
     */
    public void cancelAppointment(BookingStatus bookingStatus, String cancellationReason) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The status is read before any part is changed, so Blocked time keeps its status
                // while being cancelled.
                BookingStatus real = DBBooking.this.getStatus();
                boolean isBlockTime = real == BookingStatus.Blocked;
                removeFromCheckOut();
                // Clear if has
                deleteRelatedCheckIn();

                // Every active part gets the reason, the new status (except for Blocked) and a
                // cancel timestamp, and is saved.
                for (DBBooking bookingPart : getAllParts()) {
                    if (cancellationReason != null) {
                        bookingPart.cancellationReason = cancellationReason;
                    }

                    if (bookingStatus != null && !isBlockTime) {
                        bookingPart.statusId = bookingStatus.getId();
                    }

                    bookingPart.markAsDeleted();
                    bookingPart.saveWithoutRelations();
                }

                // If only one family booking remains active after this cancellation, it is no
                // longer a family booking. Errors here are logged so the broadcast and upload
                // below still run.
                if (isFamilyBooking()) {
                    try {
                        DBCustomer customer = getCustomer();
                        if (customer != null) {
                            List<DBBooking> familyBookings = getFamilyAppointments(new FamilyAppointmentsParams(
                                    customer.getParentOrSelf(),
                                    true,
                                    DBBooking.this
                            ));

                            if (familyBookings != null && familyBookings.size() == 1) {
                                DBBooking booking = familyBookings.get(0);
                                booking.setFamilyBooking(false);
                                booking.saveWithoutRelations();
                                IntentBuilder.dataDidChange(SyncableEntity.getDataDidChangeEventName(DBBooking.class), booking.mobileId).broadcast();
                            }
                        }
                    } catch (Exception e) {
                        LogManager.log(e);
                    }
                }

                IntentBuilder.dataDidChange(SyncableEntity.getDataDidChangeEventName(DBBooking.class), DBBooking.this.mobileId).broadcast();
                WalkInAndBookingSyncManager.uploadBookingChanges();
            }
        });

        // Asks the UI to refund or charge the deposit for this booking.
        if (this.hasDeposit()) {
            Intent intent = new Intent(BOOKING_CONFIRM_DEPOSIT_ACTION);
            intent.putExtra(BOOKING_EXTRA, this.mobileId);
            BroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Keeps the first booking seen for each service group, leaving out cart items, bookings
     * without a group and this booking's own group. For example, parts A1 and A2 with B1 give A1
     * and B1; the order comes from a HashMap and is not defined.
     */
    private List<DBBooking> getFilteredFamilyBookings(List<DBBooking> bookingList) {
        Map<String, DBBooking> groupsMap = new HashMap<>();
        for (DBBooking requiredBooking : bookingList) {
            if (requiredBooking.isInCart()) continue;
            if (requiredBooking.oneServiceUId != null
                    && !requiredBooking.oneServiceUId.equals(this.oneServiceUId)
                    && !groupsMap.containsKey(requiredBooking.oneServiceUId)) {
                groupsMap.put(requiredBooking.oneServiceUId, requiredBooking);
            }
        }
        return new ArrayList<>(groupsMap.values());
    }
}
