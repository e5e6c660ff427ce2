/*
 * Lays out a titled section whose children go either into a full-width area or, alternately, into
 * a left and a right column. The inner layouts and the title view are looked up by id in
 * onFinishInflate. The section therefore only accepts items once it is inflated from a layout that
 * contains those ids; before that, or when built in code, addItem drops the views without any
 * error. setTitle only stores the title, and invalidate pushes it to the title view; invalidate
 * also runs when the section is attached to a window.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.R;

public class CustomerInfoSection extends LinearLayout {
    private String mTitle;
    private TextView mTitleTextView;
    private LinearLayout mFullWidthContentLayout;
    private LinearLayout mLeftContentLayout;
    private LinearLayout mRightContentLayout;
    /**
     * Flips after every added item, so items land left, right, left and so on, starting on the
     * left.
     */
    private boolean shouldAddFieldToLeft = true;

    public CustomerInfoSection(Context context) {
        super(context);
    }

    public CustomerInfoSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomerInfoSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addFullWidthItem(View view) {
        // Without a full-width area, the view goes into the columns instead.
        if (mFullWidthContentLayout == null) {
            addItem(view);
            return;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        mFullWidthContentLayout.addView(view, params);
    }

    public void addItem(View view) {
        // If either column is missing, the view is not added and the left/right alternation does
        // not advance.
        if (mLeftContentLayout == null || mRightContentLayout == null) {
            return;
        }

        ViewGroup containerLayout = shouldAddFieldToLeft ? mLeftContentLayout : mRightContentLayout;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Android throws if a view that already has a parent is added again. The view is therefore
        // detached from any earlier parent first, which lets callers move an item from another
        // container.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            parentGroup.removeView(view);
        }

        containerLayout.addView(view, params);
        shouldAddFieldToLeft = !shouldAddFieldToLeft;
    }

    private void setup() {
        mTitleTextView = (TextView) findViewById(R.id.title);
        mFullWidthContentLayout = (LinearLayout) findViewById(R.id.fullWidthContentLayout);
        mLeftContentLayout = (LinearLayout) findViewById(R.id.leftContentLayout);
        mRightContentLayout = (LinearLayout) findViewById(R.id.rightContentLayout);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setup();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (mTitleTextView != null) {
            mTitleTextView.setText(getTitle());
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * True when at least one child in any of the three areas is VISIBLE. GONE and INVISIBLE
     * children do not count, and a missing area counts as empty.
     */
    public boolean hasVisibleItems() {
        return hasVisibleItemsInLayout(mFullWidthContentLayout)
                || hasVisibleItemsInLayout(mLeftContentLayout)
                || hasVisibleItemsInLayout(mRightContentLayout);

    }

    private boolean hasVisibleItemsInLayout(LinearLayout layout) {
        if (layout != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
        }
        return false;
    }
}
