// Stand-in for the WeekView library's calendar view (a fork of alamkanak's Android-Week-View with
// sections; no registry serves it): sections' columns against a time axis, events, schedules, taps.
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The booking calendar: a grid of columns (each shown day times each section, an employee or a
 * resource) against a vertical time axis from the first to the last shown hour, cut into time
 * slots. It draws the schedules (working time) as the light background of their section, the
 * holidays, the events through an {@link EventAdapter}'s views, and the now line. Taps, double
 * taps, section header taps and long-press drags of draggable events go to the listeners.
 */
public class WeekView extends View {

    public static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
    public static final SimpleDateFormat DEFAULT_24H_TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat DEFAULT_12H_TIME_FORMAT = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);

        void onEventDoubleClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewDoubleTapListener {
        void onEmptyViewDoubleTap(int sectionId, Calendar time);
    }

    public interface SectionHeaderClickListener {
        void onSectionHeaderClicked(int sectionId);
    }

    public interface EventDropListener {
        void onEventDrop(WeekViewEvent event, int newSectionId, Calendar newStartDate);
    }

    /** Where an event was drawn last, in view coordinates. */
    public static class EventRect {
        public final WeekViewEvent originalEvent;
        public RectF rectF;

        EventRect(WeekViewEvent originalEvent, RectF rectF) {
            this.originalEvent = originalEvent;
            this.rectF = rectF;
        }
    }

    /** Makes and fills the view an event is drawn with. */
    public abstract static class EventAdapter {
        private final Context mContext;
        private final int mLayoutId;

        public EventAdapter(Context context, int layoutId) {
            mContext = context;
            mLayoutId = layoutId;
        }

        public Context getContext() {
            return mContext;
        }

        public View createView() {
            return LayoutInflater.from(mContext).inflate(mLayoutId, null, false);
        }

        public abstract void bindView(View view, WeekViewEvent event);

        /** Measures and lays out a detached view to the size of the rect, so it can draw itself. */
        public void resizeView(View view, RectF rect) {
            int width = Math.max(0, (int) rect.width());
            int height = Math.max(0, (int) rect.height());
            if (view.getWidth() == width && view.getHeight() == height && !view.isLayoutRequested()) return;
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
    }

    private final Paint mLinePaint = new Paint();
    private final Paint mSlotDividerPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHeaderPaint = new Paint();
    private final Paint mFillPaint = new Paint();
    private final Paint mNowLinePaint = new Paint();

    private final float mTimeColumnWidth;
    private final float mHeaderHeight;
    private float mColumnWidth;
    private int mTimeSlotHeight;
    private int mTimeSlotInterval = 30;
    private int mTimeSlotDividers = 1;
    private float mStartHour = 0;
    private float mEndHour = 24;
    private int mNumberOfVisibleDays = 1;
    private int mDialogOverlayWidth;
    private boolean mShowNowLine;

    private Calendar mMinDate;
    private Calendar mMaxDate;
    private boolean[] mHolidayFlags;

    private List<SectionObject> mSections = new ArrayList<>();
    private List<WeekViewEvent> mEvents = new ArrayList<>();
    private List<WeekViewEvent> mSchedules = new ArrayList<>();
    private final List<EventRect> mEventRects = new ArrayList<>();
    private final Map<Long, View> mEventViews = new HashMap<>();

    private EventAdapter mEventAdapter;
    private DateTimeInterpreter mDateTimeInterpreter;
    private EventClickListener mEventClickListener;
    private EmptyViewDoubleTapListener mEmptyViewDoubleTapListener;
    private SectionHeaderClickListener mSectionHeaderClickListener;
    private EventDropListener mEventDropListener;

    private final PointF mOrigin = new PointF();
    private final OverScroller mScroller;
    private final GestureDetector mGestureDetector;

    private EventRect mDraggedEvent;
    private final PointF mDragOffset = new PointF();

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTimeColumnWidth = dp(64);
        mHeaderHeight = dp(48);
        mColumnWidth = dp(160);
        mTimeSlotHeight = (int) dp(48);
        mLinePaint.setColor(Color.rgb(200, 200, 200));
        mSlotDividerPaint.setColor(Color.rgb(230, 230, 230));
        mTextPaint.setColor(Color.rgb(33, 33, 33));
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mHeaderPaint.setColor(Color.rgb(245, 245, 245));
        mNowLinePaint.setColor(Color.RED);
        mNowLinePaint.setStrokeWidth(dp(2));
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, mGestureListener);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // region Settings

    public void setTimeSlotHeight(int height) { mTimeSlotHeight = height; invalidate(); }

    public void setColumnWidth(int width) { mColumnWidth = width; invalidate(); }

    public void setTimeSlotSeparatorColor(int color) { mLinePaint.setColor(color); invalidate(); }

    public void setNowLineThickness(int thickness) { mNowLinePaint.setStrokeWidth(thickness); invalidate(); }

    public void setShowNowLine(boolean show) { mShowNowLine = show; invalidate(); }

    public void setHolidayFlags(boolean[] flags) { mHolidayFlags = flags; invalidate(); }

    public void setDialogOverlayWidth(int width) { mDialogOverlayWidth = width; invalidate(); }

    /** Minutes per slot; a non-positive interval falls back to 30. */
    public void setTimeSlotInterval(int minutes) { mTimeSlotInterval = minutes > 0 ? minutes : 30; invalidate(); }

    /** Lines drawn inside each slot, dividing it into equal parts. */
    public void setTimeSlotDividers(int dividers) { mTimeSlotDividers = Math.max(1, dividers); invalidate(); }

    public void setHoursToShow(float startHour, float endHour) {
        mStartHour = Math.max(0, startHour);
        mEndHour = Math.min(24, Math.max(mStartHour + 1, endHour));
        clampOrigin();
        invalidate();
    }

    public float getStartHour() { return mStartHour; }

    public void setNumberOfVisibleDays(int days) { mNumberOfVisibleDays = Math.max(1, days); invalidate(); }

    public int getNumberOfVisibleDays() { return mNumberOfVisibleDays; }

    public Calendar getMinDate() { return mMinDate; }

    public void setMinDate(Calendar date) { mMinDate = date; invalidate(); }

    public Calendar getMaxDate() { return mMaxDate; }

    public void setMaxDate(Calendar date) { mMaxDate = date; invalidate(); }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) { mDateTimeInterpreter = interpreter; }

    public void setEventAdapter(EventAdapter adapter) {
        mEventAdapter = adapter;
        invalidateEventViews();
        invalidate();
    }

    public void setOnEventClickListener(EventClickListener listener) { mEventClickListener = listener; }

    public void setEmptyViewDoubleTapListener(EmptyViewDoubleTapListener listener) { mEmptyViewDoubleTapListener = listener; }

    public void setSectionHeaderClickListener(SectionHeaderClickListener listener) { mSectionHeaderClickListener = listener; }

    public void setEventDropListener(EventDropListener listener) { mEventDropListener = listener; }

    // endregion

    // region Data

    public void setSections(List<SectionObject> sections) {
        mSections = sections == null ? new ArrayList<>() : new ArrayList<>(sections);
        clampOrigin();
        invalidate();
    }

    public List<SectionObject> getSections() { return mSections; }

    public SectionObject getSectionById(int id) {
        for (SectionObject section : mSections) {
            if (section.getId() == id) return section;
        }
        return null;
    }

    /** A copy: callers change it and hand it back through {@link #setEvents}. */
    public List<WeekViewEvent> getEvents() { return new ArrayList<>(mEvents); }

    public void setEvents(List<? extends WeekViewEvent> events) {
        mEvents = events == null ? new ArrayList<>() : new ArrayList<>(events);
        invalidateEventViews();
        invalidate();
    }

    public List<WeekViewEvent> getScheduleEvents() { return new ArrayList<>(mSchedules); }

    public void setSchedules(List<? extends WeekViewEvent> schedules) {
        mSchedules = schedules == null ? new ArrayList<>() : new ArrayList<>(schedules);
        invalidate();
    }

    public WeekViewEvent getEventById(long id) {
        for (WeekViewEvent event : mEvents) {
            if (event.getId() == id) return event;
        }
        return null;
    }

    public List<EventRect> getEventRects() { return mEventRects; }

    /** Drops every bound event view, so the next draw binds them again. */
    public void invalidateEventViews() { mEventViews.clear(); }

    public void invalidateEventView(WeekViewEvent event) { mEventViews.remove(event.getId()); }

    // endregion

    // region Geometry

    private int sectionCount() { return Math.max(1, mSections.size()); }

    private int columnCount() { return mNumberOfVisibleDays * sectionCount(); }

    private float hourHeight() { return mTimeSlotHeight * 60f / mTimeSlotInterval; }

    private float contentHeight() { return (mEndHour - mStartHour) * hourHeight(); }

    private Calendar dayStart(int dayIndex) {
        Calendar day = (Calendar) (mMinDate != null ? mMinDate.clone() : Calendar.getInstance());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_YEAR, dayIndex);
        return day;
    }

    /** Column of a day and section: days are outer, sections inner; -1 when not shown. */
    private int columnOf(Calendar time, long sectionId) {
        if (time == null) return -1;
        int dayIndex = (int) Math.floor((time.getTimeInMillis() - dayStart(0).getTimeInMillis()) / 86400000d);
        if (dayIndex < 0 || dayIndex >= mNumberOfVisibleDays) return -1;
        int sectionIndex = 0;
        if (!mSections.isEmpty()) {
            sectionIndex = -1;
            for (int i = 0; i < mSections.size(); i++) {
                if (mSections.get(i).getId() == sectionId) sectionIndex = i;
            }
            if (sectionIndex < 0) return -1;
        }
        return dayIndex * sectionCount() + sectionIndex;
    }

    private float columnLeft(int column) { return mTimeColumnWidth + mOrigin.x + column * mColumnWidth; }

    private float timeY(Calendar time) {
        float hours = time.get(Calendar.HOUR_OF_DAY) + time.get(Calendar.MINUTE) / 60f;
        return mHeaderHeight + mOrigin.y + (hours - mStartHour) * hourHeight();
    }

    private void clampOrigin() {
        float visibleWidth = getWidth() - mTimeColumnWidth - mDialogOverlayWidth;
        float minX = Math.min(0, visibleWidth - columnCount() * mColumnWidth);
        float minY = Math.min(0, getHeight() - mHeaderHeight - contentHeight());
        mOrigin.x = Math.max(minX, Math.min(0, mOrigin.x));
        mOrigin.y = Math.max(minY, Math.min(0, mOrigin.y));
    }

    /** Keeps the scroller at the origin, so getScroller().getCurrX/Y tell the scroll position. */
    private void syncScroller() {
        mScroller.startScroll((int) mOrigin.x, (int) mOrigin.y, 0, 0, 0);
        mScroller.abortAnimation();
    }

    // endregion

    // region Scrolling

    public OverScroller getScroller() { return mScroller; }

    public void stopScrolling() {
        mScroller.forceFinished(true);
        syncScroller();
    }

    public void goToHour(double hour) {
        mOrigin.y = (float) (-hour * hourHeight());
        clampOrigin();
        syncScroller();
        invalidate();
    }

    public void goToCurrentTime() {
        Calendar now = Calendar.getInstance();
        goToHour(Math.max(0, now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f - mStartHour - 1));
    }

    /** Scrolls horizontally so the section's first column is the first one shown. */
    public void scrollToSection(int sectionId) {
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.get(i).getId() == sectionId) {
                mOrigin.x = -i * mColumnWidth;
                clampOrigin();
                syncScroller();
                invalidate();
                return;
            }
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            mOrigin.x = mScroller.getCurrX();
            mOrigin.y = mScroller.getCurrY();
            clampOrigin();
            postInvalidateOnAnimation();
        }
    }

    // endregion

    // region Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        clampOrigin();
        int columns = columnCount();
        float hourHeight = hourHeight();
        float gridTop = mHeaderHeight;

        canvas.save();
        canvas.clipRect(mTimeColumnWidth, gridTop, getWidth(), getHeight());
        // Columns: off-schedule time is grey, schedules light, holidays tinted
        for (int column = 0; column < columns; column++) {
            float left = columnLeft(column);
            if (left + mColumnWidth < mTimeColumnWidth || left > getWidth()) continue;
            int dayIndex = column / sectionCount();
            boolean holiday = mHolidayFlags != null && dayIndex < mHolidayFlags.length && mHolidayFlags[dayIndex];
            mFillPaint.setColor(holiday ? Color.rgb(255, 228, 225) : Color.rgb(238, 238, 238));
            canvas.drawRect(left, gridTop, left + mColumnWidth, getHeight(), mFillPaint);
        }
        mFillPaint.setColor(Color.WHITE);
        for (WeekViewEvent schedule : mSchedules) {
            RectF rect = eventRectOf(schedule, 0, 1);
            if (rect != null) canvas.drawRect(rect, mFillPaint);
        }
        // Time slot lines and their dividers
        float slotHeight = mTimeSlotHeight;
        int slots = (int) Math.ceil(contentHeight() / slotHeight);
        for (int slot = 0; slot <= slots; slot++) {
            float y = gridTop + mOrigin.y + slot * slotHeight;
            canvas.drawLine(mTimeColumnWidth, y, getWidth(), y, mLinePaint);
            for (int d = 1; d < mTimeSlotDividers; d++) {
                float dy = y + slotHeight * d / mTimeSlotDividers;
                canvas.drawLine(mTimeColumnWidth, dy, getWidth(), dy, mSlotDividerPaint);
            }
        }
        for (int column = 0; column <= columns; column++) {
            float x = columnLeft(column);
            canvas.drawLine(x, gridTop, x, getHeight(), mLinePaint);
        }
        drawEvents(canvas);
        if (mShowNowLine) {
            Calendar now = Calendar.getInstance();
            float y = timeY(now);
            for (int column = 0; column < columns; column++) {
                int sectionIndex = column % sectionCount();
                long sectionId = mSections.isEmpty() ? 0 : mSections.get(sectionIndex).getId();
                if (columnOf(now, sectionId) == column) {
                    canvas.drawLine(columnLeft(column), y, columnLeft(column) + mColumnWidth, y, mNowLinePaint);
                }
            }
        }
        canvas.restore();

        // Time column
        canvas.drawRect(0, gridTop, mTimeColumnWidth, getHeight(), mHeaderPaint);
        for (int hour = (int) Math.ceil(mStartHour); hour < mEndHour; hour++) {
            float y = gridTop + mOrigin.y + (hour - mStartHour) * hourHeight;
            if (y < gridTop - 1) continue;
            String text = mDateTimeInterpreter != null ? mDateTimeInterpreter.interpretTime(hour, 0)
                    : String.format(Locale.getDefault(), "%02d:00", hour);
            canvas.drawText(text == null ? "" : text, dp(4), y + mTextPaint.getTextSize(), mTextPaint);
        }

        // Header: date and section title of each column
        canvas.drawRect(0, 0, getWidth(), mHeaderHeight, mHeaderPaint);
        canvas.save();
        canvas.clipRect(mTimeColumnWidth, 0, getWidth(), mHeaderHeight);
        for (int column = 0; column < columns; column++) {
            float left = columnLeft(column);
            if (left + mColumnWidth < mTimeColumnWidth || left > getWidth()) continue;
            Calendar day = dayStart(column / sectionCount());
            String date = mDateTimeInterpreter != null ? mDateTimeInterpreter.interpretDate(day) : DEFAULT_DATE_FORMAT.format(day.getTime());
            canvas.drawText(date == null ? "" : date, left + dp(4), mTextPaint.getTextSize() + dp(4), mTextPaint);
            if (!mSections.isEmpty()) {
                SectionObject section = mSections.get(column % sectionCount());
                section.setStartX(left);
                String title = section.getTitle() == null ? "" : section.getTitle();
                canvas.drawText(title, left + dp(4), mHeaderHeight - dp(8), mTextPaint);
            }
        }
        canvas.restore();
        canvas.drawLine(0, mHeaderHeight, getWidth(), mHeaderHeight, mLinePaint);
    }

    /** The rect of an event in view coordinates, in lane {@code lane} of {@code lanes}. */
    private RectF eventRectOf(WeekViewEvent event, int lane, int lanes) {
        if (event.getStartTime() == null || event.getEndTime() == null) return null;
        int column = columnOf(event.getStartTime(), event.getSectionId());
        if (column < 0) return null;
        float top = timeY(event.getStartTime());
        float bottom = timeY(event.getEndTime());
        if (!isSameDay(event.getStartTime(), event.getEndTime())) {
            bottom = mHeaderHeight + mOrigin.y + contentHeight();
        }
        float laneWidth = mColumnWidth / lanes;
        float left = columnLeft(column) + lane * laneWidth;
        return new RectF(left + 1, top + 1, left + laneWidth - 1, Math.max(top + 2, bottom - 1));
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** Events sharing a column and overlapping in time split the column into lanes. */
    private void drawEvents(Canvas canvas) {
        mEventRects.clear();
        List<WeekViewEvent> sorted = new ArrayList<>();
        for (WeekViewEvent event : mEvents) {
            if (event.getStartTime() != null && event.getEndTime() != null) sorted.add(event);
        }
        Collections.sort(sorted, (a, b) -> Long.compare(a.getStartTime().getTimeInMillis(), b.getStartTime().getTimeInMillis()));
        int[] lanes = new int[sorted.size()];
        int[] laneCounts = new int[sorted.size()];
        for (int i = 0; i < sorted.size(); i++) {
            WeekViewEvent event = sorted.get(i);
            List<Integer> taken = new ArrayList<>();
            for (int j = 0; j < i; j++) {
                if (overlap(sorted.get(j), event)) taken.add(lanes[j]);
            }
            int lane = 0;
            while (taken.contains(lane)) lane++;
            lanes[i] = lane;
        }
        for (int i = 0; i < sorted.size(); i++) {
            int count = lanes[i] + 1;
            for (int j = 0; j < sorted.size(); j++) {
                if (j != i && overlap(sorted.get(j), sorted.get(i))) count = Math.max(count, lanes[j] + 1);
            }
            laneCounts[i] = count;
        }
        for (int i = 0; i < sorted.size(); i++) {
            WeekViewEvent event = sorted.get(i);
            if (mDraggedEvent != null && mDraggedEvent.originalEvent == event) continue;
            RectF rect = eventRectOf(event, lanes[i], laneCounts[i]);
            if (rect == null) continue;
            mEventRects.add(new EventRect(event, rect));
            drawEvent(canvas, event, rect);
        }
        if (mDraggedEvent != null) {
            mEventRects.add(mDraggedEvent);
            drawEvent(canvas, mDraggedEvent.originalEvent, mDraggedEvent.rectF);
        }
    }

    private static boolean overlap(WeekViewEvent a, WeekViewEvent b) {
        return a.getSectionId() == b.getSectionId()
                && a.getStartTime().getTimeInMillis() < b.getEndTime().getTimeInMillis()
                && b.getStartTime().getTimeInMillis() < a.getEndTime().getTimeInMillis();
    }

    private void drawEvent(Canvas canvas, WeekViewEvent event, RectF rect) {
        if (rect.bottom < mHeaderHeight || rect.top > getHeight() || rect.right < mTimeColumnWidth || rect.left > getWidth()) return;
        if (mEventAdapter != null) {
            View view = mEventViews.get(event.getId());
            if (view == null) {
                view = mEventAdapter.createView();
                mEventAdapter.bindView(view, event);
                mEventViews.put(event.getId(), view);
            }
            mEventAdapter.resizeView(view, rect);
            canvas.save();
            canvas.translate(rect.left, rect.top);
            view.draw(canvas);
            canvas.restore();
            return;
        }
        mFillPaint.setColor(event.getBodyColor());
        canvas.drawRect(rect, mFillPaint);
        if (event.getName() != null) {
            canvas.drawText(event.getName(), rect.left + dp(4), rect.top + mTextPaint.getTextSize() + dp(2), mTextPaint);
        }
    }

    // endregion

    // region Touch

    private EventRect eventRectAt(float x, float y) {
        for (int i = mEventRects.size() - 1; i >= 0; i--) {
            EventRect eventRect = mEventRects.get(i);
            if (eventRect.rectF.contains(x, y)) return eventRect;
        }
        return null;
    }

    /** The column under x, or -1 outside the grid. */
    private int columnAt(float x) {
        if (x < mTimeColumnWidth) return -1;
        int column = (int) Math.floor((x - mTimeColumnWidth - mOrigin.x) / mColumnWidth);
        return column >= 0 && column < columnCount() ? column : -1;
    }

    private int sectionIdOfColumn(int column) {
        return mSections.isEmpty() ? 0 : mSections.get(column % sectionCount()).getId();
    }

    /** The time at y in the column's day, rounded down to the time slot. */
    private Calendar timeAt(int column, float y) {
        float minutes = (y - mHeaderHeight - mOrigin.y) / hourHeight() * 60f + mStartHour * 60f;
        int slotMinutes = (int) (Math.floor(minutes / mTimeSlotInterval) * mTimeSlotInterval);
        slotMinutes = Math.max(0, Math.min(24 * 60 - mTimeSlotInterval, slotMinutes));
        Calendar time = dayStart(column / sectionCount());
        time.add(Calendar.MINUTE, slotMinutes);
        return time;
    }

    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mDraggedEvent != null) return true;
            mOrigin.x -= distanceX;
            mOrigin.y -= distanceY;
            clampOrigin();
            syncScroller();
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mDraggedEvent != null) return true;
            float visibleWidth = getWidth() - mTimeColumnWidth - mDialogOverlayWidth;
            int minX = (int) Math.min(0, visibleWidth - columnCount() * mColumnWidth);
            int minY = (int) Math.min(0, getHeight() - mHeaderHeight - contentHeight());
            mScroller.fling((int) mOrigin.x, (int) mOrigin.y, (int) velocityX, (int) velocityY, minX, 0, minY, 0);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (e.getY() < mHeaderHeight) {
                int column = columnAt(e.getX());
                if (column >= 0 && mSectionHeaderClickListener != null && !mSections.isEmpty()) {
                    mSectionHeaderClickListener.onSectionHeaderClicked(sectionIdOfColumn(column));
                }
                return true;
            }
            EventRect eventRect = eventRectAt(e.getX(), e.getY());
            if (eventRect != null && mEventClickListener != null) {
                mEventClickListener.onEventClick(eventRect.originalEvent, eventRect.rectF);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (e.getY() < mHeaderHeight) return false;
            EventRect eventRect = eventRectAt(e.getX(), e.getY());
            if (eventRect != null) {
                if (mEventClickListener != null) {
                    mEventClickListener.onEventDoubleClick(eventRect.originalEvent, eventRect.rectF);
                }
                return true;
            }
            int column = columnAt(e.getX());
            if (column >= 0 && mEmptyViewDoubleTapListener != null) {
                mEmptyViewDoubleTapListener.onEmptyViewDoubleTap(sectionIdOfColumn(column), timeAt(column, e.getY()));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            EventRect eventRect = eventRectAt(e.getX(), e.getY());
            if (eventRect == null || mEventDropListener == null || !eventRect.originalEvent.isDraggable()) return;
            mDraggedEvent = new EventRect(eventRect.originalEvent, new RectF(eventRect.rectF));
            mDragOffset.set(e.getX() - eventRect.rectF.left, e.getY() - eventRect.rectF.top);
            invalidate();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDraggedEvent != null) {
            RectF rect = mDraggedEvent.rectF;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    rect.offsetTo(event.getX() - mDragOffset.x, event.getY() - mDragOffset.y);
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    dropDraggedEvent(rect.left + 1, rect.top + 1);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    mDraggedEvent = null;
                    invalidate();
                    return true;
            }
        }
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** Drops the dragged event at the slot under its top-left corner; outside the grid it goes back. */
    void dropDraggedEvent(float x, float y) {
        WeekViewEvent event = mDraggedEvent.originalEvent;
        mDraggedEvent = null;
        int column = columnAt(x);
        if (column >= 0 && y >= mHeaderHeight && mEventDropListener != null) {
            mEventDropListener.onEventDrop(event, sectionIdOfColumn(column), timeAt(column, y));
        }
        invalidate();
    }

    // endregion
}
