package com.alamkanak.weekview;

import android.graphics.Bitmap;

import java.util.Objects;

/*
    A section of the view, identified by its id and shown with a title
    and an optional bitmap
 */
public class SectionObject {

    /**
     * Identifies each section; used for equality
     */
    private Integer mCode;

    // Section object display title
    private String mTitle;

    // Section object display Bitmap
    private Bitmap mBitmap;

    /**
     * Track each section's coordinate start horizontally in pixels
     */
    private float mStartX;

    /**
     * Limit per period of the section; may be {{@code null}}
     */
    private Integer mLimitPerPeriod;

    /**
     * Availability of the section
     */
    private boolean mIsAvailable;


    /**
     * No bitmap, no period limit, and the section starts out available.
     */
    public SectionObject(Integer pCode, String pTitle) {
        this(pCode, pTitle, null, null, true);
    }


    public SectionObject(Integer pCode, String pTitle, Integer pLimitPerPeriod, boolean pIsAvailable) {
        this(pCode, pTitle, null, pLimitPerPeriod, pIsAvailable);
    }


    public SectionObject(Integer pCode, String pTitle, Bitmap pBitmap, Integer pLimitPerPeriod, boolean pIsAvailable) {
        mCode = pCode;
        mTitle = pTitle;
        mBitmap = pBitmap;
        mLimitPerPeriod = pLimitPerPeriod;
        mIsAvailable = pIsAvailable;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Nothing here checks the bitmap against the title or code; any bitmap, including null, is
     * stored as given.
     */
    public void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    /**
     * Unboxes mCode, so a section built with a null code throws NullPointerException here even
     * though equals and hashCode accept null.
     */
    public int getId() {
        return mCode;
    }

    public String getTitle() {
        return mTitle;
    }


    /**
     * @return The current horizontal value of the section's start position
     */
    public float getStartX() {
        return mStartX;
    }

    public void setStartX(float pStartX) {
        mStartX = pStartX;
    }

    public Integer getLimitPerPeriod() {
        return mLimitPerPeriod;
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }



    /**
     * Equality and hashing use only the code: two sections with the same code but different
     * titles, limits or bitmaps are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SectionObject that = (SectionObject) o;
        return Objects.equals(mCode, that.mCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mCode);
    }
}
