package com.velmeren.Helpers.Intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Intents.Specific.TeeSheetOrderChangedIntentBuilder;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one Intent whose action is the event name. Extras build up across calls, and broadcast
 * sends that same Intent.
 */
public abstract class IntentBuilder {
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    private Intent mIntent;

    public IntentBuilder(String eventName) {
        mIntent = new Intent(eventName);
    }

    public IntentBuilder putExtra(String extraName, Serializable value) {
        mIntent.putExtra(extraName, value);
        return this;
    }

    public IntentBuilder putIntegerArrayListExtra(String extraName, List<Integer> value) {
        // The list is copied because Intent accepts only an ArrayList. Later changes to the
        // caller's list do not reach the Intent.
        mIntent.putIntegerArrayListExtra(extraName, new ArrayList<>(value));
        return this;
    }

    public Intent getIntent() {
        return mIntent;
    }

    /**
     * Hook for subclasses, run just before every send. By default it does nothing.
     */
    protected void beforeBroadcast() {}

    /**
     * Sends the message to BroadcastManager
     */
    public void broadcast() {
        beforeBroadcast();
        BroadcastManager.sendBroadcast(mIntent);
    }

    /**
     * Sends the broadcast event on the main thread.
     */
    public void broadcastOnMainThread() {
        // Posts the whole broadcast, beforeBroadcast included, to the UI thread.
        ThreadsHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                broadcast();
            }
        });
    }

    /**
     * Helper method to open the URL in the internet browser, using the CustomTabs (when possible)
     */
    public static void openWebLink(Context context, String url) {
        // Null or empty URLs are ignored silently.
        Uri linkUri = parseAsUri(url);
        if(linkUri == null) {
            return;
        }
        // The browser chooser is used only when the Custom Tabs launch threw.
        if (openByCustomTabs(context, linkUri)) {
            return;
        }
        openByBrowser(context, linkUri);
    }

    private static Uri parseAsUri(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            boolean hasHttpPrefix = url.startsWith(HTTP) || url.startsWith(HTTPS);
            Uri webLinkUri = Uri.parse(hasHttpPrefix ? url : HTTPS + url);
            return webLinkUri;
        } catch (Exception ex) {
            LogManager.log(ex);
        }
        return null;
    }

    private static void openByBrowser(Context context, Uri url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
            // A failure such as no matching activity is logged, and nothing opens.
            context.startActivity(Intent.createChooser(browserIntent, LocalizationManager.getString(R.string.choose_browser)));
        } catch (Exception ex) {
            LogManager.log(ex);
        }
    }

    private static boolean openByCustomTabs(Context context, Uri url) {
        try {
            // The same slide animations are used on both entry and exit.
            new CustomTabsIntent.Builder()
                    .setToolbarColor(ICAppearanceManager.getColor(com.velmeren.isskit.R.color.ic_theme_secondary_color))
                    .setStartAnimations(context, R.anim.slide_in_bottom, R.anim.slide_out_top)
                    .setExitAnimations(context, R.anim.slide_in_bottom, R.anim.slide_out_top)
                    .build()
                    .launchUrl(context, url);
            // Returns true only when launchUrl finished without throwing.
            return true;
        } catch (Exception ex) {
            LogManager.log(ex);
        }
        //didn't use custom tab
        return false;
    }

    /**
     * Helper method for creating of the ActivateModuleIntentBuilder (to activate a particular module)
     * @param moduleType type of the module to be activated
     * @return Initialized ActivateModuleIntentBuilder
     */
    public static ActivateModuleIntentBuilder activateModule(Module.Type moduleType) {
        return new ActivateModuleIntentBuilder(moduleType);
    }

    /**
     * Helper method for creation of the {@link DataDidChangeIntentBuilder}
     * @param entityClass entity class
     * @return Initialized {@link DataDidChangeIntentBuilder}
     */
    public static DataDidChangeIntentBuilder dataDidChange(Class entityClass) {
        return new DataDidChangeIntentBuilder(entityClass);
    }

    /**
     * Helper method for creation of the {@link DataDidChangeIntentBuilder}
     * @param eventName event name of the DataDidChange event
     * @param mobileId entity mobile id
     * @return Initialized {@link DataDidChangeIntentBuilder}
     */
    public static DataDidChangeIntentBuilder dataDidChange(String eventName, long mobileId) {
        return new DataDidChangeIntentBuilder(eventName, mobileId);
    }

    /**
     * Helper method for creation of the {@link ModuleBadgeCountChangedIntentBuilder}
     * @param moduleType type of the module to initialize ModuleBadgeCountChangedIntentBuilder for
     * @return Initialized {@link ModuleBadgeCountChangedIntentBuilder}
     */
    public static ModuleBadgeCountChangedIntentBuilder moduleBadgeCountDidChange(Module.Type moduleType, long badgesCount) {
        return new ModuleBadgeCountChangedIntentBuilder(moduleType, badgesCount);
    }

    /**
     * Helpers for specific events
     */
    public final static class Specific {
        public static TeeSheetOrderChangedIntentBuilder teeSheetOrderChanged() {
            return new TeeSheetOrderChangedIntentBuilder();
        }
    }
}
