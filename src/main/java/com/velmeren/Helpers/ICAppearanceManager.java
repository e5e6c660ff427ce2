/*
 * Applies the current partner's branding to the device and holds app-wide styling and form-setting
 * helpers. invalidateLastPartnerBranding reads the current company and partner and copies the
 * partner's branding values into Settings. It then loads the icon and wallpaper bitmaps in the
 * background. A loaded icon goes to recreatePartnerIcon, which picks one of three shortcut paths
 * by pin support and API level. That method records the app name only on success, so the same
 * shortcut is not requested twice. The form-field methods keep values in Settings under keys built
 * from the current company id, and the remaining helpers style views and scale text.
 */
package com.velmeren.Helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ICAppearanceManager extends AppearanceManager {
    /**
     * Both are resolved once, when the class is first loaded, so a later theme change does not
     * reach them.
     */
    public static final ColorStateList REGISTER_ITEM_TEXT_COLOR_STATE_LIST = colorStateListFromCurrentTheme(R.color.register_item_text_color);
    public static final int WARNING_COLOR = colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_warning_color);

    /**
     * The API 26 and compat paths give every shortcut this id, so updateShortcuts in
     * createAppShortcutApi26 rewrites the existing pinned entry rather than adding a second one.
     */
    private final static String DEFAULT_SHORTCUT_ID = "FranposShortcut";

    /**
     * Needs a live activity for the package manager and shortcut service. The stored title is
     * written only after a request reports success, so a failed attempt is retried on the next
     * branding pass.
     */
    private static void recreatePartnerIcon(Bitmap iconBitmap, final DBPartner partner, boolean showHomeScreen) {
        Activity activity = ICAppearanceManager.getActivity();
        if (activity == null) {
            LogManager.log("Failed to re-create partner icon, no activity");
            return;
        }

        String lastShortcutTitle = Settings.getString("PARTNER_LAST_TITLE_SHORTCUT_CREATED_KEY");
        String partnerAppName = partner.appName;
        // For example, stored "Shop A" with appName "Shop A" stops here, while appName "Shop B"
        // goes on. A null appName never matches a non-empty stored title.
        if (!TextUtils.isEmpty(lastShortcutTitle) && lastShortcutTitle.equals(partnerAppName)) {
            LogManager.log("Shortcut was already created for partner '%s', skipping shortcut creation", partnerAppName);
            return;
        }

        PackageManager pm = activity.getPackageManager();

        Intent appLaunchIntent = pm.getLaunchIntentForPackage(activity.getPackageName());
        // Without a launcher activity there is nothing to point the shortcut at, so it returns
        // without showing the home screen or recording a title.
        if (appLaunchIntent == null) {
            return;
        }
        appLaunchIntent.setAction(Intent.ACTION_MAIN);
        // setFlags replaces whatever flags the package manager put on the launch intent, leaving
        // only single-top.
        appLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        appLaunchIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, partnerAppName);

        boolean shortcutRequestSuccess = false;
        // Pinning supported on API 26 and later uses the platform ShortcutManager, pinning
        // supported on older releases uses the compat library, and launchers without pin support
        // get the install broadcast.
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                shortcutRequestSuccess = createAppShortcutApi26(activity, appLaunchIntent, partnerAppName, iconBitmap, showHomeScreen);
                // Cleared so the check below does not open the home screen a second time.
                showHomeScreen = false; //createAppShortcutApi26 takes care of showing the home screen
            } else {
                shortcutRequestSuccess = createAppShortcutCompat(activity, appLaunchIntent, partnerAppName, iconBitmap);
            }
        } else {
            shortcutRequestSuccess = createAppShortcutLegacy(activity, appLaunchIntent, partnerAppName, iconBitmap);
        }

        if (showHomeScreen) {
            showHomeScreen(activity);
        }

        // The legacy path always reports true, so on those launchers the title is recorded even
        // though the broadcast gives no confirmation.
        if (shortcutRequestSuccess) {
            Settings.putString("PARTNER_LAST_TITLE_SHORTCUT_CREATED_KEY", partnerAppName);
        }
    }

    /**
     * If the app has no pinned shortcut, it asks the launcher to pin one and hands it a callback
     * to ShortcutCreationBroadcastReceiver carrying the showHomeScreen flag. Otherwise it updates
     * the pinned shortcut in place and shows the home screen at once. It returns false if the
     * shortcut service is unavailable.
     */
    private static boolean createAppShortcutApi26(Activity activity, Intent appLaunchIntent, String partnerAppName, Bitmap iconBitmap, boolean showHomeScreen) {
        boolean shortcutRequestSuccess = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = (ShortcutManager) activity.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager != null) {
                List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();

                ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(activity, DEFAULT_SHORTCUT_ID);
                shortcutBuilder.setIcon(Icon.createWithBitmap(iconBitmap));
                shortcutBuilder.setShortLabel(partnerAppName);
                shortcutBuilder.setLongLabel(partnerAppName);
                shortcutBuilder.setIntent(appLaunchIntent);

                ShortcutInfo shortcutInfo = shortcutBuilder.build();

                if (pinnedShortcuts.isEmpty()) {
                    Intent shortcutCreatedReceiverIntent = new Intent(activity, ShortcutCreationBroadcastReceiver.class);
                    shortcutCreatedReceiverIntent.putExtra("EXTRA_SHOW_HOME_SCREEN", showHomeScreen);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, shortcutCreatedReceiverIntent, PendingIntent.FLAG_IMMUTABLE);
                    IntentSender intentSender = pendingIntent.getIntentSender();
                    // The result says whether the launcher took the pin request, not whether the
                    // user accepted it.
                    shortcutRequestSuccess = shortcutManager.requestPinShortcut(shortcutInfo, intentSender);
                } else {
                    shortcutRequestSuccess = shortcutManager.updateShortcuts(Collections.singletonList(shortcutInfo));
                    if (showHomeScreen) {
                        showHomeScreen(activity);
                    }
                }
            }
        }
        return shortcutRequestSuccess;
    }

    /**
     * Used below API 26 when pinning is supported. No callback is passed, so the caller handles
     * showing the home screen.
     */
    private static boolean createAppShortcutCompat(Activity activity, Intent appLaunchIntent, String partnerAppName, Bitmap iconBitmap) {
        ShortcutInfoCompat.Builder shortcutCompatBuilder = new ShortcutInfoCompat.Builder(activity, DEFAULT_SHORTCUT_ID)
                .setIcon(IconCompat.createWithBitmap(iconBitmap))
                .setShortLabel(partnerAppName)
                .setLongLabel(partnerAppName)
                .setIntent(appLaunchIntent);

        return ShortcutManagerCompat.requestPinShortcut(activity, shortcutCompatBuilder.build(), null);
    }

    /**
     * Returns true unconditionally because sendBroadcast gives no result to check.
     */
    private static boolean createAppShortcutLegacy(Activity activity, Intent appLaunchIntent, String partnerAppName, Bitmap iconBitmap) {
        appLaunchIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);

        Intent shortcutCreationIntent = new Intent();
        shortcutCreationIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appLaunchIntent);
        shortcutCreationIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, partnerAppName);
        shortcutCreationIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
        shortcutCreationIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appLaunchIntent);
        shortcutCreationIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        activity.getApplicationContext().sendBroadcast(shortcutCreationIntent);

        return true;
    }

    /*
    Show user home screen from app
     */
    public static void showHomeScreen(final Context context) {
        // Sends the user to the launcher, leaving this app in the background. The callers in this
        // class pass an Activity.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(i);
    }

    /**
     * Does nothing without a current company. Otherwise it applies that company's stock wallpaper
     * id.
     */
    private static void setStandardWallPaperForCurrentCompany() {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) {
            return;
        }

        int wallpaperId = currentCompany.getWallpaperId();
        LogManager.log("Setting the standard wallpapers: %d", wallpaperId);

        ICAppearanceManager.setWallPaper(wallpaperId);
    }

    /**
     * Resets a tablet to the company wallpaper first, so a partner wallpaper that loads later
     * replaces it. Both image loads are asynchronous, so the method returns before the shortcut or
     * wallpaper changes.
     */
    public static void invalidateLastPartnerBranding(final boolean showHomeScreen) {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) {
            return;
        }

        if (ICDevice.isTablet()) {
            setStandardWallPaperForCurrentCompany();
        }

        final DBPartner currentPartner = DBPartner.currentPartner();
        if (currentPartner == null) {
            LogManager.log("Current company has no partner");
            // Only the white-label flag is cleared, and the other partner values stored earlier
            // stay in Settings.
            Settings.putBool("PARTNER_IS_WHITE_LABEL_KEY", false);
            return;
        }

        LogManager.log("Applying branding attributes of partner: %s", JsonParser.toPrettyJson(currentPartner.toMapRepresentation()));

        Settings.putBool("PARTNER_IS_WHITE_LABEL_KEY", currentPartner.isWhiteLabel);
        Settings.putString("PARTNER_LOGO_URL_SETTINGS_KEY", currentPartner.logoUrl);
        Settings.putString("PARTNER_ICON_URL_SETTINGS_KEY", currentPartner.iconUrl);
        Settings.putString("PARTNER_WALLPAPER_URL_SETTINGS_KEY", currentPartner.wallpaperUrl);
        Settings.putString("PARTNER_NAME_SETTINGS_KEY", currentPartner.name);
        Settings.putString("PARTNER_TERMS_OF_USE_URL_SETTINGS_KEY", currentPartner.termsUrl);
        Settings.putString("PARTNER_PRIVACY_POLICY_URL_SETTINGS_KEY", currentPartner.privacyUrl);

        final String partnerName = currentPartner.appName;
        // An icon shortcut needs both an icon URL and a non-empty app name to use as its label.
        if (currentPartner.iconUrl != null && !TextUtils.isEmpty(partnerName)) {
            ImageLoadingManager.getImageLoader().get(currentPartner.iconUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap iconBitmap = response.getBitmap();

                    // Volley's ImageLoader can call onResponse immediately with a null bitmap when
                    // the image is not cached, then again once it arrives. This check skips that
                    // first call.
                    if (iconBitmap != null) {
                        ICAppearanceManager.recreatePartnerIcon(iconBitmap, currentPartner, showHomeScreen);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogManager.log(error.getMessage());
                }
            });
        }

        // Partner wallpapers are applied only on tablets, matching the reset at the top of the
        // method.
        if (ICDevice.isTablet() && currentPartner.wallpaperUrl != null) {
            ImageLoadingManager.getImageLoader().get(currentPartner.wallpaperUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap wallPaperBitmap = response.getBitmap();

                    if (wallPaperBitmap != null) {
                        setWallPaper(wallPaperBitmap);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogManager.log(error);
                }
            });
        }
    }

    // Form field settings
    public static void setFormFields(int modelForm, String optionFields, int fields) {
        Settings.putInt(getKeyFormField(modelForm, optionFields), fields);
    }

    public static int getFormFields(int modelForm, String optionFields) {
        return Settings.getInt(getKeyFormField(modelForm, optionFields));
    }

    public static void setFormFieldsWalkIn(int modelForm, String guest, String optionFields, int fields) {
        Settings.putInt(getKeyWalkInField(modelForm, guest, optionFields), fields);
    }

    public static int getFormFieldsWalkIn(int modelForm, String guest, String optionFields) {
        return Settings.getInt(getKeyWalkInField(modelForm, guest, optionFields));
    }

    public static void setFieldTitle(int modelForm, DBFormFieldSettings.CustomerFormField customerFormField, String title) {
        Settings.putString(getTitleFieldKey(modelForm, customerFormField), title);
    }

    public static void setFormPages(String pageKey, String optionFields, boolean state) {
        Settings.putBool(getKeyFormPages(pageKey, optionFields), state);
    }

    public static boolean getFormPages(String pageKey, String optionFields) {
        return Settings.getBool(getKeyFormPages(pageKey, optionFields));
    }

    public static String getFieldTitle(int modelForm, DBFormFieldSettings.CustomerFormField customerFormField) {
        return Settings.getString(getTitleFieldKey(modelForm, customerFormField));
    }

    /**
     * Every form key starts with the current company id, so switching company reads a separate
     * set. For company 12 and modelForm 3 the prefix is "12_3".
     */
    private static String getCustomKeyForm(int modelForm) {
        return Integer.toString(UserSession.getInstance().getCurrentCompanyId())
                .concat("_" + Integer.toString(modelForm));
    }

    /**
     * With optionFields "Email" the key becomes "12_3Email".
     */
    private static String getKeyFormField(int modelForm, String optionFields) {
        return getCustomKeyForm(modelForm)
                .concat(optionFields);
    }

    /**
     * With guest "guest" and optionFields "Email" the key becomes "12_3_guestEmail", so walk-in
     * values do not collide with getKeyFormField keys.
     */
    private static String getKeyWalkInField(int modelForm, String guest, String optionFields) {
        return getCustomKeyForm(modelForm)
                .concat("_" + guest + optionFields);
    }

    /**
     * Appends the enum constant's name, e.g. "12_3" followed by the constant name.
     */
    private static String getTitleFieldKey(int modelForm,
                                           DBFormFieldSettings.CustomerFormField customerFormField) {
        return getCustomKeyForm(modelForm)
                .concat(customerFormField.name());
    }

    /**
     * Page keys carry no company prefix, so page states are shared across companies.
     */
    private static String getKeyFormPages(String pageKey, String optionFields) {
        return pageKey.concat(optionFields);
    }

    // Styles functions
    @ColorInt
    public static int getColor(@ColorRes int colorId) {
        // Resolved against the application context, not an activity theme.
        return ContextCompat.getColor(AppearanceManager.getApplicationContext(), colorId);
    }

    /**
     * The background color is set first, then replaced by setBackground. When disabled,
     * setBackgroundColor has left a ColorDrawable as the background, so the result is the
     * semi-transparent tint with the diagonal line drawn over it. When enabled, the background is
     * removed entirely.
     */
    public static void setBackgroundAppearanceEnabled(View view, boolean enabled) {
        if (view == null) return;
        view.setBackgroundColor(
                enabled
                ? Color.TRANSPARENT
                : ICAppearanceManager.getColor(com.velmeren.isskit.R.color.ic_theme_disabled_color_semi_transparent)
        );
        view.setBackground(enabled ? null : getCrossLineDrawable(view));
    }

    /**
     * Walks the view tree recursively. It converts each TextView's pixel size back to sp through
     * scaledDensity and multiplies by the chosen scale. The scale builds up on every call: 16sp at
     * Large becomes 24sp, and 36sp if the same view is passed again.
     */
    public static void updateTextSizes(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i=0; i < viewGroup.getChildCount(); i++) {
                ICAppearanceManager.updateTextSizes(viewGroup.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            final float scale = FontScale.fromId(DBCustomerDisplay.getFontScaleId()).getScale();
            textView.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    textView.getTextSize()/view.getResources().getDisplayMetrics().scaledDensity * scale);
        }
    }

    /**
     * Any background that is already a LayerDrawable with more than one layer is returned
     * unchanged, so disabling twice does not stack a second line. A missing background becomes a
     * transparent bottom layer so the line still has something to sit on.
     */
    public static LayerDrawable getCrossLineDrawable(View view) {
        Drawable currentBg = view.getBackground();
        if (currentBg instanceof LayerDrawable) {
            LayerDrawable existing = (LayerDrawable) currentBg;
            if (existing.getNumberOfLayers() > 1) {
                return existing;
            }
        }
        if (currentBg == null) {
            currentBg = new ColorDrawable(Color.TRANSPARENT);
        }
        return new LayerDrawable(new Drawable[]{
                currentBg,
                ContextCompat.getDrawable(view.getContext(), R.drawable.diagonal_line)
        });
    }

    /**
     * The id is the stored value read through DBCustomerDisplay.getFontScaleId, and the scale is
     * the multiplier used by updateTextSizes.
     */
    public enum FontScale {
        Normal(R.string.setting_items_size_normal, 0, 1.0f),
        Medium(R.string.setting_items_size_medium, 1, 1.2f),
        Large(R.string.setting_items_size_large, 2, 1.5f);

        private final int mTitle;
        private final int mId;
        private final float mScale;

        FontScale(int title, int id, float scale) {
            mTitle = title;
            mId = id;
            mScale = scale;
        }

        public static List<FontScale> getAllAvailable() {
            // Returns a new mutable list, so callers can change it without touching the enum.
            return new ArrayList<>(Arrays.asList(values()));
        }

        public static FontScale fromId(int itemId) {
            for (FontScale tax : values()) {
                if (tax.getId() == itemId) {
                    return tax;
                }
            }
            // Any unknown id falls back to Normal, scale 1.0.
            return FontScale.Normal;
        }

        public int getId() {
            return mId;
        }

        public float getScale() {
            return mScale;
        }

        @NonNull
        @Override
        public String toString() {
            // Lets list adapters that render items with toString show the localized title.
            return LocalizationManager.getString(mTitle);
        }
    }
}
