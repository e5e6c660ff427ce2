/*
 * Holds what the navigation bar shows for one screen: up to four buttons, a title view, a title
 * and visibility flag, plus margin dimension resources. Each button, title-view and title setter
 * tells the registered listener, set by NavigationFragment when it adopts the item, so the bar
 * rebuilds at once. Visibility and padding setters do not notify anyone and take effect at the
 * next rebuild.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import android.view.View;
import android.widget.Button;

import androidx.annotation.DimenRes;

import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.R;

public class NavigationItem {
    private Button mRightButton;
    private Button mLeftButton;

    private CharSequence mTitle;
    private int mTitleResId;
    /**
     * The first title given, by text or by a resource resolved at that moment, is kept even after
     * later setTitle calls.
     */
    private CharSequence mOriginalTitle;

    private View mTitleButton;


    protected ItemEventListener listener;

    private int mRightPaddingDimenRes = R.dimen.navigation_bar_buttons_offset;
    private int mLeftPaddingDimenRes = R.dimen.navigation_bar_buttons_offset;

    private boolean isVisible = true;

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public Button getRightButton() {
        return mRightButton;
    }

    public void setRightButton(Button rightButton) {
        mRightButton = rightButton;
        notifyListenerOfItemChanged();
    }

    public Button getLeftButton() {
        return mLeftButton;
    }

    public void setLeftButton(Button leftButton) {
        mLeftButton = leftButton;
        notifyListenerOfItemChanged();
    }

    public View getTitleView() {
        return mTitleButton;
    }

    public void setTitleButton(View titleButton) {
        mTitleButton = titleButton;
        notifyListenerOfItemChanged();
    }

    private Button mRightBottomButton;

    private Button mLeftBottomButton;


    public Button getRightBottomButton() {
        return mRightBottomButton;
    }

    public void setRightBottomButton(Button rightBottomButton) {
        this.mRightBottomButton = rightBottomButton;
        notifyListenerOfItemChanged();
    }

    public Button getLeftBottomButton() {
        return mLeftBottomButton;
    }

    public void setLeftBottomButton(Button leftBottomButton) {
        this.mLeftBottomButton = leftBottomButton;
        notifyListenerOfItemChanged();
    }

    /**
     * Once a text title is set, it takes precedence in getTitle, so a later resource title changes
     * only the stored id.
     */
    public void setTitle(int titleResId) {
        mTitleResId = titleResId;
        if (mOriginalTitle == null) {
            mOriginalTitle = LocalizationManager.getString(titleResId);
        }
        notifyListenerOfItemChanged();
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mOriginalTitle == null) {
            mOriginalTitle = title;
        }
        notifyListenerOfItemChanged();
    }

    /**
     * A text title wins. Otherwise the resource id is resolved through LocalizationManager on
     * every call.
     */
    public CharSequence getTitle() {
        if (mTitle != null) {
            return mTitle;
        }
        return LocalizationManager.getString(mTitleResId);
    }

    public CharSequence getOriginalTitle() {
        // Returns an empty string when no title was ever set.
        return mOriginalTitle == null ? "" : mOriginalTitle;
    }

    /**
     * With no listener yet, changes are picked up when a NavigationFragment adopts this item and
     * rebuilds the bar.
     */
    private void notifyListenerOfItemChanged() {
        if (listener == null)
            return;
        listener.onNavigationItemChanged(this);
    }

    @DimenRes
    public int getRightPaddingDimenRes() {
        return mRightPaddingDimenRes;
    }

    public void setRightPaddingDimenRes(@DimenRes int rightPadding) {
        mRightPaddingDimenRes = rightPadding;
    }

    @DimenRes
    public int getLeftPaddingDimenRes() {
        return mLeftPaddingDimenRes;
    }

    public void setLeftPaddingDimenRes(@DimenRes int leftPadding) {
        mLeftPaddingDimenRes = leftPadding;
    }

    protected interface ItemEventListener {
        void onNavigationItemChanged(NavigationItem item);
    }
}
