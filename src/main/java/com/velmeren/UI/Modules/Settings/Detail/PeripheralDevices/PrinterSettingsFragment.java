/*
 * Edits the settings of one Printer, which arrives as mUserData, through a form of switches,
 * number inputs and option pickers. onCreateView binds the form items and invalidateView calls
 * modelToForm, which fills them from mPrinter, sets which items are visible or editable, and wires
 * the sample-print and print-properties clicks. While the user edits, onFormItemValueChanged shows
 * or hides dependent items. onSave runs formToModel to copy the form back into mPrinter and then
 * saves it. A connection-status broadcast locks the form while the printer is disconnected, and
 * category, order-type and tag lists are loaded once and cached in fields shared by the helpers.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrder.OrderSource;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterTaskManager;
import com.velmeren.Devices.Printer.ReceiptBuilder;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Settings.Detail.Options.Printer.PrintProperties.PrintPropertiesDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

public class PrinterSettingsFragment extends BaseDeviceSettingsSubPage {
    /**
     * Printer being edited; it stays null when mUserData is not a Printer, and then modelToForm
     * does nothing.
     */
    private Printer mPrinter;
    /**
     * Lazily loaded by getCategories and kept for the fragment's life, so the options shown in the
     * picker and the saved-selection lookup use the same list.
     */
    private List<DBCategory> mCategories;
    /**
     * Lazily loaded by getOrderTypes; formToModel also compares against its size to detect that
     * every order type is selected.
     */
    private List<DBOrderType> mOrderTypes;
    /**
     * Lazily loaded by getAllAvailableItemTags from the unique tags of all orders.
     */
    private List<String> mTags;

    private TextInputFormItem mPrinterNameItem;
    private TextInputFormItem mPrinterPortItem;
    private TextInputFormItem mPrinterLocationItem;
    private SwitchFormItem mPrinterEnabledItem;
    private SwitchFormItem mBundleNameDisplayedItem;
    private NumberInputFormItem mPrintingWidthItem;
    private NumberInputFormItem mTextSizeMultiplierItem;

    private SwitchFormItem mPosModeItem;
    private OptionFormItem mCashDrawerOptionItem;

    private TextView mKitchenSectionTitleTextView;
    private SwitchFormItem mKitchenModeItem;
    private SwitchFormItem mPrintQueueEnabledItem;
    private OptionFormItem mCategoriesItem;
    private OptionFormItem mDisplayOrderSourcesItem;
    private OptionFormItem mOrderTypesItem;
    private SwitchFormItem mItemGroupingEnabledItem;
    private SwitchFormItem mLineItemGroupingEnabledItem;
    private OptionFormItem mCompactModifiersModeOptionItem;
    private OptionFormItem mKitchenReceiptLayoutOptionItem;
    private NumberInputFormItem mLabelFontSizeItem;
    private SwitchFormItem mKitchenTextModeItem;
    private SwitchFormItem mQRModeItem;
    private SwitchFormItem mSetAsDefaultItem;
    private NumberInputFormItem mQRFontSizeItem;
    private Button mPrintReceiptButton;
    private TextViewFormItem mPrintPropertiesItem;
    private SwitchFormItem mSummaryPrintEnabledItem;
    private OptionFormItem mSummaryPrintType;
    private TextView mQrModeSection;
    private TextView mSummaryPrintSection;
    private OptionFormItem mSelectedTagsItem;

    /**
     * Reacts to printer connection changes; it is registered and unregistered in
     * observeBroadcasts.
     */
    private BroadcastReceiver mPrinterBroadcastReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // A broadcast can arrive before onCreateView has bound the items or when no printer
            // was passed, so there is nothing to update yet.
            if (mPrinterPortItem == null || mPrinter == null) {
                return;
            }

            Form form = getForm();
            // While disconnected the whole form is read-only with an explanatory message; on
            // reconnect it is editable again and the port shows the printer's current address.
            if (!mPrinter.isConnected()) {
                form.setReadOnly(true);
                form.setReadOnlyMessage(R.string.printer_properties_disconnected);
            } else {
                form.setReadOnly(false);
                mPrinterPortItem.setValue(mPrinter.getDisplayAddress());
            }
        }
    };

    @Override
    protected void observeBroadcasts(boolean isObserving) {
        // Subscribes when isObserving is true and unsubscribes when false, always with the same
        // receiver instance so removal matches registration.
        BroadcastManager.observeBroadcast(isObserving, "PRINTER_CONNECTION_STATUS_CHANGED", mPrinterBroadcastReceiver);
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Any other user-data type leaves mPrinter null, and the form keeps its layout defaults.
        if (mUserData instanceof Printer) {
            mPrinter = (Printer) mUserData;
        }

        View view = inflater.inflate(R.layout.fragment_settings_peripheral_devices_printer_settings, container, false);

        mPrinterNameItem = view.findViewById(R.id.printer_name_form_item);
        mPrinterPortItem = view.findViewById(R.id.printer_port_name_form_item);
        mPrinterLocationItem = view.findViewById(R.id.printer_location_form_item);
        mPrinterEnabledItem = view.findViewById(R.id.enable_printer_form_item);
        mBundleNameDisplayedItem = view.findViewById(R.id.kit_name_form_item);
        mPrintingWidthItem = view.findViewById(R.id.printing_width_form_item);
        mTextSizeMultiplierItem = view.findViewById(R.id.text_size_multiplier_form_item);

        mPosModeItem = view.findViewById(R.id.enable_pos_mode_form_item);
        mCashDrawerOptionItem = view.findViewById(R.id.cash_drawer_option_item);
        mKitchenSectionTitleTextView = view.findViewById(R.id.kitchen_mode_section_title);
        mKitchenModeItem = view.findViewById(R.id.enable_kitchen_mode_form_item);
        mKitchenTextModeItem = view.findViewById(R.id.kitchen_text_mode_form_item);
        mPrintQueueEnabledItem = view.findViewById(R.id.enable_print_queue);
        mCategoriesItem = view.findViewById(R.id.categories_item);
        mDisplayOrderSourcesItem = view.findViewById(R.id.order_sources_item);
        mOrderTypesItem = view.findViewById(R.id.order_types_item);
        mItemGroupingEnabledItem = view.findViewById(R.id.items_grouping_form_item);
        mLineItemGroupingEnabledItem = view.findViewById(R.id.line_items_grouping_form_item);
        mCompactModifiersModeOptionItem = view.findViewById(R.id.kitchen_compact_modifiers_mode_option_item);
        mKitchenReceiptLayoutOptionItem = view.findViewById(R.id.kitchen_receipt_layout_option_item);

        mQRModeItem = view.findViewById(R.id.enable_qr_code_mode_form_item);
        mSetAsDefaultItem = view.findViewById(R.id.set_as_default_form_item);
        mPrintReceiptButton = view.findViewById(R.id.print_sample_receipt_button);
        mLabelFontSizeItem = view.findViewById(R.id.label_font_size_item);
        mPrintPropertiesItem = view.findViewById(R.id.print_properties_settings_item);
        mQRFontSizeItem = view.findViewById(R.id.qr_font_size_item);
        mQrModeSection = view.findViewById(R.id.qr_mode_section_title);
        mSummaryPrintSection = view.findViewById(R.id.summary_print_section_title);
        mSummaryPrintEnabledItem = view.findViewById(R.id.enable_summary_print_form_item);
        mSummaryPrintType = view.findViewById(R.id.summary_print_mode);
        mSelectedTagsItem = view.findViewById(R.id.selected_tags);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fills the form once the view hierarchy exists, because modelToForm needs getForm() and
        // the bound items.
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // Repopulates the whole form from the current in-memory printer, discarding unsaved edits.
        modelToForm(mPrinter);
    }

    private void modelToForm(Printer printer) {
        // Returns early when there is no printer or no form yet; the rest reads mPrinter directly,
        // which is the argument in the only shown call.
        Form form = getForm();
        if (printer == null || form == null) {
            return;
        }

        // Detaches the listener while values are set programmatically, so filling the form does
        // not trigger onFormItemValueChanged; it is attached again at the end.
        form.setListener(null);

        boolean isFoodCompany = DBCompany.getCurrentBusinessType().isFoodBusiness();
        boolean isKitchenModeEnabled = mPrinter.isKitchenPrinter();
        boolean isPosModeEnabled = mPrinter.isPosPrinter();
        boolean isImpactPrinter = mPrinter.isImpactPrinter();
        boolean isQRPrinter = mPrinter.isQRPrinter();
        boolean isSummaryPrinter = mPrinter.isSummaryReceiptPrinter();
        // Defaults to false when there is no current company.
        boolean isOrderItemsGroupingEnabled = false;

        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            isOrderItemsGroupingEnabled = company.getRegisterSettings().groupOrderItemsByProduct;
        }

        mPrintingWidthItem.setFragmentManager(getFragmentManager());
        mPrintingWidthItem.setNumpadStyle(NumpadFragment.Style.QUANTITY);

        mTextSizeMultiplierItem.setFragmentManager(getFragmentManager());
        mTextSizeMultiplierItem.setNumpadStyle(NumpadFragment.Style.DECIMAL);
        // One decimal digit with a 0.5 to 3 range, so 1.25 cannot be entered and values like 0.4
        // fail validation in formToModel.
        mTextSizeMultiplierItem.setFractionalPartLength(1);
        mTextSizeMultiplierItem.addValidator(new NumberValidator(0.5, 3d));

        mLabelFontSizeItem.setFragmentManager(getFragmentManager());
        mLabelFontSizeItem.setNumpadStyle(NumpadFragment.Style.QUANTITY);

        mQRFontSizeItem.setFragmentManager(getFragmentManager());
        mQRFontSizeItem.setNumpadStyle(NumpadFragment.Style.QUANTITY);

        mPrinterNameItem.setValue(mPrinter.getName());
        mPrinterPortItem.setValue(mPrinter.getDisplayAddress());
        mPrinterLocationItem.setValue(mPrinter.getLocation());
        mPrinterEnabledItem.setValue(mPrinter.isEnabled());
        // The form shows the stored width divided by 8 with integer division, and formToModel
        // multiplies by 8 again; a stored 576 shows as 72, while 580 also shows as 72 and is saved
        // back as 576.
        mPrintingWidthItem.setValue(mPrinter.getPrintableWidth() / 8);
        mTextSizeMultiplierItem.setValue(mPrinter.getTextSizeMultiplier());
        mBundleNameDisplayedItem.setValue(mPrinter.shouldDisplayBundleName());
        mPrintQueueEnabledItem.setValue(mPrinter.isPrintQueueEnabled());

        mPosModeItem.setValue(isPosModeEnabled);
        mKitchenModeItem.setValue(isKitchenModeEnabled);
        mKitchenTextModeItem.setValue(mPrinter.isKitchenTextMode());
        mItemGroupingEnabledItem.setValue(mPrinter.isItemGroupingEnabled());
        mLineItemGroupingEnabledItem.setValue(mPrinter.isLineItemGroupingEnabled());
        mSetAsDefaultItem.setValue(mPrinter.isDefaultPrinter());

        mLabelFontSizeItem.setValue(mPrinter.getLabelFontSize());
        this.mQRModeItem.setValue(printer.isQRPrinter());
        mQRFontSizeItem.setValue(mPrinter.getQRFontSize());

        // Each option list is copied into a new ArrayList before being given to the item; the
        // option set depends on the printer.
        mCashDrawerOptionItem.setOptionsModels(new ArrayList<>(mPrinter.getAvailableCashDrawerOptions()));
        mCashDrawerOptionItem.setValue(mPrinter.getCashDrawerOption());

        mKitchenReceiptLayoutOptionItem.setOptionsModels(new ArrayList<>(mPrinter.getAvailableKitchenReceiptLayoutOptions()));
        mKitchenReceiptLayoutOptionItem.setValue(mPrinter.getKitchenReceiptLayoutOption());

        mSummaryPrintType.setOptionsModels(new ArrayList<>(mPrinter.getAvailableSummaryPrintTypeOptions()));
        mSummaryPrintType.setValue(mPrinter.getSummaryReceiptPrintType());

        mCompactModifiersModeOptionItem.setOptionsModels(new ArrayList<>(mPrinter.getAvailableCompactModifiersOptions()));
        // For non-food companies the picker shows Default regardless of the stored option, and
        // since formToModel writes the picker value back, saving stores Default.
        mCompactModifiersModeOptionItem.setValue(isFoodCompany ? mPrinter.getCompactModifiersOption() : Printer.KitchenCompactModifiersOption.Default);

        mCategoriesItem.setOptionsModels(getCategories());
        // Selections are the saved ids matched against the option list; a null saved list stays
        // null here.
        mCategoriesItem.setValue(getSavedPrinterCategories());
        mDisplayOrderSourcesItem.setOptionsModels(OrderSource.DisplayOrderSource.getAll());
        mDisplayOrderSourcesItem.setValue(getSavedPrinterOrderSources());
        mOrderTypesItem.setOptionsModels(getOrderTypes());
        mOrderTypesItem.setValue(getSavedPrinterOrderTypes());
        mSummaryPrintEnabledItem.setValue(mPrinter.isSummaryReceiptPrinter());
        mSelectedTagsItem.setOptionsModels(getAllAvailableItemTags());
        mSelectedTagsItem.setValue(getSavedItemTags());

        mSummaryPrintEnabledItem.setTooltipText(LocalizationManager.getString(R.string.enable_summary_print_tooltip));

        // The summary-print section is shown for food businesses and restaurants alike.
        boolean isQsrRestaurant = DBCompany.getCurrentBusinessType().isFoodBusiness();
        boolean isFullServiceRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();
        mSummaryPrintSection.setVisibility((isQsrRestaurant || isFullServiceRestaurant) ? View.VISIBLE : View.GONE);
        mSummaryPrintEnabledItem.setVisibility((isQsrRestaurant || isFullServiceRestaurant) ? View.VISIBLE : View.GONE);

        mQrModeSection.setVisibility(DBCompany.isQrCodesEnabled() ? View.VISIBLE : View.GONE);

        // Visibility follows the saved modes: kitchen-only items need kitchen mode, POS-only items
        // need POS mode, and summary items need summary printing.
        mCategoriesItem.setHidden(!isKitchenModeEnabled);
        mCompactModifiersModeOptionItem.setHidden(!isKitchenModeEnabled || !isFoodCompany);
        mSetAsDefaultItem.setHidden(!isPosModeEnabled);
        mCashDrawerOptionItem.setHidden(!isPosModeEnabled);
        // Impact printers never show the kitchen layout picker, even in kitchen mode.
        mKitchenReceiptLayoutOptionItem.setHidden(!isKitchenModeEnabled || isImpactPrinter);
        mKitchenTextModeItem.setHidden(!mPrinter.isKitchenTextModeSupported() || !isKitchenModeEnabled);
        this.mQRModeItem.setHidden(!DBCompany.isQrCodesEnabled());
        mQRFontSizeItem.setHidden(!isQRPrinter);
        mSummaryPrintType.setHidden(!isSummaryPrinter);
        mSelectedTagsItem.setHidden(!isSummaryPrinter);

        // Must run after the layout picker has been given its value above; any layout other than
        // Default counts as a label layout, which hides item grouping and shows the label font
        // size instead.
        boolean isLabelLayoutSelected = mKitchenReceiptLayoutOptionItem.getValue() != Printer.KitchenReceiptLayoutOption.Default;
        mItemGroupingEnabledItem.setHidden(!isKitchenModeEnabled || isLabelLayoutSelected);
        // Line-item grouping is also hidden when the company already groups order items by
        // product.
        mLineItemGroupingEnabledItem.setHidden(!isPosModeEnabled || isOrderItemsGroupingEnabled);
        mLabelFontSizeItem.setHidden(!isKitchenModeEnabled || !isLabelLayoutSelected);

        // Name and port are display-only, and impact printers cannot have their POS, kitchen or QR
        // modes changed.
        mPrinterNameItem.setInEditableState(false);
        mPrinterPortItem.setInEditableState(false);
        mPosModeItem.setInEditableState(!isImpactPrinter);
        mKitchenModeItem.setInEditableState(!isImpactPrinter);
        mQRModeItem.setInEditableState(!isImpactPrinter);

        mKitchenSectionTitleTextView.setText(isFoodCompany ?
                R.string.printer_properties_kitchen_printer_section :
                R.string.printer_properties_kitchen_printer_section_retail);

        mKitchenModeItem.setTitle(LocalizationManager.getString(isFoodCompany ?
                R.string.printer_properties_kitchen_mode_food :
                R.string.printer_properties_kitchen_mode_retail));

        // The print-queue switch appears only when the task manager is enabled and this printer
        // supports queuing.
        boolean showPrintQueueSettings = PrinterTaskManager.isEnabled() && mPrinter.isPrintQueueSupported();
        mPrintQueueEnabledItem.setVisibility(showPrintQueueSettings ? View.VISIBLE : View.GONE);

        // The queue flag passed to the dialog is read at click time, so it reflects the switch as
        // currently edited, and is false whenever the switch is not shown.
        mPrintPropertiesItem.setOnClickListener(
                v -> PrintPropertiesDialog.show(
                        getChildFragmentManager(),
                        mPrinter,
                        showPrintQueueSettings && mPrintQueueEnabledItem.getValue()
                )
        );

        mPrintReceiptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prints a sample from the unsaved form values without changing mPrinter.
                if (mPrinter == null)
                    return;

                // Works on a clone so the form values can be applied for the test print while
                // mPrinter keeps its saved state; invalid form values abort the print.
                final Printer printer = mPrinter.clone();
                if (!formToModel(printer)) {
                    return;
                }

                // Disables the button for one second to prevent repeated taps from queuing several
                // sample prints; the Handler posts to the looper of the thread running onClick.
                mPrintReceiptButton.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mPrintReceiptButton.setEnabled(true);
                    }
                }, 1000);

                // The cash drawer is asked to open before any receipt is sent.
                printer.openCashDrawer();

                DBOrder order = ReceiptBuilder.createSampleOrder();
                // A printer with both POS and kitchen mode gets two samples: a customer copy and
                // then a kitchen receipt.
                if (printer.isPosPrinter()) {
                    ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.CUSTOMER_COPY);
                    settings.setPrinter(printer);
                    OrderDetailsDialog.printReceiptForOrder(order, settings, getParentFragmentManager());
                }

                if (printer.isKitchenPrinter()) {
                    ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT);
                    settings.setPrinter(printer);
                    // Force-print is set so the kitchen sample is printed whatever the order's
                    // contents.
                    settings.setForcePrint(true);

                    // Printers that support line mode receive the receipt directly; others go
                    // through the same dialog path as the POS sample.
                    if (printer.isLineModeSupported()) {
                        printer.printReceipt(new ReceiptBuilder(order, settings));
                    } else {
                        OrderDetailsDialog.printReceiptForOrder(order, settings, getParentFragmentManager());
                    }
                }
            }
        });

        // Re-attaches the listener removed at the start, now that programmatic value changes are
        // done.
        form.setListener(this);
    }

    /**
     * Copies form values into the given printer and returns false, leaving it unchanged, when
     * validation fails or printer is null.
     */
    private boolean formToModel(Printer printer) {
        if (!validateItemValues() || printer == null) {
            return false;
        }

        // A null picker value leaves that printer setting untouched rather than clearing it.
        Object selectedCategoryObjects = mCategoriesItem.getValue();
        Object selectedOrderSourceObjects = mDisplayOrderSourcesItem.getValue();
        Object selectedOrderTypeObjects = mOrderTypesItem.getValue();

        if (selectedCategoryObjects != null) {
            List<DBCategory> selectedCategories = (List<DBCategory>) selectedCategoryObjects;
            // Selecting every active category, counted against
            // DBCategory.getAllActiveCategories(), is stored as null instead of the full id list;
            // with 5 active categories and 5 selected, null is saved, with 3 selected their 3 ids
            // are saved.
            if(selectedCategories.size() == DBCategory.getAllActiveCategories().size()) {
                printer.setCategories(null);
            } else {
                List<String> categoryIds = new ArrayList<>();
                for (DBCategory category : selectedCategories) {
                    categoryIds.add(category.id.toString());
                }
                printer.setCategories(categoryIds);
            }
        }

        if (selectedOrderSourceObjects != null) {
            // Order sources are stored as their numeric ids in string form, and selecting all of
            // them likewise stores null.
            List<String> selectedDisplayOrderSourcesIds = ListHelper.map((List<OrderSource.DisplayOrderSource>) selectedOrderSourceObjects, displayOrderSource -> String.valueOf(displayOrderSource.getId()));
            if(selectedDisplayOrderSourcesIds.size() == OrderSource.DisplayOrderSource.getAll().size()) {
                printer.setOrderSources(null);
            } else {
                printer.setOrderSources(selectedDisplayOrderSourcesIds);
            }
        }

        if (selectedOrderTypeObjects != null) {
            List<String> selectedOrderTypeIds = ListHelper.map((List<DBOrderType>) selectedOrderTypeObjects, orderType -> String.valueOf(orderType.id));
            // Compared with the cached order-type list that fills the picker.
            if(selectedOrderTypeIds.size() == getOrderTypes().size()) {
                printer.setOrderTypes(null);
            } else {
                printer.setOrderTypes(selectedOrderTypeIds);
            }
        }

        Object selectedTagsObjects = mSelectedTagsItem.getValue();
        if (selectedTagsObjects != null) {
            List<String> selectedTags = (List<String>) selectedTagsObjects;
            List<String> allAvailableTags = getAllAvailableItemTags();
            // Unlike the other pickers, selecting every tag stores the full tag list rather than
            // null.
            if(selectedTags.size() == allAvailableTags.size()) {
                printer.setAvailableItemTags(allAvailableTags);
            } else {
                printer.setAvailableItemTags(selectedTags);
            }
        }

        printer.setLocation(mPrinterLocationItem.getValue());
        printer.setEnabled(mPrinterEnabledItem.getValue());
        printer.setDisplayBundleName(mBundleNameDisplayedItem.getValue());
        printer.setPosPrinter(mPosModeItem.getValue());
        printer.setCashDrawerOption((Printer.CashDrawerOption) mCashDrawerOptionItem.getValue());
        printer.setKitchenPrinter(mKitchenModeItem.getValue());
        printer.setQRPrinter(mQRModeItem.getValue());
        printer.setItemGroupingEnabled(mItemGroupingEnabledItem.getValue());
        printer.setLineItemGroupingEnabled(mLineItemGroupingEnabledItem.getValue());
        printer.setCompactModifiersOption((Printer.KitchenCompactModifiersOption) mCompactModifiersModeOptionItem.getValue());
        // Reverses the division by 8 applied in modelToForm.
        printer.setPrintableWidth(mPrintingWidthItem.getValue().intValue() * 8);
        printer.setTextSizeMultiplier(mTextSizeMultiplierItem.getValue().doubleValue());
        printer.setLabelFontSize(mLabelFontSizeItem.getValue().intValue());
        printer.setQRFontSize(mQRFontSizeItem.getValue().intValue());
        printer.setKitchenReceiptLayoutOption((Printer.KitchenReceiptLayoutOption) mKitchenReceiptLayoutOptionItem.getValue());
        printer.setPrintQueueEnabled(mPrintQueueEnabledItem.getValue());
        printer.setKitchenTextMode(mKitchenTextModeItem.getValue());
        // The summary print type is written only while summary printing is on; turning it off
        // keeps the previously stored type.
        boolean isSummaryPrintEnabled = mSummaryPrintEnabledItem.getValue();
        printer.setSummaryPrinter(isSummaryPrintEnabled);
        if(isSummaryPrintEnabled) {
            printer.setSummaryPrintType((Printer.SummaryPrintType) mSummaryPrintType.getValue());
        }
        return true;
    }

    /**
     * Loads active categories in hierarchical order on first call and returns the cached list
     * after that.
     */
    private List<DBCategory> getCategories() {
        if (mCategories == null) {
            mCategories = DBCategory.getActiveCategoriesHierarchically();
        }

        return mCategories;
    }

    private List<DBOrderType> getOrderTypes() {
        if (mOrderTypes == null) {
            mOrderTypes = DBOrderType.getAllOrderTypes();
        }

        return mOrderTypes;
    }

    /**
     * Returns the items of allItems whose extracted id is in storedIds, in allItems order; stored
     * ids with no matching item are dropped and duplicates count once. For storedIds ["3","1","9"]
     * and items with ids 1, 2, 3 the result is the items 1 and 3. Returns null when either list is
     * null, so no selection is set.
     */
    private <T> List<T> filterItemsByIds(List<String> storedIds, List<T> allItems, Function<T, String> idExtractor) {
        if (storedIds == null || allItems == null) {
            return null;
        }
        HashSet<String> storedIdsSet = new HashSet<>(storedIds);
        List<T> filteredItems = new ArrayList<>(storedIdsSet.size());

        for (T item : allItems) {
            String itemId = idExtractor.apply(item);
            if (storedIdsSet.contains(itemId)) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    private List<DBCategory> getSavedPrinterCategories() {
        // Category ids are compared as strings because the printer stores them as strings.
        return filterItemsByIds(mPrinter.getCategories(), getCategories(), category -> category.id.toString());
    }

    private List<DBOrderType> getSavedPrinterOrderTypes() {
        return filterItemsByIds(mPrinter.getOrderTypes(), getOrderTypes(), orderType -> orderType.id.toString());
    }

    private List<OrderSource.DisplayOrderSource> getSavedPrinterOrderSources() {
        List<String> printerDisplayOrderSources = mPrinter.getDisplayOrderSources();
        if (printerDisplayOrderSources == null) {
            return null;
        }
        // Each stored id is parsed with Integer.valueOf, which throws NumberFormatException on a
        // non-numeric id, and converted back to its display source; unlike filterItemsByIds this
        // keeps the stored order.
        return ListHelper.map(printerDisplayOrderSources, displayOrderSourceId -> OrderSource.DisplayOrderSource.fromId(Integer.valueOf(displayOrderSourceId)));
    }

    private List<String> getAllAvailableItemTags() {
        if (mTags == null) {
            mTags = DBOrder.getAllUniqueCombinedTags();
        }
        return mTags;
    }

    private List<String> getSavedItemTags() {
        // Tags are their own ids, so Function.identity() is the extractor and saved tags no longer
        // found in any order are dropped.
        return filterItemsByIds(mPrinter.getSelectedTags(), getAllAvailableItemTags(), Function.identity());
    }


    @Override
    protected boolean onSave() {
        if (!formToModel(mPrinter)) {
            return false;
        }

        // formToModel does not touch the default flag, so this is still the saved value; the new
        // value can only be true for a POS printer, since the switch is ignored otherwise.
        boolean wasDefaultPrinter = mPrinter.isDefaultPrinter();
        boolean isDefaultPrinter = mPrinter.isPosPrinter() && mSetAsDefaultItem.getValue();

        if (wasDefaultPrinter != isDefaultPrinter) {
            // Called only when the default status actually changes.
            Printer.updateDefaultPrinter(isDefaultPrinter, mPrinter);
        }

        // Persists after all in-memory changes, including the default-printer update.
        mPrinter.saveDeviceProperties();

        // Disabling the queue aborts any tasks still queued for this printer.
        if(!mPrinter.isPrintQueueEnabled()) {
            PrinterTaskManager.abortAllTasks(mPrinter);
        }

        return true;
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        // Ignores changes made while the fragment is not resumed.
        if (!isResumed()) {
            return;
        }

        // Each branch recomputes visibility from the switch's current value, so toggling back and
        // forth restores the same layout.
        if (item == mPosModeItem) {
            boolean isPosModeEnabled = mPosModeItem.getValue();

            mSetAsDefaultItem.setHidden(!isPosModeEnabled);
            mCashDrawerOptionItem.setHidden(!isPosModeEnabled);
            mLineItemGroupingEnabledItem.setHidden(!isPosModeEnabled);
        }

        if (item == mKitchenModeItem) {
            boolean isKitchenModeEnabled = mKitchenModeItem.getValue();

            mCategoriesItem.setHidden(!isKitchenModeEnabled);
            mKitchenReceiptLayoutOptionItem.setHidden(!isKitchenModeEnabled);
            mCompactModifiersModeOptionItem.setHidden(!isKitchenModeEnabled || !DBCompany.getCurrentBusinessType().isFoodBusiness());
            mKitchenTextModeItem.setHidden(!mPrinter.isKitchenTextModeSupported() || !isKitchenModeEnabled);
        }

        // Runs for either item because item grouping and label font size depend on both kitchen
        // mode and the selected layout; turning kitchen mode off hides both.
        if (item == mKitchenModeItem || item == mKitchenReceiptLayoutOptionItem) {
            boolean isKitchenModeEnabled = mKitchenModeItem.getValue();
            boolean isLabelLayoutSelected = mKitchenReceiptLayoutOptionItem.getValue() != Printer.KitchenReceiptLayoutOption.Default;

            mItemGroupingEnabledItem.setHidden(!isKitchenModeEnabled || isLabelLayoutSelected);
            mLabelFontSizeItem.setHidden(!isKitchenModeEnabled || !isLabelLayoutSelected);
        }

        if (item == mQRModeItem) {
            boolean isQrCodeModeEnabled = mQRModeItem.getValue();

            mQRFontSizeItem.setHidden(!isQrCodeModeEnabled);
        }

        // Summary type and tag pickers are shown only while summary printing is switched on.
        if (item == mSummaryPrintEnabledItem) {
            boolean isSummaryPrintEnabled = mSummaryPrintEnabledItem.getValue();
            mSummaryPrintType.setHidden(!isSummaryPrintEnabled);
            mSelectedTagsItem.setHidden(!isSummaryPrintEnabled);

        }
    }
}
