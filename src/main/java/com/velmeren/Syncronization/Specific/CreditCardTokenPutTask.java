/*
 * Uploads locally inserted credit card tokens to "pos/tokens" and deletes them locally once the
 * server acknowledges them. Only tokens marked isInserted that belong to a customer are sent. The
 * response's data.map array lists the acknowledged mobile ids, and the rows with those mobileIds
 * are removed.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardTokenPutTask extends StandardPutTask {

    public CreditCardTokenPutTask() {
        super("pos/tokens", DBCreditCardToken.class);
    }

    @Override
    protected List<SyncableEntity> queryEntitiesToInsert() {
        // Tokens without a customer are never sent, so they are also never deleted by this task.
        return new Select().from(getEntityClass()).where("isInserted = 1").and("customerId is not null").execute();
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        logServerResponse();

        // getJSONObject and getJSONArray throw when data or map is missing. Processing then stops
        // before anything is deleted.
        JSONArray mappingArray = json.getJSONObject("data").getJSONArray("map");

        List<Long> mobileIds = ListHelper.select(mappingArray, new ListHelper.ItemDelegate<JSONObject, Long>() {
            @Override
            public Long getItem(JSONObject jsonObject) {
                // Each map entry's key is a token's mobile id. A missing key yields 0.
                return jsonObject.optLong("key");
            }
        });

        // Only rows whose mobileId appears in the joined list are deleted. Tokens the server did
        // not map stay for the next upload.
        String mobileIdCSV = ListHelper.join(mobileIds);
        new Delete()
                .from(getEntityClass())
                .where(String.format("%s IN (%s)", "mobileId", mobileIdCSV))
                .execute();
    }
}
