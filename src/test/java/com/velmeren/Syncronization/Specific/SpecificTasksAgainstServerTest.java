/*
 * Runs specific tasks directly against the test server, without the signed-in app. setUp starts
 * the server and points NetworkingManager at its URL and at a session key, which stays null until
 * login. It then opens a small database and logs in as the manager to fill that key. Each test
 * uploads rows through the entity protocol, runs the task under test and checks its parsed result:
 * one that time slots follow a provider's schedule around a booking, the other that a memorable
 * moment is offered once and, after it is marked shown, no more.
 */
package com.velmeren.Syncronization.Specific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.android.volley.Request;
import com.velmeren.DB.DateTypeSerializer;
import com.velmeren.ServerStandIn;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.NetworkingManager;
import com.velmeren.isskit.Webservice.WebTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The kit and sync part's specific tasks against the server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class SpecificTasksAgainstServerTest {

    private ServerStandIn mServer;
    /**
     * Read by the NetworkingManager below on every call, so setting it after login makes each
     * later task carry the session.
     */
    private String mSessionKey;

    @Before
    public void setUp() throws Exception {
        mServer = new ServerStandIn();
        final String baseUrl = mServer.getApiUrl();
        NetworkingManager.setup(RuntimeEnvironment.getApplication(), new NetworkingManager() {
            @Override
            public String getBaseUrl() {
                return baseUrl;
            }

            @Override
            public String getSessionKey() {
                return mSessionKey;
            }
        });
        // Disposing first drops any database left open in the process before this test's own is
        // opened.
        ActiveAndroid.dispose();
        // Only DBTableVersion is registered as a model class, along with the date type serializer.
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName("iConnect_1_specific.db").addModelClasses(DBTableVersion.class)
                .addTypeSerializer(DateTypeSerializer.class).create(), false);
        Map<String, Object> login = new HashMap<>();
        login.put("email", "manager@velmeren.test");
        login.put("password", "manager123");
        // Login is sent while the key is still null; the key is taken from data.sessionKey in its
        // response.
        mSessionKey = run(new AuthenticatedJsonTask(Request.Method.POST, "session/login", login))
                .getResponse().getJSONObject("data").getString("sessionKey");
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
        mServer.stop();
    }

    private <T extends WebTask> T run(T task) throws InterruptedException {
        task.execute();
        // Up to 500 rounds of idling the main looper and sleeping 20 ms give a task about 10
        // seconds. The last idle delivers any posted callback, and the assertion then makes a
        // failed or unfinished task fail the test.
        for (int i = 0; i < 500 && task.getState() != WebTask.TaskState.FINISHED && task.getState() != WebTask.TaskState.FAILED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebTask.TaskState.FINISHED, task.getState());
        return task;
    }

    /** Uploads rows to a resource by the entity protocol. */
    private void upload(String resource, JSONArray rows) throws Exception {
        Map<String, Object> body = new HashMap<>();
        // Rows go under "inserted", the same key the orders resource lists its rows under in the
        // full-sync test.
        body.put("inserted", rows);
        run(new AuthenticatedJsonTask(Request.Method.POST, resource, body));
    }

    @Test
    public void timeSlotsFollowTheProvidersScheduleAndLeaveOutBookedTimes() throws Exception {
        // next Monday: provider 1 works 09:00-17:00 on Mondays (seed)
        String monday = java.time.LocalDate.now().with(java.time.temporal.TemporalAdjusters.next(java.time.DayOfWeek.MONDAY)).toString();
        // TemporalAdjusters.next never returns today, so the booking always lands on a future
        // Monday, from 10:00 to 10:30.
        upload("v1/bookings", new JSONArray().put(new JSONObject().put("mobileId", 9001).put("employeeId", 1)
                .put("customerId", 161).put("statusId", 1)
                .put("startDate", monday + " 10:00:00").put("endDate", monday + " 10:30:00")));
        final List<BookingTimeSlotsGetTask.ReservationData> slots = new ArrayList<>();
        BookingTimeSlotsGetTask.BookingItemRequest request = new BookingTimeSlotsGetTask.BookingItemRequest(161, 135, 1,
                Collections.<Integer>emptyList(), SyncableEntity.getReceiveDateFormatter().parse(monday + " 00:00:00"));
        run(new BookingTimeSlotsGetTask(request, (task, success, message, result) -> slots.addAll(result)));

        List<String> starts = new ArrayList<>();
        for (BookingTimeSlotsGetTask.ReservationData slot : slots) {
            assertEquals(Integer.valueOf(1), slot.providerId);
            // substring(11) drops the "yyyy-MM-dd " prefix, leaving the time, for example
            // "10:30:00".
            starts.add(SyncableEntity.getReceiveDateFormatter().format(slot.getStartDate()).substring(11));
        }
        assertEquals("09:00:00", starts.get(0));
        assertTrue(starts.contains("09:30:00"));
        // A 30-minute slot at 09:45 would run until 10:15, and one at 10:15 starts inside the
        // booking, so both are left out. 09:30 ends as the booking starts and 10:30 starts as it
        // ends, so both stay.
        assertFalse("overlaps the booking", starts.contains("09:45:00"));
        assertFalse(starts.contains("10:15:00"));
        assertTrue(starts.contains("10:30:00"));
        assertEquals("the 30-minute haircut ends by 17:00", "16:30:00", starts.get(starts.size() - 1));
    }

    @Test
    public void aMemorableMomentIsShownOnceThenReportedAsShown() throws Exception {
        JSONArray orders = new JSONArray();
        JSONArray items = new JSONArray();
        for (int i = 1; i <= 10; i++) {
            // Ten orders, each with one item of the same SKU and each linked to its order by
            // orderMobileId, give customer 161 the visits behind the expected "visit-10" moment.
            orders.put(new JSONObject().put("mobileId", 7000 + i).put("customerId", 161).put("finalizedDate", "2026-12-01 10:00:00"));
            items.put(new JSONObject().put("mobileId", 8000 + i).put("orderMobileId", 7000 + i).put("sku", "SV-001")
                    .put("price", 35.0).put("quantity", 1));
        }
        // Orders are uploaded before their items, which refer to them by mobileId.
        upload("orders", orders);
        upload("v1/orderItems", items);

        final List<MemorableMomentsGetTask.Moment> moments = new ArrayList<>();
        run(new MemorableMomentsGetTask(161, (task, success, message, result) -> moments.addAll(result)));
        List<MemorableMomentsGetTask.Moment> toShow = MemorableMomentsGetTask.getMomentsToShow(moments);
        assertEquals(1, toShow.size());
        assertEquals("visit-10", toShow.get(0).id);

        // Marking the offered moment as shown makes the next fetch return it with isShown set, and
        // the filter then offers nothing.
        run(new MemorableMomentsPutTask(toShow));
        moments.clear();
        run(new MemorableMomentsGetTask(161, (task, success, message, result) -> moments.addAll(result)));
        assertEquals(1, moments.size());
        assertTrue(moments.get(0).isShown);
        assertTrue(MemorableMomentsGetTask.getMomentsToShow(moments).isEmpty());
    }
}
