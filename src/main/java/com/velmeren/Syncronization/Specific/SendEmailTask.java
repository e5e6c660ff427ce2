package com.velmeren.Syncronization.Specific;

import com.velmeren.UserSession;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;

/**
 * Tells the server that the current user used up the PIN attempts, so it e-mails the account's
 * managers (POST employee/pincodeLockout {"employeeId"}).
 */
public class SendEmailTask extends AuthenticatedJsonTask {

    public SendEmailTask() {
        super(Method.POST, "employee/pincodeLockout", new HashMap<String, Object>());
        getParams().put("employeeId", UserSession.getInstance().getCurrentUserId());
    }
}
