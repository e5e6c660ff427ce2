/*
 * Draws a horizontally scrolling booking timeline: hours run left to right at a fixed pixel width
 * per hour from startDate, and each section takes one or more rows stacked top to bottom beside a
 * fixed label column. showEvents merges events into a set and computes a content-space rectangle
 * for each, stacking overlapping events within a section into extra rows and recording each
 * section's row count in sectionsSize. onDraw shifts those rectangles by the gesture handler's
 * origin, draws the visible ones with views from an adapter and a small view pool, then paints the
 * time header and section column over them. During drawing, the view asks eventsLoader for one
 * week either side of the first visible day whenever the visible time range leaves the last
 * requested range. Taps are hit-tested against the rectangles from the last draw.
 */
package com.velmeren.UI.Modules.Booking.Boarding

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.AttributeSet
import android.util.LongSparseArray
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alamkanak.weekview.DateTimeInterpreter
import com.alamkanak.weekview.SectionObject
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEvent
import com.velmeren.R
import com.velmeren.UI.Modules.Booking.BookingCalendarFragment
import com.velmeren.isskit.Helpers.DateUtil
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.HashSet
import java.util.Stack
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/**
 * Horizontal scroll is unlimited, while vertical scroll runs from getYMinLimit up to 0, which
 * depends on the row counts from the last showEvents.
 */
class BoardingView(context: Context, attrs: AttributeSet) : View(context, attrs),
    GesturesHandler.ScrollLimitsProvider,
    GesturesHandler.SingleTapListener,
    GesturesHandler.DoubleTapListener {
    /**
     * The setter only redraws; event rectangles are not rebuilt, so showEvents must run again for
     * events to follow a new section order.
     */
    var sections: List<SectionObject> = arrayListOf()
        set(value) {
            field = value
            invalidate()
        }
    /**
     * All events loaded so far; showEvents only adds to this set and only invalidateData empties
     * it.
     */
    private val events: MutableSet<WeekViewEvent> = HashSet()
    private val linesThickness = dpToPx(1f)
    private val linesPaint: Paint = Paint().apply {
        color = resources.getColor(R.color.boarding_line)
        strokeWidth = linesThickness
    }
    private val timeHeaderBackgroundPaint = Paint().apply {
        color = resources.getColor(R.color.boarding_time_header_background)
    }
    private val resourcesBackgroundPaint = Paint().apply {
        color = resources.getColor(com.velmeren.isskit.R.color.ic_theme_background_color)
    }
    private val currentTimeTextColor = resources.getColor(com.velmeren.isskit.R.color.ic_theme_secondary_color)
    private val timeTextColor = resources.getColor(R.color.boarding_time_text)
    private val dateTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = timeTextColor
        textAlign = Paint.Align.CENTER
        textSize = spToPx(12)
        typeface = Typeface.DEFAULT_BOLD
    }
    private var timeTextWidth: Int = Rect().let {
        dateTextPaint.getTextBounds("00 PM", 0, "00 PM".length, it)
        it.width()
    }
    private val currentDatePaint = Paint(dateTextPaint).apply {
        color = currentTimeTextColor
    }
    private val sectionColumnWidth = dpToPx(100f)
    private val eventHeight = dpToPx(70f)
    private val minEventWidth = dpToPx(14f)
    private val hourWidth = dpToPx(60f)
    private val dateTextHeight = dpToPx(70f)
    /**
     * The date range last passed to eventsLoader; (null, null) means nothing has been requested,
     * so the next draw issues a request.
     */
    private var requestedDataDateBoundaries: Pair<Date?, Date?> = Pair(null, null)
    /**
     * currentOrigin is the scroll offset read throughout the view: x shifts the timeline and y
     * shifts the section rows.
     */
    private val gesturesHandler = GesturesHandler(context, this, hourWidth, this).apply {
        setSingleTapListener(this@BoardingView)
        setDoubleTapListener(this@BoardingView)
    }
    /**
     * One detached TextView is reused to paint every section label, so it is measured and laid out
     * by hand here to be drawable.
     */
    private val sectionTextView: TextView = TextView(context).apply {
        ellipsize = TextUtils.TruncateAt.END
        setBackgroundColor(resources.getColor(com.velmeren.isskit.R.color.ic_theme_background_color))
        gravity = Gravity.CENTER
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val eventRect = Rect(0, 0, sectionColumnWidth.toInt(), eventHeight.toInt())
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(eventRect.width(), View.MeasureSpec.EXACTLY)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(eventRect.height(), View.MeasureSpec.EXACTLY)
        measure(widthMeasureSpec, heightMeasureSpec)
        layout(0, 0, eventRect.width(), eventRect.height() - linesThickness.toInt())
    }
    /**
     * Time at timeline x = 0; the setter snaps to midnight, so 14:30 becomes 00:00 that day, and
     * resets the scroll. Cached event rectangles depend on this value, so showEvents must run
     * again for events to line up.
     */
    var startDate: Date = DateUtil.now()
        set(value) {
            field = DateUtil.beginningOfDay(value)
            gesturesHandler.resetOrigin()
            invalidate()
        }
    /**
     * Read once at construction; the highlighted day and hour use this moment.
     */
    private var currentTime = Calendar.getInstance()
    private val eventsAdapter = BookingCalendarFragment.ICEventAdapter(context, true, R.layout.view_booking_event)
    /**
     * Event id to the view currently bound to that event.
     */
    private val bindEventViews = LongSparseArray<View>()
    /**
     * Screen rectangles from the last drawEvents, used for tap hit testing.
     */
    private val visibleEventRects = LongSparseArray<RectF>()
    /**
     * Event id to its content-space rectangle, without the scroll offset.
     */
    private val eventRects = HashMap<Long, RectF>()
    /**
     * Unbound views that getEventView reuses before creating new ones.
     */
    private val eventViewsCache = Stack<View>()
    /**
     * Both formatters return an empty string when formatting throws.
     */
    private val dateTimeInterpreter: DateTimeInterpreter by lazy {
        object : DateTimeInterpreter {
            override fun interpretDate(date: Calendar): String? {
                return try {
                    val weekday = WeekView.DEFAULT_DATE_FORMAT.format(date.time)
                    weekday.uppercase(java.util.Locale.getDefault())
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
            }

            /**
             * Builds today's date at the given hour and minute and formats it in the device's 12-
             * or 24-hour style.
             */
            override fun interpretTime(hour: Int, minutes: Int): String? {
                val cal = Calendar.getInstance()
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minutes)
                return try {
                    val format = if (DateFormat.is24HourFormat(context))
                        WeekView.DEFAULT_24H_TIME_FORMAT
                    else
                        WeekView.DEFAULT_12H_TIME_FORMAT
                    format.format(cal.time)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
            }
        }
    }

    var eventClickListener: WeekView.EventClickListener? = null
    var emptyViewDoubleTapListener: EmptyViewDoubleTapListener? = null

    var eventsLoader: EventsLoader? = null

    fun findEvent(id: Long) = events.firstOrNull { it.id == id }


    /**
     * Recomputes every rectangle from scratch in two passes: the first assigns rows within each
     * section, the second replaces the temporary tops with positions that account for earlier
     * sections' row counts.
     */
    fun showEvents(newEvents: List<WeekViewEvent>) {
        eventRects.clear()
        sectionsSize.clear()
        val eventsPositionInSection = HashMap<Long, Int>()
        val sectionsEventsMap = HashMap<Long, ArrayList<WeekViewEvent>>()
        // New events join the earlier ones, so the layout below covers everything loaded so far.
        events.addAll(newEvents)

        // Overlapping events within a section are stacked into separate rows
        events.forEach { event ->
            val eventRect = calculateEventRect(event) ?: return@forEach
            // In the first pass, rows are placed by section index and each row stops before the
            // next one starts, so only events in the same section that overlap in time intersect.
            // The row index is the lowest row not taken by an earlier intersecting event: with
            // A 9–11 and B 10–12 already placed, C at 10:30 goes to row 2.
            val prevEventsInSection = eventRects.filter { RectF.intersects(it.value, eventRect) }
            val usedRows = prevEventsInSection.keys.mapNotNull { eventsPositionInSection[it] }.toSet()
            var row = 0
            while (row in usedRows) row++
            eventRects[event.id] = eventRect
            eventsPositionInSection[event.id] = row
            // Keeps the highest row count seen; rows 0, 1 and 2 in one section give a size of 3.
            sectionsSize[event.sectionId] = maxOf(sectionsSize[event.sectionId] ?: 0, row + 1)
            // Events whose section is missing from sections were already skipped, because
            // calculateEventRect returned null.
            sectionsEventsMap.getOrPut(event.sectionId) { ArrayList() }.add(event)
        }



        // Each section starts where the previous ones end: if section A needs 3 rows, section B
        // starts at dateTextHeight + 3 * eventHeight. A section with no events still takes one
        // row.
        var top = dateTextHeight

        sections.forEach { section ->
           sectionsEventsMap[section.id.toLong()]?.forEach() { event ->
               eventRects[event.id]?.let { rect ->
                   rect.top = top + (eventsPositionInSection[event.id] ?: 0) * eventHeight
                   // The new top has no line-thickness inset, unlike the first-pass rectangle.
                   rect.bottom = rect.top + eventHeight

               }
           }
            top += (sectionsSize[section.id.toLong()] ?: 1) * eventHeight
        }

        // All bound views go back to the pool so the next draw rebinds them with the current event
        // data.
        invalidateEventViews()
        invalidate()
    }

    /**
     * With events and the requested range cleared, nothing is drawn and the next draw requests a
     * fresh range.
     */
    fun invalidateData() {
        events.clear()
        requestedDataDateBoundaries = Pair(null, null)
        invalidate()
    }

    private fun spToPx(sp: Int): Float {
        return sp * resources.displayMetrics.scaledDensity
    }

    private fun dpToPx(dp: Float): Float {
        return dp * resources.displayMetrics.density
    }

    /**
     * Time at the left edge of the timeline area. With hourWidth at 60 px and origin.x at -120,
     * this is startDate plus 2 hours.
     */
    private fun getVisibleTimeStart(): Long {
        return getXTime(-gesturesHandler.currentOrigin.x)
    }

    /**
     * Time at the right edge, since the timeline area is narrower than the view by the section
     * column.
     */
    private fun getVisibleTimeEnd(): Long {
        return getXTime(width - gesturesHandler.currentOrigin.x - sectionColumnWidth)
    }

    private fun getFirstVisibleDay(): Date {
        val currentTimeStamp = getVisibleTimeStart()
        return DateUtil.beginningOfDay(Date(currentTimeStamp))
    }

    /**
     * Converts a timeline x to epoch millis linearly; negative x gives times before startDate.
     */
    private fun getXTime(x: Float): Long {
        val hoursPassed = x / hourWidth
        val shift: Long = (MILLIS_IN_HOUR * hoursPassed).toLong()
        return startDate.time + shift
    }

    /**
     * Compares day of year and year, so both calendars must use the same time zone for the result
     * to mean the same day.
     */
    private fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
        return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    }

    /**
     * Inverse of getXTime for durations: 90 minutes gives 1.5 * hourWidth.
     */
    private fun durationWidth(time: Long): Float {
        val hoursPassed = time / 3600_000.0f
        return hourWidth * hoursPassed
    }

    /**
     * Paint order sets what covers what: events cover the hour lines, and the fixed header and
     * section column then cover events scrolled under them.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Midnight of the first visible day, so lines and labels start on a day boundary.
        val timeDate = getFirstVisibleDay()
        drawHourLines(canvas, timeDate)
        drawEvents(canvas)
        drawTimeHeader(canvas, timeDate)
        drawSections(canvas)
    }


    /**
     * Starts at the pixel of that midnight, which may lie left of the section column; drawSections
     * paints over that part later. The width check runs only between blocks of 24 lines, so a
     * block may run past the right edge.
     */
    private fun drawHourLines(canvas: Canvas, startDateTime: Date) {
        var startPixel = sectionColumnWidth + durationWidth(startDateTime.time - startDate.time) +
                gesturesHandler.currentOrigin.x
        while (startPixel < width) {
            repeat(24) {
                canvas.drawLine(
                    startPixel,
                    dateTextHeight,
                    startPixel,
                    height.toFloat(),
                    linesPaint
                )
                startPixel += hourWidth
            }
        }

    }

    private fun drawTimeHeader(canvas: Canvas, startDateTime: Date) {
        // The y values 20, 30 and 55 in this method are raw pixels, not scaled by density.
        canvas.drawRect(sectionColumnWidth, 0f, width.toFloat(), dateTextHeight, timeHeaderBackgroundPaint)
        val dayCalendar = GregorianCalendar().apply {
            time = startDateTime
        }
        var startPixel = sectionColumnWidth + durationWidth(startDateTime.time - startDate.time) + gesturesHandler.currentOrigin.x

        canvas.drawLine(sectionColumnWidth, 30f, width.toFloat(), 30f, linesPaint)
        canvas.drawLine(sectionColumnWidth, dateTextHeight, width.toFloat(), dateTextHeight, linesPaint)

        while (startPixel < width) {
            // The day label is centred on the visible part of a 23-hour span. With hourWidth 60,
            // column 100, width 1000 and a day starting at -500: start is clamped to 100, end is
            // min(1000, 880) = 880, and the label sits at 490.
            val dayEndPixel = min(width.toFloat(), startPixel + DAY_HOURS_LAST * hourWidth)
            val dayStartPixel = max(sectionColumnWidth, startPixel)
            val halfDayLength = (dayEndPixel - dayStartPixel) / 2
            val dayPixel = dayStartPixel + halfDayLength
            val isCurrentDay = isSameDay(currentTime, dayCalendar)
            canvas.drawText(
                dateTimeInterpreter.interpretDate(dayCalendar),
                dayPixel,
                20f,
                if (isCurrentDay)
                    currentDatePaint
                else
                    dateTextPaint
            )
            dayCalendar.add(Calendar.DAY_OF_MONTH, 1)


            // Hour labels are centred on their hour lines. Breaking past the right edge also
            // leaves startPixel past the width, which ends the outer loop.
            var i = 0
            while (i < 24) {
                if (startPixel > width)
                    break
                // The current hour is highlighted only on the current day.
                val isCurrentHour = isCurrentDay && currentTime.get(Calendar.HOUR_OF_DAY) == i
                canvas.drawText(dateTimeInterpreter.interpretTime(i, 0), startPixel,
                    55f,
                    if (isCurrentHour)
                        currentDatePaint
                    else
                        dateTextPaint
                )
                startPixel += hourWidth
                i++

            }
        }

    }

    /**
     * Section id to its row count from the last showEvents; every reader treats a missing id as
     * one row.
     */
    val sectionsSize = HashMap<Long, Int>()

    /**
     * The column background is fixed, while the labels scroll vertically with origin.y.
     */
    private fun drawSections(canvas: Canvas) {
        canvas.drawRect(0f, 0f, sectionColumnWidth, height.toFloat(), resourcesBackgroundPaint)
        canvas.drawLine(sectionColumnWidth, 0f, sectionColumnWidth, height.toFloat(), linesPaint)

        val offset = gesturesHandler.currentOrigin.y
        val rect = RectF(0f, dateTextHeight + offset, sectionColumnWidth, 0f)

        sections.forEach { section ->
            rect.bottom = rect.top + (sectionsSize[section.id.toLong()] ?: 1) * eventHeight
            // eventHeight equals dateTextHeight here, so this skips sections that lie wholly under
            // the header strip or wholly below the view.
            if (rect.top < height && rect.bottom > eventHeight) {
                canvas.save()
                // The extra line thickness keeps the label below the separator above it.
                canvas.translate(0f, rect.top + linesThickness)
                eventsAdapter.resizeView(sectionTextView, rect)
                sectionTextView.text = section.title
                sectionTextView.draw(canvas)
                canvas.restore()
                // The separator spans the full width and is drawn after the events, so it shows
                // over them.
                canvas.drawLine(0f, rect.bottom, width.toFloat(), rect.bottom, linesPaint)
            }
            rect.top = rect.bottom
        }
    }

    private fun drawEvents(canvas: Canvas) {
        val debugPaint = Paint().apply {
            color = Color.RED
        }
        // Rebuilt each frame so that taps match exactly what was drawn.
        visibleEventRects.clear()
        events.forEach { event ->
            val eventRect = eventRects[event.id] ?: return@forEach

            val rect = calculateEventPosition(eventRect)
            if (rect != null && isInVisibleBounds(rect)) {
                visibleEventRects.put(event.id, rect)
                getEventView(event)?.let { view ->
                    eventsAdapter.resizeView(view, rect)
                    canvas.save()
                    canvas.translate(rect.left, rect.top)
                    view.draw(canvas)
                    canvas.restore()
                }
            } else {

                // Events that leave the screen give their view back to the pool, which keeps the
                // number of views near the number of visible events.
                visibleEventRects.remove(event.id)
                recycleEventView(event.id)
            }
        }
        val fromRequestedDate = requestedDataDateBoundaries.first
        val toRequestedDate = requestedDataDateBoundaries.second

        val visibleFrom = getVisibleTimeStart()
        val visibleTo = getVisibleTimeEnd()

        // Fires when nothing has been requested or the visible range runs past either end of the
        // last request. The new range is a week either side of the first visible midnight. The
        // boundaries are stored before the call, so later frames do not repeat the same request
        // while it is loading.
        if ((fromRequestedDate == null
                    || fromRequestedDate.time > visibleFrom)
            || (toRequestedDate == null
                    || toRequestedDate.time < visibleTo)) {
            val date = DateUtil.beginningOfDay(Date(visibleFrom))
            val loadFrom = DateUtil.addWeeksToDate(date, -1)
            val loadTo = DateUtil.addWeeksToDate(date, 1)
            requestedDataDateBoundaries = Pair(loadFrom, loadTo)
            eventsLoader?.requestedDataLoad(loadFrom!!, loadTo!!)
        }
    }

    /**
     * True only for a non-empty rectangle that overlaps the area right of the section column and
     * below the header.
     */
    private fun isInVisibleBounds(rect: RectF): Boolean {
        return rect.left < rect.right && rect.left < width && rect.top < height
                && rect.right > sectionColumnWidth && rect.bottom > dateTextHeight
    }

    /**
     * Returns null when the event's section is not in sections. The top here is only a provisional
     * row-0 position that showEvents replaces. Width is the duration but at least half an hour,
     * then at least minEventWidth, minus a line: a 10-minute event with hourWidth 60 gives 30 - 1
     * = 29. Both floors scale with density, so the half-hour floor is always the larger of the
     * two.
     */
    private fun calculateEventRect(event: WeekViewEvent): RectF? {
        val sectionIndex = sections.indexOfFirst { it.id == event.sectionId.toInt() }
        if (sectionIndex == -1) return null
        val top = dateTextHeight + sectionIndex * eventHeight + linesThickness
        val bottom = top + eventHeight - linesThickness
        val left = sectionColumnWidth + durationWidth(event.startTime.timeInMillis - startDate.time) + linesThickness
        val width = max(minEventWidth, durationWidth(event.endTime.timeInMillis - event.startTime.timeInMillis).coerceAtLeast(hourWidth / 2)) - linesThickness * 1
        val right = left + width
        return RectF(left, top, right, bottom)
    }

    /**
     * Shifts a content rectangle by the scroll origin; it always returns a rectangle.
     */
    private fun calculateEventPosition(eventRect: RectF): RectF? {
        val top = eventRect.top + gesturesHandler.currentOrigin.y
        val bottom = eventRect.height() + top
        val left = eventRect.left + gesturesHandler.currentOrigin.x
        val right = eventRect.width() + left

        return RectF(left, top, right, bottom)
    }

    /**
     * A view stays bound to one event until it is recycled, so an event is bound again only after
     * its view has been released.
     */
    private fun getEventView(event: WeekViewEvent): View? {
        var view = bindEventViews.get(event.id)
        if (view == null) {
            view = if (eventViewsCache.isEmpty()) {
                eventsAdapter.createView()
            } else {
                eventViewsCache.pop()
            }
            eventsAdapter.bindView(view, event)
            bindEventViews.put(event.id, view)
        }
        return view
    }

    /**
     * Does nothing if the event has no bound view.
     */
    fun recycleEventView(eventId: Long) {
        val view = bindEventViews.get(eventId) ?: return
        bindEventViews.remove(eventId)
        eventViewsCache.push(view)
    }

    fun invalidateEventViews() {
        for (index in 0 until bindEventViews.size()) {
            val eventId = bindEventViews.keyAt(index)
            eventViewsCache.push(bindEventViews.get(eventId))
        }
        bindEventViews.clear()
    }

    override fun getXMaxLimit() = Float.MAX_VALUE

    override fun getXMinLimit() = -Float.MAX_VALUE

    /**
     * Content height is the header plus all rows. If it fits, no scrolling is allowed; otherwise
     * origin.y may go down to minus the overflow, for example -200 for content 1000 high in a view
     * 800 high.
     */
    override fun getYMinLimit(): Float {
        val fullHeight =  dateTextHeight + sections.sumOf { sectionsSize[it.id.toLong()] ?: 1 } * eventHeight
        if(fullHeight < height) return 0f
        return -(fullHeight - height)
    }

    override fun getYMaxLimit() = 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return gesturesHandler.onTouchEvent(event)
    }

    /**
     * Forwarded so the handler can continue any scroll it is animating.
     */
    override fun computeScroll() {
        super.computeScroll()
        gesturesHandler.computeScroll()
    }

    /**
     * Hit-tests against the rectangles from the last draw and reports the first match; returns
     * false when no event is hit.
     */
    override fun onSingleTap(x: Float, y: Float): Boolean {
        events.forEach { event ->
            val rect = visibleEventRects.get(event.id)
            if (rect != null && rect.contains(x, y)) {
                eventClickListener?.onEventClick(event, rect)
                return true
            }
        }
        return false
    }

    /**
     * A double tap on an event is handled as an event click. Otherwise the tap is mapped to a
     * section and an hour and reported as a tap on empty space.
     */
    override fun onDoubleTap(x: Float, y: Float): Boolean {
        if (onSingleTap(x, y)) return true
        val contentY = y - dateTextHeight - gesturesHandler.currentOrigin.y
        var sectionBottom = 0f
        // A negative contentY means the tap fell in the header. indexOfFirst returns -1 for taps
        // below the last section, and both cases are rejected below.
        val currentSectionIndex = if (contentY < 0) -1 else sections.indexOfFirst { section ->
            sectionBottom += (sectionsSize[section.id.toLong()] ?: 1) * eventHeight
            contentY < sectionBottom
        }

        if (currentSectionIndex < 0 || currentSectionIndex >= sections.size) return false

        val sectionId = sections[currentSectionIndex].id
        // Converts a screen x to a timeline x in the same way getVisibleTimeStart does.
        val time = getXTime(x - gesturesHandler.currentOrigin.x - sectionColumnWidth)
        // Rounds the epoch millisecond value to the nearest multiple of an hour, so a point 40
        // minutes past a boundary moves to the next boundary.
        val roundTime = Math.round(time.toDouble() / MILLIS_IN_HOUR).toLong() * MILLIS_IN_HOUR

        val calendar = Calendar.getInstance()
        calendar.time = Date(roundTime)

        emptyViewDoubleTapListener?.onEmptyViewDoubleTap(sectionId, calendar)
        return true
    }

    companion object {
        /**
         * Span in hours used to centre each day label.
         */
        private const val DAY_HOURS_LAST = 23
        private const val MILLIS_IN_HOUR = 60 * 60 * 1000
    }

    interface EmptyViewDoubleTapListener {
        fun onEmptyViewDoubleTap(sectionId: Int, date: Calendar)
    }

    /**
     * Receives the range to fetch; loaded events reach the view only through showEvents.
     */
    interface EventsLoader {
        fun requestedDataLoad(from: Date, to: Date)
    }
}
