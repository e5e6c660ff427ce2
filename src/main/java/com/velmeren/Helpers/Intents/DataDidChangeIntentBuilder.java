/*
 * Builds broadcast intents announcing that entity data changed. The event is either named from the
 * entity class, with the class attached as an extra, or given directly along with a mobile id.
 * Count and id-list extras can be chained on optionally.
 */
package com.velmeren.Helpers.Intents;

import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

public class DataDidChangeIntentBuilder extends IntentBuilder {
    public static final String ENTITY_CLASS_EXTRA_NAME = "ENTITY_CLASS";

    public DataDidChangeIntentBuilder(Class entityClass) {
        super(SyncableEntity.getDataDidChangeEventName(entityClass));

        putExtra(ENTITY_CLASS_EXTRA_NAME, entityClass);
    }

    public DataDidChangeIntentBuilder(String eventName, long mobileId) {
        super(eventName);

        putExtra("mobileId", mobileId);
    }

    public DataDidChangeIntentBuilder setCount(int count) {
        putExtra("ENTITY_COUNT", count);
        return this;
    }

    public DataDidChangeIntentBuilder setIds(List<Integer> ids) {
        // The ids are copied into a new `ArrayList`, so later changes to the caller's list do not
        // reach the intent.
        putIntegerArrayListExtra("ENTITY_IDS", ids);
        return this;
    }
}
