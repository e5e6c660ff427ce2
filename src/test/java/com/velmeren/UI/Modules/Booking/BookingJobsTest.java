package com.velmeren.UI.Modules.Booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.app.AlertDialog;

import com.activeandroid.query.Select;
import com.alamkanak.weekview.WeekView;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.UI.Shared.Forms.Specific.CustomerPickerItem;
import com.velmeren.UI.Shared.Forms.Specific.ServicePickerItem;
import com.velmeren.isskit.DB.SyncableEntity;
import org.robolectric.shadows.ShadowAlertDialog;
import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.UI.Modules.Booking.New.AppointmentFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The booking module's jobs, signed in to the seed store (booking on) as the manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class BookingJobsTest {
    private SignedInApp mApp;
    private BookingFragment mPage;

    @Before
    public void openBooking() throws Exception {
        mApp = SignedInApp.signInAfterTheDaysCleanUp();
        mPage = (BookingFragment) mApp.open(Module.Type.BOOKING);
        // after its first sync the app relaunches itself and its next full sync brings the booking
        // data, the company being known then: its booking part is run here
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.bookingSyncScenario());
        SignedInApp.idleUntil(() -> SyncManager.getInstance().isIdle());
    }

    @After
    public void stop() {
        mApp.stop();
    }

    private static void doubleTap(View view, float x, float y) {
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** What the calendar draws: its texts, a line each, and the x of its vertical lines (the columns' edges). */
    private static String draw(WeekView weekView, List<Float> columnLines) {
        StringBuilder shown = new StringBuilder();
        weekView.draw(new Canvas(Bitmap.createBitmap(weekView.getWidth(), weekView.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { shown.append(text).append('\n'); }
            @Override public void drawText(String text, int start, int end, float x, float y, Paint paint) { shown.append(text, start, end).append('\n'); }
            @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { shown.append(text, start, end).append('\n'); }
            @Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) { shown.append(text, index, count).append('\n'); }
            @Override public void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) { shown.append(text, start, end).append('\n'); }
            @Override public void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) { shown.append(text, index, count).append('\n'); }
            @Override public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) { if (startX == stopX) columnLines.add(startX); }
        });
        return shown.toString();
    }

    @Test
    public void bookAnAppointmentInAFreeSlot() {
        WeekView weekView = mPage.getView().findViewById(R.id.week_view);
        // the refresh button reloads the appointments and the providers' services
        SignedInApp.idleUntil(() -> weekView.getWidth() > 0);
        mPage.getView().findViewById(R.id.refresh_button).performClick();
        SignedInApp.idleUntil(() -> !weekView.getSections().isEmpty());
        // late in the day, in the last provider's column
        List<Float> columnLines = new ArrayList<>();
        draw(weekView, columnLines);
        float lastColumnEnd = Collections.max(columnLines); // the calendar's rightmost column line
        doubleTap(weekView, lastColumnEnd - 10, weekView.getHeight() - 20f);
        SignedInApp.idle(500);
        AppointmentFragment form = SignedInApp.find(mPage.getChildFragmentManager(), AppointmentFragment.class);
        // the customer, the service and the client type as their pickers give them, then Done
        ((OptionFormItem) form.getView().findViewById(R.id.retention_type_item)).setValue(DBBookingRetentionType.getDefaultRetentionType());
        ((CustomerPickerItem) form.getView().findViewById(R.id.customer_picker_item)).setValue(SyncableEntity.findById(DBCustomer.class, 161));
        ((ServicePickerItem) form.getView().findViewById(R.id.service_item)).setValue(SyncableEntity.findById(DBProductService.class, 135));
        SignedInApp.idle(500);
        form.getNavigationItem().getRightBottomButton().performClick();
        SignedInApp.idle(500);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        if (warning != null && warning.isShowing() && warning.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the conflict warning, if any: save anyway
        }
        SignedInApp.idle(500);
        SignedInApp.idleUntil(() -> new Select().from(DBBooking.class).where("customerId = ?", 161).exists());
        DBBooking booking = new Select().from(DBBooking.class).where("customerId = ?", 161).executeSingle();
        assertEquals(Integer.valueOf(135), booking.productServiceId);
        // uploaded: the server gives it an id and keeps it
        SignedInApp.idleUntil(() -> ((DBBooking) new Select().from(DBBooking.class).where("customerId = ?", 161).executeSingle()).id != null);
        SignedInApp.idleUntil(() -> weekView.getEvents().size() == 1);
        // the calendar draws it with the customer's name, its service and time (the location's appointment fields)
        String shown = draw(weekView, new ArrayList<>());
        assertTrue(shown, shown.contains("Alice Archer") && shown.contains("Haircut"));
    }
}
