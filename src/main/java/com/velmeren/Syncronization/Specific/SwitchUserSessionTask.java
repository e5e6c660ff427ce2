/*
 * Asks the server to switch the session to another employee through session/switch, posting that
 * id under employeeId. On success, UserSession records the id as the current server user before
 * the listener is notified. The start, finish and failure are each logged with the user id and the
 * task's hash code.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

public class SwitchUserSessionTask extends AuthenticatedJsonTask {
    public static final String EMPLOYEE_ID_KEY = "employeeId";

    private static final String RESOURCE = "session/switch";

    private int mUserId;

    public SwitchUserSessionTask(int userId) {
        super(1, RESOURCE, null);

        mUserId = userId;

        Map<String, Object> params = new HashMap<>();
        params.put(EMPLOYEE_ID_KEY, userId);

        // Params are set after the super call because the map is built from userId.
        setParams(params);
    }

    @Override
    protected void notifyListenerOfFinish() {
        LogManager.log("Switching the session for user %s finished (task %s)", getUserId(), this.hashCode());

        // Done before super so the listener already sees the new server user.
        UserSession.getInstance().setCurrentUserOnServer(getUserId());

        super.notifyListenerOfFinish();
    }

    @Override
    protected Exception validateRestrictions() {
        return null;
    }

    @Override
    public void execute() {
        LogManager.log("Switching the session for user %s started (task %s)", getUserId(), this.hashCode());
        super.execute();
    }

    public int getUserId() {
        return mUserId;
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        LogManager.log("Switching the session for user %s failed (task %s)", getUserId(), this.hashCode());
        super.notifyListenerOfError(e);
    }
}
