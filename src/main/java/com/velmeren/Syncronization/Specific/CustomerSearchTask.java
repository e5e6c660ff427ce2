/*
 * Searches customers on the server through EntitiesSearchTask and imports the results as
 * DBCustomer. prepareParams builds the request map from a query text and a SearchFilter. The enum
 * pairs each filter with the numeric value sent as filterType, a title resource and a hint
 * resource. It also maps a numeric value back to a filter.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerSearchTask extends EntitiesSearchTask {
    private static final String mResourceUrl = "v1/customer/search";
    public static final String PARAM_INCLUDE_SHARED = "includeShared";

    public CustomerSearchTask(Map<String, Object> params) {
        super(mResourceUrl, params, DBCustomer.class);
    }

    public static Map<String, Object> prepareParams(String query, SearchFilter searchFilter) {
        Map<String, Object> params = new HashMap<>();
        params.put("query", query);

        // All adds no filterType key. For example, ("ann", All) gives {query=ann}, while ("ann",
        // Phone) gives {query=ann, filterType=0}.
        if(searchFilter != SearchFilter.All) {
            params.put("filterType", searchFilter.value);
        }

        return params;
    }

    /***
     * Contains types of filters available for customer search
     */

    public enum SearchFilter {
        /**
         * The -1 of All is never sent, because prepareParams leaves out filterType for All. It
         * only matters when fromValue matches it.
         */
        All(-1, R.string.ic_filter_list, com.velmeren.R.string.booking_categories_all),
        Phone(0,R.string.ic_contact_phone, com.velmeren.R.string.customer_search_phone),
        Name(1, R.string.ic_font_download, com.velmeren.R.string.customer_search_name),
        Email(2, R.string.ic_email, com.velmeren.R.string.customer_search_email),
        CustomerCode(3, R.string.ic_closed_caption, com.velmeren.R.string.customer_search_customer_code);

        public final int value;
        public final int titleResId;
        public final int searchHint;

        SearchFilter(int val, int titleResId, int searchHint) {
            this.value = val;
            this.titleResId = titleResId;
            this.searchHint = searchHint;
        }

        /**
         * True only for Phone, Email and CustomerCode. Name and All return false. The list is
         * rebuilt on each call.
         */
        public boolean isAllowedCompanyWide() {
            List<SearchFilter> allowedFilters = Arrays.asList(
                    SearchFilter.Phone, SearchFilter.Email, SearchFilter.CustomerCode);
            return allowedFilters.contains(this);
        }

        /**
         * Holds the same three filters as isAllowedCompanyWide. The Arrays.asList result is
         * fixed-size, so add or remove throws UnsupportedOperationException.
         */
        public static List<SearchFilter> getSupportedSearchOptions() {
            return Arrays.asList(
                    SearchFilter.Phone, SearchFilter.Email, SearchFilter.CustomerCode
            );
        }

        @Override
        public String toString() {
            // Returns the localized title, so anything that shows the enum through toString shows
            // that label.
            return LocalizationManager.getString(titleResId);
        }

        public String getSearchBy() {
            // The localized hint text fills the argument of the customer_search_filter_hint format
            // string.
            return LocalizationManager.getString(com.velmeren.R.string.customer_search_filter_hint, LocalizationManager.getString(searchHint));
        }

        public static SearchFilter fromValue(Integer value) {
            // Null and unmatched values both fall back to All. For example, 2 gives Email and 7
            // gives All. The Integer is unboxed for the comparison below.
            if (value == null) return SearchFilter.All;

            for (SearchFilter filter : SearchFilter.values()) {
                if (filter.value == value) return filter;
            }

            return SearchFilter.All;
        }
    }
}
