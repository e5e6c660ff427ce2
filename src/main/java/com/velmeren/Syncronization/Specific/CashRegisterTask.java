/*
 * Runs one of three cash-register calls: open, fetch info or close. Each call uses the endpoint
 * and HTTP method fixed in Operation. getParams adds the active register's id to the request
 * whenever there is one. After the inherited JSON processing, the response's data, which may be an
 * object, an object wrapping cashRegister, or an array, is put into an array. Only the Prepare
 * operation then copies the first element onto the active register, totals the overpayments in its
 * payments list and saves it.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.Helpers.Money;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncTask;

import java.text.ParseException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashRegisterTask extends SyncTask {
    /**
     * Each constant pairs a resource path with the Method value that the constructor passes to
     * SyncTask.
     */
    public enum Operation {
        Open("pos/cashregister/open", Method.POST),
        Prepare("pos/cashregister/info", Method.GET),
        Close("pos/cashregister/close", Method.POST);
        
        private String resource;
        private int method;
        
        Operation(String resource, int method) {
            this.resource = resource;
            this.method = method;
        }
    }
    
    private Operation mOperation;
    
    public CashRegisterTask(Operation operation, Map<String, Object> params) {
        super(operation.method, operation.resource, params, DBCashRegister.class);
        mOperation = operation;
    }
    
    @Override
    public Map<String, Object> getParams() {
        // Adds cashRegisterId to the map returned by the parent and returns that same map.
        Map<String, Object> params = super.getParams();
        
        DBCashRegister register = DBCashRegister.getActiveCashRegister();
        if (register != null && register.id != null) {
            params.put("cashRegisterId", register.id);
        }
        
        return params;
    }
    
    @Override
    protected void performHttpRequest() {
        LogManager.log("CashRegisterTask %s\nparams: %s\nstarted executing", this, getParamsJsonString());
        super.performHttpRequest();
    }
    
    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        super.processJsonInBackgroundDbTransaction(json);
    
        logServerResponse();
        
        // The "data" node is read both as an object and as an array, and at most one of them can
        // be non-null.
        JSONObject data = json.optJSONObject("data");
        JSONArray objects = json.optJSONArray("data");
        if (data == null && objects == null) {
            return;
        }
        
        if (data != null) {
            // A nested cashRegister object replaces data. If the cashRegister key is present but
            // is not an object, such as null or a string, data becomes an empty object instead.
            JSONObject registerObj = data.optJSONObject("cashRegister");
            if (registerObj != null) {
                data = registerObj;
            }
            if (data.has("cashRegister") && registerObj == null) {
                data = new JSONObject();
            }
            // From here on, an object response is a one-element array, so the Prepare step below
            // handles both response shapes the same way.
            objects = new JSONArray();
            objects.put(data);
        }
        
        if (mOperation == Operation.Prepare) {
            DBCashRegister register = DBCashRegister.getActiveCashRegister();
            if (register != null && objects.length() > 0) {
                JSONObject obj = (JSONObject)objects.opt(0);
                // A null first element ends processing without touching the register.
                if (obj == null) {
                    return;
                }

                // The register is dropped from the cache before its fields are overwritten from
                // the response.
                register.removeFromCache();
                register.mapPropertyValuesFromJSON(obj);

                JSONArray paymentsBreakdown = obj.optJSONArray("payments");
                if (paymentsBreakdown != null) {
                    // The raw payments array is stored as text on the register.
                    register.creditCardPaymentsBreakdown = paymentsBreakdown.toString();

                    // For example, payments with overPaymentAmount values of 1.5 and 2.25, plus
                    // one entry without that key, give 3.75 when summed with Money.add. An entry
                    // without the key adds nothing.
                    double totalOverPaymentAmount = 0;

                    for (int i = 0; i < paymentsBreakdown.length(); ++i) {
                        JSONObject payment = paymentsBreakdown.optJSONObject(i);

                        if (payment != null && payment.has("overPaymentAmount")) {
                            double overPayment = payment.optDouble("overPaymentAmount", 0);
                            totalOverPaymentAmount = Money.add(totalOverPaymentAmount, overPayment);
                        }
                    }

                    // The total replaces the convenience fee only when a payments array is
                    // present. Otherwise the value mapped from the JSON stays.
                    register.convenienceFee = totalOverPaymentAmount;

                }
                // The register is saved whether or not a payments array was present.
                register.saveWithoutRelations();
            }
        }
    }
}
