/*
 * Implements a form row for picking a booking add-on product, showing its name, price and
 * duration, plus a delete button and an optional salesperson picker. The product is chosen either
 * in an inventory list pushed onto the navigation fragment or, in multi-booking mode with no
 * navigation fragment, in an inventory popup. Both routes rebuild the provider options when in
 * multi-booking mode, compute the price and then fire the product-selected callback. The price is
 * the product's own price unless the product is a service and the current salesperson has an
 * employee-service link, in which case that link's price wins. Changing the salesperson stores the
 * new provider id, recomputes the price and re-applies the current product.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.SalesPerson;
import com.velmeren.UI.Modules.Customers.InventoryItemsPopup;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class AddOnPickerItem extends ServicePickerItem implements View.OnLongClickListener, FormItem.EventListener {
    private ShowDetailsForItemListener mShowDetailsForItemListener;
    private Callback<AddOnPickerItem> onDeleteCallback;
    private Callback<AddOnPickerItem> onProductSelectedCallback;
    private DBBookingAddon mBookingAddon;
    private Button mDeleteButton;
    private TextView mDescriptionTextView;
    private TextView mPriceTextView;
    private TextView mDurationTextView;
    /**
     * Null means no price has been worked out yet; invalidateView then computes it from the
     * selected product.
     */
    private Double mAddonPrice;
    private OptionFormItem mSalespersonItem;
    private List<DBEmployee> mEmployeeList;
    /**
     * Provider id used only when the salesperson picker has no SalesPerson selected.
     */
    private Integer mProviderId;

    public DBBookingAddon getBookingAddon() {
        return mBookingAddon;
    }

    public void setBookingAddon(DBBookingAddon addon) {
        mBookingAddon = addon;
        // A null addon clears both the price and the stored provider id.
        mAddonPrice = addon == null ? null : addon.price;
        mProviderId = mBookingAddon != null ? mBookingAddon.providerId : null;

        // In multi-booking mode the provider options are rebuilt so the addon's provider becomes
        // the picker's selection. This relies on instanceInitialize having loaded mEmployeeList.
        if (isMultiBookingMode) {
            setupProvider(getValue());
        }
        setPriceTextView();
    }

    public void setShowDetailsForItemListener(ShowDetailsForItemListener mShowDetailsForItemListener) {
        this.mShowDetailsForItemListener = mShowDetailsForItemListener;
    }

    public AddOnPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Callback<AddOnPickerItem> getOnDeleteCallback() {
        return onDeleteCallback;
    }

    public void setOnDeleteCallback(Callback<AddOnPickerItem> onDeleteCallback) {
        this.onDeleteCallback = onDeleteCallback;
    }

    public Callback<AddOnPickerItem> getOnProductSelectedCallback() {
        return onProductSelectedCallback;
    }

    public void setOnProductSelectedCallback(Callback<AddOnPickerItem> onProductSelectedCallback) {
        this.onProductSelectedCallback = onProductSelectedCallback;
    }

    public Double getAddonPrice() {
        return mAddonPrice;
    }

    /**
     * Takes a primitive, so once a price is set getAddonPrice no longer returns null.
     */
    public void setAddonPrice(double price) {
        mAddonPrice = price;
    }

    /**
     * A SalesPerson chosen in the picker takes precedence over the stored provider id.
     */
    public Integer getProviderId() {
        final DBEmployee salesPerson = getSelectedSalesPerson();
        return salesPerson == null ? mProviderId : salesPerson.id;
    }

    private DBEmployee getEmployeeById(Integer employeeId) {
        // Ids that fail the validity check return null without a database lookup.
        return SyncableEntity.isValidEntityId(employeeId) ? DBEmployee.findById(DBEmployee.class, employeeId) : null;
    }

    public DBEmployee getProvider() {
        return getEmployeeById(getProviderId());
    }

    /**
     * Falls back to mEmployee only when there is neither a picker selection nor a stored provider
     * id. A non-null id that fails the validity check gives null instead.
     */
    public DBEmployee getSalesperson() {
        Integer salespersonId = getProviderId();
        return salespersonId == null ? mEmployee : getEmployeeById(salespersonId);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_addon_picker;
    }

    @Override
    protected void instanceInitialize(final AttributeSet attrs) {
        super.instanceInitialize(attrs);

        // A long click opens the item details (see onLongClick).
        setLongClickable(true);
        setOnLongClickListener(this);

        mDeleteButton = (Button)findViewById(R.id.deleteButton);
        mDescriptionTextView = (TextView)findViewById(R.id.descriptionTextView);
        mPriceTextView = (TextView) findViewById(R.id.price_item);
        mDurationTextView = (TextView) findViewById(R.id.service_time_item);
        mSalespersonItem = (OptionFormItem) findViewById(R.id.addon_provider_item);

        if (mDeleteButton != null) {
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is read at click time, so a callback set after initialization
                    // still fires.
                    Callback<AddOnPickerItem> deleteCallback = getOnDeleteCallback();
                    if (deleteCallback != null) {
                        deleteCallback.onSuccess(AddOnPickerItem.this);
                    }
                }
            });
        }

        if (mPriceTextView != null) {
            mPriceTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DBProductService selectedItem = getValue();
                    if (mShowDetailsForItemListener != null && selectedItem != null) {
                        mShowDetailsForItemListener.showDetailsForItem(selectedItem, AddOnPickerItem.this);
                    }
                }
            });
        }

        if (mDurationTextView != null) {
            mDurationTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        if (mSalespersonItem != null) {
            mSalespersonItem.setListener(this);

            // Register employees are loaded once here. Each later setupProvider call builds its
            // options from this list.
            mEmployeeList = DBEmployee.getEmployeesByRole(DBEmployee.EmployeeRole.RegisterEmployee.getBitMask());
            setupProvider(getValue());
        }
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        DBProductService addonProduct = getValue();

        if (mValueTextView != null) {
            String text = LocalizationManager.getString(R.string.option_select);

            if (addonProduct != null) {
                // The price is computed lazily here, so the label below never formats a null price
                // once a product is selected.
                Double addonPrice = getAddonPrice();
                if (addonPrice == null) {
                    setupPrice(addonProduct);
                }
                // Outside multi-booking mode the label shows the name followed by the formatted
                // price in parentheses. In multi-booking mode it shows only the name.
                text = isMultiBookingMode ? addonProduct.name : String.format("%s (%s)", addonProduct.name, Money.formatCurrency(getAddonPrice()));
            }

            mValueTextView.setText(text);
        }

        setPriceTextView();

        if (mDurationTextView != null) {
            // Duration comes from the employee-service link for this product and salesperson. With
            // no link or no service time, the previous text is left as it was.
            DBEmployeeService addonService = DBEmployeeService.findBy(addonProduct, getSalesperson());
            if (addonService != null && addonService.serviceTime != null) {
                mDurationTextView.setText(String.valueOf(addonService.serviceTime));
            }
            mDurationTextView.setEnabled(isInEditableState());
        }

        if (mDeleteButton != null) {
            mDeleteButton.setEnabled(isInEditableState());
        }

        if (mDescriptionTextView != null) {
            mDescriptionTextView.setEnabled(isInEditableState());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        DBProductService selectedItem = getValue();
        // Consumes the long click whenever there is a navigation fragment and a selected product,
        // even if no details listener is set.
        if (mNavigationFragment != null && selectedItem != null) {
            if (mShowDetailsForItemListener != null) {
                mShowDetailsForItemListener.showDetailsForItem(selectedItem, this);
            }
            return true;
        }
        return false;
    }

    @Override
    public void showServiceList() {
        // for multi booking mode
        if (mNavigationFragment == null) {
            if (isMultiBookingMode) {
                showInventoryPopUp();
            }
            return;
        }

        DBEmployee salesperson = getSalesperson();
        // The list is titled with the salesperson's name and may be filtered by their services, so
        // there is nothing to show without one.
        if (salesperson == null) return;

        // Saves the bottom bar state so the back button can restore it after the list hides the
        // bar.
        mBottomBarHiddenOriginalState = mNavigationFragment.isBottomBarHidden();

        Switch toHideServiceSwitch = new Switch(mNavigationFragment.getActivity(), null);
        toHideServiceSwitch.setText(R.string.show_products);

        MaterialGlyphButton backButton = new MaterialGlyphButton(mNavigationFragment.getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_backbutton_style);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNavigationFragment.setBottomBarHidden(mBottomBarHiddenOriginalState);
                mNavigationFragment.popFragmentAnimated(false);
            }
        });

        final InventoryItemsFragment fragment = new InventoryItemsFragment();

        fragment.getNavigationItem().setLeftButton(backButton);
        fragment.getNavigationItem().setRightButton(toHideServiceSwitch);
        fragment.getNavigationItem().setTitle(salesperson.getFullName());

        String baseFilter = DBProductService.ServiceType.buildServiceTypeFilter(DBProductService.ServiceType.getBookingRelatedTypes(mServiceType));
        // Restricts the list to service items of the booking-related types that have no RMPT
        // product type.
        String filter = String.format("isService = 1 and rmptProductTypeId is null and %s", baseFilter);

        if (mServiceType == DBProductService.ServiceType.Service) {
            // For plain services the list is narrowed to products that the salesperson offers and that
            // are enabled and not deleted.
            filter = String.format("%s and id in (select productId from DBEmployeeService where employeeId = %s and isDeleted = 0 and isEnabled = 1)", filter, salesperson.id);
        }

        // A set category narrows the list to that category only.
        if (mCategory != null) {
            filter = String.format("%s and categoryId = %s", filter, mCategory.id);
        }

        // Search and display get the same filter so searching cannot surface items the list would
        // hide.
        fragment.setAdditionalSearchFilter(filter);
        fragment.setAdditionalDisplayFilter(filter);

        // Captured so that switching the toggle off restores exactly this filter.
        final String finalFilter = filter;
        fragment.setListener(this);
        mNavigationFragment.pushFragmentAnimated(fragment, false);
        mNavigationFragment.setBottomBarHidden(true);

        toHideServiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // When the switch is on, the list shows plain products (no matrix, service, gift
                // card or kit items) instead of services, and reloads.
                String toggleFilter = isChecked ? "isMatrix = 0 and isService = 0 and isGiftCard = 0 and isKit = 0 and rmptProductTypeId is null" : finalFilter;
                fragment.setAdditionalDisplayFilter(toggleFilter);
                fragment.setAdditionalSearchFilter(toggleFilter);
                fragment.reloadData();
            }
        });
    }

    @Override
    protected void showInventoryPopUp() {
        InventoryItemsPopup.show(
            getFragmentManager(),
            getSalesperson(),
            null,
            DBProductService.getRecommendedOrderBy(mSelectedService),
            mServiceType,
            (orderItem, showDetails)-> {
                // When the popup returns no item, nothing changes and no callback fires.
                if (orderItem != null) {
                    DBProductService productService = orderItem.getProductService();
                    if (isMultiBookingMode) {
                        // Provider options are rebuilt before the price is computed, so setupPrice
                        // sees the current salesperson.
                        setupProvider(productService);
                    }
                    setupPrice(productService);

                    setValue(productService);
                    // Restores the default text colour on the value label after a successful pick.
                    mValueTextView.setTextColor(mDefaultTextColor);

                    runProductServiceCallback();
                }
            }
        );
    }

    @Override
    public void onProductServiceSelected(InventoryItemsFragment fragment, DBProductService orderItem, boolean showDetails) {
        if (isMultiBookingMode) {
            setupProvider(orderItem);
        }
        // Price and the product-selected callback run before the superclass handling of the
        // selection.
        setupPrice(orderItem);
        runProductServiceCallback();
        super.onProductServiceSelected(fragment, orderItem, showDetails);
    }

    private void runProductServiceCallback() {
        final Callback<AddOnPickerItem> productServiceCallback = getOnProductSelectedCallback();
        if (productServiceCallback != null) {
            productServiceCallback.onSuccess(this);
        }
    }

    private void setupPrice(DBProductService product) {
        // Example: a service priced 30 whose salesperson link is priced 25 yields 25. A product
        // with no price yields 0.0, and a null product also gives 0.0.
        double addonPrice = (product != null && product.price != null) ?  product.price : 0.0;

        if (product != null && product.isService) {
            DBEmployeeService serviceEmployee = DBEmployeeService.findBy(product, getSalesperson());
            if (serviceEmployee != null) {
                addonPrice = serviceEmployee.price;
            }
        }

        setAddonPrice(addonPrice);
    }

    private void setupProvider(DBProductService service) {
        // One SalesPerson option per register employee, each paired with the given service.
        List<SalesPerson> salesPersons = new ArrayList<>();
        for (DBEmployee provider: mEmployeeList) {
            salesPersons.add(new SalesPerson(provider, service));
        }

        mSalespersonItem.setOptionsModels(salesPersons);

        // Re-selects the current provider among the new options so the rebuild does not lose the
        // choice.
        setSalesPerson(salesPersons, getProvider());
    }

    private void setSalesPerson(List<SalesPerson> salesPersons, DBEmployee salesperson) {
        for (SalesPerson s : salesPersons) {
            // The first option whose employee equals the target is selected. If nothing matches,
            // including a null target, the picker value is left unchanged.
            if (s.getEmployee().equals(salesperson)) {
                mSalespersonItem.setValue(s);
                break;
            }
        }
    }

    private void setPriceTextView() {
        if (mPriceTextView == null) {
            return;
        }

        Double addonPrice = getAddonPrice();
        // A price not yet computed shows as an empty string rather than a zero amount.
        mPriceTextView.setText(addonPrice == null ? "" : Money.formatCurrency(addonPrice));
        mPriceTextView.setEnabled(isInEditableState());
    }

    private DBEmployee getSelectedSalesPerson() {
        if (mSalespersonItem == null || mSalespersonItem.getValue() == null) {
            return null;
        }

        final Object selectedOption = mSalespersonItem.getValue();
        // A picker value that is not a SalesPerson counts as no selection.
        return selectedOption instanceof SalesPerson ? ((SalesPerson) selectedOption).getEmployee() : null;
    }

    @Override
    public void onFormItemValueChanged(final FormItem formItem, final Object newValue) {
        // Only the row's own salesperson picker triggers this update.
        if (formItem == mSalespersonItem) {
            final DBEmployee salesPerson = getSelectedSalesPerson();
            // Stores the new provider id so getProviderId still has it if the picker is later
            // cleared.
            mProviderId = salesPerson == null ? null : salesPerson.id;
            // The price is recomputed against the new salesperson before the product is
            // re-applied, so the refreshed row shows the provider-specific price.
            setupPrice(getValue());
            setPriceTextView();
            setValue(getValue(), false, false, true);
        }
    }

    @Override
    public void onFormItemStartEditing(final FormItem formItem) {
        //empty implementation
    }
    @Override
    public void onFormItemEndEditing(final FormItem formItem) {
        //empty implementation
    }
    @Override
    public void onFormItemVisibilityChanged(final FormItem formItem, final boolean visible) {
        //empty implementation
    }

    /**
     * Called on a long click or a price tap with the selected product and this row, but only when
     * a product is selected.
     */
    public interface ShowDetailsForItemListener {
        void showDetailsForItem(final DBProductService item, AddOnPickerItem addonPickerItem);
    }
}
