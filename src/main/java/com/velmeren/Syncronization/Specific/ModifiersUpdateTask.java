/*
 * Turns each modifier into a map through its own toMapRepresentation when the task is built, so
 * the request carries the modifiers' state at that moment. The outcome goes to a Kotlin-style
 * Callback, whose success value is Unit.INSTANCE because it carries no data.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Sends changed menu modifiers (sale and online availability) to the server (POST
 * catalog/menu/modifiers/update {"modifiers":[maps]}); the callback hears the outcome. The caller
 * saves the modifiers here.
 */
public class ModifiersUpdateTask extends AuthenticatedJsonTask {

    /**
     * May be null; both outcomes then end after the base class's own notification.
     */
    private final Callback<Unit> mCallback;

    public ModifiersUpdateTask(List<DBMenuModifier> modifiers, Callback<Unit> callback) {
        super(Method.POST, "catalog/menu/modifiers/update", new HashMap<String, Object>());
        mCallback = callback;
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DBMenuModifier modifier : modifiers) {
            // Conversion happens here, so edits made to a modifier after construction are not
            // sent; a null list throws a NullPointerException in this loop.
            maps.add(modifier.toMapRepresentation());
        }
        getParams().put("modifiers", maps);
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mCallback != null) {
            mCallback.onSuccess(Unit.INSTANCE);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }
}
