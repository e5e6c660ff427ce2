/*
 * Fetches a given set of bookings by id with a POST to "bookings/specific" and plays a
 * notification sound when a new online-website booking arrives. execute first records which of the
 * requested ids already exist locally, so that onImportedObtainedEntities can tell new bookings
 * from updated ones after the import. The request body is the bare id list. The finish step
 * broadcasts the requested ids, even when no request was made.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingSpecialGetTask extends SpecialGetTask {

    private List<Integer> mEntityIdsList;
    /**
     * Holds the requested ids that were already stored before the request. It is filled in execute
     * before the download starts and read after the import.
     */
    private Set<Integer> mObjectsExistedInDbSet = new HashSet<>();

    public BookingSpecialGetTask(List<Integer> entityIdsList) {
        super(Method.POST, "bookings/specific", new HashMap<String, Object>(), DBBooking.class);
        mEntityIdsList = entityIdsList;
    }

    /**
     * Joins the ids into an "id IN (...)" clause, so the query returns only the requested bookings
     * that are already in the table.
     */
    private List<DBBooking> existingObjects(List<Integer> objectIdList) {
        String objectIdsString = ListHelper.join(objectIdList);
        return new Select().from(getEntityClass()).where(String.format("%s IN (%s)", "id", objectIdsString)).execute();
    }

    @Override
    protected String getRequestBody() {
        // Arrays.toString turns the ids 3 and 7 into "[3, 7]", which is also a valid JSON array
        // literal.
        final String params = Arrays.toString(mEntityIdsList.toArray());

        // The anonymous JSONObject holds no keys. It overrides toString so that the body is the
        // array text rather than an object.
        JSONObject json = new JSONObject() {
            @Override
            public String toString() {
                return params;
            }
        };

        return json.toString();
    }

    @Override
    public void execute() {
        // With no ids, no query or request runs, but start and finish are still reported so
        // listeners see a complete cycle. The finish step then broadcasts an empty id list.
        if (mEntityIdsList == null || mEntityIdsList.size() == 0) {
            notifyListenerOfStart();
            notifyListenerOfFinish();
            return;
        }

        // This must run before super.execute so that the set reflects the database before the
        // response is imported.
        List<DBBooking> objectsList = existingObjects(mEntityIdsList);
        for (DBBooking booking : objectsList) {
            mObjectsExistedInDbSet.add(booking.id);
        }

        super.execute();
    }

    @Override
    protected List<? extends SyncableEntity> replaceEntitiesFromArray(Class<? extends SyncableEntity> entityClass, JSONArray objects)
            throws JSONException, IllegalAccessException, ParseException, InstantiationException {
        List<SyncableEntity> entities = new ArrayList<>();

        for (int i = 0; i < objects.length(); ++i) {
            JSONObject jsonObject = objects.getJSONObject(i);
            // Empty objects in the response array are skipped instead of becoming blank bookings.
            if (jsonObject.length() == 0) continue;
            SyncableEntity entity = DBBooking.replaceFromJSON(entityClass, jsonObject, true);
            entities.add(entity);
        }

        return entities;
    }

    @Override
    protected void onImportedObtainedEntities(List<? extends SyncableEntity> entities) {
        super.onImportedObtainedEntities(entities);

        // The sound check is skipped unless the ONLINE_BOOKING_AUDIBLE_SOUND setting is on.
        if (!Settings.getBool("ONLINE_BOOKING_AUDIBLE_SOUND")) return;

        boolean isNewOnlineBookingArrived = false;
        for (SyncableEntity entity : entities) {
            if (!(entity instanceof DBBooking)) continue;
            DBBooking booking = (DBBooking) entity;
            // A booking counts only if its source equals the OnlineWebsite ordinal and its id was
            // absent before the request. The loop stops at the first match, so one import plays at
            // most one sound.
            isNewOnlineBookingArrived =
                    booking.bookingSourceId != null &&
                            booking.bookingSourceId == DBBooking.Source.OnlineWebsite.ordinal() &&
                            !mObjectsExistedInDbSet.contains(booking.id);
            if (isNewOnlineBookingArrived) break;
        }
        if (isNewOnlineBookingArrived) { // if new Online booking arrived
            AudioManager.notificationRingtone();
        }
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();

        Intent bookingIntent = new Intent("BOOKING_DID_DOWNLOAD");
        // The broadcast carries the requested ids, not the imported ones, so it lists ids the
        // server may not have returned.
        ArrayList<Integer> bookingIds = mEntityIdsList != null ? new ArrayList<>(mEntityIdsList) : new ArrayList<Integer>();
        bookingIntent.putIntegerArrayListExtra("BOOKING_IDS", bookingIds);

        BroadcastManager.sendBroadcast(bookingIntent);
    }
}
