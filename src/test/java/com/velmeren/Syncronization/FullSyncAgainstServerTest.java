/*
 * Drives a signed-in app through login, location choice and the first full sync, then checks that
 * every seeded row of seven resources reached the local database by id, along with both seeded
 * employees. It then saves an order locally, starts a manual sync from the indicator's button,
 * runs a short-sync scenario, and finally asks the server's orders resource directly whether it
 * stores the order under the id the app received. A receiver registered before login collects the
 * key of each failed sync task. That list is asserted empty after every sync phase, and each phase
 * waits for the previous sync to go idle, so the steps must run in this order.
 */
package com.velmeren.Syncronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The first full sync after a login (RootActivity's, against the server stand-in) fills the store's
 * database from the seed with no task failing; a manual sync (the sync button) uploads an order made
 * here, and its server id comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class FullSyncAgainstServerTest {
    /**
     * Set by the test itself and stopped in tearDown.
     */
    private SignedInApp mApp;

    @After
    public void tearDown() {
        mApp.stop();
    }

    /** The seed's rows of a resource, by file. */
    private static JSONArray seed(String file, String resource) throws Exception {
        // Reads the whole file under stubs/server/seed relative to the working directory, parses
        // it as one JSON object and returns the array under the given key, such as
        // "catalog/products". The key is a member name, not a path, so a missing key throws
        // JSONException and fails the test.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed", file)))).getJSONArray(resource);
    }

    @Test
    public void theFirstSyncFillsTheDatabaseFromTheSeedAndAManualSyncUploadsAnOrderMadeHere() throws Exception {
        final List<String> failed = new ArrayList<>();
        BroadcastReceiver onFail = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // String.valueOf turns a missing extra into "null" instead of throwing, so a
                // failure broadcast without a task key still lands in the list and fails the
                // empty-list checks.
                failed.add(String.valueOf(intent.getSerializableExtra(SyncManager.SYNC_TASK_KEY)));
            }
        };
        mApp = new SignedInApp();
        // Registered before logIn so that failures of the first sync, which starts after login,
        // are caught too.
        BroadcastManager.observeBroadcast(true, SyncManager.SYNC_TASK_DID_FAIL, onFail);
        mApp.logIn(SignedInApp.MANAGER, "manager123");
        mApp.pickLocation(1);
        // Both conditions are needed: the login dialog closing alone does not mean the first sync
        // has ended, and the database checks below need that sync finished.
        SignedInApp.idleUntil(() -> mApp.loginDialog() == null && SignedInApp.firstSyncEnded());
        assertEquals("no task failed", new ArrayList<String>(), failed);

        // A LinkedHashMap keeps insertion order, so resources are checked in the order listed and
        // the first failure names the earliest resource with a missing row.
        Map<Class<? extends SyncableEntity>, JSONArray> seeded = new LinkedHashMap<>();
        seeded.put(DBCategory.class, seed("company1-store.json", "catalog/categories"));
        seeded.put(DBProductService.class, seed("company1-store.json", "catalog/products"));
        seeded.put(DBTax.class, seed("company1-store.json", "taxes"));
        seeded.put(DBCustomer.class, seed("company1-store.json", "customers"));
        seeded.put(DBPaymentSettings.class, seed("company1-store.json", "locations/payments/settings"));
        seeded.put(DBAccessPermissionRulesMaps.class, seed("system.json", "employee/accessPermissionMaps"));
        seeded.put(DBCompany.class, seed("system.json", "locations"));
        for (Map.Entry<Class<? extends SyncableEntity>, JSONArray> rows : seeded.entrySet()) {
            for (int i = 0; i < rows.getValue().length(); i++) {
                int id = rows.getValue().getJSONObject(i).getInt("id");
                // The message names the model and the id, for example "DBTax 3", so a failure
                // points at the exact missing row. Only presence by id is checked, not field
                // values.
                assertTrue(rows.getKey().getSimpleName() + " " + id,
                        new Select().from(rows.getKey()).where("id = ?", id).exists());
            }
        }
        // The employees are checked by email rather than from a seed file.
        assertTrue(new Select().from(DBEmployee.class).where("email = ?", SignedInApp.MANAGER).exists());
        assertTrue(new Select().from(DBEmployee.class).where("email = ?", SignedInApp.CASHIER).exists());

        DBOrder order = DBOrder.createEmptyOrder();
        // Takes the first seeded product, looked up locally by its seed id, which the first sync
        // must have stored.
        order.addProductService(new Select().from(DBProductService.class).where("id = ?",
                seed("company1-store.json", "catalog/products").getJSONObject(0).getInt("id")).executeSingle(), true);
        order.saveWithRelations();
        SyncIndicator indicator = mApp.activity().findViewById(R.id.syncIndicator);
        // The tap is sent only once the indicator has settled in DEFAULT.
        SignedInApp.idleUntil(() -> indicator.getState() == SyncIndicator.State.DEFAULT);
        indicator.findViewById(R.id.syncButton).performClick();
        // Waiting first for in-progress and then for idle keeps the test from passing on the idle
        // state that held before the tap started a sync.
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isInProgress());
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle());
        assertEquals(new ArrayList<String>(), failed);
        // The order is found again by its mobileId. After the sync it must carry an id and no
        // longer be in the modified state.
        DBOrder uploaded = new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).executeSingle();
        assertNotNull("the server id came back", uploaded.id);
        assertFalse(uploaded.isInModifiedState());

        // The short sync that the autosync runs between full syncs.
        ICSyncScenario.createScenarioAsync(ICSyncScenario.ScenarioType.ShortSync, new Callback<SyncScenario>() {
            @Override
            public void onSuccess(SyncScenario scenario) {
                // The scenario is queued only in this callback, so the in-progress wait below
                // covers both building it and running it.
                SyncManager.getInstance().addSyncScenario(scenario);
            }
        });
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isInProgress());
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle());
        assertEquals(new ArrayList<String>(), failed);

        Map<String, Object> params = new HashMap<>();
        params.put("page", 0);
        // Method 0 is Volley's GET. This reads page 0 of orders straight from the server, outside
        // the sync, to see what the server itself stores.
        AuthenticatedJsonTask orders = new AuthenticatedJsonTask(0, "orders", params);
        orders.execute();
        SignedInApp.idleUntil(() -> orders.getState() == WebTask.TaskState.FINISHED);
        JSONArray stored = orders.getResponse().getJSONObject("data").getJSONArray("inserted");
        boolean held = false;
        for (int i = 0; i < stored.length(); i++) {
            JSONObject row = stored.getJSONObject(i);
            // The OR accumulates over all rows, so the check passes if any inserted row has both
            // the local mobileId and the id the app received.
            held |= row.getLong("mobileId") == order.mobileId && row.getInt("id") == uploaded.id;
        }
        assertTrue("the server holds the order under its id", held);
        BroadcastManager.observeBroadcast(false, SyncManager.SYNC_TASK_DID_FAIL, onFail);
    }
}
