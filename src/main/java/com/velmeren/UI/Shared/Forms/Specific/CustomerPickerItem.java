/*
 * Shows the selected customer in a form row and lets the user pick another one from a customer
 * list pushed onto a navigation stack. A tap on the row, while it is editable, pushes a
 * CustomerListFragment set up with the family and other-contact filters, and with the current
 * customer's parent-or-self as its default. Picking a customer, or finishing the create-customer
 * form, pops the navigation stack and stores the value through setValue. The bottom bar's hidden
 * state is saved before the list hides it and restored when the list closes. setNavigationFragment
 * must be called first, or taps do nothing.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.CustomIconHelper;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerPickerItem extends TitleValueFormItem<DBCustomer> implements View.OnClickListener,
        CustomerListFragment.EventListener, CustomerEditFormHelper.EditCustomerDoneListener {

    private TextView mValueTextView;
    private TextView mSubValueTextView;
    private TextView mDescriptionsTextView;
    private NavigationFragment mNavigationFragment;
    /**
     * Defaults to true; when false, the pushed list gets no add-customer button.
     */
    private boolean mShowAddButton = true;
    /**
     * Captured in showCustomerList before the bar is forced hidden, then restored by the list's
     * back button and by a selection.
     */
    private boolean mBottomBarHiddenOriginalState;
    private boolean mFamilyOnly;
    /**
     * Passed on to the list as a filter, and also used by canAddCustomer to reject customers
     * without a parent.
     */
    private boolean mOtherContactOnly;
    private String mSubTitle;
    private CharSequence mDescription;
    /**
     * Created in setNavigationFragment; its results come back through onCustomerEditDone.
     */
    private CustomerEditFormHelper mEditFormHelper;

    private LinearLayout mCustomIconsLayout, mParentIconsLayout;


    public CustomerPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void invalidate() {
        // invalidateView runs after the base invalidate, so setSubTitle's call to invalidate()
        // also refreshes the text and icons.
        super.invalidate();
        invalidateView();
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        // invalidateView null-checks the text views, so it can run while these fields are still
        // unset.
        mValueTextView = findViewById(R.id.textViewItemValue);
        mSubValueTextView = findViewById(R.id.textViewItemSubValue);
        mDescriptionsTextView = findViewById(R.id.textViewItemDescriptions);
        mCustomIconsLayout = findViewById(R.id.custom_icons_layout);
        mParentIconsLayout = findViewById(R.id.parent_icons_layout);

        setClickable(true);
        setOnClickListener(this);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mValueTextView != null) {
            DBCustomer customer = getValue();
            // An archived customer shows a struck-through name plus the parent's first name, other
            // customers show their full name, and null shows the localized select prompt.
            CharSequence value = customer != null ? (customer.isArchived ? getArchivedFullName(customer, true) : customer.getFullName()) : LocalizationManager.getString(R.string.option_select);
            mValueTextView.setText(value);
            mValueTextView.setEnabled(isInEditableState());
            // Icons are refreshed only inside this branch, because setupCustomIcons uses the icon
            // layouts without null checks.
            setupCustomIcons(customer);
        }

        if (mSubValueTextView != null) {
            String subValue = getSubTitle();
            mSubValueTextView.setText(subValue);
            // A null or empty subtitle hides the line instead of leaving a blank row.
            mSubValueTextView.setVisibility(TextUtils.isEmpty(subValue) ? View.GONE : View.VISIBLE);
            mSubValueTextView.setEnabled(isInEditableState());
        }

        if (mDescriptionsTextView != null) {
            CharSequence description = getDescription();
            mDescriptionsTextView.setText(description);
            mDescriptionsTextView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            mDescriptionsTextView.setEnabled(isInEditableState());
        }

        // A read-only row stops taking clicks, so onClick cannot open the list.
        setClickable(isInEditableState());
    }

    /**
     * A null customer hides both icon rows; otherwise the customer's icons are set up, and the
     * parent row shows only when a parent exists.
     */
    private void setupCustomIcons(@Nullable DBCustomer customer) {
        if (customer == null) {
            mCustomIconsLayout.setVisibility(GONE);
            mParentIconsLayout.setVisibility(GONE);
        } else {
            CustomIconHelper.setupIconsLayout(mCustomIconsLayout, customer);

            DBCustomer parent = customer.getParentCustomer();
            mParentIconsLayout.setVisibility(parent != null ? VISIBLE : GONE);
            if (parent != null) {
                CustomIconHelper.setupIconsLayout(mParentIconsLayout, parent);
            }
        }
    }

    public void setFamilyOnly(boolean value) {
        mFamilyOnly = value;
    }

    public void setShowAddButton(boolean showAddButton) {
        mShowAddButton = showAddButton;
    }

    public void setOtherContactOnly(boolean value) {
        mOtherContactOnly = value;
    }

    public void setNavigationFragment(NavigationFragment fragment) {
        mNavigationFragment = fragment;
        mEditFormHelper = new CustomerEditFormHelper(mNavigationFragment, this);
    }

    protected int getLayoutResourceId() {
        return R.layout.form_item_customer_picker;
    }

    private void showCustomerList() {
        if (mNavigationFragment == null) {
            return;
        }

        CustomerListFragment customerList = new CustomerListFragment();

        // Read before the bar is hidden below, so closing the list returns the screen to its
        // earlier state.
        mBottomBarHiddenOriginalState = mNavigationFragment.isBottomBarHidden();

        MaterialGlyphButton leftButton = new MaterialGlyphButton(mNavigationFragment.getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_backbutton_style);

        if (mShowAddButton) {
            MaterialGlyphButton rightButton = new MaterialGlyphButton(mNavigationFragment.getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_addcustomerbutton_style);
            // Opens the create-customer form; the new customer arrives in onCustomerEditDone.
            rightButton.setOnClickListener(v -> mEditFormHelper.createNewCustomer(v.getContext()));
            customerList.getNavigationItem().setRightButton(rightButton);
        }

        // Back closes the list without changing the value.
        leftButton.setOnClickListener(v -> {
            mNavigationFragment.setBottomBarHidden(mBottomBarHiddenOriginalState);
            mNavigationFragment.popFragmentAnimated(false);
        });
        customerList.getNavigationItem().setLeftButton(leftButton);
        customerList.getNavigationItem().setTitle(R.string.app_name_customers);

        customerList.setFamilyOnly(mFamilyOnly);
        customerList.setOtherContactOnly(mOtherContactOnly);
        customerList.setListener(this);
        DBCustomer defaultCustomer = getValue();
        // The list receives the parent rather than the selected contact when a parent exists.
        customerList.setDefaultCustomer(defaultCustomer != null ? defaultCustomer.getParentOrSelf() : null);

        mNavigationFragment.pushFragmentAnimated(customerList, false);

        mNavigationFragment.setBottomBarHidden(true);
    }

    @Override
    public void onClick(View view) {
        showCustomerList();
    }

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment customerListFragment, DBCustomer customer) {
        // The list is closed before setValue, so a customer rejected by canAddCustomer still
        // closes it and leaves the value unchanged.
        mNavigationFragment.setBottomBarHidden(mBottomBarHiddenOriginalState);
        mNavigationFragment.popFragmentAnimated(false);
        setValue(customer);
    }

    /**
     * The strikethrough spans only the full name; the exclusive-exclusive span does not extend
     * over the appended parent name. Example: fullName "Ann Lee" with parent firstName "Bob" gives
     * "Ann Lee (Bob)" with the first 7 characters struck. A null fullName gives a zero-length
     * span.
     */
    public CharSequence getArchivedFullName(@NonNull DBCustomer customer, boolean withParentCustomerName) {
        String fullName = customer.fullName == null ? "" : customer.fullName;
        SpannableStringBuilder sb = new SpannableStringBuilder(fullName);
        StrikethroughSpan sp = new StrikethroughSpan();
        sb.setSpan(sp, 0, fullName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (withParentCustomerName) {
            DBCustomer parent = customer.getParentCustomer();
            if (parent != null) {
                String parentName = String.format(" (%s)", parent.firstName);
                sb.append(parentName);
            }
        }

        return sb;
    }

    @Override
    public void onCustomerEditDone(DBCustomer customer) {
        // A rejected customer leaves the edit form open; an accepted one pops a single fragment
        // before being stored.
        if (!canAddCustomer(customer)) return;

        mNavigationFragment.popFragmentAnimated(false);

        setValue(customer);
    }

    @Override
    public void setValue(@Nullable DBCustomer value) {
        if (!canAddCustomer(value)) return;
        super.setValue(value);
    }

    private boolean canAddCustomer(@Nullable DBCustomer value) {
        // Null is always accepted, so the value can be cleared. Example: with mOtherContactOnly
        // true, a customer whose hasParent() is false gives false, and the value is ignored.
        return value == null || value.hasParent() || !mOtherContactOnly;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public void setSubTitle(String mSubTitle) {
        this.mSubTitle = mSubTitle;
        invalidate();
    }

    public CharSequence getDescription() {
        return mDescription;
    }

    /**
     * Unlike setSubTitle, this does not invalidate, so the new text appears at the next
     * invalidation.
     */
    public void setDescription(CharSequence description) {
        this.mDescription = description;
    }
}
