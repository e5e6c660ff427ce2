package com.velmeren.isskit.Helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;

/**
 * Base of the static managers: holds the application context and tracks the current activity
 * (the last one created or resumed and not yet destroyed).
 */
public class ActivityManagerBase {

    public interface TransactionBlock {
        void run(FragmentTransaction fragmentTransaction);
    }

    private static Context sApplicationContext;
    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    private static Application sObservedApplication;

    public static void setup(Context context) {
        if (context instanceof Activity) {
            sActivity = new WeakReference<>((Activity) context);
        }
        Context applicationContext = context.getApplicationContext();
        sApplicationContext = applicationContext != null ? applicationContext : context;

        // Observed once per Application (a test host starts a new one for each test).
        if (sApplicationContext instanceof Application && sObservedApplication != sApplicationContext) {
            sObservedApplication = (Application) sApplicationContext;
            sObservedApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    sActivity = new WeakReference<>(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    sActivity = new WeakReference<>(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (sActivity.get() == activity) {
                        sActivity = new WeakReference<>(null);
                    }
                }
            });
        }
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static Activity getActivity() {
        return sActivity.get();
    }

    /** The current activity's fragment manager, or null without a current fragment activity. */
    public static FragmentManager getFragmentManager() {
        Activity activity = getActivity();
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            return ((FragmentActivity) activity).getSupportFragmentManager();
        }
        return null;
    }

    /** The fragment's child fragment manager, or null when the fragment is not attached. */
    public static FragmentManager getChildFragmentManagerSafely(Fragment fragment) {
        if (fragment == null || !fragment.isAdded()) {
            return null;
        }
        return fragment.getChildFragmentManager();
    }

    /**
     * Runs the block in a child transaction of the fragment and commits it; false when the
     * fragment is not attached or its state is already saved.
     */
    public static boolean withChildTransaction(Fragment fragment, TransactionBlock block) {
        FragmentManager fragmentManager = getChildFragmentManagerSafely(fragment);
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return false;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        block.run(transaction);
        transaction.commit();
        return true;
    }
}
