/*
 * Form for one add-on line in a booking: the user sets quantity, price and optionally a
 * salesperson, and onSave hands the result to an AddonListener as an ItemSelectionInfo. The static
 * prepare call must set the product service, employee, picker item and salesperson before the view
 * is built, because onCreateView and setupPrice read them. onCreateView builds the form once per
 * instance. It loads register employees as salesperson options, preselects the given salesperson
 * and computes a starting price. Later salesperson picks update mSalesperson through the form
 * listener.
 */
package com.velmeren.UI.Modules.Booking;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatButton;

import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddOnPickerItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class AddonAttributesFragment extends FormFragment {

    /**
     * Bounds for the quantity NumberValidator added in onCreateView, which also adds a non-zero
     * check.
     */
    public static final double MIN_PRODUCT_QUANTITY_TO_SELL = 1d;
    public static final double MAX_PRODUCT_QUANTITY_TO_SELL = 9999d;

    public interface AddonListener {
        void onAddonEditDone(ItemSelectionInfo selectionInfo);
    }

    private DBProductService mProductService;
    private DBEmployee mEmployee;
    private DBEmployee mSalesperson;
    private AddonListener mAddonListener;
    /**
     * Non-null when the picker already holds a booking add-on; setupPrice then takes the picker's
     * price instead of the product or employee price.
     */
    private DBBookingAddon mBookingAddon;
    private AddOnPickerItem mAddOnPickerItem;

    private QuantityFormItem mQuantityFormItem;
    private PriceFormItem mPriceFormItem;
    private OptionFormItem mSalespersonItem;
    private boolean mShouldShowProvider;
    private View view;
    /**
     * Filled only on the first onCreateView, because later calls return the cached view, so the
     * options are not duplicated.
     */
    private final List<SalesPerson> mSalespersons = new ArrayList<>();

    public boolean shouldShowProvider() {
        return mShouldShowProvider;
    }

    public void setShouldShowProvider(boolean shouldShowProvider) {
        mShouldShowProvider = shouldShowProvider;
    }

    public DBBookingAddon getBookingAddon() {
        // Without a stored add-on, a fresh DBBookingAddon is returned and not kept, so each call
        // yields a different object.
        return mBookingAddon == null ? new DBBookingAddon() : mBookingAddon;
    }

    public void setBookingAddon(DBBookingAddon bookingAddon) {
        mBookingAddon = bookingAddon;
    }

    public void setAddonListener(AddonListener addonListener) {
        mAddonListener = addonListener;
    }

    public void setAddOnPickerItem(AddOnPickerItem addOnPickerItem) {
        mAddOnPickerItem = addOnPickerItem;
        // A null picker leaves any previously set booking add-on in place.
        if (addOnPickerItem != null) {
            mBookingAddon = addOnPickerItem.getBookingAddon();
        }
    }

    public QuantityFormItem getQuantityFormItem() {
        return mQuantityFormItem;
    }

    public PriceFormItem getPriceFormItem() {
        return mPriceFormItem;
    }

    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
    }

    public DBProductService getProductService() {
        return mProductService;
    }

    public void setProductService(final DBProductService productService) {
        mProductService = productService;
    }

    public void setSalesperson(DBEmployee salesperson) {
        mSalesperson = salesperson;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view means the defaults below are applied only once, so values
        // entered earlier are not reset.
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_addon_attributes, container, false);
        mQuantityFormItem = view.findViewById(R.id.product_quantity);
        mPriceFormItem = view.findViewById(R.id.product_price);
        mSalespersonItem = view.findViewById(R.id.salesperson_item);

        mQuantityFormItem.setFragmentManager(getFragmentManager());
        mPriceFormItem.setFragmentManager(getFragmentManager());

        if (getForm() == null) {
            setForm((Form) view.findViewById(R.id.form));
        }

        // The form listener is detached while values are set from code, so onFormItemValueChanged
        // does not fire for them; it is attached again at the end.
        getForm().setListener(null);
        mQuantityFormItem.invalidateSettings();
        mPriceFormItem.invalidateSettings();
        final String priceItemTitle = LocalizationManager.getString(R.string.product_price);
        mPriceFormItem.resetValidators();
        // Access-permission validation on the price applies only when a product service is set and
        // its price cannot be free.
        mPriceFormItem.setShouldValidateAccessPermissions(mProductService != null && !mProductService.priceCanBeFree);
        mQuantityFormItem.setValue(1);
        mQuantityFormItem.setTitle(LocalizationManager.getString(R.string.product_quantity_short));
        mPriceFormItem.setTitle(priceItemTitle);
        mQuantityFormItem.resetValidators();
        // Quantity starts at 1 and must pass both the 1 to 9999 range check and the non-zero
        // check.
        mQuantityFormItem.addValidator(new NumberValidator(MIN_PRODUCT_QUANTITY_TO_SELL, MAX_PRODUCT_QUANTITY_TO_SELL));
        mQuantityFormItem.addValidator(new NonZeroValidator());

        // The employees returned for the register-employee role bit mask become the options, each
        // wrapped together with the current product service.
        List<DBEmployee> salesPersons = DBEmployee.getEmployeesByRole(DBEmployee.EmployeeRole.RegisterEmployee.getBitMask());
        for (DBEmployee provider : salesPersons) {
            mSalespersons.add(new SalesPerson(provider, mProductService));
        }
        mSalespersonItem.setOptionsModels(mSalespersons);
        // Preselects the option matching mSalesperson; a null or unmatched salesperson leaves
        // nothing selected.
        setSalesPerson(mSalesperson);

        setupPrice();
        getForm().setListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Visibility is applied here, after onCreateView, using the flag that prepare sets.
        mSalespersonItem.setVisibility(shouldShowProvider() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        super.onFormItemValueChanged(item, newValue);
        if (item == mSalespersonItem) {
            mSalesperson = getSelectedSalesPerson();
        }
    }

    /**
     * The starting price depends on the case. If an add-on is already present, it takes the picker
     * price, or 0 when the picker has none. Otherwise it takes the product price (0 if null), and
     * for services it uses the DBEmployeeService price of the salesperson instead, or of mEmployee
     * when no salesperson is set. Example: a service priced 50 with an employee-specific price of
     * 40 starts at 40, or at 50 when no such record exists. Without an add-on, mProductService
     * must be non-null.
     */
    private void setupPrice() {
        Double addonPrice = mAddOnPickerItem != null ? mAddOnPickerItem.getAddonPrice() : null;
        final boolean addOnPickerDidSelectAddon = mBookingAddon != null;
        double price = 0d;
        if (addOnPickerDidSelectAddon && addonPrice != null) {
            price = addonPrice;
        }
        if (!addOnPickerDidSelectAddon) {
            price = mProductService.price != null ? mProductService.price : 0;
        }
        if (!addOnPickerDidSelectAddon && mProductService.isService) {
            DBProductService productService = mProductService;
            DBEmployee employee = mSalesperson == null ? mEmployee : mSalesperson;
            final DBEmployeeService employeeService = DBEmployeeService.findBy(productService, employee);
            price = employeeService == null ? price : employeeService.price;
        }
        mPriceFormItem.setValue(price);
    }

    private void setSalesPerson(DBEmployee employee) {
        for (SalesPerson salesPerson : mSalespersons) {
            // Equality is checked on the option's employee, so a null argument matches nothing;
            // the first match wins.
            if (salesPerson.getEmployee().equals(employee)) {
                mSalespersonItem.setValue(salesPerson);
                break;
            }
        }
    }

    private DBEmployee getSelectedSalesPerson() {
        // The options are SalesPerson models, so the value is cast back to read its employee; with
        // no selection the result is null.
        SalesPerson salesPerson = (SalesPerson) mSalespersonItem.getValue();
        return salesPerson == null ? null : salesPerson.getEmployee();
    }

    /**
     * Returns false only when validation fails, so the caller keeps the form open. With no
     * listener or no product service it reports success without building anything.
     */
    public boolean onSave() {
        if (!validateItemValues()) {
            return false;
        }

        DBProductService productService = getProductService();
        if (mAddonListener == null || productService == null) {
            return true;
        }

        final DBBookingAddon bookingAddon = getBookingAddon();
        DBEmployee provider = getSelectedSalesPerson();
        // The provider comes from the current salesperson choice and stays null when none is
        // selected.
        bookingAddon.providerId = provider == null ? null : provider.id;
        bookingAddon.productId = productService.id;
        bookingAddon.price = getPriceFormItem().getValue();

        ItemSelectionInfo selectionInfo = new ItemSelectionInfo(bookingAddon);
        selectionInfo.setAddOnPickerItem(mAddOnPickerItem);
        selectionInfo.setQuantity(getQuantityFormItem().getValue());

        mAddonListener.onAddonEditDone(selectionInfo);
        return true;
    }

    public static void prepare(AddonAttributesFragment fragment,
                               Context context,
                               DBProductService productService,
                               DBEmployee employee,
                               AddonAttributesFragment.AddonListener eventListener,
                               AddOnPickerItem addOnPickerItem,
                               View.OnClickListener saveButtonListener,
                               View.OnClickListener closeButtonListener,
                               boolean shouldShowProvider) {

        MaterialGlyphButton closeButton = new MaterialGlyphButton(context,
                null,
                com.velmeren.isskit.R.attr.ic_theme_closebutton_style);

        Button doneButton = new AppCompatButton(context,
                null,
                com.velmeren.isskit.R.attr.ic_theme_bottom_bar_save_button_style);

        Button cancelButton = new AppCompatButton(context,
                null,
                com.velmeren.isskit.R.attr.ic_theme_bottom_bar_cancel_button_style);

        closeButton.setOnClickListener(closeButtonListener);
        doneButton.setOnClickListener(saveButtonListener);
        cancelButton.setOnClickListener(closeButtonListener);

        // The navigation item gets a close button at the top right, cancel at the bottom left and
        // done at the bottom right; close and cancel share closeButtonListener. The title reads
        // the product name, so productService must not be null.
        fragment.getNavigationItem().setRightButton(closeButton);
        fragment.getNavigationItem().setLeftBottomButton(cancelButton);
        fragment.getNavigationItem().setRightBottomButton(doneButton);
        fragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        fragment.getNavigationItem().setTitle(productService.name);

        fragment.setProductService(productService);
        fragment.setEmployee(employee);
        fragment.setAddonListener(eventListener);
        fragment.setAddOnPickerItem(addOnPickerItem);
        // The salesperson preset comes from the picker's provider and is null when there is no
        // picker item.
        fragment.setSalesperson(addOnPickerItem != null ? addOnPickerItem.getProvider() : null);
        fragment.setShouldShowProvider(shouldShowProvider);
    }
}
