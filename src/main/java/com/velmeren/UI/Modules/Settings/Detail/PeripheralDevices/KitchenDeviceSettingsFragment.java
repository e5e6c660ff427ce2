/*
 * Settings page for one kitchen display device. It takes the device from the page's user data,
 * builds and configures the form, and asks the kitchen display server for the device's current
 * client settings. invalidateView copies every stored value into the form and then shows or hides
 * items by business type, device role, layout mode, sound type and several switches.
 * onFormItemValueChanged applies the same visibility rules when a single item changes. onSave
 * validates the form, writes all values back onto the device, saves it and notifies the server. A
 * broadcast receiver redraws the page when stored device data changes.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Form items are bound in onCreateView, so invalidateView, onFormItemValueChanged and onSave all
 * expect onCreateView to have run first.
 */
public class KitchenDeviceSettingsFragment extends BaseDeviceSettingsSubPage {

    private TextInputFormItem mDeviceNameItem;
    private TextInputFormItem mDeviceLocationItem;
    private TextViewFormItem mDeviceIPAddress;
    private SwitchFormItem mDeviceEnabledItem;
    /**
     * Grid columns stepper, limited to 1..10 in onCreateView; the rows stepper below is limited to
     * 1..20.
     */
    private StepperNumberInputFromItem mGridColumns;
    private StepperNumberInputFromItem mGridRows;
    private NumberInputFormItem mBumpOrdersAfterXSecondsItem;
    private SwitchFormItem mExpeditorModeItem;
    private SwitchFormItem mShowCheckboxPerItem;
    private SwitchFormItem mShowCompleteButton;
    private SwitchFormItem mBumpBarEnabledItem;
    private SwitchFormItem mAutoBumpVoidedOrdersItem;
    private SwitchFormItem mCompareItemsByDescription;
    private SwitchFormItem mBumpOrdersOnSelection;
    private SwitchFormItem mBreakLongOrder;
    private SwitchFormItem mColorCodingEnabled;
    private SwitchFormItem mShowSummaryView;
    /**
     * Shows the inverse of mDevice.useSkuCountForSummary. On means production items are used, so
     * both the load and the save negate the value.
     */
    private SwitchFormItem mUseProductionItemsForSummaryItem;
    private NumberInputFormItem mCompletionThresholdItem;
    private NumberInputFormItem mItemsFontSizeItem;
    private NumberInputFormItem mModifiersFontSizeItem;
    private NumberInputFormItem mSummaryCountFontSizeItem;

    private OptionFormItem mSelectRoleItem;
    private OptionFormItem mOrientationItem;
    private SwitchFormItem mProcessOrderByTouchItem;
    private OptionFormItem mCategoriesItem;
    private OptionFormItem mDisplayOrderSourcesItem;
    private OptionFormItem mOrderTypesItem;
    private OptionFormItem mQueuePositionItem;
    private OptionFormItem mThemeItem;
    private OptionFormItem mLayoutModeItem;
    private OptionFormItem mSoundTypeItem;
    private OptionFormItem mSoundVolumeItem;
    private OptionFormItem mSortItem;
    private OptionFormItem mSummarySectionTagsItem;
    private SwitchFormItem mSummarySectionEnabledItem;

    private View mAppearanceLabel;
    private View mSummarySectionLabel;
    private View mBehaviorLabel;

    /**
     * Flat list of active categories, loaded on first use and kept for the fragment's lifetime.
     * onSave uses it only to compare selection counts.
     */
    private List<DBCategory> mCategories;
    /**
     * Category hierarchy used as the option list of the categories item, loaded once and cached
     * like mCategories.
     */
    private List<DBCategory> mCategoriesHierarchy;
    /**
     * Every unique combined item tag, loaded once. It serves as the summary-tag options, filters
     * saved tags and is used to detect "all selected".
     */
    private List<String> mTags;

    /**
     * Device being edited. It is set only when mUserData is a DBKitchenDisplayDevice. While it is
     * null, invalidateView returns at once and onSave returns false.
     */
    private DBKitchenDisplayDevice mDevice;
    /**
     * Items force-hidden when the role is order-ready. Name, location, IP address, enabled, bump
     * bar, role, orientation, process-by-touch and grid columns are not in the array, so the other
     * rules still decide their visibility.
     */
    private FormItem[] mItemsHiddenForOrderReadyRole;

    /**
     * On a device data change, finds the device by the "ipAddress" extra and redraws from it.
     * Unsaved edits on the page are overwritten by the stored values. An unknown address, or
     * another device's, leaves the page as it is.
     */
    private BroadcastReceiver mKitchenDisplayClientDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceIdentifier = intent.getStringExtra("ipAddress");
            DBKitchenDisplayDevice device = DBKitchenDisplayDevice.getDeviceWithAddress(deviceIdentifier);

            if (device != null && device.equals(mDevice)) {
                // The freshly loaded instance replaces the old one, so a later onSave writes onto
                // it.
                mDevice = device;
                invalidateView();
            }
        }
    };

    /**
     * Returning false keeps this page from asking for focus on its form when it opens.
     */
    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    /**
     * Binds and configures the form only. Item values are filled by invalidateView, not here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the user data is anything else, mDevice keeps its previous value, which is null on a
        // new fragment.
        if (mUserData instanceof DBKitchenDisplayDevice) {
            mDevice = (DBKitchenDisplayDevice) mUserData;
        }

        View v = inflater.inflate(R.layout.fragment_settings_peripheral_devices_kitchen_device_settings, container, false);

        mDeviceNameItem = v.findViewById(R.id.device_name_form_item);
        mDeviceLocationItem = v.findViewById(R.id.device_location_form_item);
        mDeviceIPAddress = v.findViewById(R.id.device_ip_address);
        mDeviceEnabledItem = v.findViewById(R.id.enable_device_form_item);
        mSelectRoleItem = v.findViewById(R.id.select_role_item);
        mOrientationItem = v.findViewById(R.id.orientation_item);
        mProcessOrderByTouchItem = v.findViewById(R.id.process_order_by_touch_item);
        mBumpOrdersAfterXSecondsItem = v.findViewById(R.id.bump_orders_after_Item);
        mExpeditorModeItem = v.findViewById(R.id.expeditor_mode_item);
        mShowCheckboxPerItem = v.findViewById(R.id.show_checkbox_per_item);
        mShowCompleteButton = v.findViewById(R.id.show_complete_button);
        mBumpBarEnabledItem = v.findViewById(R.id.bumpbar_form_item);
        mAutoBumpVoidedOrdersItem = v.findViewById(R.id.auto_bump_voided_orders_item);
        mCompareItemsByDescription = v.findViewById(R.id.compare_items_by_description);
        mBumpOrdersOnSelection = v.findViewById(R.id.bump_on_selection_item);
        mBreakLongOrder = v.findViewById(R.id.break_long_orders_item);
        mColorCodingEnabled  = v.findViewById(R.id.color_coding_item);
        mShowSummaryView = v.findViewById(R.id.show_summary_item);
        mUseProductionItemsForSummaryItem = v.findViewById(R.id.use_production_items_for_summary_item);
        mCompletionThresholdItem = v.findViewById(R.id.completion_threshold_item);
        mItemsFontSizeItem = v.findViewById(R.id.items_font_size_item);
        mModifiersFontSizeItem = v.findViewById(R.id.modifiers_font_size_item);
        mSummaryCountFontSizeItem = v.findViewById(R.id.summary_count_font_size_item);
        mCategoriesItem = v.findViewById(R.id.categories_item);
        mDisplayOrderSourcesItem = v.findViewById(R.id.order_sources_item);
        mOrderTypesItem = v.findViewById(R.id.order_types_item);
        mThemeItem = v.findViewById(R.id.theme_item);
        mSortItem = v.findViewById(R.id.sort_options_item);
        mLayoutModeItem = v.findViewById(R.id.layout_mode_item);
        mQueuePositionItem = v.findViewById(R.id.queue_position_item);
        mGridColumns = v.findViewById(R.id.grid_columns);
        mGridRows = v.findViewById(R.id.grid_rows);
        mSoundTypeItem = v.findViewById(R.id.order_sound_type_item);
        mSoundVolumeItem = v.findViewById(R.id.order_sound_volume_item);
        mSummarySectionEnabledItem = v.findViewById(R.id.summary_section_enabled_item);
        mSummarySectionTagsItem = v.findViewById(R.id.summary_section_tags_item);

        // Section labels
        mAppearanceLabel = v.findViewById(R.id.appearance_label);
        mSummarySectionLabel = v.findViewById(R.id.summary_section_label);
        mBehaviorLabel = v.findViewById(R.id.behavior_label);

        // Built after every findViewById so that the array holds bound views rather than nulls.
        mItemsHiddenForOrderReadyRole = new FormItem[] { mThemeItem, mSortItem, mLayoutModeItem, mQueuePositionItem, mSoundTypeItem, mSoundVolumeItem,
                mBumpOrdersAfterXSecondsItem, mCompletionThresholdItem, mItemsFontSizeItem, mModifiersFontSizeItem, mSummaryCountFontSizeItem,
                mExpeditorModeItem, mShowCompleteButton, mShowCheckboxPerItem, mAutoBumpVoidedOrdersItem, mCompareItemsByDescription,
                mBumpOrdersOnSelection, mBreakLongOrder, mColorCodingEnabled, mShowSummaryView, mUseProductionItemsForSummaryItem,
                mCategoriesItem, mDisplayOrderSourcesItem, mOrderTypesItem, mSummarySectionEnabledItem, mSummarySectionTagsItem, mGridRows };

        // Steppers only: with the numpad off, the column count stays within 1..10 and the row
        // count within 1..20.
        mGridColumns.setMinValue(1);
        mGridColumns.setMaxValue(10);
        mGridRows.setMinValue(1);
        mGridRows.setMaxValue(20);
        mGridColumns.setShouldShowNumpad(false);
        mGridRows.setShouldShowNumpad(false);

        // Options come from the hierarchical category list. onSave still compares the selection
        // size against the flat list from getCategories.
        mCategoriesItem.setOptionsModels(getCategoriesHierarchy());
        mDisplayOrderSourcesItem.setOptionsModels(DBOrder.OrderSource.DisplayOrderSource.getAll());
        mOrderTypesItem.setOptionsModels(DBOrderType.getAvailableOrderTypes());
        mSelectRoleItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplayDevice.DisplayRole.values())));
        mOrientationItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplayDevice.Orientation.values())));
        mThemeItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplayDevice.Theme.values())));
        mSortItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplayDevice.SortOption.values())));
        mLayoutModeItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplayDevice.LayoutMode.values())));
        mQueuePositionItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplay.DisplayQueue.values())));
        mSoundTypeItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplayDevice.SoundType.values())));
        mSoundVolumeItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBKitchenDisplayDevice.SoundVolume.values())));

        // Only the five NumberInputFormItems receive the fragment manager; the grid steppers have
        // their numpad turned off.
        mBumpOrdersAfterXSecondsItem.setFragmentManager(getFragmentManager());
        mCompletionThresholdItem.setFragmentManager(getFragmentManager());
        mItemsFontSizeItem.setFragmentManager(getFragmentManager());
        mModifiersFontSizeItem.setFragmentManager(getFragmentManager());
        mSummaryCountFontSizeItem.setFragmentManager(getFragmentManager());

        // Rules checked by validateItemValues in onSave: a non-empty name, item and modifier font
        // sizes of 8..64, and a summary count font size of 32..128. Any failure makes onSave
        // return before writing anything.
        mDeviceNameItem.addValidator(new NonEmptyStringValidator());
        mItemsFontSizeItem.addValidator(new NumberValidator(8, 64));
        mModifiersFontSizeItem.addValidator(new NumberValidator(8, 64));
        mSummaryCountFontSizeItem.addValidator(new NumberValidator(32, 128));

        mExpeditorModeItem.setTooltipText(LocalizationManager.getString(R.string.kitchen_device_settings_expeditor_mode_tooltip));
        mShowCheckboxPerItem.setTooltipText(LocalizationManager.getString(R.string.kitchen_device_settings_show_checkbox_per_item_tooltip));
        mShowCompleteButton.setTooltipText(LocalizationManager.getString(R.string.kitchen_device_settings_show_complete_button_tooltip));
        mCompareItemsByDescription.setTooltipText(LocalizationManager.getString(R.string.kitchen_device_settings_mark_items_voided_when_modifiers_change_tooltip));
        mSummarySectionEnabledItem.setTooltipText(LocalizationManager.getString(R.string.kitchen_device_summary_section_enabled_tooltip));
        mProcessOrderByTouchItem.setTooltipText(LocalizationManager.getString(R.string.kitchen_device_process_order_by_touch_tooltip));

        // The same cached tag list later filters saved tags and decides whether every tag is
        // selected.
        mSummarySectionTagsItem.setOptionsModels(getAllAvailableItemTags());

        // Runs last, once the form is fully built and configured.
        KitchenDisplayServer.getInstance().requestClientDeviceSettings(mDevice);
        return v;
    }

    /**
     * All values are set first, because several visibility rules below read item values just
     * loaded (bump bar, summary view, sound type, summary section). The order-ready loop runs
     * after the individual rules so that its hiding takes precedence.
     */
    @Override
    protected void invalidateView() {
        if (mDevice == null) {
            return;
        }

        // Read once; used both as the item value and by the queue-position and grid-rows rules.
        DBKitchenDisplayDevice.LayoutMode layoutMode = mDevice.getLayoutMode();

        mDeviceNameItem.setValue(mDevice.getName());
        mDeviceLocationItem.setValue(mDevice.location);
        mDeviceIPAddress.setValue(mDevice.ipAddress);
        mDeviceEnabledItem.setValue(mDevice.enabled);
        mBumpBarEnabledItem.setValue(mDevice.bumpBarEnabled);
        mSelectRoleItem.setValue(mDevice.getRole());
        mOrientationItem.setValue(mDevice.getOrientation());
        mProcessOrderByTouchItem.setValue(mDevice.processOrderByTouch);
        mBumpOrdersAfterXSecondsItem.setValue(mDevice.orderBumpDelay);
        mExpeditorModeItem.setValue(mDevice.isItemLevelMode);
        mShowCheckboxPerItem.setValue(mDevice.showCheckboxPerItem);
        mShowCompleteButton.setValue(mDevice.showCompleteButton);
        mAutoBumpVoidedOrdersItem.setValue(mDevice.autoBumpVoidedOrders);
        mCompareItemsByDescription.setValue(mDevice.compareItemsByDescription);
        mBumpOrdersOnSelection.setValue(mDevice.bumpOrdersOnSelection);
        mBreakLongOrder.setValue(mDevice.breakLongOrder);
        mColorCodingEnabled.setValue(mDevice.colorCodingEnabled);
        mShowSummaryView.setValue(mDevice.showSummaryView);
        // Inverted: useSkuCountForSummary true shows the switch as off.
        mUseProductionItemsForSummaryItem.setValue(!mDevice.useSkuCountForSummary);
        mCompletionThresholdItem.setValue(mDevice.completionThreshold);
        mItemsFontSizeItem.setValue(mDevice.itemsFontSize);
        mModifiersFontSizeItem.setValue(mDevice.modifiersFontSize);
        mSummaryCountFontSizeItem.setValue(mDevice.summaryCountFontSize);
        mCategoriesItem.setValue(mDevice.getCategories());
        mDisplayOrderSourcesItem.setValue(mDevice.getDisplayOrderSources());
        mOrderTypesItem.setValue(mDevice.getOrderTypes());
        mThemeItem.setValue(mDevice.getTheme());
        mSortItem.setValue(mDevice.getSortOption());
        mLayoutModeItem.setValue(layoutMode);
        // Queue position is read from DBKitchenDisplay rather than from the device. onSave writes
        // it back the same way.
        mQueuePositionItem.setValue(DBKitchenDisplay.getDisplayQueue());
        mGridColumns.setValue(mDevice.getNumberOfColumns());
        mGridRows.setValue(mDevice.getNumberOfRows());
        mSoundTypeItem.setValue(mDevice.getSoundType());
        mSoundVolumeItem.setValue(mDevice.getSoundVolume());
        mSummarySectionEnabledItem.setValue(mDevice.summarySectionEnabled);
        // Only saved tags that still exist among the available tags. The value is null when none
        // survive.
        mSummarySectionTagsItem.setValue(getSavedSummarySectionTags());

        final boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();
        // True for any role other than kitchen expeditor. Rules using the negated flag hide an
        // item for expeditors. For an expeditor, the flag is false, so expeditor mode stays
        // visible while modifiers font size, layout mode, completion threshold and categories are
        // hidden.
        final boolean shouldHideKitchenExpeditorsSettings = !mDevice.isKitchenExpeditor();

        mSelectRoleItem.setHidden(!isFoodBusiness);
        // Bump delay shows only for an expeditor whose complete button is off. An expeditor with
        // the complete button on hides it.
        mBumpOrdersAfterXSecondsItem.setHidden(shouldHideKitchenExpeditorsSettings || mDevice.showCompleteButton);
        mExpeditorModeItem.setHidden(shouldHideKitchenExpeditorsSettings);
        // Checkbox per item shows only for a food business when the device is not an expeditor.
        // The complete button rule below is the reverse: food business and expeditor.
        mShowCheckboxPerItem.setHidden(!isFoodBusiness || !shouldHideKitchenExpeditorsSettings);
        mShowCompleteButton.setHidden(!isFoodBusiness || shouldHideKitchenExpeditorsSettings);
        mModifiersFontSizeItem.setHidden(!shouldHideKitchenExpeditorsSettings);
        // Bump-on-selection needs the bump bar switch on and a non-expeditor role.
        mBumpOrdersOnSelection.setHidden(!mBumpBarEnabledItem.getValue() || !shouldHideKitchenExpeditorsSettings);
        mUseProductionItemsForSummaryItem.setHidden(!mShowSummaryView.getValue() || !shouldHideKitchenExpeditorsSettings);
        mSummaryCountFontSizeItem.setHidden(!mShowSummaryView.getValue() || !shouldHideKitchenExpeditorsSettings);
        // Queue position shows only in split-screen layout on a non-expeditor. Grid rows, by
        // contrast, hide in split screen for every role.
        mQueuePositionItem.setHidden(layoutMode != DBKitchenDisplayDevice.LayoutMode.SplitScreen || !shouldHideKitchenExpeditorsSettings);
        mGridRows.setHidden(layoutMode == DBKitchenDisplayDevice.LayoutMode.SplitScreen);
        mLayoutModeItem.setHidden(!shouldHideKitchenExpeditorsSettings);
        mLayoutModeItem.setHidden(!shouldHideKitchenExpeditorsSettings);
        mCompletionThresholdItem.setHidden(!shouldHideKitchenExpeditorsSettings);
        mCategoriesItem.setHidden(!shouldHideKitchenExpeditorsSettings);
        // Volume is hidden only when the sound type item currently holds Disabled.
        mSoundVolumeItem.setHidden(mSoundTypeItem.getValue() == DBKitchenDisplayDevice.SoundType.Disabled);

        mSummarySectionEnabledItem.setHidden(!shouldHideKitchenExpeditorsSettings);
        mSummarySectionTagsItem.setHidden(!shouldHideKitchenExpeditorsSettings || !mSummarySectionEnabledItem.getValue());

        // Orientation and process-by-touch are the only items shown solely for the order-ready
        // role.
        final boolean isOrderReadyDisplay = mDevice.isOrderReadyDisplay();
        mOrientationItem.setHidden(!isOrderReadyDisplay);
        mProcessOrderByTouchItem.setHidden(!isOrderReadyDisplay);

        // For order-ready, every item in the array is hidden, whatever the rules above set. For
        // other roles the loop is skipped and those rules stand.
        if (isOrderReadyDisplay) {
            for (FormItem formItem : mItemsHiddenForOrderReadyRole) {
                formItem.setHidden(true);
            }
        }

        // Section headings follow the same role: gone for order-ready, visible otherwise.
        mAppearanceLabel.setVisibility(isOrderReadyDisplay ? View.GONE : View.VISIBLE);
        mSummarySectionLabel.setVisibility(isOrderReadyDisplay ? View.GONE : View.VISIBLE);
        mBehaviorLabel.setVisibility(isOrderReadyDisplay ? View.GONE : View.VISIBLE);

        // Called after all per-item visibility has been decided.
        super.invalidateView();
    }

    /**
     * Apart from the role branch, each branch repeats one invalidateView rule. It uses the item's
     * live value and mDevice's role, and adds isOrderReadyDisplay where invalidateView's loop
     * would have hidden the item.
     */
    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        super.onFormItemValueChanged(item, newValue);

        // A role change is written to mDevice at once, along with its default name. The page is
        // then fully redrawn, because most visibility rules depend on the role. The redraw reloads
        // every item from mDevice, so the values not saved yet are put back after it; a name the
        // user left unchanged takes the new role's default name.
        if (item == mSelectRoleItem) {
            DBKitchenDisplayDevice.DisplayRole role = (DBKitchenDisplayDevice.DisplayRole) item.getValue();
            // A copy of the form's items, so the name item can be dropped without altering the
            // form itself.
            List<FormItem> items = new ArrayList<>(getForm().getItems());
            // The name is left out only if it still equals the stored name. Example: a device
            // keeping its old default name takes the new role's default; a name the user typed is
            // restored after the redraw.
            if (mDevice.getName().equals(mDeviceNameItem.getValue())) {
                items.remove(mDeviceNameItem);
            }
            List<Object> values = new ArrayList<>();
            for (FormItem formItem : items) {
                values.add(formItem.getValue());
            }
            // These calls change mDevice in memory before any save. The branches below then read
            // the new role from it.
            mDevice.setRole(role);
            mDevice.changeDefaultName(role);

            invalidateView();
            // The items and values lists line up by index, so each item gets back the value it
            // held before the redraw, including the role item itself.
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setValue(values.get(i));
            }
        }

        if (item == mShowCompleteButton) {
            // Bump Orders After X Seconds field is hidden, if the Show Complete Button is enabled
            // or the device is not an expeditor
            mBumpOrdersAfterXSecondsItem.setHidden(mShowCompleteButton.getValue() || !mDevice.isKitchenExpeditor());
        }

        if (item == mLayoutModeItem) {
            DBKitchenDisplayDevice.LayoutMode layoutMode = (DBKitchenDisplayDevice.LayoutMode) mLayoutModeItem.getValue();
            // Same as invalidateView's split-screen rule, with the order-ready role also hiding
            // it.
            mQueuePositionItem.setHidden(layoutMode != DBKitchenDisplayDevice.LayoutMode.SplitScreen || mDevice.isKitchenExpeditor() || mDevice.isOrderReadyDisplay());
            mGridRows.setHidden(layoutMode == DBKitchenDisplayDevice.LayoutMode.SplitScreen || mDevice.isOrderReadyDisplay());
        }

        if (item == mBumpBarEnabledItem) {
            // Shown only when the bump bar is on and the device is neither an expeditor nor
            // order-ready.
            mBumpOrdersOnSelection.setHidden(!mBumpBarEnabledItem.getValue() || mDevice.isKitchenExpeditor() || mDevice.isOrderReadyDisplay());
        }

        if (item == mShowSummaryView) {
            // The summary switch controls two items with the same condition: production items and
            // summary count font size.
            mUseProductionItemsForSummaryItem.setHidden(!mShowSummaryView.getValue() || mDevice.isKitchenExpeditor() || mDevice.isOrderReadyDisplay());
            mSummaryCountFontSizeItem.setHidden(!mShowSummaryView.getValue() || mDevice.isKitchenExpeditor() || mDevice.isOrderReadyDisplay());
        }

        if (item == mSoundTypeItem) {
            DBKitchenDisplayDevice.SoundType soundType = (DBKitchenDisplayDevice.SoundType) mSoundTypeItem.getValue();
            // The order-ready check matches the loop in invalidateView, which always hides the
            // volume item for that role.
            mSoundVolumeItem.setHidden(soundType == DBKitchenDisplayDevice.SoundType.Disabled || mDevice.isOrderReadyDisplay());
        }

        if (item == mSummarySectionEnabledItem) {
            mSummarySectionTagsItem.setHidden(!mSummarySectionEnabledItem.getValue() || mDevice.isKitchenExpeditor() || mDevice.isOrderReadyDisplay());
        }
    }

    /**
     * Lazily loaded flat list, used only by onSave's "all categories selected" count check.
     */
    private List<DBCategory> getCategories() {
        if (mCategories == null) {
            mCategories = DBCategory.getAllActiveCategories();
        }

        return mCategories;
    }

    private List<DBCategory> getCategoriesHierarchy() {
        if (mCategoriesHierarchy == null) {
            mCategoriesHierarchy = DBCategory.getActiveCategoriesHierarchically();
        }

        return mCategoriesHierarchy;
    }

    /**
     * Cached on first call, so tags that appear later are not seen until a new fragment is
     * created.
     */
    private List<String> getAllAvailableItemTags() {
        if (mTags == null) {
            mTags = DBOrder.getAllUniqueCombinedTags();
        }
        return mTags;
    }

    // Keeps only the saved tags that are still available; null when none remain
    private List<String> getSavedSummarySectionTags() {
        // Example: saved [a, b, c] with available [a, c] gives [a, c]; saved [x] with no match
        // gives null.
        List<String> savedSummarySectionTags = mDevice.getSummarySectionTags();

        if (savedSummarySectionTags == null) {
            return null;
        }

        List<String> allAvailableTags = getAllAvailableItemTags();
        List<String> updatedSummarySectionTags = new ArrayList<>();

        for (String tag : savedSummarySectionTags) {
            if (allAvailableTags.contains(tag)) {
                updatedSummarySectionTags.add(tag);
            }
        }

        return !updatedSummarySectionTags.isEmpty() ? updatedSummarySectionTags : null;
    }

    /**
     * Registers the device data-change receiver when enable is true and removes it when false,
     * after the base class handles its own broadcasts.
     */
    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);

        BroadcastManager.observeBroadcast(
                enable,
                SyncableEntity.getDataDidChangeEventName(DBKitchenDisplayDevice.class),
                mKitchenDisplayClientDataDidChangeReceiver
        );
    }

    /**
     * Returns false without writing if a validator fails or there is no device. Otherwise it
     * copies every item, hidden ones included, onto mDevice, then saves it and notifies the
     * server.
     */
    @Override
    protected boolean onSave() {
        if (!validateItemValues() || mDevice == null) {
            return false;
        }

        mDevice.name = mDeviceNameItem.getValue();
        mDevice.location = mDeviceLocationItem.getValue();
        mDevice.enabled = mDeviceEnabledItem.getValue();
        // Number items yield a Number. intValue drops any fractional part.
        mDevice.orderBumpDelay = mBumpOrdersAfterXSecondsItem.getValue().intValue();
        mDevice.isItemLevelMode = mExpeditorModeItem.getValue();
        mDevice.showCheckboxPerItem = mShowCheckboxPerItem.getValue();
        mDevice.showCompleteButton = mShowCompleteButton.getValue();
        mDevice.bumpBarEnabled = mBumpBarEnabledItem.getValue();
        mDevice.autoBumpVoidedOrders = mAutoBumpVoidedOrdersItem.getValue();
        mDevice.compareItemsByDescription = mCompareItemsByDescription.getValue();
        mDevice.bumpOrdersOnSelection = mBumpOrdersOnSelection.getValue();
        mDevice.breakLongOrder = mBreakLongOrder.getValue();
        mDevice.colorCodingEnabled = mColorCodingEnabled.getValue();
        mDevice.showSummaryView = mShowSummaryView.getValue();
        // Negated back, mirroring the load in invalidateView.
        mDevice.useSkuCountForSummary = !mUseProductionItemsForSummaryItem.getValue();
        mDevice.completionThreshold = mCompletionThresholdItem.getValue().intValue();
        mDevice.itemsFontSize = mItemsFontSizeItem.getValue().intValue();
        mDevice.modifiersFontSize = mModifiersFontSizeItem.getValue().intValue();
        mDevice.summaryCountFontSize = mSummaryCountFontSizeItem.getValue().intValue();
        mDevice.numberOfColumns = mGridColumns.getValue().intValue();
        mDevice.numberOfRows = mGridRows.getValue().intValue();
        mDevice.modifiedDate = DateUtil.sqlNow();
        mDevice.setRole((DBKitchenDisplayDevice.DisplayRole) mSelectRoleItem.getValue());
        mDevice.setOrientation((DBKitchenDisplayDevice.Orientation) mOrientationItem.getValue());
        mDevice.processOrderByTouch = mProcessOrderByTouchItem.getValue();
        mDevice.setLayoutMode((DBKitchenDisplayDevice.LayoutMode) mLayoutModeItem.getValue());
        mDevice.setTheme((DBKitchenDisplayDevice.Theme) mThemeItem.getValue());
        mDevice.setSortOption((DBKitchenDisplayDevice.SortOption) mSortItem.getValue());
        mDevice.setSoundType((DBKitchenDisplayDevice.SoundType) mSoundTypeItem.getValue());
        mDevice.setSoundVolume((DBKitchenDisplayDevice.SoundVolume) mSoundVolumeItem.getValue());
        // Stored through DBKitchenDisplay rather than on the device, matching how invalidateView
        // reads it.
        DBKitchenDisplay.setDisplayQueue((DBKitchenDisplay.DisplayQueue) mQueuePositionItem.getValue());
        mDevice.summarySectionEnabled = mSummarySectionEnabledItem.getValue();

        // When the section is enabled and no tags are selected, the stored tags stay as they were.
        // When the selection size equals the available count (e.g. 5 of 5), the full available
        // list is stored. A disabled section stores null.
        if (mDevice.summarySectionEnabled) {
            Object summarySectionTagsValue = mSummarySectionTagsItem.getValue();
            if (summarySectionTagsValue != null) {
                List<String> summarySectionTags = (List<String>) summarySectionTagsValue;
                List<String> allAvailableTags = getAllAvailableItemTags();

                if (summarySectionTags.size() == allAvailableTags.size()) {
                    mDevice.setSummarySectionTags(allAvailableTags);
                } else {
                    mDevice.setSummarySectionTags(summarySectionTags);
                }
            }
        } else {
            mDevice.setSummarySectionTags(null);
        }

        Object categoryOptionsValue = mCategoriesItem.getValue();
        Object orderSourceOptionsValue = mDisplayOrderSourcesItem.getValue();
        Object orderTypeOptionsValue = mOrderTypesItem.getValue();

        // Expeditors always store null categories, whatever is selected. For other roles, a null
        // selection leaves the stored categories unchanged.
        if (mDevice.isKitchenExpeditor()){
            mDevice.setCategories(null);
        } else {
            if (categoryOptionsValue != null) {
                List<DBCategory> categories = (List<DBCategory>) categoryOptionsValue;
                // Compared by count only. Example: with 12 active categories, 12 selected stores
                // null and 11 selected stores the list.
                if (categories.size() == getCategories().size()) {
                    mDevice.setCategories(null);
                } else {
                    mDevice.setCategories(categories);
                }
            }
        }

        // Same pattern for order sources and order types: null selection leaves them unchanged, a
        // full count stores null, otherwise the list.
        if (orderSourceOptionsValue != null) {
            List<DBOrder.OrderSource.DisplayOrderSource> orderSourceList = (List<DBOrder.OrderSource.DisplayOrderSource>) orderSourceOptionsValue;
            if (orderSourceList.size() == DBOrder.OrderSource.DisplayOrderSource.getAll().size()) {
                mDevice.setOrderSources(null);
            } else {
                mDevice.setOrderSources(orderSourceList);
            }
        }

        if (orderTypeOptionsValue != null) {
            List<DBOrderType> orderTypes = (List<DBOrderType>) orderTypeOptionsValue;
            if (orderTypes.size() == DBOrderType.getAvailableOrderTypes().size()) {
                mDevice.setOrderTypes(null);
            } else {
                mDevice.setOrderTypes(orderTypes);
            }
        }

        // The device is saved before the server is notified, so the notification carries the saved
        // state.
        mDevice.saveWithoutRelations();

        KitchenDisplayServer.getInstance().notifyClientDeviceSettingsDidChange(mDevice);

        return true;
    }
}
