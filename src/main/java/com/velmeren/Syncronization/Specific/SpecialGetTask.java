/*
 * Fetches entities of a given SyncableEntity type and imports the objects in the reply's data
 * array inside the background database transaction. The imported list is then passed to
 * onImportedObtainedEntities so subclasses can extend the import. The row version is left
 * untouched, and getObjectsReceivedCount reports the size of the last data array.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialGetTask extends StandardGetTask {
    protected JSONArray mObjectsReceived;

    public SpecialGetTask(String resourceUrl, Map<String, Object> params, Class<? extends SyncableEntity> type) {
        super(resourceUrl, params, type);
    }

    public SpecialGetTask(int method, String resourceUrl, Map<String, Object> params, Class<? extends SyncableEntity> type) {
        super(method, resourceUrl, params, type);
    }

    @Override
    public int getObjectsReceivedCount() {
        // Returns 0 before any reply has been processed, or when the last reply had no data.
        int numberOfObjectFromUserChanges = 0;
        if (null != mObjectsReceived) {
            numberOfObjectFromUserChanges += mObjectsReceived.length();
        }
        return numberOfObjectFromUserChanges;
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json)
            throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        // Assigned before the check, so a missing data node leaves the count at 0; the absence is
        // reported by throwing out of the transaction.
        mObjectsReceived = (JSONArray) json.opt("data");
        if (null == mObjectsReceived) {
            throw new IllegalAccessException("No 'data' node in response");
        }

        logReceivedObjectsIfNeeded();

        List<? extends SyncableEntity> objectsObtained = processEntitiesFromArray(mObjectsReceived);

        // Allow derived class to do something more
        onImportedObtainedEntities(objectsObtained);
    }

    protected void onImportedObtainedEntities(List<? extends SyncableEntity> objectsObtained) {
        // Hook for subclasses
    }

    @Override
    protected void updateRowVersion(Long newVersion) {
        // Row version is not updated by this task
    }
}
