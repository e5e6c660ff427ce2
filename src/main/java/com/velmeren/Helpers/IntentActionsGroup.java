package com.velmeren.Helpers;

import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects broadcast actions to observe with one receiver (BroadcastManager.observeBroadcasts).
 */
public class IntentActionsGroup {

    /**
     * Every event after which what the current user may do can differ: the permission rules or
     * the employees changed, another user switched in, or a session opened.
     */
    public static final String[] USER_ACCESS_PERMISSION_CHANGE_GROUP = new String[]{
            SyncableEntity.getDataDidChangeEventName(DBAccessPermissionRulesMaps.class),
            SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
            "USER_DID_SWITCH_ON_DEVICE_EVENT",
            "SESSION_OPEN_EVENT",
            "SESSION_RESTORED_EVENT"
    };

    private final List<String> mActions = new ArrayList<>();

    /**
     * Adds the actions; one already in the group is not added twice.
     */
    public void addActions(String... actions) {
        for (String action : Arrays.asList(actions)) {
            if (!mActions.contains(action)) {
                mActions.add(action);
            }
        }
    }

    public Object[] toArray() {
        return mActions.toArray();
    }
}
