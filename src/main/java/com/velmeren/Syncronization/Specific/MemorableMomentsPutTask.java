package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tells the server which memorable moments the customer display showed (POST memorable/moments/shown
 * with the moments' ids and customer), so they are not shown again.
 */
public class MemorableMomentsPutTask extends AuthenticatedJsonTask {

    public MemorableMomentsPutTask(List<MemorableMomentsGetTask.Moment> moments) {
        super(Method.POST, "memorable/moments/shown", new HashMap<String, Object>());
        List<String> ids = new ArrayList<>();
        Integer customerId = null;
        for (MemorableMomentsGetTask.Moment moment : moments) {
            ids.add(moment.id);
            customerId = moment.customerId;
        }
        getParams().put("customerId", customerId);
        getParams().put("moments", ids);
    }
}
