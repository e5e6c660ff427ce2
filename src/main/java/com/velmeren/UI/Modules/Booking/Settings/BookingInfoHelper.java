/*
 * Holds static helpers that turn a DBBooking into UI steps: the list of actions offered for its
 * state, status changes behind permission, kennel and deleted-service checks, deposit prompts,
 * notes, text messages, alert lines, waivers and server reloads. Most helpers read the booking's
 * customer and return quietly when it is missing. Requests that need a server id report success at
 * once for unsaved records. Navigation goes out as module-activation broadcasts. The factory
 * methods return broadcast receivers that look up a booking or walk-in by the mobile id in an
 * intent extra, then run the matching helper. One persisted flag records whether a service should
 * start once a waiver is signed.
 */
package com.velmeren.UI.Modules.Booking.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Select;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.AlertCriteria;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPetReportCard;
import com.velmeren.DB.Models.DBPetReportCardItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.CustomerSyncManager;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.Syncronization.Specific.SendMessageTask;
import com.velmeren.UI.Modules.Booking.AddonAttributesPopup;
import com.velmeren.UI.Modules.Booking.BaseBookingFragment.BookingAction;
import com.velmeren.UI.Modules.Booking.BookingCancelAppointmentDialog;
import com.velmeren.UI.Modules.Booking.PetHealth.PetHealthOfferPopup;
import com.velmeren.UI.Modules.Booking.SendNotificationPopup.BookingSendNotificationPopup;
import com.velmeren.UI.Modules.Customers.CustomerNotesPopup;
import com.velmeren.UI.RootPage.Info.InfoWebView.ViewWaiverDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The booking actions shared by the booking popup, the booking views, the customer's
 * appointments, the register and the booking model: status changes with their permission and
 * confirmation steps, notes, waivers, notifications, reloads, and what is offered for a booking.
 */
public class BookingInfoHelper {

    /**
     * This is the Settings key behind the start-after-waiver flag. The value is persisted, so it
     * stays set until scheduleStartServiceAfterWaiver(false) clears it.
     */
    private static final String START_SERVICE_AFTER_WAIVER = "BOOKING_START_SERVICE_AFTER_WAIVER";

    /** A titled step run from a customer popup's save button. */
    public static class BookingOperation {
        /**
         * The title labels the step for the popup, and the runnable is the work done when the
         * popup is saved; both are fixed at construction.
         */
        private final String mTitle;
        private final Runnable mRunnable;

        public BookingOperation(String title, Runnable runnable) {
            mTitle = title;
            mRunnable = runnable;
        }

        public String getTitle() {
            return mTitle;
        }

        public Runnable getRunnable() {
            return mRunnable;
        }
    }

    /** The booking whose mobile id an intent carries under the key. */
    public static DBBooking getBookingFromIntent(Intent intent, String key) {
        // A missing extra reads as 0. The id is checked with isValidEntityId before the lookup, so
        // an invalid id gives null without querying.
        long mobileId = intent.getLongExtra(key, 0L);
        return SyncableEntity.isValidEntityId(mobileId) ? SyncableEntity.findByMobileId(DBBooking.class, mobileId) : null;
    }

    // region Actions offered

    public static List<BookingAction> getBookingActions(DBBooking booking, Set<DBBooking> checkOutBookings) {
        return getBookingActions(booking, checkOutBookings, false);
    }

    /**
     * The actions for the booking's state. Quick actions are the short list of the popup's bar:
     * the status picker and the most used steps.
     */
    public static List<BookingAction> getBookingActions(DBBooking booking, Set<DBBooking> checkOutBookings, boolean quickActions) {
        // The result is rebuilt on each call, and its order is the order the actions are shown in.
        List<BookingAction> actions = new ArrayList<>();
        DBBooking.BookingStatus status = booking.getStatus();
        // A booking counts as cancelled whenever cancelDates is set, whatever its status.
        boolean isCancelled = booking.cancelDates != null;
        boolean isBlocked = status == DBBooking.BookingStatus.Blocked;
        boolean isCheckedOut = status == DBBooking.BookingStatus.CheckedOut;
        // The cart holds first parts, so a multi-part booking is matched by getFirstPart; a null
        // cart set means nothing is in the cart.
        boolean isInCart = checkOutBookings != null && checkOutBookings.contains(booking.getFirstPart());

        // Quick actions, traced: a NotCheckedIn booking that should charge a deposit and has none
        // gives APPOINTMENT_STATUS, EDIT, ADD_NOTE, CHARGE_DEPOSIT and REBOOK. A cancelled or
        // checked-out booking gives REBOOK alone, and a blocked one gives an empty list.
        if (quickActions) {
            if (!isCancelled && !isCheckedOut && !isBlocked) {
                actions.add(BookingAction.APPOINTMENT_STATUS);
                actions.add(BookingAction.EDIT);
                actions.add(BookingAction.ADD_NOTE);
                if (booking.shouldChargeDeposit && !booking.hasDeposit()) {
                    actions.add(BookingAction.CHARGE_DEPOSIT);
                }
            }
            if (!isBlocked) {
                actions.add(BookingAction.REBOOK);
            }
            return actions;
        }

        // A blocked slot can only be edited or cancelled, so it returns before the rebook, waiver
        // and print actions added below.
        if (isBlocked) {
            actions.add(BookingAction.EDIT);
            actions.add(BookingAction.CANCEL);
            return actions;
        }
        if (!isCancelled && !isCheckedOut) {
            actions.add(BookingAction.EDIT);
            if (booking.isFamilyBooking()) {
                actions.add(BookingAction.EDIT_AS_FAMILY);
            }
            actions.add(BookingAction.APPOINTMENT_STATUS);
            // Only NotCheckedIn offers check-in and only CheckedIn offers undo; in later states,
            // such as InService, neither is offered.
            if (status == DBBooking.BookingStatus.NotCheckedIn) {
                actions.add(BookingAction.CHECK_IN);
            } else if (status == DBBooking.BookingStatus.CheckedIn) {
                actions.add(BookingAction.UNDO_CHECK_IN);
            }
            actions.add(isInCart ? BookingAction.REMOVE_FROM_CHECK_OUT : BookingAction.ADD_TO_CHECK_OUT);
            // When a deposit is held, cancelling is offered as cancel-and-refund.
            actions.add(booking.hasDeposit() ? BookingAction.CANCEL_AND_REFUND : BookingAction.CANCEL);
        }
        // Refund needs both the checked-out status and a linked order, so a checked-out booking
        // without an order gets no refund action.
        if (isCheckedOut && booking.getOrder() != null) {
            actions.add(BookingAction.REFUND);
        }
        actions.add(BookingAction.REBOOK);
        actions.add(BookingAction.APPOINTMENT_HISTORY);
        actions.add(BookingAction.WAIVER);
        actions.add(BookingAction.WAIVER_ON_DEMAND);
        // Boardings print the reservation and other bookings print the appointment slip. The
        // report-card action depends on check-out: view once checked out, complete before that.
        actions.add(booking.isBoardingType() ? BookingAction.PRINT_RESERVATION : BookingAction.PRINT_APPOINTMENT_SLIP);
        if (booking.isBoardingType() && DBCompany.isPetHealthPromptEnabled()) {
            actions.add(isCheckedOut ? BookingAction.VIEW_PET_REPORT_CARD : BookingAction.COMPLETE_PET_REPORT_CARD);
        }
        return actions;
    }

    // endregion

    // region Status changes

    /** Accepts a booking awaiting approval: it becomes an ordinary not-checked-in booking. */
    public static void onAccept(DBBooking booking) {
        // A null booking, or one in any other status, is left untouched, so repeated calls do
        // nothing.
        if (booking == null || booking.getStatus() != DBBooking.BookingStatus.RequiresApproval) return;
        booking.processBookingStatus(DBBooking.BookingStatus.NotCheckedIn);
    }

    /** Checks in; then waivers the server marks unsigned are asked for (the callback shows them). */
    public static void onCheckIn(DBBooking booking, Callback<Void> requestSignWaiverCallback, FragmentManager fragmentManager) {
        booking.processBookingStatus(DBBooking.BookingStatus.CheckedIn);
        // The comparison with Boolean.FALSE means a null isInfoCompleted asks for no waivers; only
        // an explicit false does.
        if (booking.isInfoCompleted == Boolean.FALSE) {
            booking.requestSignWaivers(requestSignWaiverCallback);
        }
    }

    /** Cancel or no-show: needs permission 8, then the reason dialog. */
    public static void onCancelAppointmentDialog(FragmentManager fragmentManager, DBBooking booking) {
        // Without the permission, the user gets only a warning and the dialog is never built.
        if (!DBEmployee.hasPermissionForCurrentUser(8)) {
            ICAlertDialog.warning(R.string.check_access_cancel_appointments);
            return;
        }
        BookingCancelAppointmentDialog dialog = new BookingCancelAppointmentDialog();
        dialog.setBooking(booking);
        // The status and reason chosen in the dialog are applied to the booking the dialog hands
        // back.
        dialog.setListener((cancelledBooking, status, reason) -> cancelledBooking.cancelAppointment(status, reason));
        dialog.show(fragmentManager, BookingCancelAppointmentDialog.class.getSimpleName());
    }

    public static void showCancelReason(DBBooking booking) {
        // A null or empty reason is shown as an empty message under the title.
        String reason = TextUtils.isEmpty(booking.cancellationReason) ? "" : booking.cancellationReason;
        ICAlertDialog.notify(LocalizationManager.getString(R.string.booking_cancel_reason), reason);
    }

    /** Edits a booking in its module (booking or boarding). */
    public static void onEditAppointment(DBBooking booking, Module.Type moduleType) {
        IntentBuilder.activateModule(Module.getTypeForCompany(moduleType))
                .putUserInfo("booking", booking)
                .broadcast();
    }

    /** A booking whose service can no longer be sold must change its service before editing. */
    public static void requestChangeNotForSaleService(DBBooking booking, Runnable onEdit) {
        // The edit runs only from the positive button; cancelling leaves the booking unchanged.
        ICAlertDialog.confirm(LocalizationManager.getString(R.string.edit_appointment),
                LocalizationManager.getString(R.string.booking_service_not_for_sale),
                R.string.app_general_cancel, R.string.app_general_edit, null, (dialog, which) -> onEdit.run());
    }

    /** Check-out stops while a part's service was deleted; otherwise it goes on. */
    public static void checkDeletedProductServices(DBBooking booking, Runnable proceed) {
        // The first part with a deleted service stops the check with an error naming it, and
        // proceed never runs. Parts with no service pass.
        for (DBBooking part : booking.getAllParts()) {
            DBProductService service = part.getProductService();
            if (service != null && service.isDeleted) {
                ICAlertDialog.error(LocalizationManager.getString(R.string.booking_service_deleted, service.toString()));
                return;
            }
        }
        proceed.run();
    }

    /** A boarding starts only in a kennel (a resource); other bookings start at once. */
    public static void ensureBoardingKennelAssigned(DBBooking booking, Runnable onAssigned) {
        // A boarding with no bookingResourceId shows an error and stops; a non-boarding runs
        // onAssigned even without a resource.
        if (booking.isBoardingType() && booking.bookingResourceId == null) {
            ICAlertDialog.error(R.string.booking_appointment_creation_warning_no_resource);
            return;
        }
        onAssigned.run();
    }

    public static boolean shouldStartServiceAfterWaiver() {
        return Settings.getBool(START_SERVICE_AFTER_WAIVER);
    }

    public static void scheduleStartServiceAfterWaiver(boolean schedule) {
        Settings.putBool(START_SERVICE_AFTER_WAIVER, schedule);
    }

    // endregion

    // region Deposits

    /** Offers to charge the deposit of a saved booking that asks for one and has none yet. */
    public static void proceedWithChargingDepositIfNeeded(Fragment fragment, SyncableEntity entity, boolean askFirst) {
        if (!(entity instanceof DBBooking)) return;
        DBBooking booking = (DBBooking) entity;
        // Nothing happens when the entity does not ask for a deposit, already has one, or the
        // fragment has no context. With askFirst false the charge starts without a prompt.
        if (!booking.shouldChargeDeposit || booking.hasDeposit() || fragment.getContext() == null) return;
        if (!askFirst) {
            booking.chargeDeposit();
            return;
        }
        confirmDepositAction(booking);
    }

    public static void confirmDepositAction(DBBooking booking) {
        ICAlertDialog.confirm(LocalizationManager.getString(R.string.booking_action_charge_deposit),
                LocalizationManager.getString(R.string.deposit_amount_info),
                R.string.app_general_cancel, R.string.app_general_ok, null, (dialog, which) -> booking.chargeDeposit());
    }

    // endregion

    // region Notes, messages, notifications

    public static void addNewNotes(FragmentManager fragmentManager, DBBooking booking) {
        DBCustomer customer = booking.getCustomer();
        if (customer == null) return;
        DBCustomerNote note = new DBCustomerNote();
        // A note type is chosen for boarding or regular bookings. When none exists, the note keeps
        // its default type.
        DBCustomerNoteType type = DBCustomerNoteType.getBookingNoteType(booking.isBoardingType());
        if (type != null) {
            note.setType(type);
        }
        note.setCustomer(customer);
        CustomerNotesPopup.show(fragmentManager, note, booking, R.string.new_note);
    }

    public static void showCustomerNotes(FragmentManager fragmentManager, DBBooking booking) {
        DBCustomerNote note = booking.getCustomerNote();
        // With no existing customer note, a blank one is opened instead of an edit.
        if (note == null) {
            addNewNotes(fragmentManager, booking);
        } else {
            CustomerNotesPopup.show(fragmentManager, note, booking, R.string.note_edit);
        }
    }

    public static void onSendMessage(DBBooking booking) {
        DBCustomer customer = booking.getCustomer();
        if (customer == null) return;
        // The messages module gets the customer's getParentOrSelf() record, not the booking's own
        // customer.
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.MESSAGES))
                .putUserInfo("customer", customer.getParentOrSelf())
                .broadcast();
    }

    /** Lets the user send the family's main customer a notice about this booking. */
    public static void showPromptToNotifyMainCustomer(FragmentManager fragmentManager, DBBooking booking, String message) {
        DBCustomer customer = booking.getCustomer();
        if (customer == null) return;
        // The phone list and the send target both come from getParentOrSelf(), so the number
        // picked in the popup is texted under that customer.
        DBCustomer parent = customer.getParentOrSelf();
        BookingSendNotificationPopup popup = new BookingSendNotificationPopup();
        popup.setBooking(booking);
        popup.setMessage(message);
        popup.setPhoneList(parent.getAlternativePhones());
        popup.setEventListener((phoneNumber, text) -> sendNotifyParentRequest(phoneNumber, text, parent));
        popup.show(fragmentManager, BookingSendNotificationPopup.class.getSimpleName());
    }

    /** Sends a text message to the phone through the server (common/sendMessage). */
    public static void sendNotifyParentRequest(String cellPhone, String message, DBCustomer customer) {
        Map<String, Object> params = new HashMap<>();
        // Whatever customer is passed, the customerId sent is its getParentOrSelf() id.
        params.put("customerId", customer.getParentOrSelf().id);
        params.put("contact", cellPhone);
        params.put("contactTypeId", SendMessageTask.ContactType.CellPhone.getId());
        params.put("text", message);
        params.put("isCommunication", true);
        new SendMessageTask(params, (task, success, errorMessage, result) -> {
            if (!success) {
                // Only failure is reported. The server's message is preferred, with a generic text
                // when it is null.
                ICAlertDialog.toastError(errorMessage != null ? errorMessage : LocalizationManager.getString(R.string.booking_notification_not_sent));
            }
        }).execute();
    }

    /** The line telling which family the booking belongs to. */
    public static String getFamilyAlert(DBBooking booking) {
        DBCustomer customer = booking.getCustomer();
        DBCustomer parent = customer == null ? null : customer.getParentCustomer();
        // The parent's name is used when there is one, then the customer's own, and an empty name
        // when the booking has no customer.
        String name = parent != null ? parent.getFullName() : customer != null ? customer.getFullName() : "";
        return LocalizationManager.getString(R.string.booking_family_alert, name);
    }

    /** One line per customer alert: the alert notes of the customer and its family's parent, under their heading, then the fields expiring by the booking's start. */
    public static void buildAlertsView(DBBooking booking, DBCustomer customer, FragmentManager fragmentManager, Activity activity, ViewGroup alertsLayout) {
        // Old lines are removed first, so calling this again rebuilds the list instead of adding
        // to it.
        alertsLayout.removeAllViews();
        if (customer == null || activity == null) {
            alertsLayout.setVisibility(android.view.View.GONE);
            return;
        }
        List<String> alerts = new ArrayList<>();
        // Each alert adds its type line and then one line per field. For example, one alert with
        // two fields adds three lines.
        for (DBCustomer.AlertInfo alert : customer.getAlerts(new AlertCriteria().includeBookingAlertNotes().includeParentData())) {
            alerts.add(alert.getAlertType());
            alerts.addAll(alert.getFields());
        }
        // Expiring fields are checked only when the booking has a start date, measured against
        // that date.
        if (booking.startDate != null) {
            for (Map.Entry<DBFormFieldSettings, java.sql.Date> expiring : customer.getExpiringDates(booking.startDate).entrySet()) {
                alerts.add(LocalizationManager.getString(R.string.booking_alert_expiring, expiring.getKey().toString(),
                        LocalizationManager.getFormattedDate(expiring.getValue())));
            }
        }
        for (String alert : alerts) {
            TextView textView = new TextView(activity);
            textView.setText(alert);
            alertsLayout.addView(textView);
        }
        // The layout is shown only when at least one line was added.
        alertsLayout.setVisibility(alerts.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    // endregion

    // region Waivers

    public static void onResendWaiver(DBBooking booking, DialogInterface.OnClickListener onSignNow) {
        // The confirm button runs the caller's listener; cancel does nothing.
        ICAlertDialog.confirm(LocalizationManager.getString(R.string.booking_action_waiver),
                LocalizationManager.getString(R.string.booking_waiver_sign_now),
                R.string.app_general_cancel, R.string.app_general_ok, null, onSignNow);
    }

    /** The booking's signed waiver (or, on demand, the one to sign) as a page. */
    public static void showWaiverDialog(FragmentManager fragmentManager, DBBooking booking, boolean onDemand) {
        DBCustomer customer = booking.getCustomer();
        ViewWaiverDialog dialog = new ViewWaiverDialog();
        // The waiver is loaded for the customer's getParentOrSelf() id, or a null customer id when
        // the booking has none.
        dialog.setCustomerId(customer == null ? null : customer.getParentOrSelf().id);
        dialog.setBookingId(booking.id);
        dialog.setOnDemand(onDemand);
        dialog.show(fragmentManager, ViewWaiverDialog.class.getSimpleName());
    }

    /**
     * The dialog is returned so the caller can dismiss it when the signature arrives; the user can
     * also cancel it.
     */
    public static AlertDialog showWaitingSignatureDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.booking_waiting_for_signature)
                .setCancelable(true)
                .show();
    }

    // endregion

    // region Reloads and history

    public static void onReloadBooking(DBBooking booking, Callback<Void> callback) {
        // A booking with no server id cannot be refreshed, so the callback succeeds at once
        // without a request.
        if (booking.id == null) {
            callback.onSuccess(null);
            return;
        }
        WalkInAndBookingSyncManager.refreshBookings(Collections.singletonList(booking.id), callback);
    }

    /** Reloads the booking's family head (or the given customer) from the server. */
    public static void onReloadParent(DBBooking booking, DBCustomer customer, Callback<Void> callback) {
        // A given customer takes precedence over the booking's. With neither, or no server id on
        // getParentOrSelf(), the callback succeeds without downloading.
        DBCustomer target = customer != null ? customer : booking.getCustomer();
        if (target == null || target.getParentOrSelf().id == null) {
            callback.onSuccess(null);
            return;
        }
        CustomerSyncManager.downloadCustomers(Collections.singletonList(target.getParentOrSelf().id), callback);
    }

    /** The booking's change log, newest first. */
    public static void showAppointmentHistory(FragmentManager fragmentManager, DBBooking booking) {
        StringBuilder text = new StringBuilder();
        // The log is matched by mobile id or server id. An unsaved booking binds -1 for bookingId,
        // so only its mobile id can match.
        List<DBBookingLog> logs = new Select().from(DBBookingLog.class)
                .where("(bookingMId = ? OR bookingId = ?)", booking.mobileId, booking.id == null ? -1 : booking.id)
                .orderBy("modifiedDate DESC")
                .execute();
        for (DBBookingLog log : logs) {
            // Entries without a note are skipped, and entries without a date get no date prefix.
            if (TextUtils.isEmpty(log.note)) continue;
            text.append(log.modifiedDate == null ? "" : LocalizationManager.getFormattedDate(log.modifiedDate) + ": ")
                    .append(log.note).append('\n');
        }
        ICAlertDialog.notify(LocalizationManager.getString(R.string.appointment_history), text.toString().trim());
    }

    public static void onShowAddons(FragmentManager fragmentManager, DBBooking booking) {
        AddonAttributesPopup.show(fragmentManager, booking.getProductService(), booking.getEmployee(), null);
    }

    /** Opens the booking an order was checked out from, in its module. */
    public static void openRelatedAppointment(DBOrder order) {
        openRelatedAppointment(order, null);
    }

    public static void openRelatedAppointment(DBOrder order, Runnable onOpened) {
        // Only non-deleted bookings are searched, and only the first match by order mobile id or
        // server id is used.
        DBBooking booking = new Select().from(DBBooking.class)
                .where("isDeleted = 0")
                .and("(orderMId = ? OR orderId = ?)", order.mobileId, order.id == null ? -1 : order.id)
                .executeSingle();
        if (booking == null) {
            ICAlertDialog.toastError(R.string.booking_not_found);
            return;
        }
        // onOpened runs only when a booking was found, and before the module broadcast.
        if (onOpened != null) {
            onOpened.run();
        }
        onEditAppointment(booking, booking.isBoardingType() ? Module.Type.BOARDING : Module.Type.BOOKING);
    }

    /** Asks which parts of a boarding to reuse when it is booked again. */
    public static void showBoardingReuseDetailsDialog(FragmentManager fragmentManager, DBBooking booking,
                                                      java.util.function.Consumer<DBBooking.RebookSettings> onSelected) {
        // "No" gives settings built with false and an empty list, and "Yes" gives default
        // settings. Both carry the booking to onSelected.
        ICAlertDialog.confirm(LocalizationManager.getString(R.string.booking_action_rebook),
                LocalizationManager.getString(R.string.booking_reuse_notes),
                R.string.app_general_no, R.string.app_general_yes,
                (dialog, which) -> onSelected.accept(withBooking(new DBBooking.RebookSettings(false, new ArrayList<>()), booking)),
                (dialog, which) -> onSelected.accept(withBooking(new DBBooking.RebookSettings(), booking)));
    }

    private static DBBooking.RebookSettings withBooking(DBBooking.RebookSettings settings, DBBooking booking) {
        settings.setBooking(booking);
        return settings;
    }

    // endregion

    // region Broadcast receivers

    /** A walk-in check-in started by a booking's service: its service starts now. */
    public static BroadcastReceiver createWalkinOnStartServiceReceiver(FragmentManager fragmentManager) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The walk-in is found by the mobile id under WALKIN_CHECKIN_KEY. The service
                // starts only when that walk-in links to an appointment.
                long mobileId = intent.getLongExtra(DBBooking.WALKIN_CHECKIN_KEY, 0L);
                DBWalkInCustomer checkIn = SyncableEntity.isValidEntityId(mobileId) ? SyncableEntity.findByMobileId(DBWalkInCustomer.class, mobileId) : null;
                DBBooking booking = checkIn == null ? null : checkIn.getAppointment();
                if (booking != null) {
                    booking.startService();
                }
            }
        };
    }

    public static BroadcastReceiver createShowCustomerNotesReceiver(FragmentManager fragmentManager) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Nothing opens when the intent's mobile id finds no booking.
                DBBooking booking = getBookingFromIntent(intent, "BOOKING_EXTRA");
                if (booking != null) {
                    showCustomerNotes(fragmentManager, booking);
                }
            }
        };
    }

    public static BroadcastReceiver createShowPetHealthReportCardReceiver(FragmentManager fragmentManager) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DBBooking booking = getBookingFromIntent(intent, "BOOKING_EXTRA");
                // The report card needs a server id, so a booking still unsaved is ignored.
                if (booking != null && booking.id != null) {
                    showPetHealthReportCard(fragmentManager, booking, false, false);
                }
            }
        };
    }

    // endregion

    // region Pet health

    public static void refreshPetHealthReportCardData() {
        downloadPetHealthReportCardData(null);
    }

    /** Downloads the report cards and their items (pet health prompt on), then runs the completion. */
    public static void downloadPetHealthReportCardData(Runnable completion) {
        // With the prompt off, nothing is downloaded, but the completion still runs, so callers
        // can always wait on it.
        if (!DBCompany.isPetHealthPromptEnabled()) {
            if (completion != null) completion.run();
            return;
        }
        ICSyncScenario scenario = new ICSyncScenario();
        Map<String, Object> params = new HashMap<>();
        // Both download tasks share one empty parameter map and run in the same scenario.
        scenario.addTask(new StandardGetTask("pethealth/reportcards", params, DBPetReportCard.class));
        scenario.addTask(new StandardGetTask("pethealth/reportcarditems", params, DBPetReportCardItem.class));
        new ICSyncManager() {
            @Override
            protected void onSyncFinished() {
                // The completion runs only after the base class has finished its own sync
                // handling.
                super.onSyncFinished();
                if (completion != null) completion.run();
            }
        }.addSyncScenario(scenario);
    }

    /** The report card items a boarding's pet is rated on, read-only when viewing. */
    public static void showPetHealthReportCard(FragmentManager fragmentManager, DBBooking booking, boolean viewOnly, boolean forCheckout) {
        StringBuilder text = new StringBuilder();
        // Every non-deleted report card item is listed, one name per line. viewOnly changes only
        // the dialog title.
        List<DBPetReportCardItem> items = new Select().from(DBPetReportCardItem.class).where("isDeleted = 0").execute();
        for (DBPetReportCardItem item : items) {
            text.append(item.name).append('\n');
        }
        ICAlertDialog.notify(LocalizationManager.getString(viewOnly ? R.string.booking_action_view_report_card
                : R.string.booking_action_complete_report_card), text.toString().trim());
    }

    /** At check-out, offers the pet's report card before paying. */
    public static void showPetHealthOfferForCheckout(FragmentManager fragmentManager, DBBooking booking, DBOrder order) {
        // Unsaved bookings get no offer. A popup already shown under this tag is not opened a
        // second time.
        if (booking.id == null || fragmentManager.findFragmentByTag(PetHealthOfferPopup.class.getSimpleName()) != null) return;
        PetHealthOfferPopup.show(fragmentManager, booking);
    }

    // endregion
}
