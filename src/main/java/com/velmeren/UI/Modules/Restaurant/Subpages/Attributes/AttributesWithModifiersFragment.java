/*
 * Edits one restaurant order item on screen (quantity, price, modifiers, meal items, discount,
 * salesperson, notes and three option flags) and writes the edits back to that item. modelToForm
 * fills the views from the order item after the view is created, and formToModel copies them back,
 * turning the selected modifiers into modifier items. mIsItemInitialized is false while either of
 * these runs, so value-change callbacks caused by their own setValue calls are dropped. Modifier
 * selection changes reach onItemSelectionChange, which may move to the first incomplete section or
 * ask the listener to save, depending on settings. The send-to-kitchen, auto-discount and tax
 * flags live in fields that the options popup changes between the two conversions.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.Listeners.SimpleTabSelectedListener;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.MenuProductModifiersTabSectionsFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.TabSectionsFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.Specific.RelatedProductsItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself with the modifiers form item at the end of modelToForm, so
 * onItemSelectionChange only fires for selections made after the item has been loaded.
 */
public class AttributesWithModifiersFragment extends RestaurantAttributesFragment implements TabSectionsFormItem.ItemsAdapter.ItemSelectionChangeListener {
    private MenuProductModifiersTabSectionsFormItem mModifiersItem;
    private Button mDuplicateButton;
    private Button mDiscountButton;
    private ViewGroup mRelatedProductsContainer;
    private DiscountFormItem mDiscountFormItem;
    private RelatedProductsItem mRelatedProductsItem;
    private OptionFormItem mSalespersonItem;
    private TextInputFormItem mNotesItem;
    private TextView mRelatedProductsDescriptionTextView;
    private TextView mModifiersTitle;
    private TabLayout mModifiersTabLayout;
    private Button mDeleteButton;
    private Button mVoidButton;
    private Button mMoreOptionsButton;
    /* package */ SwitchFormItem mTaxableItem;
    /**
     * These three flags are loaded from the order item in modelToForm, changed by the options
     * popup callbacks, and written back in formToModel.
     */
    private boolean mSendToKitchen = false;
    private boolean mDisableAutoDiscounts = false;
    private boolean mDisableTaxes = false;

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    protected DiscountFormItem getDiscountItem() {
        return mDiscountFormItem;
    }

    @Override
    protected OptionFormItem getSalespersonItem() {
        return mSalespersonItem;
    }

    /**
     * False while modelToForm or formToModel is running, so onFormItemValueChanged ignores the
     * changes those methods make themselves.
     */
    private boolean mIsItemInitialized = false;

    /**
     * The same observe flag both registers and unregisters the modifier-update receiver, together
     * with the superclass broadcasts.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcast(observe, "MODIFIERS_DID_UPDATE", mModifiersDidUpdateReceiver);
    }

    private final BroadcastReceiver mModifiersDidUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldSelectDefaultModifiers = intent.getBooleanExtra(
                "SHOULD_SELECT_DEFAULT_MODIFIERS_KEY", false
            );
            // The section shown before the rebuild is saved here so that showSection can bring it
            // back after invalidateView.
            DBMenuModifierSet.ModifierSetItem lastShownSection = mModifiersItem.getSections().get(
                mModifiersItem.getSelectedSectionPosition()
            );
            mModifiersItem.invalidateView();
            // When the broadcast asks for defaults, the order item's stored modifiers are applied
            // again to the rebuilt view.
            if (shouldSelectDefaultModifiers) {
                mModifiersItem.setModifiersValue(getOrderItem().getMenuModifiersItems());
            }
            mModifiersItem.showSection(lastShownSection);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutResId;
        // The layout depends on the order item's layout mode. Both layouts must contain every id
        // looked up below, because the fields are used without null checks.
        if (DBMenuModifier.getSuitableLayoutMode(getOrderItem()) == DBMenuModifier.LayoutMode.Embedded) {
            layoutResId = R.layout.fragment_attributes_embedded;
        } else {
            layoutResId = R.layout.fragment_attributes_popup;
        }
        View view = inflater.inflate(layoutResId, container, false);

        mQuantityFormItem = view.findViewById(R.id.product_quantity);
        mPriceFormItem = view.findViewById(R.id.product_price);
        mCashPriceFormItem = view.findViewById(R.id.product_price_cash);
        mDiscountFormItem = view.findViewById(R.id.discount_item);
        mDiscountButton = view.findViewById(R.id.discount_button);
        mDuplicateButton = view.findViewById(R.id.duplicate_button);
        mSalespersonItem = view.findViewById(R.id.salesperson_item);
        mNotesItem = view.findViewById(R.id.notes_form_item);
        mModifiersItem = view.findViewById(R.id.product_modifiers_item);
        mModifiersTitle = view.findViewById(R.id.modifiers_title_text_view);
        mModifiersTabLayout = view.findViewById(R.id.modifiers_tab_layout);
        mRelatedProductsContainer = view.findViewById(R.id.related_products_container);
        mRelatedProductsDescriptionTextView = view.findViewById(R.id.related_products_description_text_view);
        mRelatedProductsItem = view.findViewById(R.id.related_products_item);
        mDeleteButton = view.findViewById(R.id.delete_button);
        mVoidButton = view.findViewById(R.id.void_button);
        mMoreOptionsButton = view.findViewById(R.id.options_button);

        // The discount and modifiers items get the child fragment manager, while price, cash price
        // and quantity get getFragmentManager.
        mDiscountFormItem.setFragmentManager(getChildFragmentManager());

        mDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDiscountFormItem.showDiscountPopup(getOrder(), getOrderItem());
            }
        });

        mDuplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action button is ignored when no listener is attached, and it passes null
                // as its argument.
                if (getListener() != null) {
                    getListener().onDuplicateButtonClicked(null);
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onDeleteButtonClicked(null);
                }
            }
        });

        mVoidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onVoidButtonClicked(null);
                }
            }
        });

        mPriceFormItem.setFragmentManager(getFragmentManager());
        mCashPriceFormItem.setFragmentManager(getFragmentManager());
        mQuantityFormItem.setFragmentManager(getFragmentManager());

        setupCashPriceItemVisibility();

        // A quantity of zero fails validation. Notes are checked against length bounds of 0 and
        // 200.
        mQuantityFormItem.addValidator(new NonZeroValidator());
        mNotesItem.addValidator(new StringLengthValidator(false, 0, 200));

        mModifiersItem.setFragmentManager(getChildFragmentManager());
        mModifiersItem.enableModifiersEditMode();
        // Tab 0 shows the modifiers and tab 1 shows the meal items. modelToForm makes the tab bar
        // visible only when the product has both.
        mModifiersTabLayout.addOnTabSelectedListener(new SimpleTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0: //Modifiers
                        mRelatedProductsContainer.setVisibility(View.GONE);
                        mRelatedProductsItem.setVisibility(View.GONE);
                        mModifiersItem.setVisibility(View.VISIBLE);
                        break;
                    case 1: //Meal items
                        mRelatedProductsContainer.setVisibility(View.VISIBLE);
                        mRelatedProductsItem.setVisibility(View.VISIBLE);
                        mModifiersItem.setVisibility(View.GONE);
                        break;
                }
            }
        });

        // On non-tablets the modifiers area is at least 80% of the screen height, truncated by the
        // int cast. For example, a 2000 px tall display gives a minimum height of 1600 px.
        if (!ICDevice.isTablet()) {
            View modifiersLayout = view.findViewById(R.id.modifiers_layout);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            modifiersLayout.setMinimumHeight((int)(metrics.heightPixels * 0.8));
        }

        return view;
    }

    /**
     * Returns without showing anything when there is no order item or product. It is reached from
     * the options popup, which is dismissed after the dialog opens.
     */
    public void showDescription() {
        DBOrderItem orderItem = getOrderItem();
        if (orderItem == null) {
            return;
        }

        DBProductService product = orderItem.getProductService();
        if (product == null) {
            return;
        }
        new CustomDialogBuilder(getActivity())
                .setTitle(R.string.description)
                .setMessage(product.productShortDescription)
                .setNeutralButton(R.string.app_general_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The form is filled before the quantity item gets its listener.
        modelToForm();
        mQuantityFormItem.setListener(this.getForm());
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        // Drops changes that arrive while the form is being filled from the model or read back
        // into it.
        if (!mIsItemInitialized) {
            return;
        }

        super.onFormItemValueChanged(formItem, newValue);
    }

    @Override
    protected void modelToForm() {
        // This is cleared first, so if the early return below happens the flag stays false and
        // later value changes are ignored.
        mIsItemInitialized = false;
        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();
        final DBProductService product = orderItem != null ? orderItem.getProductService() : null;

        // getView is null before onCreateView has returned. In that case, or when any model object
        // is missing, the form is left as it was.
        if (getView() == null || company == null || order == null || orderItem == null || product == null) {
            return;
        }

        // Meal products queued from an earlier formToModel are discarded, since formToModel adds
        // them again.
        mItemsToAdd.clear();

        mQuantityFormItem.invalidateSettings();
        mPriceFormItem.invalidateSettings();

        mPriceFormItem.setValue(orderItem.getPrice());
        mCashPriceFormItem.setValue(orderItem.getPriceExcludingServiceFee());
        mPriceFormItem.setShouldValidateAccessPermissions(!product.priceCanBeFree);
        mQuantityFormItem.setValue(orderItem.quantity, orderItem.getTareWeight(), orderItem.getUnits());

        // When a predefined subtotal exists, the quantity and price items are linked to each other
        // through weak references using that subtotal.
        if (orderItem.predefinedSubtotal != null) {
            mQuantityFormItem.setPriceFormItem(new WeakReference<>(mPriceFormItem), orderItem.predefinedSubtotal);
            mPriceFormItem.setQuantityFormItem(new WeakReference<>(mQuantityFormItem), orderItem.predefinedSubtotal);
        }

        mModifiersItem.setOrder(order);
        mModifiersItem.setProductService(product);
        mModifiersItem.setModifiersValue(orderItem.getMenuModifiersItems());
        mDiscountFormItem.setValue(orderItem.getAppliedDiscounts());
        getNavigationItem().setTitle(orderItem.name);

        final boolean itemSentToKitchen = orderItem.isSentToKitchen();
        // True for a meal component: an item in a meal group that is not the meal itself. Such
        // items hide quantity, price, duplicate and delete.
        final boolean isMealProduct = !orderItem.isMeal && orderItem.mealGroupNumber != null;
        mQuantityFormItem.setVisibility(isMealProduct ? View.GONE : View.VISIBLE);
        setupQuantityItemSplitModeIfAvailable();
        mPriceFormItem.setVisibility(isMealProduct ? View.GONE : View.VISIBLE);
        // Duplicate is also hidden for items sold in measurement units.
        mDuplicateButton.setVisibility(isMealProduct || orderItem.getUnits().isMeasurement() ? View.GONE : View.VISIBLE);

        // Computed once per modelToForm and captured by the options popup below.
        final DBTaxCategory taxCategory = orderItem.getOriginalTaxCategory(order.orderTypeId);

        mMoreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click, so it always starts from the current flag
                // fields, which its callbacks update.
                AttributesOptionsPopup optionsPopup = new AttributesOptionsPopup(getActivity(), product, mQuantityFormItem.getValue(), taxCategory, mSendToKitchen, mDisableAutoDiscounts, mDisableTaxes);
                optionsPopup.setEventListener(new AttributesOptionsPopup.EventListener() {

                    @Override
                    public void onSendToKitchenChange(boolean sendToKitchen) {
                        mSendToKitchen = sendToKitchen;
                    }

                    @Override
                    public void onDisableAutoDiscountsChange(boolean disableAutoDiscounts) {
                        mDisableAutoDiscounts = disableAutoDiscounts;
                    }

                    @Override
                    public void onTaxableStateChange(boolean disableTaxes, SwitchFormItem taxableItem) {
                        // mDisableTaxes is read back from the switch after the change has been
                        // passed on, so it is true exactly when the switch is off.
                        mTaxableItem = taxableItem;
                        AttributesWithModifiersFragment.this.onFormItemValueChanged(taxableItem, !disableTaxes);
                        // invert button state
                        mDisableTaxes = !taxableItem.getValue();
                    }

                    @Override
                    public void onShowDescriptions() {
                        showDescription();
                        optionsPopup.dismiss();
                    }
                });

                optionsPopup.showAsDropDown(mMoreOptionsButton);
            }
        });
        // Once an item has been sent to the kitchen, delete is hidden and void is shown in its
        // place.
        mDeleteButton.setVisibility(isMealProduct || itemSentToKitchen ? View.GONE : View.VISIBLE);
        mVoidButton.setVisibility(itemSentToKitchen ? View.VISIBLE : View.GONE);

        final int salesPersonTitleRes = product.isService ? R.string.service_provider : R.string.salesperson;
        reloadEmployeeRelatedData();

        DBEmployee defaultSalesPerson = orderItem.getDefaultSalesPerson();
        // A default salesperson takes priority over the item's own and also hides the salesperson
        // picker (see setHidden below).
        DBEmployee itemSalesPerson = defaultSalesPerson != null ? defaultSalesPerson : orderItem.getSalesPerson();

        mSalespersonItem.setValue(itemSalesPerson);
        // The value shown is also stored as the original salesperson.
        setOriginalSalesPerson(itemSalesPerson);

        mSalespersonItem.setTitle(LocalizationManager.getString(salesPersonTitleRes));
        mSalespersonItem.setHidden(defaultSalesPerson != null);

        mNotesItem.setValue(orderItem.getNotes());

        if (product.isMeal) {
            super.mealProductsToForm(mRelatedProductsDescriptionTextView, mRelatedProductsItem);
        }

        // Visibility rules: with both meal items and modifier sets, the tabs show and modifiers
        // come first. With meal items only, the related products show. With modifier sets only,
        // the title and modifiers show. With neither, all four stay hidden. Example: a meal with 2
        // related products and 0 modifier sets shows only the meal ingredients.
        final boolean productHasMealItems = product.isMeal && DBMenuProduct.getRelatedProducts(product.id).size() > 0;
        final boolean productHasModifierSets = DBMenuModifierSet.getModifierSetItems(product).size() > 0;
        final boolean shouldShowTabLayout = productHasMealItems && productHasModifierSets;
        final boolean shouldShowMealIngredients = productHasMealItems && !productHasModifierSets;
        final boolean shouldShowModifiers = productHasModifierSets && !productHasMealItems;

        mModifiersTabLayout.setVisibility(shouldShowTabLayout ? View.VISIBLE : View.GONE);
        mModifiersTitle.setVisibility(shouldShowModifiers ? View.VISIBLE : View.GONE);
        mModifiersItem.setVisibility(productHasModifierSets ? View.VISIBLE : View.GONE);
        mRelatedProductsContainer.setVisibility(shouldShowMealIngredients ? View.VISIBLE : View.GONE);
        mRelatedProductsItem.setVisibility(shouldShowMealIngredients ? View.VISIBLE : View.GONE);

        // The option flags are reloaded from the item, which discards any popup changes that were
        // not saved.
        mSendToKitchen = orderItem.shouldBeSentToKitchen();
        mDisableAutoDiscounts = orderItem.isDisableAutomatedDiscounts();
        mDisableTaxes = orderItem.isDisableTaxes();

        mDiscountFormItem.setDiscountPopupTitle(LocalizationManager.getString(R.string.apply_discount_to, product.name));

        // The selection listener is attached and the flag set only after every field is filled.
        mModifiersItem.setItemSelectionChangeListener(this);
        mIsItemInitialized = true;
    }

    @Override
    public void onItemSelectionChange() {
        if (getListener() == null) {
            return;
        }

        List<DBMenuModifierSet.ModifierSetItem> sections = mModifiersItem.getSections();

        int currentSectionPosition = mModifiersItem.getSelectedSectionPosition();
        DBMenuModifierSet.ModifierSetItem currentSection = sections.get(currentSectionPosition);
        List<DBMenuModifier> selectedModifiers = mModifiersItem.getValue().get(currentSection);
        int maxSelectableModifiers = Math.min(currentSection.geMaxAllowedModifiers(), currentSection.modifiersCount);
        // Auto-save never applies to refund orders or when there is no order.
        boolean shouldAutoSave = Settings.getBool("AUTO_SAVE_ITEM_CHANGES") &&
                getOrder() != null && !getOrder().isRefund();

        if (!shouldAutoSave &&
                (!currentSection.isRequired() ||
                selectedModifiers == null ||
                selectedModifiers.size() != maxSelectableModifiers
            )) {
            return;
        }

        DBMenuModifierSet.ModifierSetItem firstInvalidSection = mModifiersItem.getFirstInvalidSection();
        if (firstInvalidSection == null) {
            boolean shouldAutoClose = Settings.getBool("AUTO_CLOSE_MODIFIERS");

            // Validation runs with false, so a failure here shows no error state; the item simply
            // is not saved.
            if ((shouldAutoSave || shouldAutoClose) && getListener() != null && validateItemValues(false)) {
                getListener().onSaveButtonClicked(null, shouldAutoClose);
            }
            return;
        }

        mModifiersItem.selectSection(firstInvalidSection);
    }

    /**
     * Returns null instead of the item when a sent-to-kitchen item was handed to the listener for
     * replacement. Throws when the company, order, item or product is missing. In both of those
     * cases mIsItemInitialized stays false.
     */
    @Override
    public DBOrderItem formToModel() throws Exception {
        mIsItemInitialized = false;
        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();
        DBProductService product = orderItem != null ? orderItem.getProductService() : null;

        if (company == null || order == null || orderItem == null || product == null) {
            throw new Exception("Invalid order item state.");
        }

        // A snapshot taken before any field changes, so kitchen-relevant edits can be detected
        // afterward.
        DBOrderItem copyOfItemSentToKitchen = orderItem.isSentToKitchen() ? orderItem.clone(false) : null;

        orderItem.setTareWeight(mQuantityFormItem.getTareWeight());
        // The manual-weight receipt text is added only when no receipt text exists yet.
        if (orderItem.getCustomAttributes().receiptText == null && mQuantityFormItem.isManualEntry()) {
            orderItem.getCustomAttributes().receiptText = LocalizationManager.getString(R.string.receipt_manual_weight);
        }
        orderItem.setPrice(mPriceFormItem.getValue(), true);
        // Must come after setTareWeight, because the quantity is computed from the tare weight
        // just stored.
        orderItem.quantity = mQuantityFormItem.getValue(orderItem.getTareWeight());
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> modifiersItemsMap = mModifiersItem.getValue();
        // LinkedHashMap keeps the sections in the same iteration order as the form's map.
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItemsMap = new LinkedHashMap<>();
        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> entry : modifiersItemsMap.entrySet()) {
            List<DBMenuModifier.ModifierItem> modifierItemsList = new ArrayList<>();
            for (DBMenuModifier modifier : entry.getValue()) {
                modifierItemsList.add(modifier.toModifierItem());
            }
            modifierItemsMap.put(entry.getKey(), modifierItemsList);
        }

        orderItem.setMenuModifiersItems(modifierItemsMap);

        // Item-level discounts are only replaced when the discount form reports a change.
        if (mDiscountFormItem.isDiscountsChanged()) {
            orderItem.setItemLevelDiscountsToApply(mDiscountFormItem.getValue());
        }

        orderItem.setNotes(mNotesItem.getValue());
        orderItem.setShouldBeSentToKitchen(mSendToKitchen);
        orderItem.setDisableAutomatedDiscounts(mDisableAutoDiscounts);
        orderItem.setDisableTaxes(mDisableTaxes);
        // Saving through the form clears the actions-required mark before the item is notified of
        // the change.
        orderItem.actionsRequired = false;
        orderItem.onItemChanged();

        if (product.isMeal) {
            // Meal products read from the form are queued in mItemsToAdd, which modelToForm
            // clears.
            mItemsToAdd.addAll(formToMealProducts(mRelatedProductsItem));
        }

        // If the modifiers as printed for the kitchen or the quantity differ from the snapshot,
        // the listener duplicates the item and voids the original, and null is returned. Without a
        // listener, the edited item is returned as usual.
        if (copyOfItemSentToKitchen != null) {
            String oldMenuModifiers = copyOfItemSentToKitchen.getMenuModifiersDescription(ReceiptSettings.kitchenPrintSettings());
            String newMenuModifiers = orderItem.getMenuModifiersDescription(ReceiptSettings.kitchenPrintSettings());

            if ((!oldMenuModifiers.equals(newMenuModifiers) || copyOfItemSentToKitchen.quantity != orderItem.quantity)
                    && getListener() != null) {
                getListener().onDuplicateAndVoidOriginal(null, orderItem, copyOfItemSentToKitchen);
                LogManager.log("Item auto-voided and replaced: %s", orderItem);
                return null;
            }
        }

        mIsItemInitialized = true;
        // The order is notified only on the normal return path.
        order.onOrderChanged();

        return orderItem;
    }

    @Override
    public boolean validateItemValues(boolean showFailedValidationState) {
        // Modifiers are checked when the tab bar shows or the modifiers item is not hidden. A
        // company setting can allow saving with incomplete sections.
        final boolean tabsShouldBeShown = mModifiersTabLayout.getVisibility() != View.GONE;
        if (tabsShouldBeShown || !mModifiersItem.isHidden()) {
            DBMenuModifierSet.ModifierSetItem invalidSection = mModifiersItem.getFirstInvalidSection();
            if (invalidSection != null && !DBCompany.allowSaveItemsWithoutModifiers()) {
                if (showFailedValidationState) {
                    mModifiersItem.showSection(invalidSection);
                    // On failure the modifiers tab (position 0) is selected so the invalid section
                    // is visible.
                    if (tabsShouldBeShown && mModifiersTabLayout.getTabCount() > 0) {
                        TabLayout.Tab modifiersTab = mModifiersTabLayout.getTabAt(0);
                        if (modifiersTab != null) {
                            modifiersTab.select();
                        }
                    }
                    mModifiersItem.showFailedValidationState();
                }
                return false;
            }
        }

        // Meal items are checked whenever they can be edited, either through the tabs or directly
        // on screen.
        if ((tabsShouldBeShown || mRelatedProductsItem.getVisibility() != View.GONE) && !mRelatedProductsItem.validateValue()) {
            // A meal-item failure switches to tab 1 when tabs exist and errors are to be shown.
            if (mModifiersTabLayout.getTabCount() > 0 && showFailedValidationState) {
                TabLayout.Tab relatedProductsTab = mModifiersTabLayout.getTabAt(1);
                if (relatedProductsTab != null) {
                    relatedProductsTab.select();
                }
            }
            return false;
        }

        // Field-level checks, such as the quantity and notes validators, are left to the
        // superclass and only run if the modifier and meal checks pass.
        return super.validateItemValues(showFailedValidationState);
    }
}
