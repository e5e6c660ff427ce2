/*
 * Wraps a clearable search field and calls the listener's onSearch when the user submits, either
 * through the keyboard's Done action or an Enter key release that reaches this layout. The child
 * field is looked up in onFinishInflate, so the layout must be inflated from XML that contains a
 * searchEditText child. No search runs until a listener is set.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class SearchLayout extends RelativeLayout {
    private ClearableEditText mSearchEditText;
    private SearchListener mSearchListener;

    public SearchLayout(Context context) {
        super(context);
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SearchListener getSearchListener() {
        return mSearchListener;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.mSearchListener = searchListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only once inflation has finished, so findViewById cannot run in the
        // constructors.
        instanceInitialize(getContext());
    }

    private void instanceInitialize(Context context) {
        mSearchEditText = findViewById(R.id.searchEditText);
        mSearchEditText.setShowClearIconWhenNotInFocus(true);
        mSearchEditText.setSingleLine();
        // The keyboard's Done action is labelled with the localized search string.
        mSearchEditText.setImeActionLabel(LocalizationManager.getString(R.string.app_general_search), EditorInfo.IME_ACTION_DONE);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && mSearchListener != null) {
                    mSearchListener.onSearch();
                }
                // Returning false lets the platform's default handling of the action run as well.
                return false;
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mSearchListener == null) {
            // no search listener is set
            return super.dispatchKeyEvent(event);
        }

        // Only the key-up of Enter triggers, so one key press starts one search rather than two.
        // Returning false skips the superclass dispatch for that event.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            mSearchListener.onSearch();
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called with no arguments; the listener reads the query itself.
     */
    public interface SearchListener {
        void onSearch();
    }
}
