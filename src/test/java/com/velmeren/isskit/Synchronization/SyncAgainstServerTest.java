package com.velmeren.isskit.Synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.Helpers.Settings;
import com.velmeren.ServerStandIn;
import com.velmeren.Syncronization.Specific.FileUploadTask;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sync tasks run by SyncManager against the server stand-in (stubs/server), through the app's web
 * service and session: entity downloads with paging and versions (the customer types), and the
 * error envelope and session expiry paths.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAgainstServerTest {

    private static final String RESOURCE = "customer/customertypes";

    private ServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new ServerStandIn();
        ActivityManagerBase.setup(RuntimeEnvironment.getApplication());
        // The endpoint value holds only host and port, with no scheme or path.
        Settings.putString("END_POINT_DOMAIN_KEY", "127.0.0.1:" + mServer.port);
        Webservice.setup();
        DBManager.connectToCompanyDB(1);

        Map<String, Object> login = new HashMap<>();
        login.put("email", "manager@velmeren.test");
        login.put("password", "manager123");
        // Every task below carries this session key, and the expiry test replaces it through
        // forceOpen.
        UserSession.getInstance().forceOpen(run(new AuthenticatedJsonTask(Request.Method.POST, "session/login", login))
                .getResponse().getJSONObject("data").getString("sessionKey"));
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
        mServer.stop();
    }

    /** Runs the task on its own; returns it once it finished or failed. */
    private <T extends WebTask> T run(T task) throws InterruptedException {
        // The task is only read after waitFor has seen FINISHED or FAILED; a task still running at
        // the time limit fails the test.
        task.execute();
        waitFor(() -> task.getState() == WebTask.TaskState.FINISHED || task.getState() == WebTask.TaskState.FAILED);
        return task;
    }

    /** Runs the tasks as one scenario of a sync manager; returns the manager once it stopped or paused. */
    private SyncManager sync(WebTask... tasks) throws InterruptedException {
        SyncScenario scenario = new SyncScenario();
        for (WebTask task : tasks) {
            scenario.addTask(task);
        }
        // Adding the scenario is enough to start the manager. Waiting for STOPPED or PAUSED means
        // a failed task returns a paused manager instead of timing out.
        SyncManager manager = new SyncManager();
        manager.addSyncScenario(scenario);
        waitFor(() -> manager.getState() == SyncManager.State.STOPPED || manager.getState() == SyncManager.State.PAUSED);
        return manager;
    }

    private interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        // At most 1000 rounds of 20 ms, about 20 seconds; each round first runs the work queued on
        // the main looper.
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle delivers anything the final step posted before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.holds());
    }

    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        // Each task gets its own map, starting at page 0.
        params.put("page", 0);
        return params;
    }

    /** Saves new customer types here, to be uploaded. */
    private static void addLocal(int count) {
        for (int i = 0; i < count; i++) {
            DBCustomerType type = new DBCustomerType();
            type.name = "Local " + i;
            // Rows saved here are the unsynced rows that the put task uploads.
            type.saveWithoutRelations();
        }
    }

    private static List<DBCustomerType> stored() {
        return new Select().from(DBCustomerType.class).orderBy("id").execute();
    }

    @Test
    public void fullSyncDownloadsAndUploadsAndTheNextDownloadGetsOnlyWhatChangedSinceItsVersion() throws Exception {
        assertTrue(sync(new StandardGetTask(RESOURCE, params(), DBCustomerType.class)).isIdle());
        assertEquals(2, stored().size());
        assertEquals("Regular", stored().get(0).name);
        Long version = DBTableVersion.getVersionForEntity(DBCustomerType.class);
        assertNotNull(version);

        addLocal(1);
        StandardGetTask next = new StandardGetTask(RESOURCE, params(), DBCustomerType.class);
        // The put runs before next in the same scenario, so next asks from the stored version and
        // receives only the uploaded row.
        assertTrue(sync(new StandardPutTask(RESOURCE, DBCustomerType.class), next).isIdle());
        DBCustomerType added = stored().get(2);
        assertNotNull("the server id came back in the map", added.id);
        assertFalse(added.isInModifiedState());
        assertEquals("only the uploaded row comes down", 1, next.getObjectsReceivedCount());
        assertEquals(3, stored().size());
        assertTrue(DBTableVersion.getVersionForEntity(DBCustomerType.class) > version);
    }

    @Test
    public void uploadsAndDownloadsOfManyRowsGoPageByPage() throws Exception {
        // 250 local rows make the download span two pages; afterwards, no row may still be marked
        // inserted.
        addLocal(250);
        final int[] pageChanges = {0};
        StandardGetTask download = new StandardGetTask(RESOURCE, params(), DBCustomerType.class) {
            @Override
            protected void notifyListenerOfPageDidChanged(int page, int pageCount) {
                pageChanges[0]++;
                super.notifyListenerOfPageDidChanged(page, pageCount);
            }
        };
        assertTrue(sync(new StandardPutTask(RESOURCE, DBCustomerType.class), download).isIdle());
        assertEquals(0, new Select().from(DBCustomerType.class).where("isInserted = 1").count());
        assertEquals("the second of two pages was asked for", 1, pageChanges[0]);
        // 2 server rows plus 250 uploaded ones, none doubled when the download brings the uploaded
        // rows back.
        assertEquals("server rows and uploaded rows, each once", 252, stored().size());
    }

    @Test
    public void aFailedTaskOfAParallelGroupPausesTheSyncAndSkippingItLetsItsBranchGoOn() throws Exception {
        StandardGetTask failing = new StandardGetTask("_missing", params(), DBCustomerType.class);
        StandardGetTask afterFailing = new StandardGetTask(RESOURCE, params(), DBCustomerType.class);
        // Two branches: a lone version request, and failing followed by afterFailing in the same
        // branch.
        ParallelGroupTask group = new ParallelGroupTask("Data", java.util.Arrays.asList(
                java.util.Arrays.<WebTask>asList(new AuthenticatedJsonTask(Request.Method.GET, "common/version", params())),
                java.util.Arrays.<WebTask>asList(failing, afterFailing)));
        SyncManager manager = sync(group);
        assertTrue(manager.isPaused());
        assertEquals(ICJsonTask.ResponseStatus.NotFound, failing.getResponseStatus());
        // afterFailing has not run while the sync is paused, so no rows are stored.
        assertEquals(0, stored().size());

        // Skipping the failed task resumes the sync, and afterFailing then downloads the two rows.
        manager.skipToNextTask();
        waitFor(manager::isIdle);
        assertEquals("the branch went on after the skipped task", 2, stored().size());
    }

    @Test
    public void anErrorEnvelopeAndAnExpiredSessionFailTheirTasks() throws Exception {
        Map<String, Object> wrong = new HashMap<>();
        wrong.put("email", "manager@velmeren.test");
        wrong.put("password", "wrong");
        // The wrong password gets an error envelope, so the task fails with ValidationError and a
        // message beginning with "Server error: ".
        AuthenticatedJsonTask validate = run(new AuthenticatedJsonTask(Request.Method.POST, "employee/validate", wrong));
        assertEquals(WebTask.TaskState.FAILED, validate.getState());
        assertEquals(ICJsonTask.ResponseStatus.ValidationError, validate.getResponseStatus());
        assertTrue(validate.getError().getMessage().startsWith("Server error: "));

        UserSession.getInstance().forceOpen("expired");
        StandardGetTask download = new StandardGetTask(RESOURCE, params(), DBCustomerType.class);
        SyncManager manager = sync(download);
        assertTrue("a failed task pauses the sync", manager.isPaused());
        assertEquals(ICJsonTask.ResponseStatus.Unauthorized, download.getResponseStatus());
        assertTrue(download.getError().getMessage().contains("session has expired"));
        assertEquals(0, stored().size());
    }

    @Test
    public void aScenarioAddedWhileTheSyncIsStoppingRunsOnceItStopped() throws Exception {
        // an upload, which ends only once its worker has seen the cancel, keeps the stop going
        File file = File.createTempFile("upload", ".bin");
        // 100 KiB of zeros, so the upload is still running when stop is called.
        Files.write(file.toPath(), new byte[100 * 1024]);
        SyncScenario upload = new SyncScenario();
        upload.addTask(new FileUploadTask(file.getPath(), "http://127.0.0.1:" + mServer.port + "/upload"));
        SyncManager manager = new SyncManager();
        manager.addSyncScenario(upload);
        // Stopping while the upload runs leaves the manager in STOPPING rather than STOPPED.
        manager.stop();
        assertEquals(SyncManager.State.STOPPING, manager.getState());

        StandardGetTask download = new StandardGetTask(RESOURCE, params(), DBCustomerType.class);
        SyncScenario scenario = new SyncScenario();
        scenario.addTask(download);
        // Added while STOPPING, this scenario is kept and runs once the stop has finished.
        manager.addSyncScenario(scenario);
        waitFor(() -> download.getState() == WebTask.TaskState.FINISHED || download.getState() == WebTask.TaskState.FAILED);
        waitFor(manager::isIdle);
        // The download finished and stored both rows, so the stop did not drop the queued
        // scenario.
        assertEquals(WebTask.TaskState.FINISHED, download.getState());
        assertEquals(2, stored().size());
    }

    @Test
    public void aDownloadsDataChangeReachesItsReceiversOnlyOnceItsRowsAreCommitted() throws Exception {
        ActiveAndroid.getDatabase().enableWriteAheadLogging(); // as the app's databases: other threads read the last commit
        // -1 shows that the receiver never ran.
        final int[] rowsSeen = {-1};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counts the rows at the moment the event is delivered on the main thread.
                rowsSeen[0] = stored().size();
            }
        };
        String action = SyncableEntity.getDataDidChangeEventName(DBCustomerType.class);
        BroadcastManager.observeBroadcast(true, action, receiver);
        StandardGetTask download = new StandardGetTask(RESOURCE, params(), DBCustomerType.class) {
            @Override
            protected void processJsonInBackgroundDbTransaction(JSONObject json) throws java.text.ParseException,
                    InstantiationException, org.json.JSONException, IllegalAccessException {
                super.processJsonInBackgroundDbTransaction(json);
                try {
                    Thread.sleep(300); // the main thread runs the change posted above before the commit
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        sync(download);
        BroadcastManager.observeBroadcast(false, action, receiver);
        // 2 means the event arrived after the commit; had it arrived during the sleep, the count
        // would have been 0.
        assertEquals(2, rowsSeen[0]);
    }
}
