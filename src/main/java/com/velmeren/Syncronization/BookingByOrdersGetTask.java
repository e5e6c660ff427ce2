/*
 * Sends a POST to bookings/specific with the given order ids as the "orders" parameter and
 * collects each imported entity as a DBBooking. When the base task finishes, it reports either the
 * collected bookings or the error to the CompletionListener.
 */
package com.velmeren.Syncronization;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.Syncronization.Specific.SpecialGetTask;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads the bookings of some orders (POST bookings/specific {"orders":[ids]}); the listener
 * gets the stored bookings, or the error.
 */
public class BookingByOrdersGetTask extends SpecialGetTask {

    public interface CompletionListener {
        void onCompleted(BookingByOrdersGetTask task, boolean success, Exception error, List<DBBooking> bookings);
    }

    private final CompletionListener mListener;
    /**
     * Filled as entities are imported, so the finish callback sees every booking imported.
     */
    private final List<DBBooking> mBookings = new ArrayList<>();

    public BookingByOrdersGetTask(List<Integer> orderIds, CompletionListener listener) {
        super(Method.POST, "bookings/specific", new HashMap<String, Object>(), DBBooking.class);
        mListener = listener;
        // A copy of the ids, so later changes to the caller's list do not change the request.
        getParams().put("orders", new ArrayList<>(orderIds));
    }

    @Override
    protected void onImportedObtainedEntities(List<? extends SyncableEntity> objectsObtained) {
        super.onImportedObtainedEntities(objectsObtained);
        for (SyncableEntity entity : objectsObtained) {
            // The cast holds because the task was created for DBBooking.
            mBookings.add((DBBooking) entity);
        }
    }

    @Override
    protected void notifyListenerOfFinish() {
        // The base notification runs first, then the listener, with success true and a null error.
        super.notifyListenerOfFinish();
        if (mListener != null) {
            mListener.onCompleted(this, true, null, mBookings);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        // On error the bookings argument is null, not an empty list, even if some bookings were
        // imported.
        if (mListener != null) {
            mListener.onCompleted(this, false, e, null);
        }
    }
}
