/*
 * Shows a popup for choosing a service or, after a switch is flipped, a plain product from the
 * register's inventory screen, hosted inside a navigation fragment. The static show methods create
 * the popup, pass in the employee, customer, ordering and service types, and display it. When the
 * view is created, those values become SQL filter strings for the item and category lists. The
 * chosen item is wrapped and passed to the caller's listener, and the popup then closes itself.
 */
package com.velmeren.UI.Modules.Customers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories.InventoryCategoriesFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class InventoryItemsPopup extends PopupFragment implements InventoryFragment.EventListener {
    /**
     * Each popup owns one inventory screen and one navigation fragment; the navigation fragment
     * hosts the inventory screen in the popup's container.
     */
    private final InventoryFragment mInventoryFragment = new InventoryFragment();
    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    private DBEmployee mEmployee;
    private DBCustomer mCustomer;
    /**
     * Only used when no customer is set; a customer replaces it with an availability ordering.
     */
    private String mAdditionalOrderBy;
    /**
     * Both service-type fields start at Service, so a popup built without the setters still
     * filters to services.
     */
    private DBProductService.ServiceType mServiceType = DBProductService.ServiceType.Service;
    private List<DBProductService.ServiceType> mServiceTypes = List.of(DBProductService.ServiceType.Service);

    private EventListener mEventListener;

    public void setAdditionalOrderBy(String additionalOrderBy) {
        this.mAdditionalOrderBy = additionalOrderBy;
    }

    public void setServiceType(DBProductService.ServiceType serviceType) {
        // A null service type falls back to Service, which also turns on the employee-assignment
        // filtering in onCreateView.
        this.mServiceType = serviceType != null ? serviceType : DBProductService.ServiceType.Service;
    }

    public void setServiceTypes(List<DBProductService.ServiceType> serviceTypes) {
        this.mServiceTypes = serviceTypes;
    }

    public void setEventListener(EventListener listener) {
        this.mEventListener = listener;
    }

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    public void setEmployee(DBEmployee employee) {
        this.mEmployee = employee;
    }

    public void setCustomer(DBCustomer customer) {
        this.mCustomer = customer;
    }

    /**
     * Derives the list of service types from the single type through getBookingRelatedTypes, then
     * delegates to the full overload.
     */
    public static void show(
            FragmentManager fragmentManager,
            DBEmployee employee,
            DBCustomer customer,
            String orderBy,
            DBProductService.ServiceType serviceType,
            EventListener eventListener) {

        show(fragmentManager, employee, customer, orderBy, serviceType,
                DBProductService.ServiceType.getBookingRelatedTypes(serviceType), eventListener);
    }

    public static void show(
            FragmentManager fragmentManager,
            DBEmployee employee,
            DBCustomer customer,
            String orderBy,
            DBProductService.ServiceType serviceType,
            List<DBProductService.ServiceType> serviceTypes,
            EventListener eventListener) {

        // With no usable fragment manager the popup is never shown and the listener is never
        // called.
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return;
        }

        InventoryItemsPopup inventoryFragment = new InventoryItemsPopup();
        inventoryFragment.setEmployee(employee);
        inventoryFragment.setCustomer(customer);
        inventoryFragment.setAdditionalOrderBy(orderBy);
        inventoryFragment.setServiceType(serviceType);
        inventoryFragment.setServiceTypes(serviceTypes);
        inventoryFragment.setEventListener(eventListener);
        inventoryFragment.show(fragmentManager, InventoryItemsPopup.class.getName());
    }

    @Override
    protected float getDisplayWidthPercent() {
        // The popup covers 70% of the display width and 70% of its height.
        return 0.7f;
    }
    @Override
    protected float getDisplayHeightPercent() {
        return 0.7f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        InventoryItemsFragment itemsFragment = mInventoryFragment.getItemsFragment();
        InventoryCategoriesFragment categoriesFragment = mInventoryFragment.getCategoriesFragment();

        Switch switchProduct = new Switch(getActivity(), null);
        switchProduct.setText(R.string.show_products);

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The setting defaults to true; when it is off, the title and the filters both read the
        // employee, so an employee must be set.
        boolean isTimeSlotModeEnabled = Settings.getBool("TIME_SLOT_MODE", true);

        mInventoryFragment.getNavigationItem().setLeftButton(closeButton);
        mInventoryFragment.getNavigationItem().setRightButton(switchProduct);
        mInventoryFragment.getNavigationItem().setTitle(isTimeSlotModeEnabled ? LocalizationManager.getString(R.string.all_available_items) : mEmployee.getFullName());
        mInventoryFragment.setListener(this);

        // One service-type condition is reused in every item and category filter built below.
        String serviceTypeFilter = DBProductService.ServiceType.buildServiceTypeFilter(mServiceTypes);

        // A customer takes priority: its availability ordering replaces any orderBy passed to
        // show.
        String orderBy = mCustomer != null
                ? DBProductService.getServiceAvailabilityOrderBy(mCustomer, mEmployee)
                : mAdditionalOrderBy;
        // A null or empty ordering is not passed on, so the inventory screen keeps its own
        // ordering.
        if (!TextUtils.isEmpty(orderBy)) {
            mInventoryFragment.setAdditionalOrderBy(orderBy);
        }

        // Base item filter: services with no rmptProductTypeId that match the service types.
        String additionalFilterInventory = String.format("isService = 1 and rmptProductTypeId is null and %s", serviceTypeFilter);
        String additionalFilterCategory = String.format(
                "id IN (SELECT DISTINCT categoryId FROM DBProductService ps WHERE ps.isDeleted = 0 AND ps.isService = 1 AND %s) " +
                        "OR parentCategoryId IN (SELECT DISTINCT categoryId FROM DBProductService ps WHERE ps.isDeleted = 0 AND ps.isService = 1 AND %s)",
                serviceTypeFilter, serviceTypeFilter);

        // For the Service type, items are further limited to products with an enabled, non-deleted
        // DBEmployeeService assignment. With employee id 7 and time-slot mode off, the item filter
        // becomes "id in (select productId from DBEmployeeService where isDeleted = 0 and
        // isEnabled = 1 and employeeId = 7) and isService = 1 ...".
        if (mServiceType == DBProductService.ServiceType.Service) {
            StringBuilder conditions = new StringBuilder("isDeleted = 0 and isEnabled = 1");

            // In time-slot mode with no employee, no employee condition is added, so an assignment
            // to any employee qualifies.
            if (!isTimeSlotModeEnabled || mEmployee != null) {
                conditions.append(String.format(" and employeeId = %s", mEmployee.id));
            }

            additionalFilterInventory = String.format(
                    "id in (select productId from DBEmployeeService where %s) and %s",
                    conditions, additionalFilterInventory);

            // The category subquery uses the same employee condition as the item filter, so
            // categories follow only the assignments that can show items.
            conditions = new StringBuilder(String.format(
                    "ps.isDeleted = 0 AND ps.isService = 1 AND ps.%s AND es.isDeleted = 0 AND es.isEnabled = 1",
                    serviceTypeFilter));
            // Mirrors the employee condition of the item filter above.
            if (!isTimeSlotModeEnabled || mEmployee != null) {
                conditions.append(String.format(" AND es.employeeId = %s", mEmployee.id));
            }

            String subQuery = String.format(
                    "SELECT DISTINCT categoryId FROM DBProductService ps " +
                            "JOIN DBEmployeeService es ON ps.id = es.productId WHERE %s",
                    conditions);

            // The subquery appears twice: a category is kept if it holds a matching service itself
            // or if its parent category holds one.
            additionalFilterCategory = String.format("id IN (%s) OR parentCategoryId IN (%s)", subQuery, subQuery);
        }

        // Search and display get the same filter, so a search cannot return items the list would
        // hide.
        mInventoryFragment.setAdditionalSearchFilter(additionalFilterInventory);
        mInventoryFragment.setAdditionalDisplayFilter(additionalFilterInventory);
        categoriesFragment.setAdditionalDisplayFilter(additionalFilterCategory);

        // Effectively final copies so the anonymous switch listener can capture the filters.
        String finalAdditionalFilterInventory = additionalFilterInventory;
        String finalAdditionalFilterCategory = additionalFilterCategory;
        switchProduct.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows plain products (not matrix, service, gift card or kit), and null
                // is passed to the categories in place of the service category filter. Unchecked
                // restores both service filters; each list is reloaded after its filter changes so
                // the new filter takes effect.
                String filterInventory = isChecked
                        ? "isMatrix = 0 and isService = 0 and isGiftCard = 0 and isKit = 0 and rmptProductTypeId is null"
                        : finalAdditionalFilterInventory;
                String filterCategory = isChecked ? null : finalAdditionalFilterCategory;

                mInventoryFragment.setAdditionalDisplayFilter(filterInventory);
                mInventoryFragment.setAdditionalSearchFilter(filterInventory);
                itemsFragment.reloadData();

                categoriesFragment.setAdditionalDisplayFilter(filterCategory);
                categoriesFragment.reloadData();
            }
        });

        // The inventory screen becomes the navigation root without animation, and the navigation
        // fragment is then placed into the container of the inflated layout.
        mNavigationFragment.pushFragmentAnimated(mInventoryFragment, false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mNavigationFragment)
                .commit();

        return view;
    }

    /**
     * Drops the listener once the popup is detached, so the popup no longer holds a reference to
     * the caller.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.mEventListener = null;
    }

    /**
     * Badge counts and sub-page closing from the inventory screen are ignored by this popup.
     */
    @Override
    public void onBadgeCountChanged(RegisterSubPageFragment subPageFragment, int count) {

    }

    @Override
    public void onSubPageClosed(RegisterSubPageFragment subPageFragment) {

    }

    /**
     * Wraps the selected product in an ItemSelectionInfo, reports it together with the sellable
     * flag, and then closes the popup, so at most one selection is reported per popup.
     */
    @Override
    public void onProductServiceSelected(DBProductService productService, boolean sellable) {
        ItemSelectionInfo itemSelectionInfo = new ItemSelectionInfo();
        itemSelectionInfo.setProductService(productService);

        mEventListener.onServiceSelected(itemSelectionInfo, sellable);
        dismiss();
    }

    /**
     * Callback through which the caller receives the selected service or product.
     */
    public interface EventListener {
        void onServiceSelected(ItemSelectionInfo itemSelectionInfo, boolean sellable);
    }
}
