/*
 * Base for steps that run after a payment is taken; each step holds the order, a completion
 * callback, a fragment to display and a title. A caller sets the order and callback and calls
 * onInit, and a subclass calls onSuccess when its work is done, which logs and forwards to the
 * callback with null data. The left button built here handles backing out: clicking it calls
 * onStop and then pops the fragment, and goBack replays that click.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public abstract class PostPaymentsProcessing {

    private DBOrder mOrder;
    private Callback mCallback;
    private ICFragment mFragment;
    /**
     * Only read and written through its accessors; nothing in this class sets it on its own.
     */
    private boolean mFinished;
    private String mTitle;
    private Button mBackButton;

    public boolean isFinished() {
        return mFinished;
    }

    public void setFinished(boolean finished) {
        this.mFinished = finished;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(final String title) {
        this.mTitle = title;
    }

    /**
     * Forwards the handler only when the fragment is a PaymentMethodPageFragment; any other
     * fragment never receives it.
     */
    public void setKeyInputHandler(final KeyInputReadyFrameLayout handler) {
        if (mFragment instanceof PaymentMethodPageFragment) {
            ((PaymentMethodPageFragment) mFragment).setKeyInputHandler(handler);
        }
    }

    public Button getLeftButton(Context context) {
        // A new button is made on every call and only the latest one is kept, which is the one
        // goBack clicks.
        mBackButton = new MaterialGlyphButton(context, null, R.attr.ic_theme_backbutton_style);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean canGoBack = true;
                try {
                    onStop();
                } catch (Exception | Error e) {
                    if (e instanceof Exception) {
                        canGoBack = false;
                    }
                    ICAlertDialog.toastError(e.getMessage());
                }
                final ICFragment fragment = getFragment();
                if (canGoBack && fragment != null && fragment.getNavigationFragment() != null) {
                    fragment.getNavigationFragment().popFragmentAnimated(false);
                }
            }
        });
        return mBackButton;
    }

    public Button getRightButton(Context context) {
        return null;
    }

    public ICFragment getFragment() {
        return mFragment;
    }

    public void setFragment(final ICFragment fragment) {
        this.mFragment = fragment;
        if (fragment != null) {
            // Every non-null fragment set here gets its navigation bar shown.
            fragment.setNavigationBarVisible(true);
        }
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(final Callback callback) {
        this.mCallback = callback;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(final DBOrder order) {
        this.mOrder = order;

        LogManager.log("Post-payment processing will be applied: %s for order: %s", this, order);
    }

    public void onInit() {

    }

    private String logPrefix() {
        return getClass().getSimpleName();
    }

    protected void log(final String message, Object... args) {
        LogManager.logWithPrefix(logPrefix(), message, args);
    }

    protected void log(final String message) {
        LogManager.logWithPrefix(logPrefix(), message);
    }

    /**
     * Does nothing by default; subclasses put their work here and call onSuccess when it is
     * complete.
     */
    public void execute() {

    }

    public void onStop() throws Exception {
        // Clearing the handler detaches key input before the step is left; an override that throws
        // an Exception here blocks the back navigation.
        setKeyInputHandler(null);
    }

    public void goBack() {
        // Has no effect until getLeftButton has created a button.
        if (mBackButton != null) {
            mBackButton.performClick();
        }
    }

    protected void onSuccess() {
        LogManager.log("Post-payment processing finished: %s for order: %s", this, getOrder());
        final Callback callback = getCallback();
        // A missing callback is tolerated, and the step then finishes with only the log entry.
        if (callback != null) {
            callback.onSuccess(null);
        }
    }
}
