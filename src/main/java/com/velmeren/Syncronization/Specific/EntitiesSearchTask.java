/*
 * Runs a server search for one entity class and tracks the ids of the entities it imports. Before
 * sending, it sets the version parameter to null and logs the request. Once the response JSON is
 * processed, finishing broadcasts a data-change intent carrying the ids when objects were
 * received. It also broadcasts an optional named completion event. When an event name is set,
 * errors go out on that event instead of the base error path.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EntitiesSearchTask extends SpecialGetTask {

    public static final String ENTITIES_IDS = "ENTITIES_IDS";
    public static final int REMOTE_SEARCH_MIN_CHARACTERS_COUNT = 3;

    private String mOnCompletionEventName;
    /**
     * Created lazily, and it grows with every import batch.
     */
    private ArrayList<Integer> mObtainedEntitiesIds;

    public EntitiesSearchTask(String resourceUrl, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(resourceUrl, params, entityClass);
    }

    public EntitiesSearchTask(int httpMethod, String resourceUrl, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(httpMethod, resourceUrl, params, entityClass);
    }

    public ArrayList<Integer> getObtainedEntitiesIds() {
        // Lazy creation means callers always get a list, even before anything was imported.
        if(mObtainedEntitiesIds == null) {
            mObtainedEntitiesIds = new ArrayList<>();
        }

        return mObtainedEntitiesIds;
    }

    protected Intent getDataDidChangeIntent() {
        return IntentBuilder.dataDidChange(getEntityClass()).getIntent();
    }

    public String getOnCompletionEventName() {
        return mOnCompletionEventName;
    }

    public void setOnCompletionEventName(String onCompletionEventName) {
        this.mOnCompletionEventName = onCompletionEventName;
    }

    @Override
    protected void onImportedObtainedEntities(List<? extends SyncableEntity> entities) {
        super.onImportedObtainedEntities(entities);

        // Ids are added for every batch, so a response imported in several batches yields all
        // their ids together.
        for(SyncableEntity entity: entities) {
            getObtainedEntitiesIds().add(entity.id);
        }
    }

    @Override
    protected void performHttpRequest() {
        // Every request carries version as null, replacing any value the caller put in. The params
        // map must be mutable.
        getParams().put("version", null);

        LogManager.log("EntitiesSearchTask %s\nparams: %s\nstarted executing", this, getParamsJsonString());
        super.performHttpRequest();
    }

    @Override
    protected void onReceivedJsonDidProcess(JSONObject json) {
        // Finishing is triggered here, so the broadcasts below happen once the response has been
        // processed.
        notifyListenerOfFinish();
    }

    @Override
    protected String getLogResponseBody() {
        return String.format("EntitiesSearchTask %s objects found on server (%s): %s", getEntityClass(), getObjectsReceivedCount(), getResponseJsonString());
    }

    @Override
    protected void notifyListenerOfFinish() {
        int objectsCount = getObjectsReceivedCount();

        logServerResponse();

        // The data-change broadcast depends on the received count. The ids attached come from the
        // import step, not from that count.
        if(objectsCount > 0) {
            Intent intent = getDataDidChangeIntent();
            if(intent != null) {
                intent.putIntegerArrayListExtra(ENTITIES_IDS, getObtainedEntitiesIds());
                BroadcastManager.sendBroadcast(intent);
            }
        }

        // Sent even with zero results. In that case it carries an empty id list.
        if(getOnCompletionEventName() != null) {
            Intent intent = new Intent(getOnCompletionEventName());
            intent.putIntegerArrayListExtra(ENTITIES_IDS, getObtainedEntitiesIds());
            BroadcastManager.sendBroadcast(intent);
        }

        // The base notification comes last, so listeners run after both broadcasts are sent.
        super.notifyListenerOfFinish();
    }

    @Override
    protected void notifyListenerOfError(Exception error) {
        if(getOnCompletionEventName() == null) {
            super.notifyListenerOfError(error);
            return;
        }

        // With an event name set, the base listener is told the task finished, not that it failed.
        // The exception travels as the "error" extra of the completion event.
        super.notifyListenerOfFinish();

        Intent intent = new Intent(getOnCompletionEventName());
        intent.putExtra("error", error);
        BroadcastManager.sendBroadcast(intent);
    }
}
