package com.alamkanak.weekview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The booking calendar: events land in their section's column at their time, overlapping events
 * share a column, taps reach the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class WeekViewTest {
    private WeekView mWeekView;
    private WeekViewEvent mFirst, mOverlapping, mOtherSection;

    private static Calendar today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static WeekViewEvent event(long id, long section, int startHour, int startMinute, int endHour) {
        WeekViewEvent e = new WeekViewEvent("booking " + id);
        e.setId(id);
        e.setSectionId(section);
        e.setStartTime(today(startHour, startMinute));
        e.setEndTime(today(endHour, startMinute));
        return e;
    }

    @Before
    public void setUp() {
        mWeekView = new WeekView(RuntimeEnvironment.getApplication());
        mWeekView.setMinDate(today(0, 0));
        mWeekView.setNumberOfVisibleDays(1);
        mWeekView.setHoursToShow(8, 18);
        mWeekView.setSections(Arrays.asList(new SectionObject(1, "Ann"), new SectionObject(2, "Bob")));
        mFirst = event(10, 1, 9, 0, 10);
        mOverlapping = event(11, 1, 9, 30, 10);
        mOtherSection = event(12, 2, 9, 0, 10);
        mWeekView.setEvents(Arrays.asList(mFirst, mOverlapping, mOtherSection));
        mWeekView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        mWeekView.layout(0, 0, 1000, 2000);
        mWeekView.draw(new Canvas(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888)));
    }

    private RectF rectOf(WeekViewEvent event) {
        for (WeekView.EventRect r : mWeekView.getEventRects()) {
            if (r.originalEvent == event) return r.rectF;
        }
        return null;
    }

    @Test
    public void drawsEventsInTheirSectionColumnAndTime() {
        RectF first = rectOf(mFirst), overlapping = rectOf(mOverlapping), other = rectOf(mOtherSection);
        assertEquals(3, mWeekView.getEventRects().size());
        // overlapping events of one section share its column side by side
        assertTrue(first.right <= overlapping.left + 1);
        assertTrue(overlapping.top > first.top);
        // the other section's event is in the next column, at the same time as the first
        assertTrue(other.left >= overlapping.right);
        assertEquals(first.top, other.top, 0.5f);
        assertSame(mOtherSection, mWeekView.getEventById(12));
        assertEquals("Bob", mWeekView.getSectionById(2).getTitle());
    }

    @Test
    public void tapAndDoubleTapReachTheListeners() {
        List<Object> calls = new ArrayList<>();
        mWeekView.setOnEventClickListener(new WeekView.EventClickListener() {
            @Override public void onEventClick(WeekViewEvent event, RectF rect) { calls.add(event); }
            @Override public void onEventDoubleClick(WeekViewEvent event, RectF rect) { calls.add("double"); }
        });
        mWeekView.setEmptyViewDoubleTapListener((sectionId, time) -> calls.add(sectionId + "@" + time.get(Calendar.HOUR_OF_DAY)));

        RectF other = rectOf(mOtherSection);
        tap(other.centerX(), other.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList((Object) mOtherSection), calls);

        // a double tap on empty space of Bob's column two hours below the event gives 11 o'clock
        calls.clear();
        float y = other.top + 2 * (other.bottom - other.top) + 5;
        tap(other.centerX(), y);
        tap(other.centerX(), y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2@11", calls.get(0));
    }

    @Test
    public void onlyDraggableEventsAreDroppedOnTheSlotUnderThem() {
        List<String> drops = new ArrayList<>();
        mWeekView.setEventDropListener((event, sectionId, start) ->
                drops.add(event.getId() + "->" + sectionId + "@" + start.get(Calendar.HOUR_OF_DAY) + ":" + start.get(Calendar.MINUTE)));
        RectF first = rectOf(mFirst), other = rectOf(mOtherSection);
        float hour = other.bottom - other.top + 2; // event rects are inset by 1 px

        // not draggable: a long press starts no drag
        drag(first.left + 5, first.top + 5, other.left + 5, other.top + 2 * hour + 5);
        assertTrue(drops.isEmpty());

        // draggable: dropped in Bob's column two hours later, snapped to the 30-minute slot
        mFirst.setDraggable(true);
        drag(first.left + 5, first.top + 5, other.left + 5, other.top + 2 * hour + 5);
        assertEquals(Arrays.asList("10->2@11:0"), drops);
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        mWeekView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        long t2 = SystemClock.uptimeMillis();
        mWeekView.onTouchEvent(MotionEvent.obtain(t, t2, MotionEvent.ACTION_MOVE, toX, toY, 0));
        mWeekView.onTouchEvent(MotionEvent.obtain(t, t2 + 10, MotionEvent.ACTION_UP, toX, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        mWeekView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mWeekView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
