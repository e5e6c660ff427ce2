/*
 * A customer-detail page showing that customer's appointments under a header, or an access notice
 * when the current employee lacks the needed permission. It embeds a header fragment and a list
 * fragment and relays header actions, a status filter and print, to the list. Tapping an
 * appointment opens a booking info popup. Booking actions reach the page from that popup's
 * listener or as broadcasts, all registered and unregistered together in observeBroadcasts. A
 * waiver signing request goes to the customer display when one is available, otherwise to a local
 * popup, and its outcome is handled by onSignedWaiver or onDeclineWaiver. Subclasses can change
 * the access check, printing, the module used and which booking type is handled.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.BookingInfoPopup;
import com.velmeren.UI.Modules.Booking.Settings.BaseBookingEventListener;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.Customers.Appointments.CustomerAppointmentsFragment;
import com.velmeren.UI.Modules.Customers.Appointments.CustomerAppointmentsHeaderFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Waivers.WaiverPopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class CustomerAppointmentsSubFragment extends CustomerSubPageFragment
                                             implements CustomerAppointmentsFragment.EventListener,
                                                        WaiverPopupFragment.EventListener,
                                                        CustomerAppointmentsHeaderFragment.EventListener {

    /**
     * Visible only when access is denied, carrying the notice text; mContentLayout is shown in the
     * opposite case.
     */
    protected TextView mPageTextView;
    protected LinearLayout mContentLayout;
    private final CustomerAppointmentsHeaderFragment mAppointmentsHeaderFragment = new CustomerAppointmentsHeaderFragment();
    private final CustomerAppointmentsFragment mAppointmentsFragment = new CustomerAppointmentsFragment();

    /**
     * Non-null while a popup is open; it blocks opening a second one and is cleared by the popup's
     * dismiss listener.
     */
    private BookingInfoPopup mInfoPopup;
    /**
     * These three receivers are built by observeBroadcasts each time observing starts, and the
     * same instances are passed again when it stops.
     */
    private BroadcastReceiver mWalkinOnStartServiceReceiver;
    private BroadcastReceiver mShowCustomerNotesReceiver;
    private BroadcastReceiver mShowPetHealthReportCardReceiver;
    /**
     * Set when signing is sent to the customer display; dismissed when a signed, declined or empty
     * waiver result arrives.
     */
    private AlertDialog mWaitingSignatureDialog;

    private final BroadcastReceiver mBookingConfirmDepositActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while this page is both shown and resumed, so a page the user isn't
            // looking at does not confirm a deposit.
            if (!isVisible() || !isResumed()) {
                return;
            }
            DBBooking booking = BookingInfoHelper.getBookingFromIntent(intent, "BOOKING_EXTRA");
            if (booking == null) {
                return;
            }

            // By default only Appointment bookings are handled; subclasses can accept other types
            // by overriding isSupportedBookingType.
            if (!isSupportedBookingType(booking.typeId)) {
                return;
            }

            BookingInfoHelper.confirmDepositAction(booking);
        }
    };

    private final BroadcastReceiver mCustomerDisplayWaiverInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The signing result has arrived, so the customer display leaves the WAIVER state if
            // it is still in it.
            if (CustomerDisplayServer.getInstance().getState() == CustomerDisplayServer.State.WAIVER) {
                CustomerDisplayServer.getInstance().popState();
            }

            LogManager.logWithPrefix("FROM CD", "WaiverInfo received");

            // The sticky broadcast is cleared before handling, so this result is not processed a
            // second time later.
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE");
            WaiverInfo waiverInfo = (WaiverInfo) intent.getSerializableExtra("CUSTOMER_DISPLAY_WAIVER_INFO_KEY");
            // An empty result closes the waiting dialog and stops there: nothing is stored and no
            // warning is shown.
            if (waiverInfo == null) {
                if (mWaitingSignatureDialog != null) {
                    mWaitingSignatureDialog.dismiss();
                }
                return;
            }

            if (waiverInfo.isSigned()) {
                onSignedWaiver(waiverInfo);
            } else {
                onDeclineWaiver(waiverInfo);
            }
        }
    };

    public BroadcastReceiver mChargingDepositIfNeededReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // The sticky request is cleared first, so each charging request is acted on once.
            BroadcastManager.clearStickyBroadcast("BOOKING_REQUEST_CHARGING_DEPOSIT_IF_NEEDED");
            DBBooking booking = BookingInfoHelper.getBookingFromIntent(intent, "BOOKING_EXTRA");
            if (booking == null) {
                return;
            }

            BookingInfoHelper.proceedWithChargingDepositIfNeeded(CustomerAppointmentsSubFragment.this, booking, true);
        }
    };

    public BroadcastReceiver mRequestForSignWaiverReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            DBBooking booking = BookingInfoHelper.getBookingFromIntent(intent, "BOOKING_EXTRA");
            if (booking == null) {
                return;
            }

            // Uses the same callback as check-in, so the waiver goes through the same
            // customer-display-or-popup path.
            booking.signWaiver(null, createRequestSignWaiverCallback(booking));
        }
    };

    public BroadcastReceiver mRequestForChangeNotForSaleServiceReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            DBBooking booking = BookingInfoHelper.getBookingFromIntent(intent, "BOOKING_EXTRA");
            if (booking == null) {
                return;
            }

            // The edit is handed over as a lambda that captures the booking, for BookingInfoHelper
            // to run when the service change allows it.
            BookingInfoHelper.requestChangeNotForSaleService(booking, () -> editAppointment(booking));
        }
    };

    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        // The list fragment gets the same customer, and then the access-dependent visibility is
        // refreshed.
        getAppointmentsFragment().setCustomer(customer);
        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        super.observeBroadcasts(shouldObserve);

        // New receivers are made only when starting. On stop, the stored instances are passed, so
        // the receivers removed are the ones that were added. Stopping before any start passes
        // nulls for these three.
        if (shouldObserve) {
            mWalkinOnStartServiceReceiver = BookingInfoHelper.createWalkinOnStartServiceReceiver(getChildFragmentManager());
            mShowCustomerNotesReceiver = BookingInfoHelper.createShowCustomerNotesReceiver(getChildFragmentManager());
            mShowPetHealthReportCardReceiver = BookingInfoHelper.createShowPetHealthReportCardReceiver(getChildFragmentManager());
        }

        // The walk-in and customer-display waiver topics use sticky observation; all the other
        // topics use plain observation.
        BroadcastManager.observeStickyBroadcast(shouldObserve, "WALKIN_CHECKIN_ON_START_SERVICE", mWalkinOnStartServiceReceiver);
        BroadcastManager.observeStickyBroadcast(shouldObserve, "CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE", mCustomerDisplayWaiverInfoReceiver);
        BroadcastManager.observeBroadcasts(shouldObserve, mChargingDepositIfNeededReceiver, "BOOKING_REQUEST_CHARGING_DEPOSIT_IF_NEEDED");
        BroadcastManager.observeBroadcasts(shouldObserve, mRequestForSignWaiverReceiver, "BOOKING_REQUEST_FOR_SIGN_WAIVER");
        BroadcastManager.observeBroadcasts(shouldObserve, mRequestForChangeNotForSaleServiceReceiver, "BOOKING_REQUEST_CHANGE_NOT_FOR_SALE_SERVICE");
        BroadcastManager.observeBroadcasts(shouldObserve, mShowCustomerNotesReceiver, "BOOKING_REQUEST_FOR_SHOW_CUSTOMER_NOTES");
        BroadcastManager.observeBroadcasts(shouldObserve, mShowPetHealthReportCardReceiver, "BOOKING_REQUEST_FOR_PET_HEALTH_REPORT_CARD");
        BroadcastManager.observeBroadcasts(shouldObserve, mBookingConfirmDepositActionReceiver, "BOOKING_CONFIRM_DEPOSIT_ACTION");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointments_sub_page, container, false);
        mPageTextView = (TextView) view.findViewById(R.id.appointments_subpage_text_view);
        mContentLayout = (LinearLayout) view.findViewById(R.id.content_layout);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAppointmentsHeaderFragment.setListener(this);
        getAppointmentsFragment().setListener(this);
        mAppointmentsHeaderFragment.getNavigationItem().setVisible(false);
        getAppointmentsFragment().getNavigationItem().setVisible(false);
        // Printing is on by default; a subclass turns the header's print action off by overriding
        // isPrintingEnabled.
        mAppointmentsHeaderFragment.enablePrinting(isPrintingEnabled());
        getChildFragmentManager().beginTransaction()
                        .replace(R.id.header, mAppointmentsHeaderFragment)
                        .replace(R.id.container, getAppointmentsFragment()).commit();
        // Repeated here because setCustomer may have run before the view existed, when
        // invalidateView returned without doing anything.
        invalidateView();
    }

    protected void invalidateView(){
        // Before onCreateView the view fields are null, so there is nothing to update yet.
        if (getView() == null) {
            return;
        }
        final boolean hasAccess = hasAccessToPage();
        mContentLayout.setVisibility(hasAccess ? View.VISIBLE : View.GONE);
        mPageTextView.setVisibility(hasAccess ? View.GONE : View.VISIBLE);
        mPageTextView.setText(hasAccess ? R.string.empty : R.string.check_access_appointments_page);
    }

    protected boolean hasAccessToPage() {
        // Access depends only on this permission check for the current employee; other pages
        // override it.
        return DBEmployee.hasPermissionForCurrentUser(70);
    }

    protected boolean isPrintingEnabled(){
        return true;
    }

    protected CustomerAppointmentsFragment getAppointmentsFragment() {
        return mAppointmentsFragment;
    }

    /**
     * Decides the module activated by the edit, rebook and family-edit actions.
     */
    protected Module.Type getModuleType() {
        return Module.Type.BOOKING;
    }

    @Override
    public void onAppointmentSelected(DBBooking booking) {
        // Opens a popup only if the booking's details may be seen and no popup is open, so
        // repeated taps don't stack popups.
        if (DBBooking.allowToSeeFutureAppointmentDetails(booking) && mInfoPopup == null) {
            mInfoPopup = new BookingInfoPopup();
            mInfoPopup.setBooking(booking);
            // Clearing the field on dismiss is what lets the next tap open a new popup.
            mInfoPopup.setDismissListener(dialogInterface -> mInfoPopup = null);
            mInfoPopup.setEventListener(createBookingListener());
            mInfoPopup.show(getChildFragmentManager(), "BookingInfo");
        }
    }

    protected BaseBookingEventListener createBookingListener() {
        return new BaseBookingEventListener() {
            @Override
            public void onCheckIn(DBBooking booking) {
                checkInAppointment(booking);
            }

            @Override
            public void requestSignWaiversNow(DBBooking booking) {
                booking.requestSignWaivers(createRequestSignWaiverCallback(booking));
            }

            @Override
            public void onRebook(DBBooking booking) {
                rebook(booking);
            }

            @Override
            public void onEditAppointment(DBBooking booking) {
                editAppointment(booking);
            }

            @Override
            public void onEditAppointmentAsFamily(DBBooking booking) {
                // Family edit activates the company's module for this page's type and passes the
                // booking under BOOKING_FOR_EDIT_AS_FAMILY.
                IntentBuilder.activateModule(Module.getTypeForCompany(getModuleType()))
                    .putUserInfo("BOOKING_FOR_EDIT_AS_FAMILY", booking)
                    .broadcast();
            }
        };
    }

    protected void checkInAppointment(DBBooking booking) {
        BookingInfoHelper.onCheckIn(booking, createRequestSignWaiverCallback(booking), getChildFragmentManager());
    }

    protected void editAppointment(DBBooking booking) {
        BookingInfoHelper.onEditAppointment(booking, getModuleType());
    }

    /**
     * Shared by check-in, the popup's sign-now action and the sign-waiver broadcast. On success,
     * the booking's waiver info goes to the customer display if one is available. The display is
     * pushed into the WAIVER state and a waiting dialog is kept in mWaitingSignatureDialog.
     * Without a customer display, a WaiverPopupFragment is shown with this page as its listener.
     * Errors are only logged.
     */
    public Callback<Void> createRequestSignWaiverCallback(DBBooking booking) {
        return new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                WaiverInfo waiverInfo = booking.getWaiverInfo();
                if (DBCustomerDisplay.isAvailable()) {
                    CustomerDisplayServer.getInstance().setWaiverInfo(waiverInfo);
                    CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.WAIVER);
                    mWaitingSignatureDialog = BookingInfoHelper.showWaitingSignatureDialog(getActivity());
                } else {
                    WaiverPopupFragment.show(getFragmentManager(), waiverInfo, CustomerAppointmentsSubFragment.this);
                }
            }

            @Override
            public void onError(Exception e) {
                LogManager.log("Error while signing waivers: ", e.getMessage());
            }
        };
    }

    @Override
    public void rebook(DBBooking bookingForRebook) {
        // Rebooking activates the module with the booking and forToday set to true, so the
        // receiving module does the actual booking.
        IntentBuilder.activateModule(Module.getTypeForCompany(getModuleType()))
                .putUserInfo("bookingForRebook", bookingForRebook)
                .putUserInfo("forToday", true)
                .broadcast();
    }

    @Override
    protected void requestRemoteDataIfNeeded() {
        getAppointmentsFragment().requestRemoteDataIfNeeded();
    }

    /*
     * Header Fragment Listener
     */

    @Override
    public void onAppointmentStatusSelected(CustomerAppointmentsFragment.SectionType sectionType) {
        getAppointmentsFragment().onAppointmentStatusSelected(sectionType);
    }

    @Override
    public void onPrint() {
        getAppointmentsFragment().onPrint();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A sync is requested only when the page becomes visible and the list fragment reports
        // that its data needs syncing.
        if (isVisibleToUser && mAppointmentsFragment.isDataSyncRequired()) {
            requestRemoteDataIfNeeded();
        }
    }

    /*
     * Waivers
     */

    @Override
    public void onSignedWaiver(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }
        // The booking is looked up by server id or mobile id from the waiver; if neither matches,
        // no signed waiver is recorded.
        DBBooking booking = SyncableEntity.findByIdOrMobileId(DBBooking.class, waiverInfo.getEntityId(), waiverInfo.getEntityMId());
        if (booking == null) {
            return;
        }
        // The signed waiver record is created before the booking's waivers are marked complete.
        DBSignedWaiver.createForBooking(waiverInfo);
        booking.completeWaivers(null);
    }

    @Override
    public void onDeclineWaiver(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }
        // A decline stores nothing; it only closes the waiting dialog and warns the user.
        ICAlertDialog.warning(LocalizationManager.getString(R.string.booking_waiver_declined));
    }

    protected boolean isSupportedBookingType(int bookingTypeId) {
        // The default accepts only Appointment bookings, so other types are ignored by the deposit
        // confirmation receiver.
        return bookingTypeId == DBBooking.Type.Appointment.getId();
    }
}
