/*
 * A title and value form field for picking one product service, showing its name and, outside
 * multi-booking mode, its price. A click opens either a searchable list pushed into the navigation
 * fragment, filtered to the employee's enabled services, or a popup; the popup is used when there
 * is no navigation fragment or employee, or the employee has more than 20 matching services. Both
 * paths set the value and restore the default text color. The displayed price comes from an
 * override if set, else an employee-specific price for services, else the product price. Callers
 * set the employee, customer, category, service types and navigation fragment before a click,
 * since the filters read them.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.InventoryItemsPopup;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class ServicePickerItem extends TitleValueFormItem<DBProductService>
        implements View.OnClickListener, View.OnLongClickListener, InventoryItemsFragment.EventListener {
    /**
     * More matching services than this sends the selection to the popup instead of the list.
     */
    private static final int MAX_COUNT_SERVICES_FOR_SELECT_WITHOUT_CATEGORIES = 20;
    /**
     * Immutable default; setServiceTypes replaces the reference rather than editing this list.
     */
    protected List<DBProductService.ServiceType> mServiceTypes = List.of(DBProductService.ServiceType.Service);
    protected DBProductService.ServiceType mServiceType = DBProductService.ServiceType.Service;
    protected TextView mValueTextView;
    protected DBProductService mSelectedService;
    protected DBEmployee mEmployee;
    protected DBCustomer mCustomer;
    protected DBCategory mCategory;
    /**
     * Captured once so a selection can undo the red set by showFailedValidationState.
     */
    protected Integer mDefaultTextColor;
    protected NavigationFragment mNavigationFragment;
    protected boolean isMultiBookingMode;
    /**
     * Saved when the list is pushed and restored on back or on selection.
     */
    protected boolean mBottomBarHiddenOriginalState;
    protected ShowNumpadListener mShowNumpadListener;
    /**
     * Fallback used only when ActivityManagerBase has no fragment manager.
     */
    private FragmentManager mFragmentManager;

    // When set, overrides the displayed service price
    private Double mNewEmployeeServicePrice;

    public ServicePickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedService(DBProductService selectedService) {
        this.mSelectedService = selectedService;
    }

    public void setMultiBookingMode(boolean multiBookingMode) {
        isMultiBookingMode = multiBookingMode;
    }

    public void setServiceType(DBProductService.ServiceType serviceType) {
        // Null falls back to Service, which also enables the employee filter in showServiceList.
        mServiceType = serviceType != null ? serviceType : DBProductService.ServiceType.Service;
    }

    public void setServiceTypes(List<DBProductService.ServiceType> types){
        mServiceTypes = types;
    }

    public FragmentManager getFragmentManager() {
        FragmentManager fragmentManager = ActivityManagerBase.getFragmentManager();
        if (fragmentManager != null) {
            return fragmentManager;
        }

        return mFragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setNewEmployeeServicePrice(Double newEmployeeServicePrice) {
        mNewEmployeeServicePrice = newEmployeeServicePrice;
    }

    public void setShowNumpadListener(ShowNumpadListener showNumpadListener) {
        mShowNumpadListener = showNumpadListener;
    }

    public TextView getValueTextView() {
        return this.mValueTextView;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Also refreshes the text and editability, not just the drawing.
        invalidateView();
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mValueTextView = findViewById(R.id.textViewItemValue);
        // Taken only on the first initialization, before any red validation color can have been
        // applied.
        if (mDefaultTextColor == null) {
            mDefaultTextColor = mValueTextView.getCurrentTextColor();
        }
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mValueTextView != null) {
            // Prompt shown while no service is selected.
            String title = LocalizationManager.getString(R.string.option_select);
            if (this.getValue() != null) {
                DBProductService productService = getValue();
                if (productService != null) {
                    // E.g. a service named Cut priced 25 shows Cut followed by the formatted 25 in
                    // parentheses.
                    title = isMultiBookingMode ? productService.name
                            : String.format("%s (%s)",
                            productService.name, Money.formatCurrency(getPrice(productService)));
                }
            }
            mValueTextView.setText(title);

            // Text, click and long click follow the editable state together.
            mValueTextView.setEnabled(isInEditableState());

            this.setClickable(isInEditableState());
            this.setLongClickable(isInEditableState());
        }
    }

    private double getPrice(DBProductService productService) {
        // The override wins over both the employee price and the product price.
        if(mNewEmployeeServicePrice != null){
            return mNewEmployeeServicePrice.doubleValue();
        }
        // A missing product price counts as 0.
        double price = productService.price == null ? 0d : productService.price;
        if (productService.isService) {
            // An employee-specific price replaces the base price only for services and only when a
            // record for this pair exists.
            DBEmployeeService employeeService = DBEmployeeService.findBy(productService, mEmployee);
            if (employeeService != null) {
                price = employeeService.getPrice();
            }
        }
        return price;
    }

    public void setNavigationFragment(NavigationFragment navigationFragment) {
        mNavigationFragment = navigationFragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_service_picker;
    }

    @Override
    public void onClick(View v) {
        // TIME_SLOT_MODE defaults to true. A click with no employee proceeds only in time slot
        // mode outside multi-booking; e.g. multi-booking with no employee ignores the click.
        boolean timeSlotMode = Settings.getBool("TIME_SLOT_MODE", true);
        boolean allowNoEmployee = timeSlotMode && !isMultiBookingMode;
        if (mEmployee == null && !allowNoEmployee) {
            return;
        }
        selectServices();
    }

    @Override
    public void showFailedValidationState() {
        super.showFailedValidationState();
        // The shake and red text apply only when no title is shown to carry the error state.
        if (getTitleTextView() == null || TextUtils.isEmpty(getTitle())) {
            Context context = getContext();
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.default_shake);
            mValueTextView.startAnimation(shake);
            mValueTextView.setTextColor(Color.RED);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false on an empty field so the long press is not consumed.
        if(getValue() == null){
            return false;
        }
        if(mShowNumpadListener != null){
            mShowNumpadListener.showNumpad();
        }
        return true;
    }

    public interface ShowNumpadListener {
        void showNumpad();
    }

    /**
     * Chooses service selection UI to display
     */
    public void selectServices() {
        // The null checks short-circuit before the count query, which reads mEmployee.id.
        if (mNavigationFragment == null || mEmployee == null
                || DBProductService.getEmployeeServicesCount(mEmployee.id, mServiceType, mServiceTypes) > MAX_COUNT_SERVICES_FOR_SELECT_WITHOUT_CATEGORIES) {
            showInventoryPopUp();
        } else {
            showServiceList();
        }
    }

    /**
     * Presents searchable list of items
     */
    protected void showServiceList() {
        if (mNavigationFragment == null) {
            return;
        }

        // Saved before the bar is hidden so the back button can restore it.
        mBottomBarHiddenOriginalState = mNavigationFragment.isBottomBarHidden();

        MaterialGlyphButton backButton = new MaterialGlyphButton(
                mNavigationFragment.getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_backbutton_style);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationFragment.setBottomBarHidden(mBottomBarHiddenOriginalState);
                mNavigationFragment.popFragmentAnimated(false);
            }
        });

        InventoryItemsFragment inventoryItemsFragment = new InventoryItemsFragment();
        inventoryItemsFragment.getNavigationItem().setLeftButton(backButton);
        inventoryItemsFragment.getNavigationItem().setTitle(mEmployee.getFullName());

        String serviceTypesFilter = DBProductService.ServiceType.buildServiceTypeFilter(mServiceTypes);

        // Builds one where clause: services without rmptProductTypeId matching the type filter,
        // limited to the employee's enabled, undeleted services only for the Service type, and to
        // mCategory when set.
        String filter = String.format("isService = 1 and rmptProductTypeId is null and %s", serviceTypesFilter);
        if (mServiceType == DBProductService.ServiceType.Service) {
            filter = String.format("%s and id in (select productId from DBEmployeeService where employeeId = %s and isDeleted = 0 and isEnabled = 1)", filter, mEmployee.id);
        }

        if (mCategory != null) {
            filter = String.format("%s and categoryId = %s", filter, mCategory.id);
        }

        // The same filter is applied to search, display and scan, and results are ordered by
        // availability for the customer and employee.
        inventoryItemsFragment.setAdditionalOrderBy(DBProductService.getServiceAvailabilityOrderBy(mCustomer, mEmployee));
        inventoryItemsFragment.setAdditionalSearchFilter(filter);
        inventoryItemsFragment.setAdditionalDisplayFilter(filter);
        inventoryItemsFragment.setAdditionalScanFilter(filter);
        inventoryItemsFragment.setListener(this);

        mNavigationFragment.pushFragmentAnimated(inventoryItemsFragment, false);

        // Hidden after the push; restored by the back button or by onProductServiceSelected.
        mNavigationFragment.setBottomBarHidden(true);
    }

    /**
     * Presents a popup with list of items
     */
    protected void showInventoryPopUp() {
        FragmentManager fragmentManager = getFragmentManager();

        // Nothing opens when no fragment manager is available or it is already destroyed.
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return;
        }

        InventoryItemsPopup.show(
                fragmentManager,
                mEmployee,
                mCustomer,
                null,
                this.mServiceType,
                this.mServiceTypes,
                (ItemSelectionInfo itemSelectionInfo, boolean showDetailsForItem) -> {
                    // The popup callback sets the value and clears any red validation color.
                    setValue(itemSelectionInfo.getProductService());
                    mValueTextView.setTextColor(mDefaultTextColor);
                });
    }

    public void setEmployee(DBEmployee employee) {
        this.mEmployee = employee;
    }

    public void setCustomer(DBCustomer customer) {
        this.mCustomer = customer;
    }

    public void setCategory(DBCategory category) {
        this.mCategory = category;
    }

    @Override
    public void onProductServiceSelected(InventoryItemsFragment inventoryItemsFragment, DBProductService productService, boolean showDetailsForOrderItem) {
        // Restores the bar and pops the list the same way the back button does, then sets the
        // value.
        mNavigationFragment.setBottomBarHidden(mBottomBarHiddenOriginalState);
        mNavigationFragment.popFragmentAnimated(false);
        setValue(productService);
        mValueTextView.setTextColor(mDefaultTextColor);
    }
}
