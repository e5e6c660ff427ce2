// Stand-in for the WeekView library's event (a fork of alamkanak's Android-Week-View with sections;
// no registry serves it): one block of the calendar.
package com.alamkanak.weekview;

import java.util.Calendar;

/**
 * One block drawn by {@link WeekView}: an appointment or a schedule interval, placed in the
 * section (employee or resource) of its section id between its start and end times.
 */
public class WeekViewEvent {
    private long mId;
    private long mSectionId;
    private String mName;
    private Calendar mStartTime;
    private Calendar mEndTime;
    private int mBodyColor;
    private int mBorderColor;
    private int mLeftTabColor;
    private int mFrameColor;
    private int mBookingStatusId;
    private int mUnreadMessagesCount;
    private boolean mCustomerHasExpiredAlert;
    private boolean mShowBoardingIcon;
    private boolean mDraggable;
    private Object mData;

    public WeekViewEvent(Object data) {
        mData = data;
    }

    public long getId() { return mId; }
    public void setId(long id) { mId = id; }

    public long getSectionId() { return mSectionId; }
    public void setSectionId(long sectionId) { mSectionId = sectionId; }

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    public Calendar getStartTime() { return mStartTime; }
    public void setStartTime(Calendar startTime) { mStartTime = startTime; }

    public Calendar getEndTime() { return mEndTime; }
    public void setEndTime(Calendar endTime) { mEndTime = endTime; }

    public int getBodyColor() { return mBodyColor; }
    public void setBodyColor(int color) { mBodyColor = color; }

    public int getBorderColor() { return mBorderColor; }
    public void setBorderColor(int color) { mBorderColor = color; }

    public int getLeftTabColor() { return mLeftTabColor; }
    public void setLeftTabColor(int color) { mLeftTabColor = color; }

    public void setFrameColor(int color) { mFrameColor = color; }

    public void setBookingStatusId(int statusId) { mBookingStatusId = statusId; }

    public int getUnreadMessagesCount() { return mUnreadMessagesCount; }
    public void setUnreadMessagesCount(int count) { mUnreadMessagesCount = count; }

    public boolean isCustomerHasExpiredAlert() { return mCustomerHasExpiredAlert; }
    public void setCustomerHasExpiredAlert(boolean value) { mCustomerHasExpiredAlert = value; }

    public boolean showBoardingIcon() { return mShowBoardingIcon; }
    public void setShowBoardingIcon(boolean value) { mShowBoardingIcon = value; }

    /** Only draggable events can be moved by a long press and dropped elsewhere. */
    public boolean isDraggable() { return mDraggable; }
    public void setDraggable(boolean draggable) { mDraggable = draggable; }

    public Object getData() { return mData; }
    public void setData(Object data) { mData = data; }
}
