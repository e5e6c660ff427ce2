/*
 * Base fragment that holds a weak link to a parent NavigationFragment, a lazily created
 * NavigationItem and a navigation-bar flag, and offers hooks for subclasses. onResume turns
 * broadcast observation on and onPause turns it off, through a flag, so observeBroadcasts runs
 * only on a real change. Setting the parent calls willMoveToParent before the reference changes
 * and didMoveToParent after it. Helpers hide the soft keyboard, run child transactions and enable
 * or disable a whole view tree.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.velmeren.isskit.Helpers.ActivityManagerBase;

import java.lang.ref.WeakReference;

public class ICFragment extends Fragment {
    /**
     * Returns null when no parent was set and also when the weakly held parent has been
     * garbage-collected, so callers must check the result.
     */
    public NavigationFragment getNavigationFragment() {
        WeakReference<NavigationFragment> navigationFragment = this.mWeakNavigationFragment;
        if (navigationFragment == null) {
            return null;
        }
        return navigationFragment.get();
    }

    private NavigationItem mNavigationItem;
    private boolean mIsObservingBroadcasts;
    /**
     * Held weakly so that this child does not keep its parent fragment alive.
     */
    private WeakReference<NavigationFragment> mWeakNavigationFragment;
    private boolean mIsNavigationBarVisible = true;
    private EventListener mListener;

    public interface EventListener {

    }

    /**
     * This class takes care of calling handleIntent within UIThread and checks if getView isn't null
     * Useful for subscribing to events from model, when handleIntent alters UI.
     * handleIntent - abstract method which should be used instead of onReceive
     */
    public abstract class UiThreadBroadcastReceiver extends BroadcastReceiver {

        protected UiThreadBroadcastReceiver() {}

        /**
         * Broadcasts that arrive while the enclosing fragment has no view are dropped. Otherwise
         * handleIntent is posted to the view's queue, so it runs after onReceive returns, not
         * inside it.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (getView() == null) {
                return;
            }

            getView().post(new Runnable() {
                @Override
                public void run() {
                    handleIntent(context, intent);
                }
            });
        }

        public abstract void handleIntent(Context context, Intent intent);
    }

    public void clearFocus() {}

    public void hideKeyboard() {
        View view = getView();
        if (view == null) {
            return;
        }

        Activity activity = getActivity();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected boolean withChildTransaction(ActivityManagerBase.TransactionBlock block) {
        return ActivityManagerBase.withChildTransaction(this, block);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so subclasses get observeBroadcasts(true) once per resume and
        // observeBroadcasts(false) once per pause.
        setObservingBroadcasts(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setObservingBroadcasts(false);
    }

    private void setObservingBroadcasts(boolean observingBroadcasts) {
        // Repeated calls with the same value are ignored, so observeBroadcasts never gets two
        // trues or two falses in a row.
        if (observingBroadcasts == mIsObservingBroadcasts) {
            return;
        }

        observeBroadcasts(observingBroadcasts);
        // Set after the hook, so a subclass still reads the old state inside observeBroadcasts.
        mIsObservingBroadcasts = observingBroadcasts;
    }

    /**
     * Override this to register or unregister receivers. The default does nothing.
     */
    protected void observeBroadcasts(boolean observeBroadcasts) {

    }

    public boolean isNavigationBarVisible() {
        return mIsNavigationBarVisible;
    }

    public void setNavigationBarVisible(boolean navigationBarVisible) {
        mIsNavigationBarVisible = navigationBarVisible;
    }

    public NavigationItem getNavigationItem() {
        // Created on first access, so this never returns null.
        if (mNavigationItem == null) {
            mNavigationItem = new NavigationItem();
        }

        return mNavigationItem;
    }

    protected void setNavigationFragment(NavigationFragment navigationFragment) {
        // Order matters here. willMoveToParent runs while the old parent is still stored, and
        // didMoveToParent runs after the new one is in place. Passing null clears the reference.
        willMoveToParent(navigationFragment);
        mWeakNavigationFragment = navigationFragment != null ? new WeakReference<>(navigationFragment) : null;
        didMoveToParent(navigationFragment);
    }

    protected void willMoveToParent(NavigationFragment parent) {
    }

    protected void didMoveToParent(NavigationFragment parent) {
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        try {
            mListener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }

    protected void enableView(boolean enable) {
        enableView(getView(), enable);
    }

    /**
     * Recurses depth-first through every descendant, so the whole subtree is enabled or disabled.
     * A null view is ignored.
     */
    protected void enableView(View view, boolean enable) {
        if (view == null)
            return;

        view.setEnabled(enable);

        if(view instanceof ViewGroup){
            ViewGroup group = (ViewGroup)view;

            for(int i = 0; i < group.getChildCount(); i++){
                enableView(group.getChildAt(i), enable);
            }
        }
    }
}
