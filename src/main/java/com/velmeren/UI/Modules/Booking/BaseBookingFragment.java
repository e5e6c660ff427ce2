/*
 * Opens the booking form through a single navigation stack that showBookingEditingFormWithType
 * empties before pushing one form. The add button, requests from other modules and info popup
 * actions all go through it. Subclasses supply the layout views, the booking types and the reload
 * hooks. Form visibility lives in a field that is reapplied whenever the view is recreated. Saving
 * waits for field and booking validation, and booking broadcasts cause reloads only while a view
 * exists. Waiver signing for check-ins goes to a customer display or an on-screen popup, and both
 * answer back to this fragment.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;
import com.velmeren.UI.Modules.Booking.New.BaseNewBookingFragment;
import com.velmeren.UI.Modules.Booking.New.BlockTimeFragment;
import com.velmeren.UI.Modules.Booking.New.BoardingAppointmentFragment;
import com.velmeren.UI.Modules.Booking.New.DaycareAppointmentFragment;
import com.velmeren.UI.Modules.Booking.New.WaitlistFragment;
import com.velmeren.UI.Modules.Booking.Settings.BaseBookingEventListener;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Waivers.WaiverPopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;
import java.util.Map;

/**
 * Base of the Booking and Boarding modules: the add button with its kinds of booking, the form
 * container beside the schedule (new, edit, book more), the bookings handed in by other modules
 * ("booking", "bookingForRebook", "BOOKING_FOR_EDIT_AS_FAMILY"), and the info popup actions.
 */
public abstract class BaseBookingFragment extends ModuleDetailFragment
        implements BookingCalendarFragment.EventListener, BaseNewBookingFragment.EventListener,
        WaiverPopupFragment.EventListener {

    /** The kinds of booking the add button offers, each with its form. */
    public enum BookingType {
        /**
         * BOOKING is also the default branch of createFragment, so it opens an AppointmentFragment
         * like any type without a case of its own.
         */
        BOOKING(R.string.booking_type_appointment),
        BLOCK_TIME(R.string.booking_type_block_time),
        WAITLIST(R.string.booking_waitlist),
        BOARDING(R.string.booking_boarding),
        DAYCARE(R.string.booking_daycare);

        /**
         * A string resource id, resolved on each toString call so menu items and form titles show
         * the current localized name.
         */
        private final int mTitleRes;

        BookingType(int titleRes) {
            mTitleRes = titleRes;
        }

        /**
         * Index 0 of each array is the module's default type, which processInfoForPage and the
         * book-more path take. BOOKING is the default here and BOARDING in getAllForBoarding.
         */
        public static BookingType[] getAllForBooking() {
            return new BookingType[]{BOOKING, BLOCK_TIME, WAITLIST};
        }

        public static BookingType[] getAllForBoarding() {
            return new BookingType[]{BOARDING, DAYCARE};
        }

        /**
         * Returns a new form instance on each call, so every opened form starts from the booking
         * it is given.
         */
        BaseNewBookingFragment createFragment() {
            switch (this) {
                case BLOCK_TIME:
                    return new BlockTimeFragment();
                case WAITLIST:
                    return new WaitlistFragment();
                case BOARDING:
                    return new BoardingAppointmentFragment();
                case DAYCARE:
                    return new DaycareAppointmentFragment();
                default:
                    return new AppointmentFragment();
            }
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleRes);
        }
    }

    /** What can be done with a booking from its popup, its list row or the more-options list. */
    public enum BookingAction {
        /**
         * The first resource is the full title returned by toString, the second the short name
         * from getShortName; many actions use one resource for both.
         */
        EDIT(R.string.edit_appointment, R.string.app_general_edit),
        REBOOK(R.string.booking_action_rebook, R.string.booking_action_rebook),
        CANCEL(R.string.booking_action_cancel, R.string.app_general_cancel),
        CANCEL_AND_REFUND(R.string.booking_action_cancel_and_refund, R.string.booking_action_cancel_and_refund),
        REFUND(R.string.app_general_refund, R.string.app_general_refund),
        EDIT_AS_FAMILY(R.string.booking_action_edit_as_family, R.string.booking_action_edit_as_family),
        APPOINTMENT_HISTORY(R.string.appointment_history, R.string.appointment_history),
        APPOINTMENT_INFO(R.string.booking_action_appointment_info, R.string.booking_action_appointment_info),
        APPOINTMENT_STATUS(R.string.booking_action_status, R.string.booking_action_status),
        WAIVER(R.string.booking_action_waiver, R.string.booking_action_waiver),
        WAIVER_ON_DEMAND(R.string.booking_action_waiver_on_demand, R.string.booking_action_waiver_on_demand),
        PRINT_APPOINTMENT_SLIP(R.string.booking_action_print_slip, R.string.booking_action_print_slip),
        PRINT_RESERVATION(R.string.booking_action_print_reservation, R.string.booking_action_print_reservation),
        COMPLETE_PET_REPORT_CARD(R.string.booking_action_complete_report_card, R.string.booking_action_complete_report_card),
        VIEW_PET_REPORT_CARD(R.string.booking_action_view_report_card, R.string.booking_action_view_report_card),
        CHARGE_DEPOSIT(R.string.booking_action_charge_deposit, R.string.booking_action_charge_deposit),
        ADD_NOTE(R.string.booking_action_add_note, R.string.booking_action_add_note),
        CHECK_IN(R.string.booking_action_check_in, R.string.booking_action_check_in),
        UNDO_CHECK_IN(R.string.booking_action_undo_check_in, R.string.booking_action_undo_check_in),
        ADD_TO_CHECK_OUT(R.string.check_in_add_to_cart, R.string.check_in_add_to_cart),
        REMOVE_FROM_CHECK_OUT(R.string.booking_action_remove_from_check_out, R.string.booking_action_remove_from_check_out);

        private final int mTitleRes;
        private final int mShortNameRes;

        BookingAction(int titleRes, int shortNameRes) {
            mTitleRes = titleRes;
            mShortNameRes = shortNameRes;
        }

        public String getShortName() {
            return LocalizationManager.getString(mShortNameRes);
        }

        /** Boardings and daycares are reservations: the appointment wording is replaced. */
        public String getBoardingTitle(boolean isDaycare) {
            // Replaces lowercase "appointment" with the lowercased word and "Appointment" with the
            // word as is. If the title were "Appointment history" and the word "Daycare", the
            // result would be "Daycare history". A localized title without these English words is
            // returned unchanged.
            String word = LocalizationManager.getString(isDaycare ? R.string.booking_daycare : R.string.booking_reservation);
            return toString().replace("appointment", word.toLowerCase()).replace("Appointment", word);
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleRes);
        }
    }

    /**
     * Subclasses keep their inflated view here and can return it again when onCreateView is called
     * later.
     */
    protected View view;
    /**
     * Subclasses set these two views. Every use checks them for null, so a subclass without a form
     * container or add button still works.
     */
    protected View mBookingFormContainer;
    protected View mAddFAB;
    /**
     * Created once with the fragment and reused for every form; showBookingEditingFormWithType
     * clears it before each push.
     */
    private final BookingFragment.BookingNavigationFragment mBookingFormNavFragment = new BookingFragment.BookingNavigationFragment();
    /**
     * Kept apart from the views so onViewCreated can reapply it after they are rebuilt. It is
     * false at first, so the form starts hidden and the add button visible.
     */
    private boolean mIsBookingFormContainerVisible;
    /**
     * Holds the last waiting dialog shown so a signed or declined waiver can dismiss it.
     */
    private AlertDialog mWaitingSignatureDialog;

    protected abstract BookingType[] getAllBookingTypes();

    protected abstract DBBooking.Type getDefaultTypeForNewBooking();

    protected abstract Module.Type getModuleType();

    /** A booking changed (mobile id, 0 when unknown): redraw it or reload. */
    protected abstract void receiveChangedBookingData(long id);

    /**
     * Called after saving or book more, and on a UI update broadcast while the view exists.
     */
    protected abstract void reloadData();

    /**
     * Called by setIsBookingFormContainerVisible only when the fragment has a view.
     */
    protected abstract void invalidateView();

    /** Sets the start of a new booking of this type opened without a time. */
    protected void adjustStartDate(DBBooking booking, BookingType type, Date date) {
        // The default ignores the type and uses the date as given. It runs only for a booking
        // without startDate, and subclasses can override it per type.
        booking.startDate = DateUtil.toSqlDate(date);
    }

    /** The part of the schedule the open form covers. */
    protected void setDialogOverlayWidth(int newWidth) {
    }

    /**
     * The default does nothing; edit and rebook call it before opening the form.
     */
    protected void closeInfoPopup() {
    }

    /**
     * The default ignores the booking and returns a new listener on each call.
     */
    protected DefaultInfoPopupEventListener createInfoPopupListener(DBBooking booking) {
        return new DefaultInfoPopupEventListener();
    }

    public BookingFragment.BookingNavigationFragment getBookingFormNavFragment() {
        return mBookingFormNavFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mAddFAB != null) {
            // Set here rather than in the layout code, so each subclass that assigns mAddFAB
            // before this point gets the same type menu.
            mAddFAB.setOnClickListener(this::showNewBookingTypes);
        }
        // Reapplies the stored visibility to the newly created views.
        setIsBookingFormContainerVisible(mIsBookingFormContainerVisible);
    }

    /** One type opens its form at once; several are offered in a menu. */
    private void showNewBookingTypes(View anchor) {
        BookingType[] types = getAllBookingTypes();
        // A single type skips the menu and opens its form at once.
        if (types.length == 1) {
            onNewBookingTypeSelected(types[0], null);
            return;
        }
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        for (int i = 0; i < types.length; i++) {
            // Each item id is the type's array index, which the click handler uses to find the
            // type again; menu order follows the array.
            menu.getMenu().add(Menu.NONE, i, i, types[i].toString());
        }
        menu.setOnMenuItemClickListener(item -> {
            onNewBookingTypeSelected(types[item.getItemId()], null);
            return true;
        });
        menu.show();
    }

    /** Opens the form of a new booking of the type, prefilled from the given booking if any. */
    public void onNewBookingTypeSelected(BookingType type, DBBooking booking) {
        // A new booking gets the default type, an empty header and the not-checked-in status.
        if (booking == null) {
            booking = new DBBooking(getDefaultTypeForNewBooking());
            booking.setHeader(new DBBookingHeader());
            booking.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        }
        // A booking handed in with a start keeps it; only a missing start is filled from the
        // current time.
        if (booking.startDate == null) {
            adjustStartDate(booking, type, DateUtil.now());
        }
        showBookingEditingFormWithType(type, booking, type.toString());
    }

    public void showBookingEditingFormWithType(BookingType type, DBBooking booking, String title) {
        BaseNewBookingFragment fragment = type.createFragment();
        fragment.setBooking(booking);
        fragment.setListener(this);
        fragment.getNavigationItem().setTitle(title);
        // Popping to the root leaves one fragment, and the next pop removes that too. The stack is
        // then empty and the new form is its only entry, so no earlier form stays beneath it.
        mBookingFormNavFragment.popToRootFragmentAnimated(false);
        if (mBookingFormNavFragment.getTopFragment() != null) {
            mBookingFormNavFragment.popFragmentAnimated(false);
        }
        mBookingFormNavFragment.pushFragmentAnimated(fragment, false);
        setIsBookingFormContainerVisible(true);
    }

    public BaseNewBookingFragment getTopBaseNewBookingFragment() {
        ICFragment top = mBookingFormNavFragment.getTopFragment();
        // Null when the stack is empty or its top is some other fragment.
        return top instanceof BaseNewBookingFragment ? (BaseNewBookingFragment) top : null;
    }

    public boolean isBookingFormContainerVisible() {
        return mIsBookingFormContainerVisible;
    }

    /** Shows or hides the form beside the schedule; the add button shows while no form is open. */
    public void setIsBookingFormContainerVisible(boolean visible) {
        // Stored before the views are touched, so the state survives even while the container or
        // button is not yet set.
        mIsBookingFormContainerVisible = visible;
        if (mBookingFormContainer != null) {
            mBookingFormContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            // The overlay gets the container's current width, or 0 when hidden; getWidth reports 0
            // until the container has been laid out.
            setDialogOverlayWidth(visible ? mBookingFormContainer.getWidth() : 0);
        }
        if (mAddFAB != null) {
            mAddFAB.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (getView() != null) {
            invalidateView();
        }
    }

    protected void proceedWithAppointmentSaving(BaseNewBookingFragment fragment) {
        proceedWithAppointmentSaving(fragment, false);
    }

    protected void proceedWithAppointmentSaving(BaseNewBookingFragment fragment, boolean isFamily) {
        // The order is save, clear the form's dirty flag, hide the container, then reload the
        // schedule.
        fragment.saveChanges();
        fragment.getForm().setDirty(false);
        setIsBookingFormContainerVisible(false);
        reloadData();
    }

    /** Saves the form, then opens a new one for the same customer, starting when the saved one ends. */
    protected void proceedWithBookMore(BaseNewBookingFragment fragment, DBBooking.Type type, BookingType bookingType) {
        // The form is saved first so the saved booking, and its end, can be read back from it.
        fragment.saveChanges();
        fragment.getForm().setDirty(false);
        DBBooking saved = fragment.getBooking();

        DBBooking next = new DBBooking(type);
        next.setHeader(new DBBookingHeader());
        next.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
        // Only the customer carries over; employee, service and other fields start empty.
        next.setCustomer(saved.getCustomer());
        // The next start is the end of the last part, or the saved booking's own end when it has
        // no parts, or its start when no end is known. A saved 10:00 to 11:00 booking without
        // parts gives a next form starting at 11:00.
        DBBooking lastPart = saved.getLastPart() != null ? saved.getLastPart() : saved;
        next.startDate = lastPart.endDate != null ? lastPart.endDate : saved.startDate;
        reloadData();
        showBookingEditingFormWithType(bookingType, next, bookingType.toString());
    }

    public void onCancelFamilyBooking() {
        setIsBookingFormContainerVisible(false);
    }

    // region BaseNewBookingFragment.EventListener

    @Override
    public void onAppointmentPriceChanged(double newPrice, AppointmentFragment appointmentFragment) {
    }

    @Override
    public void onCancelButtonPressed(BaseNewBookingFragment fragment) {
        // Only hides the container; the form stays in the navigation stack until the next show
        // clears it.
        setIsBookingFormContainerVisible(false);
    }

    /** The form's fields are checked first, then the booking rules; only then is it saved. */
    @Override
    public void onDoneButtonPressed(BaseNewBookingFragment fragment) {
        // The field check is synchronous. validateBooking reports through the callback, so saving
        // happens only if it calls back.
        if (!fragment.validateItemValues()) {
            return;
        }
        fragment.validateBooking(() -> proceedWithAppointmentSaving(fragment));
    }

    @Override
    public void onBookMoreButtonPressed(BaseNewBookingFragment fragment) {
        // Unlike the done button, this runs only validateBooking. The next form always uses the
        // module's default booking type and the first type of getAllBookingTypes, whatever the
        // current form was.
        fragment.validateBooking(() -> proceedWithBookMore(fragment, getDefaultTypeForNewBooking(), getAllBookingTypes()[0]));
    }

    @Override
    public void onCalendarDateChanged(Date date) {
    }

    @Override
    public void onAppointmentPreviewCreated(DBBooking draftBooking, Long bookingId) {
    }

    // endregion

    /**
     * The requests a module gets from the others: a new booking ("booking"), a booking to book
     * again ("bookingForRebook", today with "forToday", or "weeks" later), a booking to edit with
     * its family ("BOOKING_FOR_EDIT_AS_FAMILY").
     */
    @Override
    public void processInfoForPage(Map<String, Object> infoForPage) {
        super.processInfoForPage(infoForPage);
        BookingType defaultType = getAllBookingTypes()[0];

        // The three keys are checked one after another. A map with several of them opens each form
        // in turn, and the last one stays because each show empties the stack.
        Object booking = infoForPage.get("booking");
        if (booking instanceof DBBooking) {
            onNewBookingTypeSelected(defaultType, (DBBooking) booking);
        }

        Object rebook = infoForPage.get("bookingForRebook");
        if (rebook instanceof DBBooking) {
            DBBooking original = (DBBooking) rebook;
            // The rebook is a new booking of the same type, copying only the customer, employee
            // and product or service; its status is not checked in.
            DBBooking copy = new DBBooking(original.getType());
            copy.setHeader(new DBBookingHeader());
            copy.statusId = DBBooking.BookingStatus.NotCheckedIn.getId();
            copy.setCustomer(original.getCustomer());
            copy.setEmployee(original.getEmployee());
            copy.setProductService(original.getProductService());
            Object weeks = infoForPage.get("weeks");
            Date start;
            // "forToday" set to TRUE, or an original without a start, gives the current time.
            // Otherwise the original start moves by seven days per week, one week when "weeks" is
            // missing or not an Integer. With weeks of 2 the copy starts 14 days later.
            if (Boolean.TRUE.equals(infoForPage.get("forToday")) || original.startDate == null) {
                start = DateUtil.now();
            } else {
                start = DateUtil.addDaysToDate(original.startDate, 7 * (weeks instanceof Integer ? (Integer) weeks : 1));
            }
            copy.startDate = DateUtil.toSqlDate(start);
            showBookingEditingFormWithType(defaultType, copy, LocalizationManager.getString(R.string.booking_action_rebook));
        }

        Object familyBooking = infoForPage.get("BOOKING_FOR_EDIT_AS_FAMILY");
        if (familyBooking instanceof DBBooking) {
            DBBooking bookingToEdit = (DBBooking) familyBooking;
            // The booking passed in is edited itself, not copied, and keeps the family flag set on
            // it.
            bookingToEdit.setFamilyBooking(true);
            showBookingEditingFormWithType(defaultType, bookingToEdit, LocalizationManager.getString(R.string.edit_appointment));
        }
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);
        // The same enable flag registers or unregisters all three receivers together.
        BroadcastManager.observeBroadcasts(enable, mBookingDidChangeReceiver, SyncableEntity.getDataDidChangeEventName(DBBooking.class));
        BroadcastManager.observeBroadcasts(enable, mUiUpdateReceiver, DBBooking.BOOKING_REQUEST_FOR_UI_UPDATE);
        BroadcastManager.observeBroadcasts(enable, mWalkinOnStartServiceReceiver, DBBooking.WALKIN_CHECKIN_ON_START_SERVICE);
    }

    private final BroadcastReceiver mWalkinOnStartServiceReceiver = BookingInfoHelper.createWalkinOnStartServiceReceiver(null);

    private final BroadcastReceiver mBookingDidChangeReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // Broadcasts are ignored while the fragment has no view. A missing "mobileId" extra
            // arrives as 0, the unknown-id case receiveChangedBookingData accepts.
            if (getView() != null) {
                receiveChangedBookingData(intent.getLongExtra("mobileId", 0L));
            }
        }
    };

    private final BroadcastReceiver mUiUpdateReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // Any UI update request reloads all data rather than one booking.
            if (getView() != null) {
                reloadData();
            }
        }
    };

    // region Waivers

    /**
     * After the waiver terms are ready: a customer display signs them (a waiting dialog stays up
     * until it answers), else a waiver popup on this screen.
     */
    public Callback<Void> createRequestSignWaiverCallback(DBBooking booking) {
        return new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                // The booking is the one captured when the callback was created.
                WaiverInfo waiverInfo = booking.getWaiverInfo();
                // Display availability is checked at the moment the terms are ready, not when the
                // callback is made.
                if (DBCustomerDisplay.isAvailable()) {
                    CustomerDisplayServer.getInstance().setWaiverInfo(waiverInfo);
                    CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.WAIVER);
                    // The dialog stays until onSignedWaiver or onDeclineWaiver dismisses it.
                    mWaitingSignatureDialog = BookingInfoHelper.showWaitingSignatureDialog(getActivity());
                } else {
                    WaiverPopupFragment.show(getFragmentManager(), waiverInfo, BaseBookingFragment.this);
                }
            }

            @Override
            public void onError(Exception e) {
                // A failure is only logged; no message is shown on screen.
                LogManager.log("Error while signing waivers: ", e.getMessage());
            }
        };
    }

    @Override
    public void onSignedWaiver(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }
        // Looked up again by server id or mobile id, since the waiver info carries only the ids.
        // If no booking matches, nothing is recorded.
        DBBooking booking = SyncableEntity.findByIdOrMobileId(DBBooking.class, waiverInfo.getEntityId(), waiverInfo.getEntityMId());
        if (booking == null) {
            return;
        }
        // The signed waiver is created before completeWaivers runs on the booking.
        DBSignedWaiver.createForBooking(waiverInfo);
        booking.completeWaivers(null);
    }

    @Override
    public void onDeclineWaiver(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }
        // The booking is left unchanged; only a warning is shown.
        ICAlertDialog.warning(LocalizationManager.getString(R.string.booking_waiver_declined));
    }

    // endregion

    /**
     * The info popup's actions for this module: check-in asks for waivers through this screen,
     * edits open the form here, a rebook opens a copy.
     */
    public class DefaultInfoPopupEventListener extends BaseBookingEventListener {
        @Override
        public void onCheckIn(DBBooking booking) {
            // The callback sends any needed waiver signing back to this fragment's display or
            // popup handling.
            BookingInfoHelper.onCheckIn(booking, createRequestSignWaiverCallback(booking), getChildFragmentManager());
        }

        @Override
        public void requestSignWaiversNow(DBBooking booking) {
            booking.requestSignWaivers(createRequestSignWaiverCallback(booking));
        }

        @Override
        public void onEditAppointment(DBBooking booking) {
            closeInfoPopup();
            // Boarding-type bookings open the boarding form, others the appointment form. A
            // Blocked or Waitlist status overrides either and opens the block time or waitlist
            // form.
            BookingType type = booking.isBoardingType() ? BookingType.BOARDING : BookingType.BOOKING;
            if (booking.getStatus() == DBBooking.BookingStatus.Blocked) type = BookingType.BLOCK_TIME;
            if (booking.getStatus() == DBBooking.BookingStatus.Waitlist) type = BookingType.WAITLIST;
            showBookingEditingFormWithType(type, booking, LocalizationManager.getString(R.string.edit_appointment));
        }

        @Override
        public void onEditAppointmentAsFamily(DBBooking booking) {
            // Sets the family flag on the booking itself, then takes the ordinary edit path.
            booking.setFamilyBooking(true);
            onEditAppointment(booking);
        }

        @Override
        public void onRebook(DBBooking booking) {
            closeInfoPopup();
            // Goes through processInfoForPage with "forToday", so the copy starts now. The
            // superclass's processInfoForPage also receives this map.
            Map<String, Object> info = new java.util.HashMap<>();
            info.put("bookingForRebook", booking);
            info.put("forToday", true);
            processInfoForPage(info);
        }
    }
}
