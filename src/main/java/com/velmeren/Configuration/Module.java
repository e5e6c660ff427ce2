/*
 * Keeps a fixed, ordered registry of app modules and works out which of them the current
 * configuration, company and user may see. A static block builds one instance per module at class
 * load. Each instance has an availability check that combines app-config settings, employee
 * permissions and company flags. getEnabledModules filters the registry once and caches the result
 * until reloadEnabledModules clears it. Lookups by Type return positions in that cached list. Each
 * module lazily creates and holds its own page fragment, which reset, resetAll and the session
 * broadcasts discard; OpenMethod stores a per-type choice of opening in the app or a browser.
 */
package com.velmeren.Configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.BackOffice.BackOfficeFragment;
import com.velmeren.UI.Modules.Booking.Boarding.BoardingFragment;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.UI.Modules.CustomerDisplay.CustomerDisplayFragment;
import com.velmeren.UI.Modules.Customers.CustomersFragment;
import com.velmeren.UI.Modules.Delivery.DeliveryModuleFragment;
import com.velmeren.UI.Modules.DeliveryMap.DeliveryMapFragment;
import com.velmeren.UI.Modules.EZTeePro.EZTeeProModuleFragment;
import com.velmeren.UI.Modules.HostView.HostViewFragment;
import com.velmeren.UI.Modules.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.KitchenDisplay.KitchenDisplayFragment;
import com.velmeren.UI.Modules.Messages.MessagesFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment;
import com.velmeren.UI.Modules.Pickup.PickupFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Modules.SelfCheckout.SelfCheckoutFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingModuleFragment;
import com.velmeren.UI.Modules.Settings.SettingsFragment;
import com.velmeren.UI.Modules.SpecialOrders.SpecialOrdersFragment;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetDialog;
import com.velmeren.UI.Modules.TeeSheet.TeeSheetFragment;
import com.velmeren.UI.Modules.TimeClock.TimeClockFragment;
import com.velmeren.UI.Modules.Walkin.WalkInModuleFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.WebViewBasedDialog;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base for every registered module: it holds the type, fragment class, localized labels and icon,
 * plus one lazily built page fragment. Subclasses must say how the fragment is shown in
 * RootActivity, and they usually narrow isAvailable.
 */
public abstract class Module {
    public static final String DISPLAY_LAST_SYNC_ERROR = "DISPLAY_LAST_SYNC_ERROR";
    /**
     * Public names for a module-activation broadcast and its extras; this class only declares
     * them.
     */
    public static final String ACTIVATE_MODULE_BROADCAST = "ACTIVATE_MODULE_BROADCAST";
    public static final String ACTIVATE_MODULE_USER_INFO = "ACTIVATE_MODULE_USER_INFO";
    public static final String ACTIVATE_MODULE_KEY_FOR_TYPE = "ACTIVATE_MODULE_KEY_FOR_TYPE";

    /**
     * Filled only by the static block, through the private addItem. Its order sets the order of
     * the enabled list, and so the indices that getModuleIndex returns.
     */
    private static final List<Module> ALL_MODULES = new ArrayList<>();

    /**
     * Each gate returns false as soon as it fails, so later checks are skipped. It needs the
     * register app config and the MESSAGES_ALLOWED setting, then permission 374, then a current
     * company with marketing enabled, and finally a setup that is not a SumUp configuration.
     */
    public static boolean isMessageModuleAvailable() {
        if (!Settings.isRegisterAppConfig() || !Settings.getBool("MESSAGES_ALLOWED")) {
            return false;
        }

        if (!DBEmployee.hasPermissionForCurrentUser(374)) {
            return false;
        }

        // A missing company counts as unavailable rather than throwing.
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.enableMarketing) {
            return false;
        }

        return !SumUpManager.isSumUpConfiguration();
    }

    /**
     * Null means the enabled list must be rebuilt; getEnabledModules fills it.
     */
    private static ArrayList<Module> sEnabledModulesCache = null;

    /**
     * Availability inputs such as settings, company and current user are read only when the cache
     * is rebuilt. A change to any of them is not seen by getEnabledModules or the index lookups
     * until this clears the cache.
     */
    public static void reloadEnabledModules() {
        setEnabledModulesCache(null);
    }

    private static void addItem(Module module){
        ALL_MODULES.add(module);
    }

    static {
        // No fragment class is given, so getModulePageFragment falls back to a plain
        // ModuleDetailFragment for this module.
        addItem(new ReplaceModule(Type.USER_PROFILE, null, R.string.app_name_user_profile, com.velmeren.isskit.R.string.ic_person));
        addItem(new ReplaceModule(Type.REGISTER, RegisterFragment.class, R.string.app_name_register, com.velmeren.isskit.R.string.ic_shopping_cart) {
            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                // The non-short-circuit &= runs every check even after one fails. That is why the
                // company null test sits inside the final expression instead of guarding the
                // method.
                boolean result = super.isAvailable();
                result &= Settings.isCheckoutCapableAppConfig();
                result &= DBEmployee.hasPermissionForCurrentUser(68);

                // REGISTER is excluded for quick-service, full-service and timeshare companies.
                // The RESTAURANT entry below covers the two restaurant types with the same
                // permission 68 and the same label.
                result &= company != null
                        && company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant
                        && company.getBusinessType() != DBCompany.BusinessType.Timeshare
                        && company.getBusinessType() != DBCompany.BusinessType.FullServiceRestaurant;
                return result;
            }
        });
        addItem(new ReplaceModule(Type.TABLE_VIEW, HostViewFragment.class, R.string.app_name_table_view, com.velmeren.isskit.R.string.ic_restaurant) {
            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                boolean result = super.isAvailable();
                result &= Settings.isRegisterAppConfig();
                result &= DBEmployee.hasPermissionForCurrentUser(334);

                // Table view exists only for full-service restaurants, under permission 334.
                result &= company != null && company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
                return result;
            }
        });
        addItem(new ReplaceModule(Type.RESTAURANT, RestaurantFragment.class, R.string.app_name_register, com.velmeren.isskit.R.string.ic_shopping_cart) {
            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                boolean result = super.isAvailable();
                result &= Settings.isRegisterAppConfig();
                result &= DBEmployee.hasPermissionForCurrentUser(68);

                // For a quick-service company with the register config and permission 68, REGISTER
                // yields false and RESTAURANT yields true. getTypeForCompany relies on this swap.
                result &= company != null
                        && (company.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant
                        || company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant);
                return result;
            }

        });
        addItem(new ReplaceModule(Type.ORDERS, TicketsMasterFragment.class, R.string.app_name_orders, com.velmeren.isskit.R.string.ic_receipt) {
            @Override
            public String getDescriptionKey() {
                // Restaurant businesses keep the orders label; every other business shows the
                // tickets string. Type.toString decides by isFoodBusiness rather than
                // isRestaurant, so the two labels can differ.
                boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();
                return isRestaurant ? super.getDescriptionKey() : LocalizationManager.getString(R.string.tickets);
            }

            @Override
            public boolean isAvailable() {
                boolean result = super.isAvailable();
                result &= Settings.isRegisterAppConfig();
                result &= DBEmployee.hasPermissionForCurrentUser(69);
                return result;
            }
        });
        // Uses the five-argument constructor: pick_up becomes the description, and
        // pick_up_delivery the title that getTitle returns.
        addItem(new ReplaceModule(Type.DELIVERY_PICKUP_ORDERS, PickupFragment.class, R.string.pick_up, R.string.pick_up_delivery, com.velmeren.isskit.R.string.ic_traffic) {
            @Override
            public boolean isAvailable() {
                boolean result = super.isAvailable();
                result &= Settings.isRegisterAppConfig();
                DBCompany company = DBCompany.currentCompany();
                // Any one of store pickup, delivery or shipping is enough.
                result &= company != null &&
                        (company.enableStorePickup || company.enableDelivery || company.enableShipping);
                result &= DBEmployee.hasPermissionForCurrentUser(69);
                return result;
            }
        });
        addItem(new ReplaceModule(Type.BOOKING, BookingFragment.class, R.string.app_name_booking, com.velmeren.isskit.R.string.ic_event) {

            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                boolean result = super.isAvailable();
                result &= Settings.isRegisterAppConfig();
                // Booking needs the company's booking flag, permission 70 and a business type
                // other than quick service.
                result &= (company != null && company.bookingEnabled);
                result &= DBEmployee.hasPermissionForCurrentUser(70);

                result &= (company != null && company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant);
                return result;
            }
        });
        addItem(new ReplaceModule(Type.BOARDING, BoardingFragment.class, R.string.booking_boarding, com.velmeren.isskit.R.string.icon_hotel) {

            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                boolean result = super.isAvailable();
                result &= Settings.isRegisterAppConfig();
                // Boarding reads the static DBCompany.isBoardingEnabled instead of a field on the
                // fetched company, and needs permission 1097.
                result &= DBCompany.isBoardingEnabled();
                result &= DBEmployee.hasPermissionForCurrentUser(1097);

                result &= (company != null && company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant);
                return result;
            }
        });
        addItem(new ReplaceModule(Type.CUSTOMERS, CustomersFragment.class, R.string.app_name_customers, com.velmeren.isskit.R.string.ic_people) {
            @Override
            public boolean isAvailable() {
                boolean result = super.isAvailable();
                result &= Settings.isRegisterAppConfig();
                result &= DBEmployee.hasPermissionForCurrentUser(15);
                return result;
            }
        });

        addItem(new ReplaceModule(Type.INVENTORY, InventoryFragment.class, R.string.app_name_inventory, com.velmeren.isskit.R.string.ic_store) {
            @Override
            public boolean isAvailable() {
                boolean result = super.isAvailable();
                // Inventory is limited to non-restaurant businesses, and the user must hold both
                // permission 408 and permission 1133.
                result &= !DBCompany.getCurrentBusinessType().isRestaurant();
                result &= Settings.isRegisterAppConfig();
                result &= DBEmployee.hasPermissionForCurrentUser(408);
                result &= DBEmployee.hasPermissionForCurrentUser(1133);
                return result;
            }
        });
        addItem(new ReplaceModule(Type.MESSAGES, MessagesFragment.class, R.string.app_name_messages, com.velmeren.isskit.R.string.ic_message) {
            @Override
            public boolean isAvailable() {
                // The super check comes first; the shared rule in isMessageModuleAvailable decides
                // the rest.
                return super.isAvailable() && isMessageModuleAvailable();
            }
        });
        addItem(new ReplaceModule(Type.SPECIAL_ORDER, SpecialOrdersFragment.class, R.string.app_general_special_orders, com.velmeren.isskit.R.string.ic_request_quote) {
            @Override
            public boolean isAvailable() {
                boolean result = super.isAvailable();
                result &= !DBCompany.getCurrentBusinessType().isRestaurant();
                result &= Settings.isRegisterAppConfig();
                result &= DBEmployee.hasPermissionForCurrentUser(1111);
                return result;
            }
        });
        // Opens as a full-screen dialog using the plain dialog fragment.
        addItem(new FullscreenDialogModule(Type.DELIVERY_MAP, DeliveryMapFragment.class, R.string.app_name_delivery_map, com.velmeren.isskit.R.string.ic_map) {

            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new FullscreenDialogModule.DialogFragment();
            }

            @Override
            public boolean isAvailable() {
                return false;
            }
        });
        addItem(new ReplaceModule(Type.TIME_CLOCK, TimeClockFragment.class, R.string.time_clock, com.velmeren.isskit.R.string.ic_schedule) {
            @Override
            public boolean isAvailable() {
                boolean result = super.isAvailable();
                result &= Settings.isCheckoutCapableAppConfig();
                result &= DBEmployee.hasPermissionForCurrentUser(358);
                return result;
            }
        });
        // Does not call super: only the delivery app config hides Settings, the mirror image of
        // the DELIVERY module below.
        addItem(new ReplaceModule(Type.SETTINGS, SettingsFragment.class, R.string.app_name_settings, com.velmeren.isskit.R.string.ic_settings) {
            @Override
            public boolean isAvailable() {
                return !Settings.isAppConfig("delivery");
            }
        });
        // Its default web link is the webservice sign-in URL and its default open method is
        // Browser. getOpenMethod still prefers a stored choice, and SumUp setups and POS terminals
        // are forced to App.
        addItem(new FullscreenDialogModule(Type.BACK_OFFICE, BackOfficeFragment.class, R.string.app_name_back_office, com.velmeren.isskit.R.string.ic_cloud) {

            @Override
            public String getDefaultWebLink() {
                return Webservice.getInstance().getSignInURL();
            }

            @Override
            public OpenMethod getDefaultOpenMethod() {
                return OpenMethod.Browser;
            }

            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new WebViewBasedDialog();
            }

            @Override
            public boolean isAvailable() {
                boolean result = super.isAvailable();
                result &= Settings.isRegisterAppConfig();
                result &= DBEmployee.hasPermissionForCurrentUser(173);
                return result;
            }
        });

        // Two tee-sheet modules share one title. Both need golf enabled and a current user, and
        // getTeeSheetType returns a single value, so at most one of TEE_SHEET and EZTEE_PRO is
        // enabled at a time.
        addItem(new FullscreenDialogModule(Type.TEE_SHEET, TeeSheetFragment.class, R.string.tee_sheet, com.velmeren.isskit.R.string.ic_golf_course) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new TeeSheetDialog();
            }

            @Override
            public boolean isAvailable() {
                DBEmployee currentUser = DBEmployee.getCurrentUser();
                DBCompany company = DBCompany.currentCompany();
                boolean result = super.isAvailable();
                result &= Settings.isRegisterAppConfig();
                result &= currentUser != null && company != null && (
                        company.isGolfEnabled() &&
                        company.getTeeSheetType() == DBCompany.TeeSheetType.WebTeeSheet
                );
                return result;
            }
        });

        // The desktop counterpart of TEE_SHEET, shown inline rather than as a dialog; it is chosen
        // when the tee sheet type is EZTeeProDesktop.
        addItem(new ReplaceModule(Type.EZTEE_PRO, EZTeeProModuleFragment.class, R.string.tee_sheet, com.velmeren.isskit.R.string.ic_golf_course) {
            @Override
            public boolean isAvailable() {
                DBEmployee currentUser = DBEmployee.getCurrentUser();
                DBCompany company = DBCompany.currentCompany();
                boolean result = super.isAvailable();
                result &= Settings.isRegisterAppConfig();
                result &= currentUser != null && company != null && (
                        company.isGolfEnabled() &&
                        company.getTeeSheetType() == DBCompany.TeeSheetType.EZTeeProDesktop
                );
                return result;
            }
        });

        // Only the delivery app config enables this module.
        addItem(new ReplaceModule(Type.DELIVERY, DeliveryModuleFragment.class, R.string.delivery, com.velmeren.isskit.R.string.ic_receipt) {
            @Override
            public boolean isAvailable() {
                boolean result = super.isAvailable();
                result &= Settings.isAppConfig("delivery");
                return result;
            }
        });

        // Self checkout needs both the selfCheckout app config and the company's
        // enableSelfCheckout flag.
        addItem(new FullscreenDialogModule(Type.SELF_CHECKOUT, SelfCheckoutFragment.class, R.string.app_name_self_checkout, com.velmeren.isskit.R.string.ic_desktop_mac) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new SelfCheckoutFragment.DialogFragment();
            }

            @Override
            public String getPageTitle() {
                // A non-empty applicationTitle on the current self-checkout record replaces the
                // default page title.
                DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
                if (selfCheckout != null && !TextUtils.isEmpty(selfCheckout.applicationTitle)) {
                    return selfCheckout.applicationTitle;
                }
                return super.getPageTitle();
            }

            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                boolean result = super.isAvailable();
                result &= Settings.isAppConfig("selfCheckout");
                result &= company != null && company.enableSelfCheckout;
                return result;
            }
        });

        // Walk-in depends only on the walkin app config and skips the superclass check.
        addItem(new FullscreenDialogModule(Type.WALK_IN, WalkInModuleFragment.class, R.string.app_name_walk_in, com.velmeren.isskit.R.string.ic_directions_walk) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new FullscreenDialogModule.ClosableCustomerFacingDialogFragment();
            }

            @Override
            public boolean isAvailable() {
                return Settings.isAppConfig("walkin");
            }
        });

        // Uses a customer-facing dialog that offers log-out, and depends only on the
        // customer-display app config.
        addItem(new FullscreenDialogModule(Type.CUSTOMER_DISPLAY, CustomerDisplayFragment.class, R.string.app_name_customer_display, com.velmeren.isskit.R.string.ic_shopping_cart) {
            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new FullscreenDialogModule.LogOutableCustomerFacingDialogFragment();
            }

            @Override
            public boolean isAvailable() {
                return Settings.isCustomerDisplayAppConfig();
            }
        });

        {
            // The inner block keeps isFoodBusiness local. The label is picked once, at class load,
            // and descriptionKey is never reassigned, so a later company switch does not change
            // the kitchen display's label.
            boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();
            addItem(new FullscreenDialogModule(Type.KITCHEN_DISPLAY, KitchenDisplayFragment.class,
                    isFoodBusiness ? R.string.app_name_kitchen_display : R.string.app_name_kitchen_display_retail,
                    com.velmeren.isskit.R.string.ic_local_shipping) {
                @Override
                public FullscreenDialogModule.DialogFragment createDialogFragment() {
                    return new FullscreenDialogModule.LogOutableDialogFragment();
                }

                @Override
                public boolean isAvailable() {
                    return Settings.isAppConfig("kitchenDisplay");
                }});
        }

        // Shares the enableSelfCheckout flag with SELF_CHECKOUT but needs no app config.
        // getVisibleModulesList always removes it, yet it stays in the enabled list so
        // getModuleByType can still find it.
        addItem(new FullscreenDialogModule(Type.SELF_ORDERING, SelfOrderingModuleFragment.class, R.string.app_name_self_ordering, com.velmeren.isskit.R.string.ic_desktop_mac) {
            @Override
            public String getPageTitle() {
                return LocalizationManager.getString(R.string.app_name_self_ordering);
            }

            @Override
            public FullscreenDialogModule.DialogFragment createDialogFragment() {
                return new SelfOrderingModuleFragment.DialogFragment();
            }

            @Override
            public boolean isAvailable() {
                DBCompany company = DBCompany.currentCompany();
                boolean result = super.isAvailable();
                result &= company != null && company.enableSelfCheckout;
                return result;
            }
        });

        // Makes sure the first getEnabledModules call after class load builds the list from
        // scratch.
        sEnabledModulesCache = null;
    }

    private static ArrayList<Module> getEnabledModulesCache() {
        return sEnabledModulesCache;
    }

    private static void setEnabledModulesCache(ArrayList<Module> modulesCache) {
        sEnabledModulesCache = modulesCache;
    }

    /**
     * Each module notifies its loaded fragment and then drops it; the enabled-list cache is left
     * untouched.
     */
    public static void resetAll() {
        for (Module module : ALL_MODULES) {
            module.reset();
        }
    }

    /**
     * The numeric id identifies a module type, and fromId maps it back. HELP and LINEAR have no
     * entry in the registry, so getModuleByType always returns null for them.
     */
    public enum Type {
        USER_PROFILE(1, R.string.app_name_user_profile),
        REGISTER(2, R.string.app_name_register),
        CUSTOMERS(3, R.string.app_name_customers),
        BOOKING(4, R.string.app_name_booking),
        SETTINGS(5, R.string.app_name_settings),
        BACK_OFFICE(6, R.string.app_name_back_office),
        SELF_CHECKOUT(7, R.string.app_name_self_checkout),
        HELP(8, R.string.app_name_help),
        TIME_CLOCK(9, R.string.time_clock),
        WALK_IN(10, R.string.app_name_walk_in),
        CUSTOMER_DISPLAY(11, R.string.app_name_customer_display),
        KITCHEN_DISPLAY(12, R.string.app_name_kitchen_display),
        LINEAR(13, R.string.app_name_register),
        TABLE_VIEW(14, R.string.app_name_table_view),
        RESTAURANT(15, R.string.app_name_register),
        ORDERS(16, R.string.app_name_orders),
        TEE_SHEET(17, R.string.tee_sheet),
        EZTEE_PRO(18, R.string.tee_sheet),
        SELF_ORDERING(19, R.string.app_name_self_ordering),
        DELIVERY(20, R.string.delivery),
        DELIVERY_MAP(21, R.string.delivery_map),
        DELIVERY_PICKUP_ORDERS(22, R.string.pick_up),
        MESSAGES(23, R.string.app_name_messages),
        BOARDING(24, R.string.booking_boarding),
        INVENTORY(25, R.string.app_name_inventory),
        SPECIAL_ORDER(26, R.string.app_general_special_orders);

        public int id;
        public int titleId;

        Type(int id, int titleId) {
            this.id = id;
            this.titleId = titleId;
        }

        public String toString() {
            // ORDERS is labelled tickets for businesses that are not food businesses; every other
            // type uses its own titleId.
            boolean useTickets = this == ORDERS && !DBCompany.getCurrentBusinessType().isFoodBusiness();
            return LocalizationManager.getString(useTickets ? R.string.tickets : titleId);
        }

        /**
         * Linear search over the ids. An unknown id falls back to REGISTER, so fromId(16) returns
         * ORDERS while fromId(0) returns REGISTER.
         */
        public static Type fromId(int id) {
            for (Type type : values()) {
                if (id == type.id) {
                    return type;
                }
            }

            return REGISTER;
        }

        /**
         * In a food business REGISTER, RESTAURANT and TABLE_VIEW all count as default; in any
         * other business only REGISTER does.
         */
        public boolean isDefaultForCurrentBusinessType() {
            boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();
            if (isFoodBusiness) {
                return this == REGISTER || this == RESTAURANT || this == TABLE_VIEW;
            } else {
                return this == REGISTER;
            }
        }
    }

    /**
     * Built on first use by getModulePageFragment. It is cleared by reset and by the session
     * receiver.
     */
    private ModuleDetailFragment mModulePageFragment = null;
    public Type type;
    public Class<? extends ModuleDetailFragment> fragmentClass;
    private String descriptionKey;
    private String title;
    public int iconResourceId;

    public Module(Type type, Class<? extends ModuleDetailFragment> fragmentClass, int descriptionKeyResId, int iconResourceId) {
        this(type, fragmentClass, descriptionKeyResId, null, iconResourceId);
    }

    /**
     * Both strings are localized once, here. The title stays null when no title id is given. Field
     * initializers run before this body, so mSessionChangeReceiver already exists when it is
     * registered for company-switch and session-restore events.
     */
    public Module(Type type, Class<? extends ModuleDetailFragment> fragmentClass, int descriptionKeyResId, Integer titleKeyResId, int iconResourceId) {
        super();
        this.type = type;
        this.fragmentClass = fragmentClass;
        this.descriptionKey = LocalizationManager.getString(descriptionKeyResId);
        this.iconResourceId = iconResourceId;
        if (titleKeyResId != null) {
            this.title = LocalizationManager.getString(titleKeyResId);
        }

        BroadcastManager.observeBroadcasts(true, mSessionChangeReceiver,
                "COMPANY_WILL_SWITCH_EVENT",
                "SESSION_RESTORED_EVENT");
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    /**
     * An empty or missing title falls back to getDescriptionKey, so a subclass override such as
     * the ORDERS one is used here.
     */
    public String getTitle() {
        return !TextUtils.isEmpty(title) ? title : getDescriptionKey();
    }

    public OpenMethod getDefaultOpenMethod() {
        return OpenMethod.App;
    }

    /**
     * The type's default open method is passed as the fallback for the stored setting.
     */
    public OpenMethod getOpenMethod() {
        return OpenMethod.getByType(type, getDefaultOpenMethod());
    }

    /**
     * Passing null deletes the stored choice, so getOpenMethod returns the default again.
     */
    public void setOpenMethod(OpenMethod method) {
        OpenMethod.saveByType(type, method);
    }

    public String getDefaultWebLink() {
        return null;
    }

    public boolean isAvailable() {
        return true;
    }

    public abstract void showModuleFragmentInRootActivity(RootActivity activity, Map<String, Object> extraParams);

    public boolean isModulePageFragmentLoaded() {
        return mModulePageFragment != null;
    }

    /**
     * Any failure while instantiating, including a null fragment class, is caught, and the plain
     * ModuleDetailFragment is used instead. The instance is then reused until it is cleared.
     */
    public ModuleDetailFragment getModulePageFragment() {
        if (mModulePageFragment == null) {
            try {
                mModulePageFragment =  fragmentClass.newInstance();
            } catch (Exception exception) {
                mModulePageFragment =  new ModuleDetailFragment();
                exception.printStackTrace();
            }
        }
        return mModulePageFragment;
    }

    /**
     * Reads the field directly, so a getDescriptionKey override like the one on ORDERS does not
     * affect this text.
     */
    public String toString() {
        return descriptionKey;
    }

    /**
     * Returns the cached list itself, not a copy. The first call after a reload keeps the modules
     * whose isAvailable is true, in registry order.
     */
    public static List<Module> getEnabledModules() {
        if (getEnabledModulesCache() != null) {
            return getEnabledModulesCache();
        }

        ArrayList<Module> allModules = new ArrayList<>();
        for (Module module : ALL_MODULES) {
            if (module.isAvailable())
                allModules.add(module);
        }
        setEnabledModulesCache(allModules);
        return allModules;
    }

    /**
     * Works on a copy, so removing entries here leaves the shared cache intact. User profile is
     * hidden only on tablets; self ordering is always hidden.
     */
    public static List<Module> getVisibleModulesList() {
        Module userProfileModule = Module.getModuleByType(Module.Type.USER_PROFILE);
        Module selfOrderingModule = Module.getModuleByType(Module.Type.SELF_ORDERING);

        List<Module> modulesList = new ArrayList<>(Module.getEnabledModules());
        if (ICDevice.isTablet() && userProfileModule != null) {
            modulesList.remove(userProfileModule);
        }
        if (selfOrderingModule != null) {
            modulesList.remove(selfOrderingModule);
        }
        return modulesList;
    }

    /**
     * The index points into the enabled list, so a registered but unavailable type yields null.
     */
    public static Module getModuleByType(Type moduleType) {
        int index = getModuleIndex(moduleType);
        if (index != -1) {
            return getEnabledModules().get(index);
        }
        return null;
    }

    /**
     * Only REGISTER is remapped. For a restaurant company REGISTER is unavailable while RESTAURANT
     * is enabled, so REGISTER becomes RESTAURANT; when both are unavailable, REGISTER is returned
     * unchanged.
     */
    public static Type getTypeForCompany(Type moduleType) {
        switch (moduleType) {
            case REGISTER:
                Module module = getModuleByType(Type.REGISTER);
                if (module == null && getModuleByType(Type.RESTAURANT) != null) {
                    return Type.RESTAURANT;
                }
                break;
            default:
                return moduleType;
        }
        return moduleType;
    }

    /**
     * Returns the position in the enabled list, or -1 when the type is not enabled. Each
     * registered instance appears once, so indexOf gives the loop position.
     */
    public static int getModuleIndex(Type moduleType) {
        List<Module> enabledModules = getEnabledModules();
        for (Module module : enabledModules) {
            if (module.type == moduleType)
                return enabledModules.indexOf(module);
        }
        return -1;
    }

    /**
     * Forwards only to a fragment that already exists; it never creates one.
     */
    public void onActivated() {
        if (mModulePageFragment != null) {
            mModulePageFragment.onActivated();
        }
    }

    /**
     * The fragment is notified before being dropped; the next getModulePageFragment call builds a
     * fresh one.
     */
    public void reset() {
        if (mModulePageFragment != null) {
            mModulePageFragment.onModuleReset();
        }
        mModulePageFragment = null;
    }

    /**
     * On a company switch or a session restore the fragment is only dropped, without the
     * onModuleReset call that reset makes.
     */
    private final BroadcastReceiver mSessionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mModulePageFragment = null;
        }
    };

    /**
     * The numeric ids are what gets persisted per module type; the title resource gives the
     * display text.
     */
    public enum OpenMethod {
        App(1, R.string.open_method_in_app),
        Browser(2, R.string.open_method_in_browser);

        private static final String OPEN_METHOD_KEY_TEMPLATE = "OPEN_METHOD_FOR_%s";
        private final int id;
        private final int titleResId;

        OpenMethod(int id, int titleResId) {
            this.id = id;
            this.titleResId = titleResId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }

        public static List<OpenMethod> getAll() {
            return Arrays.asList(values());
        }

        public static OpenMethod getDefault() {
            return App;
        }

        /**
         * A null or unknown id returns App.
         */
        public static OpenMethod getById(Integer id) {
            if (id == null)
                return App;

            for (OpenMethod method : values()) {
                if (id == method.id)
                    return method;
            }
            return App;
        }

        /**
         * With the override not in force, the stored id for the type is read, with the given
         * default's id as fallback, and then mapped through getById.
         */
        public static OpenMethod getByType(Type type, OpenMethod defaultMethod) {
            // SumUp configurations and POS terminals always open modules in the app
            if (SumUpManager.isSumUpConfiguration() || ICDevice.isPosTerminal())
                return OpenMethod.App;

            Integer methodId = Settings.getInt(getKey(type), defaultMethod.id);
            return OpenMethod.getById(methodId);
        }

        public static void saveByType(Type type, OpenMethod method) {
            String key = getKey(type);
            if (method == null) {
                Settings.removeKey(key);
            } else {
                Settings.putInt(key, method.id);
            }
        }

        /**
         * Built from the enum constant's name, for example OPEN_METHOD_FOR_BACK_OFFICE. Renaming a
         * Type constant changes the key, and any choice saved under the old key is no longer read.
         */
        private static String getKey(Type type) {
            return String.format(OPEN_METHOD_KEY_TEMPLATE, type.name());
        }
    }
}
