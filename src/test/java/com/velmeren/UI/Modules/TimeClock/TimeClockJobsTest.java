package com.velmeren.UI.Modules.TimeClock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Clock in and out on the Time Clock module, signed in to the seed store as the manager (PIN 1111). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class TimeClockJobsTest {
    private SignedInApp mApp;
    private TimeClockFragment mPage;

    @Before
    public void openTimeClock() throws Exception {
        mApp = SignedInApp.signIn();
        mPage = (TimeClockFragment) mApp.open(Module.Type.TIME_CLOCK);
        // the page syncs the time clocks when it opens (the spinner of the pull-to-refresh)
        SwipeRefreshLayout refresh = mPage.getView().findViewById(R.id.swipeRefreshLayout);
        SignedInApp.idleUntil(() -> !refresh.isRefreshing());
    }

    @After
    public void stop() {
        mApp.stop();
    }

    private PincodeDialog pinDialog() {
        return (PincodeDialog) mApp.activity().getSupportFragmentManager().findFragmentByTag(PincodeDialog.TAG);
    }

    private void tapClockAndTypePin(String pin) {
        mPage.getView().findViewById(R.id.clockButton).performClick();
        mApp.typePin(pin);
        SignedInApp.idleUntil(() -> pinDialog() == null);
    }

    private String serverTimeClocks() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(mApp.server.getApiUrl() + "/employee/timeclocks?page=0&version=null").openConnection();
        connection.setRequestProperty("SessionKey", UserSession.getInstance().getSessionKey());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void clockInThenEndTheShiftWithThePin() throws Exception {
        Button clock = mPage.getView().findViewById(R.id.clockButton);
        assertEquals(mPage.getString(R.string.clock_in), clock.getText().toString());

        // a department is required to clock in
        clock.performClick();
        assertEquals(mPage.getString(R.string.please_select_department), ShadowToast.getTextOfLatestToast());
        OptionFormItem departments = mPage.getView().findViewById(R.id.timeClockDepartmentOptionsFormItem);
        departments.open();
        Spinner spinner = departments.getSpinner();
        for (int i = 0; i < spinner.getCount(); i++) {
            if ("Front desk".equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        }
        tapClockAndTypePin("1111");
        DBEmployee manager = DBEmployee.getCurrentUser();
        assertTrue(manager.isClockedIn());
        assertEquals(mPage.getString(R.string.clock_out), clock.getText().toString());
        DBTimeClock open = manager.getCurrentTimeClock();
        // uploaded: the server gives it an id
        SignedInApp.idleUntil(() -> new Select().from(DBTimeClock.class).where("mobileId = ?", open.mobileId).<DBTimeClock>executeSingle().id != null);
        assertTrue(serverTimeClocks().contains("\"mobileId\": " + open.mobileId));
        assertEquals(Integer.valueOf(501), open.timeClockTypeId);

        // the seed has a break type: the popup offers a break or the end of the shift
        tapClockAndTypePin("1111");
        Fragment inOut = mPage.getChildFragmentManager().findFragmentById(R.id.time_clock_container);
        SignedInApp.idleUntil(() -> inOut.getChildFragmentManager().findFragmentByTag("StartBreak") != null);
        Fragment popup = inOut.getChildFragmentManager().findFragmentByTag("StartBreak");
        ViewGroup buttons = popup.getView().findViewById(R.id.time_clock_popup_buttons);
        assertEquals(mPage.getString(R.string.time_clock_end_shift), ((Button) buttons.getChildAt(buttons.getChildCount() - 1)).getText().toString());
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        SignedInApp.idleUntil(() -> !DBEmployee.getCurrentUser().isClockedIn());
        assertEquals(mPage.getString(R.string.clock_in), clock.getText().toString());
    }
}
