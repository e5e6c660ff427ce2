/*
 * Enum of settings sections; declaration order is the order of the master list, and each
 * constant's ordinal is its list position.
 */
package com.velmeren.UI.Modules.Settings;

import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.FeaturesTabContainer;
import com.velmeren.UI.Modules.Settings.Detail.OnlineOrderFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevicesFragment;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

/**
 * The sections of the settings module's master list, each with the page it opens.
 */
public enum SettingsSubPageType {
    Features(FeaturesTabContainer.class, R.string.settings_features, R.string.ic_settings),
    OnlineOrdering(OnlineOrderFragment.class, R.string.settings_online_ordering, R.string.ic_shopping_cart),
    PeripheralDevices(PeripheralDevicesFragment.class, R.string.settings_peripheral_devices, R.string.ic_print);

    /**
     * The page class opened for the section; any subclass of SettingsSubPageFragment may be given.
     */
    public final Class<? extends SettingsSubPageFragment> fragmentClass;
    /**
     * String resource id of the section title, shown as the row text.
     */
    public final int title;
    /**
     * String resource id of the icon glyph, set as text in the row's icon view.
     */
    public final int icon;

    SettingsSubPageType(Class<? extends SettingsSubPageFragment> fragmentClass, int title, int icon) {
        this.fragmentClass = fragmentClass;
        this.title = title;
        this.icon = icon;
    }
}
