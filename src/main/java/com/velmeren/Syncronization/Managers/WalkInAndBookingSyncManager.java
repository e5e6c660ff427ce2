/*
 * Queues sync scenarios that download walk-in customers or bookings by id, upload booking changes,
 * or fetch bookings linked to orders, each on a new manager. For a booking download, the booking
 * task collects service ids from the bookings it imports and hands them to a customer-answers task
 * queued later. The missing-customers step is given a hook that queries the booked customers,
 * syncs their alerts and, on success, broadcasts the booking ids. refreshBookings places the
 * upload scenario ahead of the download scenario in one combined scenario.
 */
package com.velmeren.Syncronization.Managers;

import android.content.Intent;

import com.activeandroid.query.Select;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Syncronization.BookingByOrdersGetTask;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.Boarding.BookingCustomerNoteMapsSpecialGetTask;
import com.velmeren.Syncronization.Specific.Boarding.BookingLogsSpecialGetTask;
import com.velmeren.Syncronization.Specific.Boarding.BookingSchedulesSpecialGetTask;
import com.velmeren.Syncronization.Specific.BookingAddonsSpecialGetTask;
import com.velmeren.Syncronization.Specific.BookingSpecialGetTask;
import com.velmeren.Syncronization.Specific.CustomerAnswersDownloadTask;
import com.velmeren.Syncronization.Specific.CustomersPutTask;
import com.velmeren.Syncronization.Specific.MissingNotesGetTask;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class WalkInAndBookingSyncManager extends ICSyncManager {

    private Callback<Void> mCallback;

    public void setCallback(Callback<Void> mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    protected void onSyncFinished() {
        super.onSyncFinished();
        if(mCallback != null) {
            mCallback.onSuccess(null);
        }
    }

    @Override
    protected void onSyncFailed(Exception error) {
        super.onSyncFailed(error);
        if(mCallback != null) {
            mCallback.onError(error);
        }
    }

    /**
     * A new manager per call keeps each request's callback separate; callers pass null where no
     * scenario-level notification is wanted.
     */
    private static WalkInAndBookingSyncManager getSyncManager(Callback<Void> callback) {
        WalkInAndBookingSyncManager walkInAndBookingSyncManager = new WalkInAndBookingSyncManager();
        walkInAndBookingSyncManager.setCallback(callback);
        return walkInAndBookingSyncManager;
    }

    // MARK: Walk-in sync

    private static ICSyncScenario updateWalkInSyncScenario() {
        ICSyncScenario syncScenario = new ICSyncScenario();

        syncScenario.addTask(new CustomersPutTask());

        StandardPutTask syncTask = new StandardPutTask("location/walkin/customers", DBWalkInCustomer.class);
        syncScenario.addTask(syncTask);

        return syncScenario;
    }

    private static ICSyncScenario downloadWalkInsSyncScenario(List<Integer> walkInIds) {
        ICSyncScenario syncScenario = new ICSyncScenario();

        Map<String, Object> params = new HashMap<>();
        // The ids go into the request as a list of integers under the customers key, while the
        // answers task below takes them as strings, for example [12, 40] becomes ["12", "40"].
        params.put("customers", walkInIds);

        syncScenario.addTask(new SpecialGetTask(1, "location/walkin/customers/get", params, DBWalkInCustomer.class));
        List<String> groupIds = new ArrayList<>();
        for (Integer id: walkInIds) {
            groupIds.add(String.valueOf(id));
        }
        syncScenario.addTask(new CustomerAnswersDownloadTask(DBQuestionnaireQuestion.Group.Walkin, groupIds));

        return syncScenario;
    }

    // MARK: Booking sync

    private static ICSyncScenario updateBookingSyncScenario() {
        ICSyncScenario syncScenario = new ICSyncScenario();

        syncScenario.addTask(new CustomersPutTask());

        StandardPutTask syncTask = new StandardPutTask("bookings", DBBooking.class);
        syncScenario.addTask(syncTask);

        return syncScenario;
    }

    public static void uploadBookingChanges() {
        getSyncManager(null).addSyncScenario(ICSyncScenario.appointmentsUploadSyncScenario());
    }

    private static ICSyncScenario downloadBookingsSyncScenario(List<Integer> cloudBookingIds) {
        ICSyncScenario syncScenario = new ICSyncScenario();

        // Created with null group ids because the service ids are known only after bookings are
        // imported; the anonymous task below sets them, and this task is queued after it.
        CustomerAnswersDownloadTask customerAnswersDownloadTask =
                new CustomerAnswersDownloadTask(DBQuestionnaireQuestion.Group.Booking, null);

        syncScenario.addTask(new BookingSpecialGetTask(cloudBookingIds) {
            @Override
            protected void onImportedObtainedEntities(List<? extends SyncableEntity> importedEntities) {
                // The parent import runs first, then the oneServiceUId of each imported DBBooking
                // is collected and other entity types are skipped. The list replaces the answers
                // task's group ids and is empty if nothing was imported.
                super.onImportedObtainedEntities(importedEntities);
                List<String> cloudServiceIds = new ArrayList<>();
                for (SyncableEntity entity: importedEntities) {
                    if (entity instanceof DBBooking) {
                        cloudServiceIds.add(((DBBooking) entity).oneServiceUId);
                    }
                }
                customerAnswersDownloadTask.setGroupIds(cloudServiceIds);
            }
        });

        // The missing-customers scenario receives a lambda that calls requestAlertsUpdate with
        // these same booking ids, and null as its second argument.
        syncScenario.appendScenario(ICSyncScenario.missingCustomersSyncScenario(() -> requestAlertsUpdate(cloudBookingIds), null));

        syncScenario.addTask(customerAnswersDownloadTask);

        // The addon, log, schedule and note-map tasks all take the same id list that the booking
        // task does.
        syncScenario.addTask(new BookingAddonsSpecialGetTask(cloudBookingIds));
        syncScenario.addTask(new BookingLogsSpecialGetTask(cloudBookingIds));
        syncScenario.addTask(new BookingSchedulesSpecialGetTask(cloudBookingIds));
        syncScenario.addTask(new BookingCustomerNoteMapsSpecialGetTask(cloudBookingIds));
        syncScenario.addTask(new MissingNotesGetTask());

        return syncScenario;
    }

    // MARK: PUBLIC API

    public static void downloadWalkIns(List<Integer> cloudWalkInIds, Callback<Void> callback) {
        getSyncManager(callback).addSyncScenario(downloadWalkInsSyncScenario(cloudWalkInIds));
    }

    public static void downloadBookings(List<Integer> cloudBookingIds, Callback<Void> callback) {
        getSyncManager(callback).addSyncScenario(downloadBookingsSyncScenario(cloudBookingIds));
    }

    public static void downloadBookingsByOrders(List<Integer> orderIds, Callback<List<DBBooking>> callback) {
        ICSyncScenario syncScenario = new ICSyncScenario();
        // Results arrive through the task's own completion lambda, which passes the entities to
        // onSuccess or the exception to onError and does nothing when the callback is null.
        syncScenario.addTask(new BookingByOrdersGetTask(orderIds, (task, success, e, entities) -> {
            if (callback == null) return;
            if (success) {
                callback.onSuccess(entities);
            } else {
                callback.onError(e);
            }
        }));
        // The manager gets no callback, so callers hear only from the task lambda above.
        getSyncManager(null).addSyncScenario(syncScenario);
    }

    /**
     * Reuploads all unsaved changes to the cloud first and then downloads booking copies back.
     */
    public static void refreshBookings(List<Integer> cloudBookingIds, Callback<Void> callback) {
        // One combined scenario on one manager means the single callback reports on upload and
        // download together.
        ICSyncScenario syncScenario = new ICSyncScenario();
        syncScenario.appendScenario(ICSyncScenario.appointmentsUploadSyncScenario());
        syncScenario.appendScenario(downloadBookingsSyncScenario(cloudBookingIds));
        getSyncManager(callback).addSyncScenario(syncScenario);
    }

    /**
     * Request customer alerts synchronization for the customers of the given bookings.
     * @param cloudIds list of synced booking cloud ids
     */
    private static void requestAlertsUpdate(List<Integer> cloudIds) {
        // Null or empty ids return early, so no query is built with an empty IN clause.
        if (cloudIds == null || cloudIds.isEmpty())
            return;

        // Collect list of customers with booked appointments
        List<DBCustomer> customers = new Select("DISTINCT DBCustomer.*")
                .from(DBCustomer.class)
                .innerJoin(DBBooking.class)
                .on("DBCustomer.id = DBBooking.customerId")
                .where("DBBooking.isDeleted = 0")
                .and("DBBooking.cancelDates IS NULL")
                .and("DBBooking.statusId <> ?", DBBooking.BookingStatus.Blocked.getId())
                .and(DBManager.buildInClause("DBBooking.id", cloudIds.size()), cloudIds.toArray())
                .execute();

        // The query keeps customers with a booking that is not deleted, has no cancelDates, is not
        // Blocked and has a DBBooking.id in the list, with one placeholder per id. Because of
        // DISTINCT, a customer with two such bookings appears once. When nobody matches, there is
        // neither an alerts sync nor a broadcast.
        if (customers != null && !customers.isEmpty()) {
            Callback<Unit> callback = new Callback<Unit>() {
                @Override
                public void onSuccess(Unit data) {
                    // Notify observers about alerts update
                    Intent intent = new Intent("BOOKING_DID_DOWNLOAD");
                    // The ids are copied into an ArrayList because putIntegerArrayListExtra
                    // accepts only an ArrayList<Integer>, and the broadcast is sent only after the
                    // alerts sync succeeds.
                    intent.putIntegerArrayListExtra("BOOKING_IDS", new ArrayList<>(cloudIds));
                    BroadcastManager.sendBroadcast(intent);
                }

                @Override
                public void onError(Exception e) {
                    // A failed alerts sync is only logged, so no broadcast is sent for it.
                    LogManager.log(e);
                }
            };
            // The customers found above are handed to the Kotlin companion's alert sync along with
            // the callback built here.
            CustomerNotesSyncManager.Companion.syncCustomerAlerts(customers, callback);
        }
    }
}
