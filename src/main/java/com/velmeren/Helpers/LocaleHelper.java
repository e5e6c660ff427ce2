/*
 * Holds twelve localized labels as public constants. Each is looked up by resource id through
 * LocalizationManager while the class initializes, then stays the same string object for the rest
 * of the process.
 */
package com.velmeren.Helpers;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Localized words the screens use as titles, placeholders and fallback messages, read once from
 * the string resources when the class is first used.
 */
public class LocaleHelper {

    /**
     * These are static finals, so after the first access a change of app language leaves every
     * constant here in the earlier language. Calling LocalizationManager.getString with the same
     * resource id again would return the text in the new language.
     */
    public static final String ERROR = LocalizationManager.getString(R.string.app_general_error);
    public static final String SUCCESS = LocalizationManager.getString(R.string.app_general_success);
    public static final String WARNING = LocalizationManager.getString(R.string.app_general_warning);
    public static final String UNKNOWN = LocalizationManager.getString(R.string.app_general_unknown);
    public static final String LOADING = LocalizationManager.getString(R.string.loading);
    public static final String CLOSE = LocalizationManager.getString(R.string.app_general_close);
    public static final String CUSTOMER_GUEST = LocalizationManager.getString(R.string.customer_guest_full_name);
    public static final String CUSTOMER_PLACEHOLDER = LocalizationManager.getString(R.string.locale_customer_placeholder);
    public static final String CUSTOMER_SHARED = LocalizationManager.getString(R.string.locale_customer_shared);
    public static final String SEARCH_ON_SERVER = LocalizationManager.getString(R.string.locale_search_on_server);
    public static final String SEARCH_ON_SERVER_MIN_CHAR = LocalizationManager.getString(R.string.locale_search_on_server_min_char);
    public static final String NO_RECORDS_FOUND = LocalizationManager.getString(R.string.locale_no_records_found);
}
