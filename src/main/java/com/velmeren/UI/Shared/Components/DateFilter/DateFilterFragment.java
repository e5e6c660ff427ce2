/*
 * Provides a form for choosing a date range, either from preset periods or as custom start and end
 * dates. A DateFilter value holds the chosen preset and, once getDateRange runs, the concrete
 * start and end it resolved to; it can be turned into JSON and kept in Settings under a
 * caller-chosen key. The fragment binds three form items to its DateFilter. A change in the preset
 * picker sets the type and notifies the listener, while a change in either date switches the
 * filter to Custom. Every change ends in invalidateView, which copies the filter back into the
 * items and shows the date items only for Custom.
 */
package com.velmeren.UI.Shared.Components.DateFilter;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class DateFilterFragment extends FormFragment implements FormItem.EventListener {

    /**
     * Fired only when the quick-date picker changes; editing the start or end date does not call
     * it.
     */
    public interface EventListener {
        void onDateFilterChanged();
    }

    /**
     * Each preset carries a numeric id and a label resource. toJson stores the id rather than the
     * ordinal, so ids must stay unique and unchanged for saved filters to load again through
     * fromId.
     */
    public enum DateFilterType {
        Yesterday(0, R.string.quick_date_yesterday),

        Today(1, R.string.quick_date_today),

        Tomorrow(2, R.string.quick_date_tomorrow),

        ThisWeek(3, R.string.quick_date_this_week),

        Next7days(4, R.string.quick_date_next_7_days),

        ThisMonth(5, R.string.quick_date_this_month),

        Next30days(6, R.string.quick_date_next_30_days),

        Custom(7, R.string.quick_date_custom),

        Last7days(8, R.string.quick_date_last_7_days),

        Last30days(9, R.string.quick_date_last_30_days);

        public int id;

        public int titleId;

        DateFilterType(int id, int titleId) {
            this.id = id;
            this.titleId = titleId;
        }

        /**
         * Returns the localized label, so the string form of a value depends on the current
         * localization.
         */
        @NonNull
        public String toString() {
            return LocalizationManager.getString(titleId);
        }

        /**
         * Scans every preset and returns null for an id with no match; fromJson treats that null
         * as no stored filter.
         */
        @Nullable
        public static DateFilterType fromId(int id) {
            for (DateFilterType filterType : DateFilterType.values()) {
                if (id == filterType.id) {
                    return filterType;
                }
            }
            return null;
        }

        @NonNull
        public static List<DateFilterType> getPresentDateFilterTypes() {
            List<DateFilterType> dateFilterTypes = new ArrayList<>(Arrays.asList(DateFilterType.values()));
            dateFilterTypes.remove(DateFilterType.Tomorrow);
            dateFilterTypes.remove(DateFilterType.Next7days);
            dateFilterTypes.remove(DateFilterType.Next30days);
            return dateFilterTypes;
        }
    }

    /**
     * For Custom, the two date fields hold the user's dates. For any other type, getDateRange
     * overwrites them with the computed range, so switching to Custom afterwards starts from that
     * last resolved range.
     */
    public static class DateFilter implements Serializable {
        private DateFilterType mDateType;
        private Date mCustomStartDate;
        private Date mCustomEndDate;

        public DateFilter(@NonNull DateFilterType dateType) {
            mDateType = dateType;

            // Resolving the range here fills both date fields for a preset type. For a Custom type
            // they stay null until the setters run.
            getDateRange();
        }

        /**
         * Changes only the type and keeps the stored dates, so choosing Custom in the picker shows
         * the range of the preset chosen before it.
         */
        public void setDateType(@NonNull DateFilterType dateType) {
            if (mDateType == dateType) {
                return;
            }

            mDateType = dateType;
        }

        @NonNull
        public DateFilterType getDateType() {
            return mDateType;
        }

        /**
         * Setting either date on its own forces the type to Custom, whatever preset was active.
         */
        public void setStartDate(Date startDate) {
            mCustomStartDate = startDate;

            mDateType = DateFilterType.Custom;
        }

        public void setEndDate(Date endDate) {
            mCustomEndDate = endDate;

            mDateType = DateFilterType.Custom;
        }

        @NonNull
        public Pair<Date, Date> getDateRange() {
            if (mDateType == DateFilterType.Custom) {
                return new Pair<>(mCustomStartDate, mCustomEndDate);
            }

            Date startDate = DateUtil.beginningOfDay(new Date());
            Date endDate = DateUtil.endOfDay(startDate);

            // Today needs no case because the starting values already cover today; Custom returned
            // earlier.
            switch (mDateType) {
                case Today:
                    break;
                case Yesterday:
                    startDate = DateUtil.addDaysToDate(startDate, -1);
                    endDate = DateUtil.addDaysToDate(endDate, -1);
                    break;
                case Tomorrow:
                    startDate = DateUtil.addDaysToDate(startDate, 1);
                    endDate = DateUtil.addDaysToDate(endDate, 1);
                    break;
                case ThisWeek:
                    startDate = DateUtil.beginningOfWeek(startDate);
                    endDate = DateUtil.endOfWeek(endDate);
                    break;
                case Next7days:
                    endDate = DateUtil.addDaysToDate(endDate, 6);
                    break;
                case Last7days:
                    startDate = DateUtil.addDaysToDate(startDate, -6);
                    break;
                case ThisMonth:
                    startDate = DateUtil.beginningOfMonth(startDate);
                    endDate = DateUtil.endOfMonth(endDate);
                    break;
                case Next30days:
                    endDate = DateUtil.addDaysToDate(endDate, 30);
                    break;
                case Last30days:
                    startDate = DateUtil.addDaysToDate(startDate, -30);
                    break;
            }

            // Caches the computed range into the custom fields as a side effect of reading it.
            mCustomStartDate = startDate;
            mCustomEndDate = endDate;

            return new Pair<>(startDate, endDate);
        }

        private static final String DATE_FILTER_TYPE_KEY  = "DateFilterTypeKey";

        private static final String START_DATE_KEY = "StartDateKey";
        private static final String END_DATE_KEY = "EndDateKey";

        /**
         * Writes the type id and, for Custom only, both dates as epoch milliseconds. A stored
         * preset is therefore recomputed against the time it is loaded, not the time it was saved.
         * Returns null if building the JSON fails.
         */
        public String toJson() {
            try {
                JSONObject dateFilterJSONObject = new JSONObject();
                DateFilterType dateFilterType = getDateType();
                dateFilterJSONObject.putOpt(DATE_FILTER_TYPE_KEY, dateFilterType.id);

                if (dateFilterType == DateFilterType.Custom) {
                    Pair<Date, Date> dateRange = getDateRange();
                    dateFilterJSONObject.putOpt(START_DATE_KEY, dateRange.first.getTime());
                    dateFilterJSONObject.putOpt(END_DATE_KEY, dateRange.second.getTime());
                }
                return dateFilterJSONObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Nullable
        public static DateFilter fromJson(String dateFilterJSON) {
            if (dateFilterJSON == null) return null;
            try {
                JSONObject dateFilterJSONObject = new JSONObject(dateFilterJSON);
                int filterTypeId = dateFilterJSONObject.optInt(DATE_FILTER_TYPE_KEY);
                DateFilterType dateFilterType = DateFilterType.fromId(filterTypeId);
                if (dateFilterType == null) {
                    return null;
                }
                // The filter is built from the type first so that a preset resolves its range; for
                // Custom the two setters then supply the stored dates.
                DateFilter dateFilter = new DateFilter(dateFilterType);
                if (dateFilterType == DateFilterType.Custom) {
                    long startDate = dateFilterJSONObject.optLong(START_DATE_KEY);
                    long endDate = dateFilterJSONObject.optLong(END_DATE_KEY);
                    dateFilter.setStartDate(new Date(startDate));
                    dateFilter.setEndDate(new Date(endDate));
                }
                return dateFilter;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A null filter stores null under the key instead of JSON.
         */
        public static void save(@NonNull String storageKey, @Nullable DateFilter dateFilter) {
            if (storageKey == null) return;
            Settings.putString(storageKey, dateFilter == null ? null : dateFilter.toJson());
        }

        @Nullable
        public static DateFilter load(@NonNull String storageKey) {
            if (storageKey == null) return null;
            String dateFilterString = Settings.getString(storageKey);
            return DateFilter.fromJson(dateFilterString);
        }

        @NonNull
        public String getFormattedFilterDate() {
            DateFilterType filterType = getDateType();
            switch (filterType) {
                case Yesterday:
                case Today:
                case Tomorrow: {
                    String date = LocalizationManager.formatDate(getDateRange().first, DateUtils.FORMAT_SHOW_DATE);
                    String title = LocalizationManager.getString(filterType.titleId);
                    return String.format("%s, %s", title, date);
                }
                case Custom: {
                    Pair<Date, Date> range = getDateRange();
                    String startDate = LocalizationManager.formatDate(range.first, DateUtils.FORMAT_ABBREV_ALL);
                    String endDate = LocalizationManager.formatDate(range.second, DateUtils.FORMAT_ABBREV_ALL);
                    return LocalizationManager.getString(R.string.orders_filter_date_range, startDate, endDate);
                }
                default:
                    return LocalizationManager.getString(filterType.titleId);
            }
        }
    }

    /**
     * Options offered by the picker, all ten presets by default. They are applied only in
     * onCreateView.
     */
    private List<DateFilterType> mDateFilterTypes = new ArrayList<>(Arrays.asList(DateFilterType.values()));
    /**
     * Starts on ThisMonth until setDateFilter replaces it.
     */
    private DateFilter mDateFilter = new DateFilter(DateFilterType.ThisMonth);

    @NonNull
    public DateFilter getDateFilter() {
        return mDateFilter;
    }

    /**
     * Keeps the given object itself, so later edits in the form change the caller's instance.
     * Refreshes the items only if the view already exists.
     */
    public void setDateFilter(@NonNull DateFilter dateFilter) {
        mDateFilter = dateFilter;
        invalidateView();
    }

    public boolean isCustomDateFilterTypeSelected() {
        return mDateFilter.mDateType == DateFilterType.Custom;
    }

    private OptionFormItem mQuickDatesItem;
    private DateFormItem mStartDateItem, mEndDateItem;

    private DateFilterFragment.EventListener mListener;
    public void setListener(DateFilterFragment.EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three items are looked up by id in this layout and used afterwards without null
        // checks.
        View view = inflater.inflate(R.layout.fragment_order_list_settings_form, container, false);

        mQuickDatesItem = view.findViewById(R.id.quick_dates_item);
        mStartDateItem = view.findViewById(R.id.start_date_item);
        mEndDateItem = view.findViewById(R.id.end_date_item);

        mStartDateItem.setListener(this);
        mEndDateItem.setListener(this);
        mQuickDatesItem.setListener(this);

        mQuickDatesItem.setOptionsModels(mDateFilterTypes);

        FragmentManager fm = getChildFragmentManager();
        mStartDateItem.setFragmentManager(fm);
        mEndDateItem.setFragmentManager(fm);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Values are filled in here rather than in onCreateView, because invalidateView does
        // nothing until getView returns the created view.
        invalidateView();
    }

    /**
     * Safe to call before the view exists, as it returns early; setDateFilter relies on this.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // avoid re-entrant calls
        mQuickDatesItem.setListener(null);
        mStartDateItem.setListener(null);
        mEndDateItem.setListener(null);

        mQuickDatesItem.setValue(mDateFilter.getDateType());
        // For a preset this recomputes the range and caches it in the filter.
        Pair<Date, Date> dateRange = mDateFilter.getDateRange();
        mStartDateItem.setValue(dateRange.first);
        mEndDateItem.setValue(dateRange.second);

        // Only Custom lets the user edit dates, so for any preset the computed range is set into
        // the items but kept hidden.
        boolean hideDateRangeItems = mDateFilter.getDateType() != DateFilterType.Custom;
        mStartDateItem.setHidden(hideDateRangeItems);
        mEndDateItem.setHidden(hideDateRangeItems);

        // Listeners are restored only after every setValue, so the values written above do not
        // loop back into onFormItemValueChanged.
        mQuickDatesItem.setListener(this);
        mStartDateItem.setListener(this);
        mEndDateItem.setListener(this);
    }

    @Override
    public boolean validateItemValues(boolean markFailedState) {
        boolean result = mStartDateItem.getValue().compareTo(mEndDateItem.getValue()) <= 0;
        if (!result && markFailedState) {
            mStartDateItem.showFailedValidationState();
            mEndDateItem.showFailedValidationState();
        }
        return result;
    }

    /////////////////////////////////////////////////////////////////////////
    // region FormItem.EventListener

    @Override
    public void onFormItemStartEditing(FormItem item) {

    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        if (item == mQuickDatesItem) {
            mDateFilter.setDateType((DateFilterType)newValue);
            onDateFilterChanged();
        }
        if (item == mStartDateItem) {
            mDateFilter.setStartDate((Date) newValue);
        }
        if (item == mEndDateItem) {
            mDateFilter.setEndDate((Date) newValue);
        }
        invalidateView();
    }

    @Override
    public void onFormItemEndEditing(FormItem item) {

    }

    @Override
    public void onFormItemVisibilityChanged(FormItem item, boolean visible) {

    }

    // endregion

    private void onDateFilterChanged() {
        if (mListener != null) {
            mListener.onDateFilterChanged();
        }
    }

    /**
     * Has an effect only when called before onCreateView, which is where the options are handed to
     * the picker.
     */
    public void setDateFilterTypes(List<DateFilterType> dateFilterTypes) {
        mDateFilterTypes = dateFilterTypes;
    }
}
