/*
 * Each constant holds its page's fragment class and the title and icon string resources. For
 * PinPad, getFragmentClass picks the class at call time from the current company's card processor.
 * isAvailable filters the pages, and getAvailableSubPages returns the available ones in
 * declaration order.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CustomerDisplaySettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.EVIMSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.KitchenDevicesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of Settings → Peripheral devices. The pin pad page is the one of the company's card
 * processor, and is offered only when the processor has one; the display pages only on a
 * register.
 */
public enum PeripheralDevicesSettingsSubPage {
    Printers(PrintersFragment.class, R.string.peripheral_devices_printers, R.string.ic_print),
    /**
     * No fixed class, because it depends on the company, so always read it through
     * getFragmentClass.
     */
    PinPad(null, R.string.peripheral_devices_pin_pad, R.string.ic_credit_card),
    KitchenDisplays(KitchenDevicesFragment.class, R.string.app_name_kitchen_display, R.string.ic_desktop_mac),
    CustomerDisplay(CustomerDisplaySettingsFragment.class, R.string.app_name_customer_display, R.string.ic_shopping_cart),
    EVIM(EVIMSettingsFragment.class, R.string.peripheral_devices_evim, R.string.ic_settings);

    private final Class<? extends SettingsSubPageFragment> mFragmentClass;
    public final int title;
    public final int icon;

    PeripheralDevicesSettingsSubPage(Class<? extends SettingsSubPageFragment> fragmentClass, int title, int icon) {
        mFragmentClass = fragmentClass;
        this.title = title;
        this.icon = icon;
    }

    public Class<? extends SettingsSubPageFragment> getFragmentClass() {
        if (this == PinPad) {
            DBCompany company = DBCompany.currentCompany();
            // Null when there is no company, or when the processor gives no page; either way
            // PinPad is unavailable.
            return company != null ? company.getCreditCardProvider().getSettingsFragmentClass() : null;
        }
        return mFragmentClass;
    }

    /**
     * Printers and EVIM always take the default branch and are always available.
     */
    public boolean isAvailable() {
        switch (this) {
            case PinPad:
                return getFragmentClass() != null;
            case KitchenDisplays:
            case CustomerDisplay:
                return Settings.isRegisterAppConfig();
            default:
                return true;
        }
    }

    /**
     * Builds a new list on each call, so changes to the company or the app configuration show up
     * in the next call.
     */
    public static List<PeripheralDevicesSettingsSubPage> getAvailableSubPages() {
        List<PeripheralDevicesSettingsSubPage> subPages = new ArrayList<>();
        for (PeripheralDevicesSettingsSubPage subPage : values()) {
            if (subPage.isAvailable()) {
                subPages.add(subPage);
            }
        }
        return subPages;
    }
}
