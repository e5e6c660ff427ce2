/*
 * Posts a tip-off for an employee's shift period to reports/tipoff; the task adds no reply
 * handling of its own.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TipOffTask extends AuthenticatedJsonTask {

    public TipOffTask(Map<String, Object> params) {
        super(1, "reports/tipoff", params);
    }

    /**
     * shiftId is sent as employeeId and tipOffAmount as tips, and both dates go through
     * SyncableEntity's send formatter.
     */
    public static Map<String, Object> prepareParams(int shiftId, double tipOffAmount, Date startPeriod, Date endPeriod) {
        Map<String, Object> params = new HashMap<>();
        params.put("employeeId", shiftId);
        params.put("tips", tipOffAmount);
        params.put("shiftStartDate", SyncableEntity.getSendDateFormatter().format(startPeriod));
        params.put("shiftEndDate", SyncableEntity.getSendDateFormatter().format(endPeriod));
        return params;
    }
}
