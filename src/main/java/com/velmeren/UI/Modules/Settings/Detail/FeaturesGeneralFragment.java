/*
 * Shows and edits one settings page of feature switches, choice lists and number fields, and
 * writes each change to the company record, the Settings store or a helper class. onCreateView
 * binds and configures the form items once, and onViewCreated then calls invalidateView, which
 * loads the current values, fills the choice lists through updateOptionItemModels and decides
 * which items to show from the business type, user permissions, company flags and device. Each
 * user edit reaches onFormItemValueChanged, which stores the value in the branch for that item and
 * then saves and broadcasts the company. While values are loaded, the form listener is detached,
 * so onFormItemValueChanged does not receive them as edits; it is attached again at the end.
 * Broadcasts for company, order type, tax category, permission changes and company switches call
 * invalidateView again.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.Module.OpenMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.Devices.Printer.PrinterTaskManager;
import com.velmeren.Devices.Printer.ReceiptBuilder;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.ICDevice.ScreenLayout;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.Syncronization.Managers.SyncErrorManager;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.SelfOrderingItemDetailsPopup;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.FingerprintManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SeekBarFormItem;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.TimeZoneInfo;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds the settings page. Each form item field is bound once in onCreateView and then read and
 * written by invalidateView and onFormItemValueChanged.
 */
public class FeaturesGeneralFragment extends SettingsSubPageFragment {
    private TextInputFormItem mDeviceNameItem;
    private View mCustomizeTipsLayout;
    private View mCustomizeRebookFrequencyLayout;
    private NumberInputFormItem mLimitAppointmentsForPrintingItem;
    private OptionFormItem mDefaultRegisterPageFormItem;
    private OptionFormItem mBackOfficeOpenTypeFormItem;
    private SwitchFormItem mEnableCheckPrintFormItem;
    private SwitchFormItem mRequireSimpleDiscountReason;
    private SwitchFormItem mShowMessagesModule;
    private SwitchFormItem mAlwaysDisplayDisabledItems;
    private SwitchFormItem mShowModifierImagesItem;
    private NumberInputFormItem mDailyOrderStartCount;
    private OptionFormItem mCpdNameTypeItem;
    private OptionFormItem mEnableStockQuantityAlertItem;
    private NumberInputFormItem mStockQuantityAlertThresholdItem;
    private SwitchFormItem mEnableOrderReferencePromptFormItem;
    private SwitchFormItem mOrderReferencePromptDigitsOnlyFormItem;
    private SwitchFormItem mEnableConversationalOrderingItem;
    private SwitchFormItem mCashRoundingFormItem;
    private SwitchFormItem mCashRoundingToNearestFormItem;
    private SwitchFormItem mAutoCashRoundingFormItem;
    private LinearLayout mBookingLayout;
    private OptionFormItem mDefaultOrderTypeItem;
    private OptionFormItem mDefaultModuleItem;
    private OptionFormItem mDefaultChargeButtonActionItem;
    private OptionFormItem mTimeToSendOrderToKitchenItem;
    private OptionFormItem mDefaultKitchenHeaderItem;
    private OptionFormItem mDefaultOrderStatusFilterItem;
    private SwitchFormItem mEnableSelfOrderingFormItem;
    private SwitchFormItem mAutoUpdateRewardsFormItem;
    private SwitchFormItem mOnlineBookingAudioSoundItem;
    private SwitchFormItem mAdjustBookingOnServiceStartItem;
    private SwitchFormItem mShowClockItem;
    private SwitchFormItem mSendToKitchenOnHoldItem;
    private SwitchFormItem mSentToKitchenVoidItem;
    private OptionFormItem mTimeZoneItem;
    private SeekBarFormItem mRegisterLayoutItem;
    private OptionFormItem mProductIdentifierItem;
    private SwitchFormItem mEnablePrintQueueItem;
    private SwitchFormItem mAutoPrintReceiptItem;
    private SwitchFormItem mAutoSendTextReceiptItem;
    private SwitchFormItem mSkipReceiptScreenItem;
    private NumberInputFormItem mSkipReceiptScreenTimeoutItem;
    private OptionFormItem mModifiersLayoutItem;
    private SwitchFormItem mAutoCloseModifiersItem;
    private OptionFormItem mSmartShelvesItemSizeItem;
    private StepperNumberInputFromItem mSmartShelvesGridColumnsItem;
    private StepperNumberInputFromItem mSelfOrderingMenuColumnsItem;
    private View mSelfOrderingTitleView;
    private OptionFormItem mSelfOrderingLayoutItem;
    private OptionFormItem mSelfOrderingPopupItem;

    private SwitchFormItem mSelfOrderingCategoryModeItem;
    private SwitchFormItem mSelfOrderingCartModeItem;
    private SwitchFormItem mSelfOrderingModifierSectionsItem;
    private SwitchFormItem mSelfOrderingEnableDigitalGiftCardItem;
    private SwitchFormItem mSelfOrderingEnablePhysicalGiftCardItem;
    private TextInputFormItem mSelfOrderingOrderReferencePromptTextItem;
    private SwitchFormItem mDisplayFrequentFeederProgressItem;
    private SwitchFormItem mSendSyncErrorsItem;
    private TextInputFormItem mPriceEmbeddedBarcodePatternItem;
    private SwitchFormItem mEnableFingerprintScanItem;
    private TextView mKitchenSectionTitle;

    private SwitchFormItem mJoinLoyaltyProgramFormItem;
    private SwitchFormItem mApplyLoyaltyProgramFormItem;
    private OptionFormItem mProvidersForAutoPrintSlipItem;
    private SwitchFormItem mPrintIncludeBookingNotesItem;
    private SwitchFormItem mAutoSaveItemChangesItem;
    private SwitchFormItem mPrintIncludeBookingAlertsForCustomerItem;
    private SwitchFormItem mPrintIncludeBookingAlertsForMerchantItem;
    private SwitchFormItem mUnicodeMessageItem;
    private OptionFormItem mDisplayBalanceItem;

    /**
     * Lists that take a database or cache lookup. Each one is loaded on a background thread the
     * first time updateOptionItemModels finds it null, and is reused by later refreshes of the
     * same fragment instance.
     */
    private List<DBOrder.OrderStatus> sDefaultOrderStatuses;
    private List<DBEmployee> sSalesPersonsWithServices;
    private List<TimeZoneInfo> sTimeZoneInfos;

    /**
     * Registers or unregisters mInvalidateViewReceiver, depending on toObserve, on top of whatever
     * the base class observes, so this page rebuilds itself when the data it shows changes
     * elsewhere.
     */
    @Override
    protected void observeBroadcasts(boolean toObserve) {
        super.observeBroadcasts(toObserve);

        // The permission-change group is included because item visibility and editability depend
        // on the current user's permissions.
        IntentActionsGroup intentActionsGroup = new IntentActionsGroup();
        intentActionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        // DBCompany, DBOrderType and DBTaxCategory changes and a company switch can all change the
        // loaded values or the lists of choices, so each one triggers invalidateView.
        intentActionsGroup.addActions(
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBOrderType.class),
                SyncableEntity.getDataDidChangeEventName(DBTaxCategory.class),
                "COMPANY_DID_SWITCH_EVENT"
        );
        BroadcastManager.observeBroadcasts(toObserve, mInvalidateViewReceiver, intentActionsGroup.toArray());
    }

    /**
     * Opts out of the base class's automatic focusing of the form when the page opens.
     */
    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every form item from the layout. These references must exist before any call to
        // invalidateView or updateOptionItemModels, because both methods use them without null
        // checks.
        View rootView = inflater.inflate(R.layout.fragment_general_settings_features, container, false);
        mDeviceNameItem = rootView.findViewById(R.id.device_name_item);
        mCustomizeTipsLayout = rootView.findViewById(R.id.customize_tips_layout);
        mCustomizeRebookFrequencyLayout = rootView.findViewById(R.id.customize_rebook_frequency_layout);
        mLimitAppointmentsForPrintingItem = rootView.findViewById(R.id.limit_appts_for_print);
        mDefaultRegisterPageFormItem = rootView.findViewById(R.id.default_register_page);
        mBackOfficeOpenTypeFormItem = rootView.findViewById(R.id.back_office_open_type);
        mEnableCheckPrintFormItem = rootView.findViewById(R.id.enable_check_print_form_item);
        mEnablePrintQueueItem = rootView.findViewById(R.id.enable_print_queue);
        mRequireSimpleDiscountReason = rootView.findViewById(R.id.require_simple_discount_reason);
        mShowMessagesModule = rootView.findViewById(R.id.show_messages_module);
        mAlwaysDisplayDisabledItems = rootView.findViewById(R.id.always_display_disabled_items);
        mShowModifierImagesItem = rootView.findViewById(R.id.show_modifier_images_item);
        mDailyOrderStartCount = rootView.findViewById(R.id.daily_order_start_count);
        mCpdNameTypeItem = rootView.findViewById(R.id.cdp_name_item);
        mEnableStockQuantityAlertItem = rootView.findViewById(R.id.enable_stock_quantity_alert);
        mStockQuantityAlertThresholdItem = rootView.findViewById(R.id.stock_quantity_alert_threshold);
        mEnableOrderReferencePromptFormItem = rootView.findViewById(R.id.enable_order_reference_prompt_form_item);
        mOrderReferencePromptDigitsOnlyFormItem = rootView.findViewById(R.id.order_reference_prompt_digits_only_form_item);
        mEnableConversationalOrderingItem = rootView.findViewById(R.id.enable_conversational_ordering_item);
        mCashRoundingFormItem = rootView.findViewById(R.id.cash_rounding_form_item);
        mCashRoundingToNearestFormItem = rootView.findViewById(R.id.cash_rounding_up_form_item);
        mAutoCashRoundingFormItem = rootView.findViewById(R.id.auto_cash_rounding_form_item);
        mDefaultOrderTypeItem = rootView.findViewById(R.id.default_order_type);
        mDefaultModuleItem = rootView.findViewById(R.id.default_module);
        mDefaultChargeButtonActionItem = rootView.findViewById(R.id.default_charge_button_action_item);
        mDefaultKitchenHeaderItem = rootView.findViewById(R.id.default_kitchen_receipt_header_item);
        mTimeToSendOrderToKitchenItem = rootView.findViewById(R.id.time_to_send_order_to_kitchen);
        mDefaultOrderStatusFilterItem = rootView.findViewById(R.id.default_order_status_filter_option_item);
        mEnableSelfOrderingFormItem = rootView.findViewById(R.id.enable_self_ordering_form_item);
        mAutoUpdateRewardsFormItem = rootView.findViewById(R.id.auto_udpate_rewards_form_item);
        mAdjustBookingOnServiceStartItem = rootView.findViewById(R.id.adjust_booking_on_service_start);
        mShowClockItem = rootView.findViewById(R.id.show_clock_form_item);
        mSendToKitchenOnHoldItem = rootView.findViewById(R.id.send_onhold);
        mTimeZoneItem = rootView.findViewById(R.id.timezone_item);
        mProductIdentifierItem = rootView.findViewById(R.id.product_identifier_item);
        mAutoPrintReceiptItem = rootView.findViewById(R.id.auto_print_receipt);
        mAutoSendTextReceiptItem = rootView.findViewById(R.id.auto_send_text_receipt);
        mSkipReceiptScreenItem = rootView.findViewById(R.id.skip_receipt_screen);
        mSkipReceiptScreenTimeoutItem = rootView.findViewById(R.id.skip_receipt_screen_timeout);
        mModifiersLayoutItem = rootView.findViewById(R.id.modifiers_layout_options);
        mAutoCloseModifiersItem = rootView.findViewById(R.id.auto_close_modifiers);
        mSentToKitchenVoidItem = rootView.findViewById(R.id.send_void);
        mSmartShelvesItemSizeItem = rootView.findViewById(R.id.smart_shelves_item_size_options);
        mSmartShelvesGridColumnsItem = rootView.findViewById(R.id.smart_shelves_grid_columns);
        mSelfOrderingMenuColumnsItem = rootView.findViewById(R.id.self_ordering_menu_columns);
        mSelfOrderingTitleView = rootView.findViewById(R.id.self_ordering_title_section);
        mSelfOrderingLayoutItem = rootView.findViewById(R.id.self_ordering_layout_options);
        mSelfOrderingPopupItem = rootView.findViewById(R.id.self_ordering_popup_options);
        mSelfOrderingCategoryModeItem = rootView.findViewById(R.id.self_ordering_category_mode_item);
        mSelfOrderingCartModeItem = rootView.findViewById(R.id.self_ordering_cart_mode_item);
        mSelfOrderingModifierSectionsItem = rootView.findViewById(R.id.self_ordering_modifier_sections_item);
        mSelfOrderingEnableDigitalGiftCardItem = rootView.findViewById(R.id.self_ordering_enable_digital_gift_card_item);
        mSelfOrderingEnablePhysicalGiftCardItem = rootView.findViewById(R.id.self_ordering_enable_physical_gift_card_item);
        mSelfOrderingOrderReferencePromptTextItem = rootView.findViewById(R.id.self_ordering_order_reference_prompt_text_item);
        mDisplayFrequentFeederProgressItem = rootView.findViewById(R.id.frequent_feeder_progress_item);
        mSendSyncErrorsItem = rootView.findViewById(R.id.send_sync_errors_item);
        mPriceEmbeddedBarcodePatternItem = rootView.findViewById(R.id.price_embedded_barcode_pattern);
        mEnableFingerprintScanItem = rootView.findViewById(R.id.fingerprint_scan_item);
        mOnlineBookingAudioSoundItem = rootView.findViewById(R.id.online_booking_audible_sound);
        mBookingLayout = rootView.findViewById(R.id.booking_layout);
        mKitchenSectionTitle = rootView.findViewById(R.id.kitchen_section_title);
        mJoinLoyaltyProgramFormItem = rootView.findViewById(R.id.send_sign_up_link);
        mApplyLoyaltyProgramFormItem = rootView.findViewById(R.id.apply_loyalty);
        mProvidersForAutoPrintSlipItem = rootView.findViewById(R.id.print_for_service_providers_item);
        mPrintIncludeBookingNotesItem = rootView.findViewById(R.id.print_include_booking_notes_item);
        mAutoSaveItemChangesItem = rootView.findViewById(R.id.auto_save_item_changes_item);
        mPrintIncludeBookingAlertsForCustomerItem = rootView.findViewById(R.id.print_include_alerts_for_customer_item);
        mPrintIncludeBookingAlertsForMerchantItem = rootView.findViewById(R.id.print_include_alerts_for_merchant_item);
        mUnicodeMessageItem = rootView.findViewById(R.id.unicode_message_allowed);
        mDisplayBalanceItem = rootView.findViewById(R.id.display_balance_item);

        // Tooltip texts come from LocalizationManager, so they follow the app's selected language
        // and not only the system locale.
        mPrintIncludeBookingNotesItem.setTooltipText(LocalizationManager.getString(R.string.include_booking_notes_tooltip));
        mApplyLoyaltyProgramFormItem.setTooltipText(LocalizationManager.getString(R.string.loyalty_apply_before_payment_tooltip));
        mSendSyncErrorsItem.setTooltipText(LocalizationManager.getString(R.string.sync_error_reports_tooltip));
        // The product identifier item is an OptionFormItem, so its tooltip is set through
        // TooltipCompat, the compatibility helper for view tooltips.
        TooltipCompat.setTooltipText(mProductIdentifierItem, LocalizationManager.getString(R.string.product_identifier_tooltip));

        mRegisterLayoutItem = rootView.findViewById(R.id.register_layout_item);
        // The register layout slider spans 0 to 100, with its left and right limits set at 35 and
        // 65.
        mRegisterLayoutItem.setMaxValue(100);
        mRegisterLayoutItem.setLeftLimit(35);
        mRegisterLayoutItem.setRightLimit(65);

        // Zero is an allowed value: invalidateView shows the "auto" label text instead of the
        // number when the stored column count is 0. The numpad is turned off, so the count can
        // only be changed by stepping.
        mSmartShelvesGridColumnsItem.setMinValue(0);
        mSmartShelvesGridColumnsItem.setMaxValue(16);
        mSmartShelvesGridColumnsItem.setShouldShowNumpad(false);

        // Self-ordering menu columns range from 1 to 10. Unlike the smart shelves grid, this
        // stepper has no zero value.
        mSelfOrderingMenuColumnsItem.setMinValue(1);
        mSelfOrderingMenuColumnsItem.setMaxValue(10);
        mSelfOrderingMenuColumnsItem.setShouldShowNumpad(false);

        // Number items that open a numpad need the fragment manager to show it. Without this call
        // the numpad could not be presented for the timeout value.
        mSkipReceiptScreenTimeoutItem.setFragmentManager(getFragmentManager());
        mSkipReceiptScreenTimeoutItem.setNumpadStyle(NumpadFragment.Style.QUANTITY);

        // The title depends on whether a loyalty program currently exists. The same check supplies
        // the switch's default value in invalidateView.
        int joinLoyaltyText = DBLoyaltyProgram.currentProgram() != null ? R.string.join_loyalty_program : R.string.send_sign_up_link;
        mJoinLoyaltyProgramFormItem.setTitle(LocalizationManager.getString(joinLoyaltyText));

        mAutoUpdateRewardsFormItem.setTooltipText(LocalizationManager.getString(R.string.auto_update_customer_rewards_tooltip));
        mEnableCheckPrintFormItem.setTooltipText(LocalizationManager.getString(R.string.features_split_check_tooltip));
        mEnableOrderReferencePromptFormItem.setTooltipText(LocalizationManager.getString(R.string.ask_for_order_reference_tooltip));
        mEnableConversationalOrderingItem.setTooltipText(LocalizationManager.getString(R.string.allow_saving_items_without_modifiers_tooltip));
        mAutoPrintReceiptItem.setTooltipText(LocalizationManager.getString(R.string.auto_print_receipts_tooltip));
        mAutoSendTextReceiptItem.setTooltipText(LocalizationManager.getString(R.string.auto_send_text_receipts_tooltip));
        mSkipReceiptScreenItem.setTooltipText(LocalizationManager.getString(R.string.skip_receipt_screen_tooltip));
        mAutoCloseModifiersItem.setTooltipText(LocalizationManager.getString(R.string.auto_close_modifiers_tooltip));
        mAdjustBookingOnServiceStartItem.setTooltipText(LocalizationManager.getString(R.string.booking_adjust_on_service_start_tooltip));
        mAutoSaveItemChangesItem.setTooltipText(LocalizationManager.getString(R.string.auto_save_item_changes_tooltip));

        // These three number items also open a numpad, so each one gets the fragment manager.
        mDailyOrderStartCount.setFragmentManager(getFragmentManager());
        mLimitAppointmentsForPrintingItem.setFragmentManager(getFragmentManager());
        mStockQuantityAlertThresholdItem.setFragmentManager(getFragmentManager());
        // Both rows open a child settings page through showSettingsSubPageFragment, which provides
        // the Cancel and Done buttons for that page.
        mCustomizeTipsLayout.setOnClickListener(v -> showSettingsSubPageFragment(new TipSettingsFragment(), R.string.tip_levels));
        mCustomizeRebookFrequencyLayout.setOnClickListener(v -> showSettingsSubPageFragment(new RebookFrequencyFragment(), R.string.rebook_frequency));

        // Filters run in array order. The custom filter first drops any character outside its
        // allowed set, then the length limit caps the field at 13 characters, then AllCaps
        // uppercases what is left; for example, typing "c" ends up as "C".
        InputFilter[] filters = { mPriceEmbeddedBarcodePatternInputFilter, new InputFilter.LengthFilter(13), new InputFilter.AllCaps() };
        mPriceEmbeddedBarcodePatternItem.getEditText().setFilters(filters);

        // Saves the device name as each character is typed, not only when the field loses focus.
        // An empty value is ignored, so clearing the field never overwrites the stored name with
        // an empty one.
        mDeviceNameItem.setOnTextChangedListener((newValue) -> {
            if (TextUtils.isEmpty(newValue)) {
                return;
            }
            ICDevice.setUserDefinedName(newValue);
        });

        return rootView;
    }

    /**
     * Supplies the option lists for every choice item. The cheap enum-based lists are set at once
     * on the calling thread, while the order statuses, time zones and service providers are loaded
     * in the background and applied afterwards on the UI thread.
     */
    private void updateOptionItemModels() {
        mDefaultOrderTypeItem.setOptionsModels(DBOrderType.getAvailableOrderTypes());
        mDefaultModuleItem.setOptionsModels(ListHelper.map(Module.getVisibleModulesList(), item -> item.type));
        // Enum values are copied into a new ArrayList because Arrays.asList returns a fixed-size
        // view over the enum array.
        mDefaultChargeButtonActionItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBCompany.ChargeButtonAction.values())));
        mDefaultKitchenHeaderItem.setOptionsModels(new ArrayList<>(Arrays.asList(ReceiptBuilder.KitchenReceiptHeaderType.values())));
        mModifiersLayoutItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBMenuModifier.LayoutMode.values())));
        mSelfOrderingLayoutItem.setOptionsModels(ScreenLayout.getAll());
        mSelfOrderingPopupItem.setOptionsModels(SelfOrderingItemDetailsPopup.PopupType.Companion.getAll());
        mSmartShelvesItemSizeItem.setOptionsModels(SmartShelves.GridItemSize.getAllAvailable());
        mDefaultRegisterPageFormItem.setOptionsModels(RegisterSubPageFragment.SubPage.getAllAvailable());
        mEnableStockQuantityAlertItem.setOptionsModels(DBOrderItem.StockQuantityAlertMode.getAll());
        mBackOfficeOpenTypeFormItem.setOptionsModels(OpenMethod.getAll());
        mTimeToSendOrderToKitchenItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBSentToKitchen.TimeToSendAction.values())));
        mCpdNameTypeItem.setOptionsModels(DBCompany.CdpNameType.getAll());
        mProductIdentifierItem.setOptionsModels(DBProductService.ReceiptIdentifierType.getAll());
        mDisplayBalanceItem.setOptionsModels(DBCustomer.BonusType.getAvailableForDisplay());

        // Each list is fetched only while its field is still null, so repeated refreshes of the
        // same fragment reuse the first result and do not query again.
        ThreadsHelper.runOnBackground(() -> {
            if (sDefaultOrderStatuses == null) {
                sDefaultOrderStatuses = DBOrder.OrderStatus.getForCompany();
            }
            if (sTimeZoneInfos == null) {
                sTimeZoneInfos = LocalizationManager.getTimeZoneInfosCache();
            }
            if (sSalesPersonsWithServices == null) {
                sSalesPersonsWithServices = DBEmployee.getSalesPersonsWithServices();
            }

            // If the fragment has been paused while the lists were loading, the UI update is
            // skipped. The fields keep the loaded lists for the next refresh.
            if(!isResumed()) { return; }

            ThreadsHelper.runOnUiThread(() -> {
                Form form = getForm();
                // The form can be gone by the time this runs on the UI thread, in which case
                // nothing is applied.
                if (form == null) { return; }
                // The listener is detached while values are set from code, so these assignments do
                // not reach onFormItemValueChanged. That keeps them from, for example, trying to
                // change the device time zone or rewriting the saved provider list.
                form.setListener(null);

                mTimeZoneItem.setOptionsModels(sTimeZoneInfos);
                // The time zone item is made read-only on devices for which
                // ICDevice.isAdyenPosTerminal returns true. Everywhere else it can be edited.
                mTimeZoneItem.setReadOnly(ICDevice.isAdyenPosTerminal());
                mTimeZoneItem.setValue(LocalizationManager.getCurrentTimeZoneInfo(), true, true, false);

                // The current selection is read before the options are replaced and is applied
                // again afterwards, so the status that invalidateView set stays selected over the
                // new list.
                Object selectedStatus = mDefaultOrderStatusFilterItem.getValue();
                mDefaultOrderStatusFilterItem.setOptionsModels(sDefaultOrderStatuses);
                mDefaultOrderStatusFilterItem.setValue(selectedStatus);

                mProvidersForAutoPrintSlipItem.setMultiSelection(true);
                // The "select all" text for an empty selection is only shown when there are
                // providers to choose from. With no providers, the item keeps its default empty
                // text.
                if (!sSalesPersonsWithServices.isEmpty()) {
                    mProvidersForAutoPrintSlipItem.setEmptyValueText(LocalizationManager.getString(R.string.option_multi_select_all));
                }

                mProvidersForAutoPrintSlipItem.setOptionsModels(sSalesPersonsWithServices);
                // The selection is restored from the provider list saved in Settings, which
                // saveProvidersForAutoPrintSlip writes whenever the user changes it.
                mProvidersForAutoPrintSlipItem.setValue(DBEmployee.getSavedProvidersForAutoPrintSlip(), true, true, false);

                // Reattached last, so only user edits made after this point are handled as
                // changes.
                form.setListener(FeaturesGeneralFragment.this);
            });
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This is the first full load of values and visibility, and it runs once the view
        // hierarchy from onCreateView exists.
        invalidateView();
    }

    /**
     * Pushes a child settings page onto the navigation stack with a Cancel and a Done button. The
     * method does nothing if this fragment has no navigation fragment.
     */
    public void showSettingsSubPageFragment(final SettingsSubPageFragment pageFragment, int titleRes) {
        final NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment == null) { return; }

        // invalidateView hides the navigation bar for this page. It is shown here so the child
        // page's title and buttons are visible.
        navigationFragment.setNavigationBarHiddenAnimated(false, false);

        // The buttons are styled through theme attributes passed as the default style attribute to
        // the Button constructor.
        Button navigationDoneButton = new Button(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);
        Button navigationCancelButton = new Button(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);

        // Cancel pops the child page without calling onSave, so its edits are not saved.
        navigationCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationFragment.popFragmentAnimated(false);
            }
        });
        navigationDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done only closes the page when the child's onSave returns true. A page that
                // refuses to save stays open, so the user can correct it.
                if (pageFragment.onSave()) {
                    navigationFragment.popFragmentAnimated(false);
                }
            }
        });

        pageFragment.getNavigationItem().setTitle(titleRes);
        pageFragment.getNavigationItem().setLeftButton(navigationCancelButton);
        pageFragment.getNavigationItem().setRightButton(navigationDoneButton);

        // The title and both buttons are put on the child's navigation item before the push, so
        // the page appears with them already in place.
        navigationFragment.pushFragmentAnimated(pageFragment, false);
    }

    @Override
    protected int getEditingAccessPermissionId() {
        // The permission id passed to the base class for editing access to this page.
        return 349;
    }

    @Override
    protected int getReadOnlyMessageId() {
        return R.string.features_readonly;
    }

    @Override
    protected void invalidateView() {
        // Rebuilds every item from the stored settings. The method is also called by
        // mInvalidateViewReceiver whenever one of the observed broadcasts arrives.
        super.invalidateView();

        DBCompany company = DBCompany.currentCompany();
        Form form = getForm();
        // Without a current company or a form there is nothing to load. In that case the listener
        // is left as it was.
        if(company == null || form == null) { return; }

        // Detached for the whole load so none of the setValue calls below is treated as a user
        // edit. It is reattached at the end of the method.
        form.setListener(null);

        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment != null) {
            // This page is shown without a navigation bar, which showSettingsSubPageFragment turns
            // back on for child pages.
            navigationFragment.setNavigationBarHiddenAnimated(true, false);
        }

        // Both child-page rows follow the base class's read-only state, so a user without editing
        // access cannot open them.
        mCustomizeTipsLayout.setEnabled(!isReadOnly());
        // The tips row only appears while tips are enabled in the current tip settings.
        mCustomizeTipsLayout.setVisibility(DBTipSettings.currentTipSettings().tipsEnabled ? View.VISIBLE : View.GONE);
        mCustomizeRebookFrequencyLayout.setEnabled(!isReadOnly());

        mDeviceNameItem.setValue(ICDevice.getUserDefinedName());

        // These flags drive the show and hide rules further down. isQSR and isFSR compare with
        // exact business types, while the other three ask the business type itself.
        DBCompany.BusinessType businessType = company.getBusinessType();

        boolean isFoodBusiness = businessType.isFoodBusiness();
        boolean isLegacyFood = businessType.isLegacyFoodBusiness();
        boolean isRestaurant = businessType.isRestaurant();
        boolean isQSR = company.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant;
        boolean isFSR = company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        // The permission id checked here controls both stock quantity alert items, both here and
        // in invalidateStockQuantityView.
        boolean isQOHPermissionAvailable = DBEmployee.hasPermissionForCurrentUser(1121);
        boolean isSumUp = SumUpManager.isSumUpConfiguration();

        // Called before the values are set, so every choice item has its option list in place when
        // it receives its current value.
        updateOptionItemModels();

        // Selects the home page currently in effect, not just the raw stored name, so the
        // selection is always one of the available pages.
        RegisterSubPageFragment.SubPage value = RegisterSubPageFragment.SubPage.getAvailableHomePage();
        mDefaultRegisterPageFormItem.setValue(value);

        // The back office item only has a value to show when that module exists. If it does not,
        // the item is hidden further down.
        Module backOfficeModule = Module.getModuleByType(Module.Type.BACK_OFFICE);
        if (backOfficeModule != null) {
            mBackOfficeOpenTypeFormItem.setValue(backOfficeModule.getOpenMethod());
        }

        boolean isCashRoundingEnabled = DBCompany.isCashRoundingEnabled();

        mEnableCheckPrintFormItem.setValue(company.isCheckPrintEnabled());
        mDailyOrderStartCount.setValue(company.getDailyOrderStartCount());
        mEnableOrderReferencePromptFormItem.setValue(company.isOrderReferencePromptEnabled());
        mOrderReferencePromptDigitsOnlyFormItem.setValue(company.isOrderReferencePromptDigitsOnly());
        mEnableConversationalOrderingItem.setValue(DBCompany.allowSaveItemsWithoutModifiers());
        mCashRoundingFormItem.setValue(isCashRoundingEnabled);
        mCashRoundingToNearestFormItem.setValue(DBCompany.isCashRoundingToNearest());
        mAutoCashRoundingFormItem.setValue(DBCompany.isAutoCashRoundingEnabled());
        mDefaultOrderTypeItem.setValue(DBOrderType.getDefaultOrderType());
        mDefaultChargeButtonActionItem.setValue(company.getDefaultChargeButtonAction());
        mDefaultKitchenHeaderItem.setValue(ReceiptBuilder.getDefaultKitchenReceiptHeaderType());
        mDefaultOrderStatusFilterItem.setValue(DBOrder.OrderStatus.getDefault());
        mModifiersLayoutItem.setValue(DBMenuModifier.getLayoutMode());
        mDefaultModuleItem.setValue(company.getDefaultModuleType());
        mEnableSelfOrderingFormItem.setValue(company.isSelfOrderingEnabled());
        mEnableFingerprintScanItem.setValue(FingerprintManager.isFingerprintScanEnabled());
        mRegisterLayoutItem.setValue(company.getRegisterLayoutSetting());
        // A stored print limit is shown as it is, or 10 when nothing has been stored. Values
        // entered on this page are kept between 1 and 64 in onFormItemValueChanged.
        mLimitAppointmentsForPrintingItem.setValue(Settings.getInt("APPOINTMENT_PRINT_LIMIT", 10));
        mCpdNameTypeItem.setValue(DBCompany.CdpNameType.getCurrentType());
        // When the currency requires cash rounding, the switch cannot be edited.
        mCashRoundingFormItem.setInEditableState(!DBCurrency.isCashRoundingRequired());
        mCashRoundingToNearestFormItem.setTooltipText(LocalizationManager.getString(R.string.cash_rounding_up_tooltip));
        mAutoCashRoundingFormItem.setTooltipText(LocalizationManager.getString(R.string.auto_cash_rounding_tooltip));

        mShowClockItem.setValue(Settings.getBool("showClock"));
        mAdjustBookingOnServiceStartItem.setValue(Settings.getBool("ADJUST_BOOKING_ON_SERVICE_START"));
        // Sending held or voided orders to the kitchen defaults to on for restaurants and off
        // otherwise, until a value has been stored.
        mSendToKitchenOnHoldItem.setValue(Settings.getBool("sendOnHold", isRestaurant));
        mSentToKitchenVoidItem.setValue(Settings.getBool("sendVoid", isRestaurant));

        mAutoUpdateRewardsFormItem.setValue(Settings.getBool("AUTO_UPDATE_REWARDS"));
        mOnlineBookingAudioSoundItem.setValue(Settings.getBool("ONLINE_BOOKING_AUDIBLE_SOUND"));

        mEnablePrintQueueItem.setValue(PrinterTaskManager.isEnabled());
        mRequireSimpleDiscountReason.setValue(Settings.getBool("REQUIRE_SIMPLE_DISCOUNT_REASON"));
        mShowMessagesModule.setValue(Module.isMessageModuleAvailable());
        mAlwaysDisplayDisabledItems.setValue(Settings.isAlwaysDisplayDisabledItems());
        mShowModifierImagesItem.setValue(Settings.isModifierImagesEnabled());
        // The join switch defaults to on when a loyalty program exists.
        mJoinLoyaltyProgramFormItem.setValue(Settings.getBool("JOIN_LOYALTY_PROGRAM", DBLoyaltyProgram.currentProgram() != null));
        mApplyLoyaltyProgramFormItem.setValue(Settings.getBool("APPLY_LOYALTY_PROGRAM_BEFORE_PAYMENT", false));

        mEnableStockQuantityAlertItem.setValue(DBOrderItem.StockQuantityAlertMode.getMode());
        mStockQuantityAlertThresholdItem.setValue(DBOrderItem.StockQuantityAlertMode.getThreshold());
        mProductIdentifierItem.setValue(DBProductService.ReceiptIdentifierType.getType());
        mTimeToSendOrderToKitchenItem.setValue(DBSentToKitchen.getTimeToSendAction());

        // Size falls back to the Medium id when no size has been stored.
        mSmartShelvesItemSizeItem.setValue(
                SmartShelves.GridItemSize.fromId(Settings.getInt("APP_INVENTORY_ITEM_SIZE", SmartShelves.GridItemSize.Medium.getId())));

        // 0 is the default and means automatic columns. In that case the value label is replaced
        // with the "auto" text right after the value is set, so the user never sees a plain 0.
        mSmartShelvesGridColumnsItem.setValue(Settings.getInt("APP_QSR_MENU_NUMBER_OF_COLUMNS", 0));
        if (mSmartShelvesGridColumnsItem.getValue().intValue() == 0) {
            mSmartShelvesGridColumnsItem.getValueTextView().setText(R.string.smart_shelves_items_grid_columns_auto);
        }

        // When no column count has been stored, the default column count for the current
        // orientation is shown.
        mSelfOrderingMenuColumnsItem.setValue(Settings.getInt("SELF_ORDERING_MENU_COLUMNS", ScreenLayout.getDefaultColumnCountForOrientation()));
        mSelfOrderingLayoutItem.setValue(ScreenLayout.getForSelfOrdering());
        mSelfOrderingPopupItem.setValue(SelfOrderingItemDetailsPopup.PopupType.Companion.getSelected());
        mSelfOrderingCategoryModeItem.setValue(Settings.isSelfOrderingCategoryCompactModeEnabled());
        mSelfOrderingCartModeItem.setValue(Settings.isSelfOrderingCartCompactModeEnabled());
        mSelfOrderingModifierSectionsItem.setValue(Settings.isSelfOrderingModifierSectionsModeEnabled());
        mSelfOrderingEnableDigitalGiftCardItem.setValue(DBCompany.isSelfOrderingDigitalGiftCardAllowed());
        mSelfOrderingEnablePhysicalGiftCardItem.setValue(DBCompany.isSelfOrderingPhysicalGiftCardAllowed());
        mSelfOrderingOrderReferencePromptTextItem.setValue(company.getOrderReferencePromptText());
        mDisplayFrequentFeederProgressItem.setValue(AstroRewardsSyncManager.showFrequentFeederProgress());
        mSendSyncErrorsItem.setValue(SyncErrorManager.isSyncErrorReportsEnabled());
        mAutoPrintReceiptItem.setValue(Settings.getBool("autoPrintReceipt"));
        mAutoSendTextReceiptItem.setValue(Settings.getBool("autoSendTextReceipt"));
        mAutoCloseModifiersItem.setValue(Settings.getBool("AUTO_CLOSE_MODIFIERS"));
        mSkipReceiptScreenItem.setValue(Settings.getBool("SKIP_RECEIPT_SCREEN"));
        mSkipReceiptScreenTimeoutItem.setValue(Settings.getInt("SKIP_RECEIPT_SCREEN_TIMEOUT"));
        mPriceEmbeddedBarcodePatternItem.setValue(Settings.getString("PRICE_EMBEDDED_BARCODE_PATTERN"));
        mPrintIncludeBookingNotesItem.setValue(Settings.getBool("PRINT_INCLUDE_BOOKING_NOTES"));
        mAutoSaveItemChangesItem.setValue(Settings.getBool("AUTO_SAVE_ITEM_CHANGES"));
        mPrintIncludeBookingAlertsForCustomerItem.setValue(Settings.getBool("PRINT_INCLUDE_BOOKING_ALERTS_FOR_CUSTOMER"));
        mPrintIncludeBookingAlertsForMerchantItem.setValue(Settings.getBool("PRINT_INCLUDE_BOOKING_ALERTS_FOR_MERCHANT"));
        mUnicodeMessageItem.setValue(Settings.getBool("UNICODE_MESSAGE_FORMAT"));
        // Food businesses see kitchen wording; other businesses see the same controls labelled as
        // expeditor settings.
        mKitchenSectionTitle.setText(isFoodBusiness ? R.string.kitchen_settings : R.string.expeditor_settings);
        mTimeToSendOrderToKitchenItem.setTitle(isFoodBusiness ? R.string.send_order_to_kitchen_upon: R.string.print_expeditor_receipt_upon);

        // For the isSumUp configuration the conversational ordering switch gets a fixed title.
        // Other configurations keep the title the layout gives it.
        if (isSumUp)
            mEnableConversationalOrderingItem.setTitle(LocalizationManager.getString(R.string.allow_saving_items_without_modifiers));

        // Self-ordering needs both the "selfCheckout" app config and the company's
        // enableSelfCheckout flag. If either one is missing, the switch is hidden.
        mEnableSelfOrderingFormItem.setHidden(!Settings.isAppConfig("selfCheckout") || !company.enableSelfCheckout);
        mDefaultOrderTypeItem.setHidden(!isRestaurant);
        mDefaultChargeButtonActionItem.setHidden(!isQSR);
        mDefaultKitchenHeaderItem.setHidden(!isRestaurant);
        // The on-hold switch is shown for quick service restaurants and for legacy food
        // businesses; full service restaurants do not see it.
        mSendToKitchenOnHoldItem.setHidden(!isQSR && !isLegacyFood);
        mSentToKitchenVoidItem.setHidden(!isRestaurant);
        // The send-time choice is hidden only for full service restaurants. Every other business
        // type, including non-food ones, sees it under the expeditor title.
        mTimeToSendOrderToKitchenItem.setHidden(isFSR);
        // The modifiers layout choice needs both a restaurant and a tablet.
        mModifiersLayoutItem.setHidden(!isRestaurant || !ICDevice.isTablet());
        mAutoCloseModifiersItem.setHidden(!isRestaurant);
        mAlwaysDisplayDisabledItems.setHidden(!isRestaurant);
        mEnableConversationalOrderingItem.setHidden(!isRestaurant);
        mSkipReceiptScreenItem.setHidden(!Settings.isRegisterAppConfig());
        // The timeout is only shown on register app configs when skipping the receipt screen is
        // on. The skip switch's branch in onFormItemValueChanged keeps this in step when the
        // switch changes.
        mSkipReceiptScreenTimeoutItem.setHidden(!Settings.isRegisterAppConfig() || !Settings.getBool("SKIP_RECEIPT_SCREEN"));
        mAutoUpdateRewardsFormItem.setHidden(!DBLoyaltyProgram.isSynergy());
        mOnlineBookingAudioSoundItem.setHidden(!company.bookingEnabled);
        // The name type choice is only shown when cdpEnabled is set on the company and isSumUp
        // holds.
        mCpdNameTypeItem.setHidden(!company.cdpEnabled || !isSumUp);
        // Always hidden, although its value is still loaded and saved.
        mShowMessagesModule.setHidden(true);

        // Both items are first hidden by permission alone. invalidateStockQuantityView at the end
        // of this method also hides the threshold when the selected mode is not enabled.
        mEnableStockQuantityAlertItem.setHidden(!isQOHPermissionAvailable);
        mStockQuantityAlertThresholdItem.setHidden(!isQOHPermissionAvailable);

        mJoinLoyaltyProgramFormItem.setHidden(isSumUp);
        mCashRoundingToNearestFormItem.setHidden(!isCashRoundingEnabled);
        mAutoCashRoundingFormItem.setHidden(!isCashRoundingEnabled);
        mOrderReferencePromptDigitsOnlyFormItem.setHidden(!company.isOrderReferencePromptEnabled());
        // Food businesses do not see the default register page choice.
        mDefaultRegisterPageFormItem.setHidden(isFoodBusiness);

        DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
        // The "apply before payment" switch only makes sense for a program that redeems as a
        // discount, so it is hidden when no program exists or when the program redeems another
        // way.
        boolean isDiscountLoyaltyProgram = program != null && program.getRedemptionType() == DBLoyaltyProgram.RedemptionType.Discount;
        mApplyLoyaltyProgramFormItem.setHidden(!isDiscountLoyaltyProgram);

        // The permission id checked here is one of the four conditions that decide whether the
        // back office open choice is shown.
        boolean hasBackOfficeAccess = DBEmployee.hasPermissionForCurrentUser(173);
        boolean isPosTerminal = ICDevice.isPosTerminal();

        // The choice is hidden if any one condition holds: no back office module, no permission,
        // the isSumUp configuration, or a POS terminal device.
        mBackOfficeOpenTypeFormItem.setHidden(
                backOfficeModule == null
            || !hasBackOfficeAccess
            || isSumUp
            || isPosTerminal
        );
        // Check printing is only offered to legacy food businesses.
        mEnableCheckPrintFormItem.setHidden(!businessType.isLegacyFoodBusiness());

        mSmartShelvesItemSizeItem.setHidden(!ICDevice.isTablet());
        mSmartShelvesGridColumnsItem.setHidden(!isRestaurant);
        // Each self-ordering item follows the company's enableSelfCheckout flag. The layout choice
        // also needs a tablet.
        mSelfOrderingMenuColumnsItem.setHidden(!company.enableSelfCheckout);
        mSelfOrderingLayoutItem.setHidden(!company.enableSelfCheckout || !ICDevice.isTablet());
        mSelfOrderingPopupItem.setHidden(!company.enableSelfCheckout);
        mSelfOrderingCategoryModeItem.setHidden(!company.enableSelfCheckout);
        mSelfOrderingCartModeItem.setHidden(!company.enableSelfCheckout);
        mSelfOrderingModifierSectionsItem.setHidden(!company.enableSelfCheckout);
        mSelfOrderingEnableDigitalGiftCardItem.setHidden(!company.enableSelfCheckout);
        mSelfOrderingEnablePhysicalGiftCardItem.setHidden(!company.enableSelfCheckout);
        mSelfOrderingOrderReferencePromptTextItem.setHidden(!company.enableSelfCheckout);
        mDisplayFrequentFeederProgressItem.setHidden(!company.enableAstroIntegration);
        // The sync error report switch only appears when Settings.isProduction returns false.
        mSendSyncErrorsItem.setHidden(Settings.isProduction());

        // The section title is a plain view, so it is shown or removed with View visibility
        // instead of setHidden.
        mSelfOrderingTitleView.setVisibility(company.enableSelfCheckout ? View.VISIBLE : View.GONE);
        mEnableFingerprintScanItem.setHidden(!FingerprintManager.isDeviceCompatibleWithReader());
        // See isBookingSettingsVisible for the checks that show or remove the booking block.
        mBookingLayout.setVisibility(isBookingSettingsVisible() ? View.VISIBLE : View.GONE);

        mDisplayBalanceItem.setValue(DBCustomer.BonusType.load());
        // The balance display choice is only shown while the company has its loyalty program
        // enabled.
        mDisplayBalanceItem.setVisibility(company.isLoyaltyProgramEnabled() ? View.VISIBLE : View.GONE);

        // Runs after the mode value has been set above, so the threshold's visibility reflects the
        // stored mode.
        invalidateStockQuantityView();

        // From here on, every change to a form item comes back through onFormItemValueChanged.
        form.setListener(this);
    }

    /**
     * Returns true only when a current company exists, has booking enabled, and the current user
     * holds the permission checked here. With no company the result is false.
     */
    public boolean isBookingSettingsVisible() {
        DBCompany company = DBCompany.currentCompany();
        boolean result = true;
        result &=  (company != null && company.bookingEnabled);
        result &= DBEmployee.hasPermissionForCurrentUser(23);
        return  result;
    }

    private void invalidateStockQuantityView() {
        // The mode comes from the item and not from storage, so the check sees an unsaved
        // selection the moment it changes.
        Object option = mEnableStockQuantityAlertItem.getValue();
        // With no selection, or a value of another type, the threshold's visibility is left
        // unchanged.
        if(!(option instanceof DBOrderItem.StockQuantityAlertMode)) {
            return;
        }

        DBOrderItem.StockQuantityAlertMode mode = (DBOrderItem.StockQuantityAlertMode)option;
        boolean hasPermission = DBEmployee.hasPermissionForCurrentUser(1121);
        // For example, a disabled mode hides the threshold even for a user with the permission,
        // and an enabled mode still hides it for a user without the permission.
        mStockQuantityAlertThresholdItem.setHidden(!mode.isEnabled() || !hasPermission);
    }

    /**
     * Stores the chosen service providers as a list of employee ids under
     * "PROVIDERS_FOR_AUTO_PRINT_SLIP".
     */
    private void saveProvidersForAutoPrintSlip() {
        Object selectedProvidersObjects = mProvidersForAutoPrintSlipItem.getValue();
        List<DBEmployee> selectedProviders = selectedProvidersObjects instanceof List ? (List<DBEmployee>) selectedProvidersObjects : null;

        // A value that is not a list is not stored, so the saved selection stays as it was.
        if (selectedProviders == null) {
            return;
        }

        // An empty selection is stored as an empty list, which matches the "select all" text shown
        // for no selection.
        if (selectedProviders.isEmpty()) {
            Settings.putList("PROVIDERS_FOR_AUTO_PRINT_SLIP", new ArrayList<>());
            return;
        }

        // Only ids are stored. For example, choosing the employees with ids 4 and 9 stores [4, 9],
        // and updateOptionItemModels gets the selection back from the saved ids through
        // DBEmployee.getSavedProvidersForAutoPrintSlip.
        List<Integer> selectedDisplayOrderSourcesIds = ListHelper.map(selectedProviders, (DBEmployee employee) -> employee.id);
        Settings.putList("PROVIDERS_FOR_AUTO_PRINT_SLIP", selectedDisplayOrderSourcesIds);
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        // Changes reported while the fragment is not resumed are ignored completely, including the
        // company save at the end.
        if(!isResumed()) { return; }

        super.onFormItemValueChanged(item, newValue);
        DBCompany company = DBCompany.currentCompany();
        // Every branch below may write to the company and the method ends by saving it, so it
        // stops here when there is no current company.
        if(company == null) { return; }

        // Repeats the text-change listener's rule: a non-empty name is saved and an empty one is
        // ignored.
        if(item == mDeviceNameItem && !TextUtils.isEmpty((String)newValue)) {
            ICDevice.setUserDefinedName((String)newValue);
        }

        if(item == mEnableCheckPrintFormItem) {
            company.setCheckPrintEnabled((Boolean)newValue);
        }

        if(item == mDailyOrderStartCount) {
            company.setDailyOrderStartCount(((Number) newValue).intValue());
        }

        // Clamps the print limit to the range 1 to 64 and writes the clamped value back into the
        // field, so the field shows what was stored. For example, 0 becomes 1, 200 becomes 64, and
        // 12 stays 12.
        if(item == mLimitAppointmentsForPrintingItem) {
            int limit = ((Number) newValue).intValue();
            limit = Math.min(Math.max(limit, 1), 64);
            mLimitAppointmentsForPrintingItem.setValue(limit);
            Settings.putInt("APPOINTMENT_PRINT_LIMIT", limit);
        }

        // Turning the prompt off also hides its digits-only option, the same rule invalidateView
        // applies when loading.
        if(item == mEnableOrderReferencePromptFormItem) {
            boolean isEnabled = (boolean) newValue;
            company.setOrderReferencePromptEnabled(isEnabled);
            mOrderReferencePromptDigitsOnlyFormItem.setHidden(!isEnabled);
        }

        if(item == mOrderReferencePromptDigitsOnlyFormItem) {
            company.setOrderReferencePromptDigitsOnly((Boolean) newValue);
        }

        if(item == mEnableConversationalOrderingItem) {
            DBCompany.setAllowSaveItemsWithoutModifiers((Boolean)newValue);
        }

        // The two dependent switches are shown or removed through View visibility as soon as
        // rounding is switched on or off.
        if(item == mCashRoundingFormItem) {
            boolean isEnabled = (Boolean) newValue;
            DBCompany.setCashRoundingEnabled(isEnabled);

            mCashRoundingToNearestFormItem.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            mAutoCashRoundingFormItem.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }

        if(item == mCashRoundingToNearestFormItem) {
            DBCompany.setCashRoundingToNearestEnabled((Boolean) newValue);
        }

        if(item == mAutoCashRoundingFormItem) {
            DBCompany.setAutoCashRoundingEnabled((Boolean) newValue);
        }

        // The page is stored by its enum name. A cleared choice stores the default home page's
        // name instead, so the key is never left empty.
        if(item == mDefaultRegisterPageFormItem) {
            RegisterSubPageFragment.SubPage subPage = (RegisterSubPageFragment.SubPage) newValue;
            String defaultPageName = subPage == null
                    ? RegisterSubPageFragment.SubPage.getDefaultHomePage().name()
                    : subPage.name();
            Settings.putString("REGISTER_HOME_PAGE", defaultPageName);
        }

        if (item == mBackOfficeOpenTypeFormItem) {
            OpenMethod openMethod = (OpenMethod) newValue;
            Module backOfficeModule = Module.getModuleByType(Module.Type.BACK_OFFICE);
            // The open method is only stored when the back office module exists; otherwise the
            // choice has no effect.
            if (backOfficeModule != null) {
                backOfficeModule.setOpenMethod(openMethod);
            }
        }

        // The type check means a cleared or unexpected value is not saved.
        if(item == mProductIdentifierItem && newValue instanceof DBProductService.ReceiptIdentifierType) {
            DBProductService.ReceiptIdentifierType type = (DBProductService.ReceiptIdentifierType)newValue;
            DBProductService.ReceiptIdentifierType.saveType(type);
        }

        if(item == mDefaultOrderTypeItem) {
            DBOrderType orderType = (DBOrderType)newValue;
            DBOrderType.setDefaultOrderType(orderType);
        }

        if(item == mDefaultModuleItem) {
            company.setDefaultModuleType((Module.Type) newValue);
        }

        if(item == mDefaultChargeButtonActionItem) {
            DBCompany.ChargeButtonAction chargeButtonAction = (DBCompany.ChargeButtonAction) newValue;
            company.setDefaultChargeButtonAction(chargeButtonAction);
        }

        if(item == mTimeToSendOrderToKitchenItem) {
            DBSentToKitchen.TimeToSendAction timeToSendAction = (DBSentToKitchen.TimeToSendAction) newValue;
            DBSentToKitchen.setTimeToSendAction(timeToSendAction);
        }

        if(item == mDefaultKitchenHeaderItem) {
            ReceiptBuilder.KitchenReceiptHeaderType headerType = (ReceiptBuilder.KitchenReceiptHeaderType) newValue;
            ReceiptBuilder.setDefaultChargeButtonAction(headerType);
        }

        // Anything other than an OrderStatus, including no selection, stores null as the default
        // filter.
        if(item == mDefaultOrderStatusFilterItem) {
            DBOrder.OrderStatus status = newValue instanceof DBOrder.OrderStatus ? (DBOrder.OrderStatus) newValue : null;
            DBOrder.OrderStatus.setDefault(status);
        }

        if (item == mEnableSelfOrderingFormItem) {
            company.setSelfOrderingEnabled((Boolean) newValue);
        }

        if(item == mAutoUpdateRewardsFormItem) {
            Settings.putBool("AUTO_UPDATE_REWARDS", (Boolean) newValue);
        }

        if(item == mOnlineBookingAudioSoundItem) {
            Settings.putBool("ONLINE_BOOKING_AUDIBLE_SOUND", (Boolean) newValue);
        }

        if(item == mJoinLoyaltyProgramFormItem) {
            Settings.putBool("JOIN_LOYALTY_PROGRAM", (Boolean) newValue);
        }

        if(item == mApplyLoyaltyProgramFormItem) {
            Settings.putBool("APPLY_LOYALTY_PROGRAM_BEFORE_PAYMENT", (Boolean) newValue);
        }

        // The bonus type is stored by its id.
        if(item == mDisplayBalanceItem && newValue instanceof DBCustomer.BonusType) {
            DBCustomer.BonusType bonusType = (DBCustomer.BonusType) newValue;
            DBCustomer.BonusType.save(bonusType.getId());
        }

        if(item == mTimeZoneItem) {
            TimeZoneInfo timeZoneInfo = (TimeZoneInfo)newValue;
            // Asks for the device time zone to be changed to the chosen zone, with a callback for
            // the outcome.
            LocalizationManager.setDeviceTimeZoneWithPermission(timeZoneInfo.getTimeZone(), new Callback<TimeZone>() {
                @Override
                public void onSuccess(TimeZone result) {
                    // A null result means no zone to report, so no message is shown.
                    if(result == null) { return; }

                    String message = LocalizationManager.getString(R.string.time_zone_update_success_format, result.getID());
                            ICAlertDialog.toastMessage(message);
                }

                @Override
                public void onError(Exception error) {
                    // On failure LocalizationManager.showSystemTimeSettings is called, leaving the
                    // user to change the zone in the system settings.
                    LocalizationManager.showSystemTimeSettings();
                }
            });
        }

        if(item == mRegisterLayoutItem) {
            company.setRegisterLayoutSetting(((Number) newValue).intValue());
        }

        // Besides storing the flag, a "showClockSettingsDidChange" broadcast carries the new
        // value, so receivers of that broadcast can react without reading Settings.
        if(item == mShowClockItem) {
            boolean value = (Boolean)newValue;
            Settings.putBool("showClock", value);

            Intent intent = new Intent("showClockSettingsDidChange");
            intent.putExtra("showClock", value);
            BroadcastManager.sendBroadcast(intent);
        }

        if (item == mAdjustBookingOnServiceStartItem) {
            Settings.putBool("ADJUST_BOOKING_ON_SERVICE_START", (Boolean) newValue);
        }

        if(item == mSendToKitchenOnHoldItem) {
            Settings.putBool("sendOnHold", (Boolean) newValue);
        }

        if (item == mEnablePrintQueueItem) {
            PrinterTaskManager.seEnabled((Boolean)newValue);
        }

        // A value that is not a StockQuantityAlertMode is not stored, but the threshold's
        // visibility is still recalculated from whatever value the item now holds.
        if (item == mEnableStockQuantityAlertItem) {
            if(newValue instanceof DBOrderItem.StockQuantityAlertMode) {
                DBOrderItem.StockQuantityAlertMode mode = (DBOrderItem.StockQuantityAlertMode) newValue;
                DBOrderItem.StockQuantityAlertMode.setMode(mode);
            }
            invalidateStockQuantityView();
        }

        if (item == mStockQuantityAlertThresholdItem) {
            DBOrderItem.StockQuantityAlertMode.setThreshold(((Number) newValue).intValue());
        }

        if (item == mRequireSimpleDiscountReason) {
            Settings.putBool("REQUIRE_SIMPLE_DISCOUNT_REASON", (Boolean)newValue);
        }

        if (item == mAlwaysDisplayDisabledItems) {
            Settings.setAlwaysDisplayDisabledItems((boolean)newValue);
        }

        if (item == mShowModifierImagesItem) {
            Settings.setModifierImagesEnabled((boolean)newValue);
        }

        if (item == mShowMessagesModule) {
            Settings.putBool("SHOW_MESSAGES_MODULE", (Boolean)newValue);
        }

        if (item == mAutoPrintReceiptItem) {
            Settings.putBool("autoPrintReceipt", (Boolean)newValue);
        }

        if (item == mAutoSendTextReceiptItem) {
            Settings.putBool("autoSendTextReceipt", (Boolean)newValue);
        }

        if (item == mModifiersLayoutItem) {
            DBMenuModifier.LayoutMode modifiersLayoutMode = (DBMenuModifier.LayoutMode) newValue;
            DBMenuModifier.setLayoutMode(modifiersLayoutMode);
        }

        if(item == mAutoCloseModifiersItem) {
            Settings.putBool("AUTO_CLOSE_MODIFIERS", (Boolean)newValue);
        }

        // The timeout field is shown or hidden together with the switch, keeping the rule
        // invalidateView applies when loading.
        if (item == mSkipReceiptScreenItem) {
            boolean value = (boolean)newValue;
            Settings.putBool("SKIP_RECEIPT_SCREEN", (boolean)newValue);
            mSkipReceiptScreenTimeoutItem.setHidden(!value);
        }

        if (item == mSkipReceiptScreenTimeoutItem) {
            Settings.putInt("SKIP_RECEIPT_SCREEN_TIMEOUT", ((Number) newValue).intValue());
        }

        if (item == mSentToKitchenVoidItem) {
            Settings.putBool("sendVoid", (Boolean) newValue);
        }

        // Both smart shelves settings share one "APP_ITEMS_LAYOUT_CHANGED" broadcast. Only the
        // value that changed is put into the intent's extras, so a receiver has to check which
        // extra is present.
        if (item == mSmartShelvesItemSizeItem || item == mSmartShelvesGridColumnsItem) {
            Intent intent = new Intent("APP_ITEMS_LAYOUT_CHANGED");
            if (item == mSmartShelvesItemSizeItem) {
                SmartShelves.GridItemSize sizeValue = (SmartShelves.GridItemSize) newValue;
                SmartShelves.setItemSize(sizeValue);
                intent.putExtra("APP_INVENTORY_ITEM_SIZE", sizeValue);
            }
            if (item == mSmartShelvesGridColumnsItem) {
                int columnsValue = (int) newValue;
                Settings.putInt("APP_QSR_MENU_NUMBER_OF_COLUMNS", columnsValue);
                intent.putExtra("APP_QSR_MENU_NUMBER_OF_COLUMNS", columnsValue);
            }
            BroadcastManager.sendBroadcast(intent);
        }

        if (item == mSelfOrderingMenuColumnsItem) {
            Settings.putInt("SELF_ORDERING_MENU_COLUMNS", (Integer) newValue);
        }

        // After storing the layout, a column count that was never stored or is not positive is
        // replaced in the stepper by the default count for the current orientation.
        if (item == mSelfOrderingLayoutItem) {
            ScreenLayout layoutMode = (ScreenLayout)newValue;
            ScreenLayout.saveForSelfOrdering(layoutMode);

            int defaultColumnCount = ScreenLayout.getDefaultColumnCountForOrientation();
            // 0 is the fallback here, so "never stored" is treated the same as a stored
            // non-positive value.
            int currentColumnCount = Settings.getInt("SELF_ORDERING_MENU_COLUMNS", 0);
            if (currentColumnCount <= 0) {
                mSelfOrderingMenuColumnsItem.setValue(defaultColumnCount, true, true, false);
            }
        }

        if (item == mSelfOrderingPopupItem) {
            SelfOrderingItemDetailsPopup.PopupType popupMode = (SelfOrderingItemDetailsPopup.PopupType)newValue;
            SelfOrderingItemDetailsPopup.PopupType.Companion.save(popupMode);
        }

        if (item == mSelfOrderingCategoryModeItem) {
            Settings.setSelfOrderingCategoryCompactModeEnabled((boolean)newValue);
        }

        if (item == mSelfOrderingModifierSectionsItem) {
            Settings.setSelfOrderingModifierSectionsModeEnabled((boolean)newValue);
        }

        if (item == mSelfOrderingCartModeItem) {
            Settings.setSelfOrderingCartCompactModeEnabled((boolean)newValue);
        }

        if (item == mSelfOrderingEnableDigitalGiftCardItem) {
            DBCompany.setSelfOrderingDigitalGiftCardAllowed((Boolean)newValue);
        }

        if (item == mSelfOrderingEnablePhysicalGiftCardItem) {
            DBCompany.setSelfOrderingPhysicalGiftCardAllowed((Boolean)newValue);
        }

        if (item == mSelfOrderingOrderReferencePromptTextItem) {
            company.setOrderReferencePromptText((String)newValue);
        }

        if (item == mDisplayFrequentFeederProgressItem) {
            AstroRewardsSyncManager.setShowFrequentFeederProgress((Boolean) newValue);
        }

        // Turning the reports on also asks for confirmation; see enableSyncErrorReports.
        if (item == mSendSyncErrorsItem) {
            enableSyncErrorReports((Boolean) newValue);
        }

        if (item == mPriceEmbeddedBarcodePatternItem) {
            Settings.putString("PRICE_EMBEDDED_BARCODE_PATTERN", (String)newValue);
        }

        if (item == mEnableFingerprintScanItem) {
            Settings.putBool("FINGERPRINT_SCAN_ENABLED", (Boolean)newValue);
        }

        if (item == mCpdNameTypeItem) {
            DBCompany.CdpNameType.saveToSettings(newValue);
        }

        // The new value is not passed along; the helper reads the selection straight from the
        // item.
        if (item == mProvidersForAutoPrintSlipItem) {
            saveProvidersForAutoPrintSlip();
        }

        if (item == mPrintIncludeBookingNotesItem) {
            Settings.putBool("PRINT_INCLUDE_BOOKING_NOTES", (Boolean)newValue);
        }

        if (item == mAutoSaveItemChangesItem) {
            Settings.putBool("AUTO_SAVE_ITEM_CHANGES", (Boolean)newValue);
        }

        if (item == mPrintIncludeBookingAlertsForCustomerItem) {
            Settings.putBool("PRINT_INCLUDE_BOOKING_ALERTS_FOR_CUSTOMER", (Boolean)newValue);
        }

        if (item == mPrintIncludeBookingAlertsForMerchantItem) {
            Settings.putBool("PRINT_INCLUDE_BOOKING_ALERTS_FOR_MERCHANT", (Boolean)newValue);
        }

        if (item == mUnicodeMessageItem) {
            Settings.putBool("UNICODE_MESSAGE_FORMAT", (Boolean)newValue);
        }

        // The company is marked updated, saved and broadcast after every handled change, including
        // changes that only touched the Settings store.
        company.markAsUpdated();
        company.saveWithoutRelations();
        IntentBuilder.dataDidChange(DBCompany.class).broadcast();
    }

    /**
     * Stores the switch state first, so turning reports off takes effect at once and needs no
     * dialog.
     */
    private void enableSyncErrorReports(boolean enable) {
        SyncErrorManager.setSyncErrorReportsEnabled(enable);

        if (!enable) { return; }

        // Turning reports on opens a confirmation dialog with Cancel and Continue. The handler
        // passed here sets the switch back to false; the second handler is null.
        ICAlertDialog.confirm(
                R.string.sync_error_reports,
                R.string.sync_error_reports_message,
                R.string.app_general_cancel,
                R.string.app_general_continue,
                (dialogInterface, i) -> mSendSyncErrorsItem.setValue(false),
                null
        );
    }

    /**
     * Drops focus and the keyboard when the page is paused, so the keyboard does not stay open
     * over whatever screen comes next.
     */
    @Override
    public void onPause() {
        super.onPause();
        clearFocus();
    }

    /**
     * Only the device name field is cleared of focus before the keyboard is hidden.
     */
    @Override
    public void clearFocus() {
        mDeviceNameItem.clearFocus();
        hideKeyboard();
    }

    /**
     * Allows only the characters in validCharacters in the barcode pattern field. Returning null
     * keeps the typed or pasted text as it is, and returning a string replaces it.
     */
    InputFilter mPriceEmbeddedBarcodePatternInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String validCharacters = "02CcVvPpZz";
            // An input that as a whole appears as a substring of the allowed set is accepted
            // unchanged. A single allowed character and an empty source, such as a deletion, both
            // pass this check.
            if (source == null || validCharacters.contains(source)) {
                return null;
            }
            // A single character that was not accepted above is not allowed, so it is dropped.
            if (source.length() == 1) {
                return "";
            }
            // Longer input, such as pasted text, keeps only the allowed characters. For example,
            // "A0b2" becomes "02", and "cC" passes whole because both characters are allowed.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < source.length(); i++) {
                Character character = source.charAt(i);
                if (validCharacters.contains(character.toString())) {
                    builder.append(character);
                }
            }
            return builder.toString();
        }
    };

    /**
     * Calls invalidateView for each observed broadcast, as long as the fragment still has a view.
     */
    private BroadcastReceiver mInvalidateViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // invalidateView reads the bound items, which only make sense while the view exists,
            // so a broadcast that arrives before the view is created or after it is destroyed is
            // ignored.
            if (getView() == null) {
                return;
            }
            invalidateView();
        }
    };
}
