/*
 * Covers server calls from a signed-in app: two sync failure paths, each driven from the sync
 * indicator, and on-demand tasks whose answers must match the server's seed data. In the first
 * test the session is closed on the server, so the next manual sync fails as Unauthorized, pauses
 * the sync manager and shows the error text on the indicator; a second tap then logs out. In the
 * second the server is stopped, so the tap in the error state opens an error dialog, and its
 * negative button returns the manager to idle. The third runs a customer search, several payments
 * and session switches, each through the shared run helper.
 */
package com.velmeren.Syncronization.Specific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import android.app.AlertDialog;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.Shared.Controls.SyncIndicator;
import com.velmeren.UserSession;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's server calls in a signed-in app against the server stand-in: the error paths of the
 * sync (an expired session, an unreachable server) and the on-demand calls, answered from the
 * server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsAgainstServerTest {
    /**
     * Null if signIn threw, which is why tearDown checks it before stopping.
     */
    private SignedInApp mApp;

    @After
    public void tearDown() {
        if (mApp != null) {
            mApp.stop();
        }
    }

    private static <T extends WebTask> T run(T task) {
        // Waits for FINISHED or FAILED and asserts neither, so a failed task is returned as well
        // and callers read its status themselves, as the session-switch check does.
        task.execute();
        SignedInApp.idleUntil(() -> task.getState() == WebTask.TaskState.FINISHED || task.getState() == WebTask.TaskState.FAILED);
        return task;
    }

    @Test
    public void anExpiredSessionFailsTheSyncOnTheIndicatorAndItsTapLogsOut() throws Exception {
        mApp = SignedInApp.signIn();
        // Method 1 is Volley's POST. The session is closed on the server only, and the app keeps
        // its key, so its next sync call is refused.
        run(new AuthenticatedJsonTask(1, "session/close", new HashMap<>()));
        SyncIndicator indicator = mApp.activity().findViewById(R.id.syncIndicator);
        SignedInApp.idleUntil(() -> indicator.getState() == SyncIndicator.State.DEFAULT);

        indicator.findViewById(R.id.syncButton).performClick();
        // The failed sync leaves the manager paused rather than idle, and its last launched task
        // carries the Unauthorized status that caused the failure.
        SignedInApp.idleUntil(() -> indicator.getState() == SyncIndicator.State.ERROR);
        assertTrue(SyncManager.getInstance().isPaused());
        ICJsonTask failed = (ICJsonTask) SyncManager.getInstance().getLastLaunchedTask();
        assertEquals(ICJsonTask.ResponseStatus.Unauthorized, failed.getResponseStatus());
        assertEquals(mApp.activity().getString(com.velmeren.isskit.R.string.ic_sync_problem),
                ((TextView) indicator.findViewById(R.id.syncButton)).getText().toString());

        // A second tap on the button, now in the error state, leads to the login dialog and a
        // closed session instead of another sync.
        indicator.findViewById(R.id.syncButton).performClick();
        SignedInApp.idleUntil(() -> mApp.loginDialog() != null);
        assertFalse(UserSession.getInstance().isOpened());
    }

    @Test
    public void aSyncThatCannotReachTheServerShowsTheSyncErrorDialogWhoseStopEndsIt() throws Exception {
        mApp = SignedInApp.signIn();
        // With the server stopped, requests fail without any answer, unlike the expired session,
        // where the server answers Unauthorized.
        mApp.server.stop();
        SyncIndicator indicator = mApp.activity().findViewById(R.id.syncIndicator);
        SignedInApp.idleUntil(() -> indicator.getState() == SyncIndicator.State.DEFAULT);

        indicator.findViewById(R.id.syncButton).performClick();
        SignedInApp.idleUntil(() -> indicator.getState() == SyncIndicator.State.ERROR);
        assertEquals(mApp.activity().getString(com.velmeren.isskit.R.string.ic_sync_problem),
                ((TextView) indicator.findViewById(R.id.syncButton)).getText().toString());
        // In this case the tap in the error state opens a dialog rather than the login.
        indicator.findViewById(R.id.syncButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the shown dialog adds its button that sends the report
        SignedInApp.idleUntil(() -> RestaurantJobsTest.findText(dialog.getWindow().getDecorView(), "Send error report") != null);
        // The negative button stops the sync, and the manager then goes idle.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onDemandCallsAnswerFromTheServersData() throws Exception {
        mApp = SignedInApp.signIn();
        // The phone search must match exactly one customer, and that customer's id is then used
        // for the house-account payments.
        CustomerSearchTask search = run(new CustomerSearchTask(CustomerSearchTask.prepareParams("5550200001", CustomerSearchTask.SearchFilter.Phone)));
        assertEquals(1, search.getObtainedEntitiesIds().size());
        int alice = search.getObtainedEntitiesIds().get(0);

        final List<Object> answers = new ArrayList<>();
        Map<String, Object> code = new HashMap<>();
        code.put("code", "GC1000");
        // Each answer is the charged amount on success or the server's message on failure,
        // appended in call order.
        WebPaymentTask.WebPaymentCompletionListener listener = (task, success, message, response) -> answers.add(success ? response.amount : message);
        // Going by the assertions, the card starts with 50: a charge of 60 fails, 30 succeeds and
        // leaves 20, and then 30 with the sixth argument true takes the 20 that is left. The house
        // account starts with 150: the first 100 is charged in full, and the second gets the
        // remaining 50.
        Object[][] payments = {{WebPaymentTask.WebPaymentType.GiftCard, null, 60, false, code}, {WebPaymentTask.WebPaymentType.GiftCard, null, 30, false, code},
                {WebPaymentTask.WebPaymentType.GiftCard, null, 30, true, code}, {WebPaymentTask.WebPaymentType.HouseAccount, alice, 100, true, new HashMap<>()},
                {WebPaymentTask.WebPaymentType.HouseAccount, alice, 100, true, new HashMap<>()}};
        for (Object[] payment : payments) {
            // The count taken before each call makes the wait end only on this call's answer, so
            // each payment runs against the balance the previous one left.
            int answered = answers.size();
            new WebPaymentTask((WebPaymentTask.WebPaymentType) payment[0], (Integer) payment[1], null, (Integer) payment[2], false,
                    (Boolean) payment[3], (Map<String, Object>) payment[4], listener).execute();
            SignedInApp.idleUntil(() -> answers.size() > answered);
        }
        assertTrue(String.valueOf(answers.get(0)).contains("Insufficient gift card balance"));
        assertEquals("the card had 50.00", 30.0, answers.get(1));
        assertEquals("a partial payment takes what is left", 20.0, answers.get(2));
        assertEquals(100.0, answers.get(3));
        assertEquals("the house account had 150.00", 50.0, answers.get(4));

        // With 2 the switch must finish. With 3 the server answers with a validation error and
        // sets an error, which run still returns because it asserts nothing.
        assertEquals(WebTask.TaskState.FINISHED, run(new SwitchUserSessionTask(2)).getState());
        SwitchUserSessionTask other = run(new SwitchUserSessionTask(3));
        assertEquals("the bistro's server does not work at the store", ICJsonTask.ResponseStatus.ValidationError, other.getResponseStatus());
        assertNotNull(other.getError());
    }
}
