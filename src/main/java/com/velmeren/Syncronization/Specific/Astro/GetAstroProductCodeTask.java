/*
 * Fetches the product codes and stores them as a string set in settings under ASTRO_PRODUCT_CODES.
 * The enabler runs the task only while a current company exists and has the Astro integration on.
 * The reply's data array becomes a HashSet, so a repeated code is kept once.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Downloads the product codes that count as Astro products (GET v1/astro/productCodes,
 * data: ["code", ...]) into ASTRO_PRODUCT_CODES, when the location uses Astro.
 */
public class GetAstroProductCodeTask extends AuthenticatedJsonTask {

    public GetAstroProductCodeTask() {
        super(Method.GET, "v1/astro/productCodes", null);
        addEnabler(() -> {
            DBCompany company = DBCompany.currentCompany();
            return company != null && company.enableAstroIntegration;
        });
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONArray data = json.optJSONArray("data");
        // A reply without a data array leaves the stored codes as they were, while an empty array
        // stores an empty set.
        if (data != null) {
            Set<String> codes = new HashSet<>();
            for (int i = 0; i < data.length(); i++) {
                codes.add(data.optString(i));
            }
            Settings.commitStringSet("ASTRO_PRODUCT_CODES", codes);
            // Cleared after the commit, so a cache filled again from settings reads the new codes.
            DBCompany.AstroConfiguration.clearProductCodesCache();
        }
        super.onReceivedValidJson(json);
    }
}
