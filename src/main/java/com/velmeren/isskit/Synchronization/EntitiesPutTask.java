/*
 * Uploads locally inserted and updated entities of one class to the server in pages of 100.
 * prepareEntities loads the rows flagged isInserted and isUpdated. execute builds the JSON for the
 * current page in the background, then lets the base task send it. The response maps server keys
 * onto local rows, and the modified flags of the sent rows are cleared. After each response the
 * task either finalizes or moves to the next page by posting execute again, with the page index
 * and page count carried in fields.
 */
package com.velmeren.isskit.Synchronization;

import android.os.Handler;

import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class EntitiesPutTask extends EntitiesSyncTask {
    public static final String TAG = "EntitiesPutTask";

    public static final String NODE_MAP = "map";
    private static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * The page index is zero-based. mTotalPages is set by prepareEntities and cleared by reset.
     */
    private int mCurrentPage = 0, mTotalPages;
    private List<SyncableEntity> mInsertedObjects;
    private List<SyncableEntity> mUpdatedObjects;
    /**
     * The page slice last turned into JSON. Its rows have their modified state cleared once the
     * response is processed.
     */
    private List<SyncableEntity> mLastSentObjectsDiff;

    public List<Integer> getProcessedEntityIds() {
        // Updated ids come first, then inserted ones, with repeats dropped and order kept. The ids
        // cover all prepared rows, not just the pages already sent.
        Set<Integer> result = new LinkedHashSet<>();

        appendIds(getUpdatedObjects(), result);
        appendIds(getInsertedObjects(), result);

        return new ArrayList<>(result);
    }

    private void appendIds(List<SyncableEntity> entities, Set<Integer> buffer) {
        if (entities == null) {
            return;
        }
        for (SyncableEntity entity : entities) {
            // Entities without id are left out of the result.
            if (entity.id != null) {
                buffer.add(entity.id);
            }
        }
    }

    public EntitiesPutTask(String action, Class<? extends SyncableEntity> entityClass) {
        super(1, action, null, entityClass);
    }

    private int getCurrentPage() {
        return mCurrentPage;
    }

    private void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }

    @Override
    protected void prepareEntities() {
        LogManager.log("Preparing %s objects to send...", getEntityClass().getSimpleName());

        mInsertedObjects = queryEntitiesToInsert();
        mUpdatedObjects = queryEntitiesToUpdate();

        int totalCount = mInsertedObjects.size() + mUpdatedObjects.size();
        // For example, 180 inserted and 70 updated rows give ceil(250 / 100) = 3 pages, and no
        // rows give 0.
        mTotalPages = (int) Math.ceil((double) totalCount / (double) getPageSize());
    }

    @Override
    protected void onEntitiesPrepared() {
        List<SyncableEntity> insertedEntities = getInsertedObjects();
        List<SyncableEntity> updatedEntities = getUpdatedObjects();
        int count = (insertedEntities != null ? insertedEntities.size() : 0) +
                (updatedEntities != null ? updatedEntities.size() : 0);
        LogManager.log("Fetched %d %s objects to send", count, getEntityClass().getSimpleName());
    }

    protected From getEntitiesToInsertQuery() {
        return new Select()
                .from(getEntityClass())
                .where("isInserted == 1");
    }

    protected List<SyncableEntity> queryEntitiesToInsert() {
        return getEntitiesToInsertQuery().execute();
    }

    protected From getEntitiesToUpdateQuery() {
        return new Select()
            .from(getEntityClass())
            .where("isUpdated == 1");
    }

    protected List<SyncableEntity> queryEntitiesToUpdate() {
        return getEntitiesToUpdateQuery().execute();
    }

    protected List<SyncableEntity> getInsertedObjects() {
        return mInsertedObjects;
    }

    protected List<SyncableEntity> getUpdatedObjects() {
        return mUpdatedObjects;
    }

    private int getPageSize() {
        return DEFAULT_PAGE_SIZE;
    }

    @Override
    protected void reset() {
        this.setDataPrepared(false);
        this.setCurrentPage(0);
        mTotalPages = 0;

        super.reset();
    }

    @Override
    public void execute() {
        // The base pre-execute step can stop the run before anything is read.
        if(!this.onPreExecute()) { return; }

        boolean hasUpdatedObjects = mUpdatedObjects.size() > 0;
        boolean hasInsertedObjects = mInsertedObjects.size() > 0;

        // With nothing to send, listeners still see start and finish, and no request is made.
        if (!hasInsertedObjects && !hasUpdatedObjects) {
            notifyListenerOfStart();
            notifyListenerOfFinish();
            return;
        }

        // The page JSON is built off the caller's thread, and the base execute performs the
        // request only after it is set as params.
        BackgroundOperation prepareJsonOperation = new BackgroundOperation(EntitiesPutTask.this, "PrepareJsonOperation", new SyncTask.TaskRunnable() {
            @Override
            public void run() throws Exception {
                setParams(getJsonForCurrentPage());
            }
        }, new Callback() {
            @Override
            public void onSuccess(Object result) {
                EntitiesPutTask.super.execute();
            }

            @Override
            public void onError(Exception e) {
                notifyListenerOfError(e);
            }
        });

        this.startBackgroundTask(prepareJsonOperation);
    }

    @Override
    protected void performHttpRequest() {
        String params = getParamsJsonString();
        LogManager.log("Performing %s with params:\n%s", this, params);
        super.performHttpRequest();
    }

    @Override
    protected String getLogResponseBody() {
        return String.format(Locale.US, "%s\ngot response (%d): %s", this, getResponseStatusCode(), getResponseJsonString());
    }

    private Map<String, Object> getJsonForCurrentPage() {
        // Page 2 of 100 rows starts at offset 200.
        int offset = getPageSize() * getCurrentPage();
        return getJsonForNumberOfObjectsWithOffset(getPageSize(), offset);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(final JSONObject jsonObject) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        // If data or map is missing, the error is logged and the mapping count becomes 0, but the
        // sent rows are still cleared below.
        JSONArray primaryKeyMappings = null;
        try {
            primaryKeyMappings = jsonObject.getJSONObject("data").getJSONArray(NODE_MAP);
        } catch (JSONException e) {
            LogManager.log(e);
        }

        logServerResponse();

        int count = processPrimaryKeys(primaryKeyMappings);

        this.clearModifiedStateOfObjects(mLastSentObjectsDiff);

        // The hook runs only when the server returned at least one key mapping.
        if(count > 0) {
            onEntitiesProcessedInBackground();
        }
    }

    protected String getPrimaryKeyMappingColumnName() {
        // Column that assignPrimaryKeys uses to match the server's mappings to local rows.
        return "mobileId";
    }

    private int processPrimaryKeys(JSONArray primaryKeyMappings){
        if(primaryKeyMappings != null && primaryKeyMappings != JSONObject.NULL) {
            SyncableEntity.assignPrimaryKeys(primaryKeyMappings, getEntityClass(), getPrimaryKeyMappingColumnName());
            return primaryKeyMappings.length();
        }

        return 0;
    }

    @Override
    protected void onReceivedJsonDidProcess(JSONObject jsonObjectReceived) {
        // An interrupted task neither finalizes nor asks for more pages.
        if(isInterrupted()) {
            return;
        }

        if (isEverythingSent()) {
            this.finalizeTask();
        } else {
            this.requestNextPage();
        }
    }

    private Map<String, Object> getJsonForNumberOfObjectsWithOffset(int limit, int offset) {
        List<SyncableEntity> objects = this.getObjectsToSend();
        // Offsets index into the combined list held in the fields, so the page arithmetic relies
        // on those lists staying the same across pages. With 250 rows, page 2 is subList(200,
        // 250).
        List<SyncableEntity> pageObjects = objects.subList(offset, Math.min(objects.size(), limit + offset));

        mLastSentObjectsDiff = pageObjects;

        // Split objects into inserted and updated
        List<SyncableEntity> insertedObjects = new ArrayList<>(pageObjects);
        // retainAll matches by equals, which sorts each page row into the inserted part, the
        // updated part, or both.
        insertedObjects.retainAll(mInsertedObjects);

        List<SyncableEntity> updatedObjects = new ArrayList<>(pageObjects);
        updatedObjects.retainAll(mUpdatedObjects);

        // Need to re-fetch objects so that changes have the actual values
        insertedObjects = invalidatePropertyValuesOfObjects(insertedObjects);
        updatedObjects = invalidatePropertyValuesOfObjects(updatedObjects);

        List<Map<String, Object>> insertedObjectsJson = jsonArrayFromObjects(insertedObjects);
        List<Map<String, Object>> updatedObjectsJson = jsonArrayFromObjects(updatedObjects);

        Map<String, Object> json = new HashMap<>();
        json.put("inserted", insertedObjectsJson);
        json.put("updated", updatedObjectsJson);

        return json;
    }

    public List<SyncableEntity> getObjectsToSend() {
        if (!this.isDataPrepared()) {
            LogManager.log("%s objects to send were requested while data not yet prepared!", getEntityClass().getSimpleName());
            this.prepareEntities();
        }

        // Inserted rows come first, so early pages hold inserts before updates.
        List<SyncableEntity> objects = new ArrayList<>(mInsertedObjects);
        objects.addAll(mUpdatedObjects);

        return objects;
    }

    private List<Map<String, Object>> jsonArrayFromObjects(List<SyncableEntity> objects) {
        List<Map<String, Object>> json = new ArrayList<>();

        for(SyncableEntity o : objects) {
            json.add(o.toMapRepresentation());
        }

        return json;
    }

    protected List<SyncableEntity> invalidatePropertyValuesOfObjects(List<SyncableEntity> source) {
        List<SyncableEntity> results = new ArrayList<>();

        for (int i = 0; i < source.size(); i++) {
            SyncableEntity invalidatedObject = source.get(i);

            // The description is taken before reloading, because a failed load leaves nothing to
            // describe.
            String cachedObjectDescr = invalidatedObject.toString();
            invalidatedObject = Model.load(getEntityClass(), invalidatedObject.getId());

            if (invalidatedObject != null) {
                results.add(invalidatedObject);
            } else {
                LogManager.log("Could not invalidate the properties of object %s", cachedObjectDescr);
            }
        }

        return results;
    }

    protected void clearModifiedStateOfObjects(List<SyncableEntity> source) {
        // Reloads first so the flags are tested and cleared on current database rows.
        List<SyncableEntity> rvms = invalidatePropertyValuesOfObjects(source);

        rvms = ListHelper.filter(rvms, new ListHelper.ItemDelegate<SyncableEntity, Boolean>() {
            @Override
            public Boolean getItem(SyncableEntity syncableEntity) {
                // Only reloaded objects that are still modified and have id are cleared. The
                // rest stay flagged.
                return syncableEntity.isInModifiedState()
                        && syncableEntity.id != null;
            }
        });

        LogManager.log("Clearing modified state of %d out of %d synced objects", rvms.size(), source.size());
        // One try wraps the whole loop, so a failure leaves every later row still flagged.
        try {
            for (SyncableEntity rv : rvms) {
                rv.clearModifiedState();
                rv.saveWithoutRelations();
            }
        } catch (Exception e) {
            LogManager.log("Failed to clear modified state of object: %s", e.getMessage());
        }
    }

///////////////////////////////////////////////////////////////////////////
// Pagination
///////////////////////////////////////////////////////////////////////////

    private boolean isEverythingSent() {
        // With 3 pages, pages 0 and 1 ask for more and page 2 finalizes. Zero pages counts as
        // done.
        return mTotalPages == 0 || getCurrentPage() == mTotalPages - 1;
    }

    private void requestNextPage() {
        setCurrentPage(getCurrentPage() + 1);
        // The handler uses the current thread's looper, so the next page's execute runs as a later
        // message rather than inside this callback.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }
}
