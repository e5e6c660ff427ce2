/*
 * Shows a customer's details as a read-only page: profile and custom fields grouped into titled
 * sections, balance rows, a list of sub-contacts and a list of additional addresses.
 * invalidateView rebuilds everything. It clears the layout and mSectionsMap, each addItem call
 * files one row under its section title, and renderSections sorts the rows and sections by display
 * order and adds them to the page. Balances come from a GetBonusAmountTask that is cached per
 * customer id, and its response fills in rows that were already created. Broadcast receivers
 * rebuild the page on customer changes and refresh only the address list on address changes. The
 * add-address button and the edit buttons open AdditionalAddressEditDialog with this fragment as
 * its listener.
 */
package com.velmeren.UI.Modules.Customers.Detail.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerAddress;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBFormFieldSettings.CustomerFormField;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.UI.Modules.Customers.Edit.AdditionalAddressEditDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditDialog;
import com.velmeren.UI.Shared.Components.CustomerInfoSection;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the address dialog's listener so that both new and edited addresses come back through
 * onEditAddressDone.
 */
public class CustomerInfoFragment extends CustomerSubPageFragment implements AdditionalAddressEditDialog.EventListener {

    private LinearLayout mMainContentLayout;
    private ViewGroup mSubContactsInfoLayout;
    private TextView mSubContactsTitleTextView;
    private RecyclerView mSubContactsRecyclerView;
    private ViewGroup mAdditionalAddressesHeader;
    private ViewGroup mAdditionalAddressesLayout;
    private RecyclerView mAdditionalAddressesRecyclerView;
    private TextViewFormItem mLoyaltyPointsItem;
    private TextViewFormItem mStoreCreditItem;
    private TextViewFormItem mDepositItem;

    private FloatingActionButton mAddAddressFab;

    /**
     * The balance request in flight, or null when none is running. It is stopped when the customer
     * changes or the view is destroyed.
     */
    private GetBonusAmountTask mBalancesTask;
    private boolean mLoyaltyEnabled;
    private boolean mStoreCreditEnabled;
    private boolean mDepositEnabled;
    /**
     * Id of the customer whose balances are cached or being fetched. loadBalancesIfNeeded compares
     * against it to skip repeat requests.
     */
    private Integer mBalancesCustomerId;
    /**
     * A null balance means not loaded yet, or not returned by the response. updateBalanceItem
     * hides the row in that case.
     */
    private Double mLoyaltyPointsBalance;
    private Double mStoreCreditBalance;
    private Double mDepositBalance;
    /**
     * Maps a section title to the rows filed under it during one rebuild. It is cleared at the
     * start of invalidateView and read by renderSections. HashMap order does not matter because
     * renderSections sorts the sections itself.
     */
    private Map<String, List<TextViewFormItem>> mSectionsMap = new HashMap<>();

    /**
     * Formats date custom fields with US month abbreviations, whatever the device locale is.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

    /**
     * Safe to call before the view exists: invalidateView returns early then, and onViewCreated
     * rebuilds once the view is ready.
     */
    @Override
    public void setCustomer(DBCustomer customer) {
        super.setCustomer(customer);
        invalidateView();
    }

    /**
     * Casts whatever listener the base class holds. A listener of another type would throw
     * ClassCastException here.
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_customer_info, container, false);

        mMainContentLayout = root.findViewById(R.id.mainContentLayout);
        mSubContactsInfoLayout = root.findViewById(R.id.subContactsInfoLayout);
        mSubContactsTitleTextView = root.findViewById(R.id.subContactsTitleTextView);
        mSubContactsRecyclerView = root.findViewById(R.id.subContactsRecyclerView);
        mAdditionalAddressesHeader = root.findViewById(R.id.additionalAddressesHeader);
        mAdditionalAddressesLayout = root.findViewById(R.id.additionalAddressesLayout);
        mAdditionalAddressesRecyclerView = root.findViewById(R.id.additionalAddressesRecyclerView);
        mAddAddressFab = root.findViewById(R.id.addAddressFab);

        // Only the sub-contacts list gets its layout manager here. The address list gets one
        // lazily in setupAdditionalAddressInfo, when it first gets an adapter.
        mSubContactsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // findViewById returns null when the inflated layout has no such view, so the click
        // handler is attached only if the button exists.
        if (mAddAddressFab != null) {
            mAddAddressFab.setOnClickListener(v -> {
                // A fresh address tied to the current customer and company. Saving it in the
                // dialog ends in onEditAddressDone.
                AdditionalAddressEditDialog.show(getChildFragmentManager(),
                        new DBCustomerAddress(getCustomer(), UserSession.getInstance().getCurrentCompanyId()),
                        CustomerInfoFragment.this);
            });
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The feature flags must be set before the first rebuild, because addBalanceItems and
        // loadBalancesIfNeeded read them. With no current company they stay false and no balance
        // rows appear.
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany != null) {
            DBPaymentSettings paymentSettings = DBPaymentSettings.getPaymentSettings(PaymentMethod.Type.GiftCard);
            // Deposit counts as enabled if the company enables it, or if gift card payment
            // settings exist and are active.
            mDepositEnabled = currentCompany.isEnableDeposit() || (paymentSettings != null && paymentSettings.isActive);
            mLoyaltyEnabled = currentCompany.isLoyaltyProgramEnabled();
            mStoreCreditEnabled = currentCompany.storeCreditEnabled;
        }

        invalidateView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the cached id makes a recreated view fetch again, because the interrupted
        // request would never fill the balances. If the task had already finished, the id and
        // balances are kept and reused.
        if (mBalancesTask != null) {
            mBalancesTask.stop();
            mBalancesTask = null;
            mBalancesCustomerId = null;
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Registers or unregisters both receivers together, according to observe, on top of
        // whatever the superclass observes.
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcasts(observe, mCustomerDataChangeReceiver,
            SyncableEntity.getDataDidChangeEventName(DBCustomer.class));

        BroadcastManager.observeBroadcasts(observe, mCustomerAddressDataChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCustomerAddress.class));
    }

    /**
     * Reacts to any customer data change, not only this customer's, with a full rebuild.
     */
    private final BroadcastReceiver mCustomerDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    /**
     * Address changes refresh only the address list, so the rest of the page is not rebuilt.
     */
    private BroadcastReceiver mCustomerAddressDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupAdditionalAddressInfo();
        }
    };

    /**
     * Rebuilds the whole page. The order of the addItem calls below does not set the display
     * order: renderSections sorts by each row's displayOrder tag, and ties keep insertion order.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // Cleared before the null checks, so a missing customer or company leaves an empty page
        // instead of stale rows.
        mMainContentLayout.removeAllViews();
        mSectionsMap.clear();

        DBCustomer customer = getCustomer();
        DBCompany currentCompany = DBCompany.currentCompany();
        if (customer == null || currentCompany == null) {
            return;
        }

        boolean hasParent = customer.hasParent();
        // Form type 0 applies to top-level customers and 3 to customers with a parent. It selects
        // which field settings are looked up, here and in addCustomFieldsInfo.
        int customerForm = 0;
        if (hasParent) {
            customerForm = 3;
        }

        addItem(CustomerFormField.CustomerCode, customer.customerCode, customerForm);

        // When the current user lacks permission 15, the getters below receive applyMask = true.
        boolean applyMask = !DBEmployee.hasPermissionForCurrentUser(15);
        String gender;
        String salesPerson = null;

        DBCustomer.Gender customerGender = customer.getGender();
        DBEmployee preferredServiceProvider = customer.getPreferredServiceProvider();
        if (preferredServiceProvider != null) {
            salesPerson = preferredServiceProvider.fullName;
        }

        // Descriptor-based addItem returns null when the field setting is missing, hidden, or the
        // value is empty. That is why the linkify steps check for null.
        TextViewFormItem mobilePhone = addItem(CustomerFormField.CellPhone, customer.getCellPhone(applyMask), customerForm);
        TextViewFormItem phone = addItem(CustomerFormField.WorkPhone, customer.getPhone(applyMask), customerForm);
        TextViewFormItem email = addItem(CustomerFormField.Email, customer.getEmail(applyMask), customerForm);
        addItem(CustomerFormField.DateOfBirth, customer.getDateOfBirth(applyMask), customerForm);
        gender = customerGender != null ? customerGender.getName() : null;
        addItem(CustomerFormField.Gender, gender, customerForm);
        addItem(CustomerFormField.Address, customer.getAddress(applyMask), customerForm);
        addItem(CustomerFormField.ContactPreference, loadContactPreference(customer), customerForm);

        // With booking on, the provider row follows its field setting. Otherwise it appears under
        // a fixed salesperson title in the General section and is skipped when empty.
        if (currentCompany.bookingEnabled) {
            addItem(CustomerFormField.PreferredProvider, salesPerson, customerForm);
        } else {
            addItem(LocalizationManager.getString(R.string.salesperson), salesPerson);
        }

        if (mobilePhone != null) {
            // Makes the numbers and address tappable, so they open the dialer or mail app through
            // Linkify.
            mobilePhone.getValueTextView().setAutoLinkMask(Linkify.PHONE_NUMBERS);
        }
        if (phone != null) {
            phone.getValueTextView().setAutoLinkMask(Linkify.PHONE_NUMBERS);
        }
        if (email != null) {
            email.getValueTextView().setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
        }

        DBGroup leadSource = customer.getLeadSource();
        String leadSourceName = null;
        if (leadSource != null) {
            leadSourceName = leadSource.name;
        }

        addItem(CustomerFormField.LeadSource, leadSourceName, customerForm);

        // The pay-later row always has a Yes or No value, so it is never dropped as empty. It only
        // appears when the company feature is on.
        if (currentCompany.payLaterEnabled) {
            String payLaterValue = customer.isPayLaterEnabled ?
                    LocalizationManager.getString(R.string.app_general_yes) :
                    LocalizationManager.getString(R.string.app_general_no);
            addItem(LocalizationManager.getString(R.string.payment_method_PayLater), payLaterValue);
        }

        if (customer.isDefaultCreditCardAvailable()) {
            addItem(LocalizationManager.getString(R.string.default_credit_card), customer.getDefaultCreditCardInfo());
        }

        // Customers with a parent get no balance rows. Loading comes first so a new customer's
        // stale balances are reset to null before the rows are created, and those rows start
        // hidden.
        if (!hasParent) {
            loadBalancesIfNeeded(customer);
            addBalanceItems();
        }

        DBCustomerType customerType = customer.getCustomerType();
        if (customerType != null) {
            String customerTypeName = customerType.name;
            addItem(LocalizationManager.getString(R.string.customer_type), customerTypeName);
        }

        String archivedValue = customer.isArchived
                ? LocalizationManager.getString(R.string.app_general_yes)
                : LocalizationManager.getString(R.string.app_general_no);

        // These run after the fixed fields because they also file rows into mSectionsMap, which
        // renderSections consumes last.
        addSubContactsInfo();
        setupAdditionalAddressInfo();
        addCustomFieldsInfo(customer);
        renderSections();
    }

    /**
     * Adds a row for each visible custom field setting of this form type. Fields with an unknown
     * input type, fields hidden by a dependency, and list fields with no options are skipped.
     * Values are formatted by input type, and rows are added even when empty.
     */
    private void addCustomFieldsInfo(DBCustomer customer) {
        Map<Integer, String> customFieldsSettings = customer.getCustomFieldsValues();
        int formType = 0;
        if (customer.hasParent()) {
            formType = 3;
        }

        List<DBFormFieldSettings> allCustomerCustomFields = DBFormFieldSettings.getVisibleCustomerFields(formType);
        // A customer with no stored custom values shows no custom rows at all, even for visible
        // fields.
        if (customFieldsSettings.isEmpty() || allCustomerCustomFields == null) {
            return;
        }

        for (DBFormFieldSettings customerCustomField : allCustomerCustomFields) {
            if (customerCustomField.inputType == null
                    || !DBFormFieldSettings.KNOWN_INPUT_TYPES.contains(customerCustomField.inputType)) {
                continue;
            }

            // check if dependent field is visible
            if (!customerCustomField.isVisible(customFieldsSettings)) {
                continue;
            }

            // Stored values are keyed by the setting's descriptor id, and absent keys give null.
            String fieldValue = customFieldsSettings.get(customerCustomField.fieldSettingDescriptorId);
            Integer color = null;

            // list-based input types
            if (customerCustomField.inputType == 3
                    || customerCustomField.inputType == 7
                    || customerCustomField.inputType == 8) {
                Map<Integer, String> listValuesMap = customerCustomField.getListValues();
                if (listValuesMap == null || listValuesMap.isEmpty()) {
                    continue;
                }

                // Replaces the stored option value with its display label.
                fieldValue = customerCustomField.getOptionValueLabel(fieldValue);

            } else if (customerCustomField.inputType == 4) {
                // date input type
                if (fieldValue != null) {
                    // If parsing fails, the raw stored string is shown as is.
                    java.util.Date date = SyncableEntity.parseDate(fieldValue);
                    if (date != null) {
                        java.util.Date now = DateUtil.now();
                        // The warning colour marks only expirable fields whose date is strictly
                        // before now.
                        if (now.after(date) && customerCustomField.isExpirable()) {
                            color = ICAppearanceManager.getColor(com.velmeren.isskit.R.color.ic_theme_default_warning_color);
                        }
                        fieldValue = sDateFormat.format(date);
                    }
                }
            } else if (customerCustomField.inputType == 2) {
                // boolean input type
                if (Boolean.TRUE.toString().equalsIgnoreCase(fieldValue)
                    || LocalizationManager.getString(R.string.app_general_yes).equalsIgnoreCase(fieldValue)) {
                    fieldValue = LocalizationManager.getString(R.string.app_general_yes);
                } else {
                    fieldValue = LocalizationManager.getString(R.string.app_general_no);
                }
            }

            // Custom rows use the setting's own display order and section, and pass
            // ignoreEmptyValues = false so empty values still get a row.
            TextViewFormItem textViewFormItem = addItem(customerCustomField.name, fieldValue,
                    customerCustomField.displayOrder, customerCustomField.section, false, View.NO_ID);

            if(textViewFormItem == null) {
                continue;
            }

            // Labels the row for accessibility with the field name, since file rows show only an
            // icon.
            textViewFormItem.setContentDescription(customerCustomField.name);

            // file input type
            if (customerCustomField.inputType == 5) {
                // File fields show an attach icon instead of text. The link target is the raw
                // stored value re-read from the map. Without one, the row is dimmed to half
                // opacity and gets no click handler.
                textViewFormItem.setValue("");
                final String finalFieldValue = customFieldsSettings.get(customerCustomField.fieldSettingDescriptorId);

                textViewFormItem.setValueIcon(com.velmeren.isskit.R.string.ic_attach_file);
                if (finalFieldValue != null) {
                    textViewFormItem.setOnClickListener(v -> IntentBuilder.openWebLink(textViewFormItem.getValueTextView().getContext(), finalFieldValue));
                } else {
                    textViewFormItem.setAlpha(0.5f);
                }
            }

            // The colour is applied after formatting, once the row exists.
            if (color != null) {
                TextView valueTextView = textViewFormItem.getValueTextView();
                valueTextView.setTextColor(color);
            }
        }
    }

    /**
     * Balance rows have no section, so they land in General, and with Integer.MAX_VALUE they sort
     * after ordered fields in loyalty, store credit, deposit order. They are always created, and
     * the item fields are kept so the async response can fill them later.
     */
    private void addBalanceItems() {
        if (mLoyaltyEnabled) {
            mLoyaltyPointsItem = addItem(LocalizationManager.getString(R.string.loyalty_points_balance), "", Integer.MAX_VALUE, "", false, View.NO_ID);
            updateBalanceItem(mLoyaltyPointsItem, mLoyaltyPointsBalance, true);
        }
        if (mStoreCreditEnabled) {
            mStoreCreditItem = addItem(LocalizationManager.getString(R.string.store_credit_balance), "", Integer.MAX_VALUE, "", false, View.NO_ID);
            updateBalanceItem(mStoreCreditItem, mStoreCreditBalance, false);
        }
        if (mDepositEnabled) {
            mDepositItem = addItem(LocalizationManager.getString(R.string.deposit_balance), "", Integer.MAX_VALUE, "", false, View.NO_ID);
            updateBalanceItem(mDepositItem, mDepositBalance, false);
        }
    }


    /**
     * A null value hides the row, and a value makes it visible again. Loyalty uses the reward
     * formatter and the others use currency formatting.
     */
    private void  updateBalanceItem(TextViewFormItem formItem, Double value, boolean isLoyaltyTransaction) {
        if (formItem == null) {
            return;
        }

        if (value == null) {
            formItem.setVisibility(View.GONE);
            return;
        }

        formItem.setValue(isLoyaltyTransaction
                ? DBLoyaltyProgram.formatReward(value, true)
                : Money.formatCurrency(value));

        formItem.setVisibility(View.VISIBLE);
    }

    /**
     * Balances are cached per customer id, so rebuilds triggered by broadcasts for the same
     * customer reuse them instead of fetching again. For a different customer, the old balances
     * are cleared and any running task is stopped, so an earlier response cannot fill in the new
     * customer's rows.
     */
    private void loadBalancesIfNeeded(DBCustomer customer) {
        boolean alreadyLoaded = mBalancesCustomerId != null && mBalancesCustomerId.equals(customer.id);
        if (alreadyLoaded) {
            return;
        }

        // Reset before stopping the old task, so no old values are shown for the new customer.
        mLoyaltyPointsBalance = null;
        mStoreCreditBalance = null;
        mDepositBalance = null;

        if (mBalancesTask != null) {
            mBalancesTask.stop();
            mBalancesTask = null;
        }

        // Returns before recording the id, so an invalid customer or disabled features leave
        // nothing cached for this customer.
        if (!DBCustomer.isValidSyncedCustomer(customer) || !(mLoyaltyEnabled || mStoreCreditEnabled || mDepositEnabled)) {
            return;
        }

        // Recorded before the response arrives, so rebuilds during the fetch do not start a second
        // request.
        mBalancesCustomerId = customer.id;

        // Bit mask of the enabled bonus types. Each enabled type ORs in its id.
        int bonusTypes = 0;
        if (mLoyaltyEnabled) {
            bonusTypes |= DBCustomer.BonusType.Loyalty.getId();
        }
        if (mStoreCreditEnabled) {
            bonusTypes |= DBCustomer.BonusType.StoreCredit.getId();
        }
        if (mDepositEnabled) {
            bonusTypes |= DBCustomer.BonusType.Deposit.getId();
        }

        TaskWithResultCompletionListener<GetBonusAmountTask.Response> listener = (task, success, error, response) -> {
            // Clearing the task here means onDestroyView no longer resets the id. A failed request
            // therefore leaves the balances null and is not retried for the same customer.
            mBalancesTask = null;

            // A late response after the view is gone is dropped, because the row fields would
            // point to destroyed views.
            if (!isAdded() || getView() == null) {
                return;
            }

            if (success && response != null) {
                mLoyaltyPointsBalance = response.rewards;
                mStoreCreditBalance = response.storeCredit;
                mDepositBalance = response.deposit;

                // The item fields hold the rows from the latest rebuild, because addBalanceItems
                // reassigns them each time.
                updateBalanceItem(mLoyaltyPointsItem, mLoyaltyPointsBalance, true);
                updateBalanceItem(mStoreCreditItem, mStoreCreditBalance, false);
                updateBalanceItem(mDepositItem, mDepositBalance, false);
            }
        };

        mBalancesTask = new GetBonusAmountTask(customer.id, bonusTypes, listener);
        mBalancesTask.execute();
    }


    /**
     * Shows the sub-contacts block only when the customer has children. A new adapter is built on
     * every rebuild. The title comes from the SubContacts field setting for form type 0, with a
     * localized fallback.
     */
    private void addSubContactsInfo() {
        DBCustomer customer = getCustomer();

        List<DBCustomer> subCustomers = customer.getChildren();
        boolean hasSubCustomers = !subCustomers.isEmpty();
        mSubContactsInfoLayout.setVisibility(hasSubCustomers ? View.VISIBLE : View.GONE);

        if (!hasSubCustomers) {
            return;
        }

        SubContactsAdapter adapter = new SubContactsAdapter(subCustomers);

        DBFormFieldSettings formFieldSettings = DBFormFieldSettings
                .findCustomerFieldByDescriptorId(CustomerFormField.SubContacts, 0);

        mSubContactsTitleTextView.setText(formFieldSettings != null ? formFieldSettings.name : LocalizationManager.getString(R.string.sub_contact));
        mSubContactsRecyclerView.setNestedScrollingEnabled(false);
        mSubContactsRecyclerView.setAdapter(adapter);
    }

    private void setupAdditionalAddressInfo() {
        DBCustomer customer = getCustomer();
        // Only valid top-level customers have additional addresses, and sub-contacts never show
        // the section.
        boolean isCustomerValid = DBCustomer.isValidCustomer(customer) && !customer.hasParent();

        List<DBCustomerAddress> addresses = null;
        if (isCustomerValid) {
            addresses = customer.getAdditionalAddresses();
        }

        boolean hasAddresses = isCustomerValid && addresses != null && !addresses.isEmpty();

        // The header follows validity alone, so it shows even with no addresses. The list itself
        // needs at least one address.
        mAdditionalAddressesHeader.setVisibility(isCustomerValid ? View.VISIBLE : View.GONE);
        mAdditionalAddressesLayout.setVisibility(hasAddresses ? View.VISIBLE : View.GONE);

        if (!hasAddresses) {
            return;
        }

        // The adapter is created once and later given new data in place, which keeps the list's
        // layout manager.
        if (mAdditionalAddressesRecyclerView.getAdapter() == null) {
            mAdditionalAddressesRecyclerView.setNestedScrollingEnabled(false);
            mAdditionalAddressesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            mAdditionalAddressesRecyclerView.setAdapter(new AdditionAddressAdapter(addresses));
        } else {
            AdditionAddressAdapter adapter = ((AdditionAddressAdapter)mAdditionalAddressesRecyclerView.getAdapter());
            adapter.updateData(addresses);
        }
    }

    /**
     * Marks the address deleted, saves it locally, and redraws the list from the customer's
     * current addresses.
     */
    private void onAdditionalAddressDelete(DBCustomerAddress model) {
        if (model == null) {
            return;
        }
        model.markAsDeleted();
        model.saveWithoutRelations();
        setupAdditionalAddressInfo();
    }

    /**
     * Looks up the field setting for the descriptor and form type, and returns null when it is
     * missing or hidden. Otherwise it takes the title, section and order from the setting and
     * gives the row the descriptor's view id.
     */
    private TextViewFormItem addItem(final CustomerFormField formFieldDescriptor, final String value, final int formType) {
        DBFormFieldSettings formField = DBFormFieldSettings.findCustomerFieldByDescriptorId(formFieldDescriptor, formType);

        if (formField == null || !formField.show) {
            return null;
        }

        String name = formField.name;
        String section = formField.section;
        Integer displayOrder = formField.displayOrder;
        int id = formFieldDescriptor.getViewId();

        return addItem(name, value, displayOrder, section, true, id);
    }

    /**
     * Adds a row with a fixed title to the General section, sorted last, and drops it when the
     * value is empty.
     */
    private void addItem(final String name, final String value) {
        addItem(name, value, Integer.MAX_VALUE, "", true, View.NO_ID);
    }

    /**
     * Builds one row and files it under its section, creating that section's list on first use. An
     * empty section title falls back to the localized General title. It returns null only for
     * empty values with ignoreEmptyValues set.
     */
    private TextViewFormItem addItem(String name, String value, Integer displayOrder, String section, boolean ignoreEmptyValues, int id) {
        Context context = getActivity();
        TextViewFormItem itemView = new TextViewFormItem(context, null) {
            @Override
            protected int getLayoutResourceId() {
                return R.layout.form_item_text_view_customer_detail;
            }
        };

        if (TextUtils.isEmpty(value) && ignoreEmptyValues) {
            return null;
        }

        if (TextUtils.isEmpty(section)) {
            section = LocalizationManager.getString(R.string.general);
        }

        if (id != View.NO_ID) {
            itemView.setId(id);
        }

        // The tag carries displayOrder as the sort key for renderSections. It may be null, which
        // getValidTag maps to last.
        itemView.setTag(displayOrder);
        itemView.setTitle(name);
        itemView.setValue(value);
        itemView.setTitleColor(ContextCompat.getColor(context, R.color.text_title_light));

        List<TextViewFormItem> sectionItems;
        if (mSectionsMap.containsKey(section)) {
            sectionItems = mSectionsMap.get(section);
        } else {
            sectionItems = new ArrayList<>();
            mSectionsMap.put(section, sectionItems);
        }

        if (sectionItems != null) {
            sectionItems.add(itemView);
        }

        return itemView;
    }

    /**
     * Sorts each section's rows by displayOrder, then sorts the sections by their first, and so
     * smallest, row's order. For example, section A with orders 5 and 2 becomes 2, 5, and goes
     * before section B whose lowest order is 3. Sections are only created when a row is added, so
     * get(0) has an element.
     */
    private void renderSections() {
        // SectionMap mapped with ordered lists of items
        Map<CustomerInfoSection, List<TextViewFormItem>> orderedSectionsMap = new LinkedHashMap<>();

        // sorting items by displayOrder
        for (Map.Entry<String, List<TextViewFormItem>> sectionMap: mSectionsMap.entrySet()) {

            // init section
            CustomerInfoSection section = (CustomerInfoSection) LayoutInflater.from(getActivity()).inflate(R.layout.customer_info_section, mMainContentLayout, false);
            section.setTitle(sectionMap.getKey());
            section.setTag(sectionMap.getKey());

            List<TextViewFormItem> sectionItems = sectionMap.getValue();
            if (sectionItems == null) {
                return;
            }

            // List.sort is stable, so rows with equal order, such as the MAX_VALUE balance rows,
            // keep the order they were added in.
            sectionItems.sort((o1, o2) -> {
                Integer o1Tag = getValidTag((Integer) o1.getTag());
                Integer o2Tag = getValidTag((Integer) o2.getTag());

                return o1Tag.compareTo(o2Tag);
            });

            orderedSectionsMap.put(section, new ArrayList<>(sectionItems));
        }

        // The entries are copied into a list because LinkedHashMap itself cannot be sorted.
        List<Map.Entry<CustomerInfoSection, List<TextViewFormItem>>> entries = new ArrayList<>(orderedSectionsMap.entrySet());

        // sorting sections by min displayOrder
        entries.sort((o1, o2) -> {
            Integer o1Tag = getValidTag((Integer) o1.getValue().get(0).getTag());
            Integer o2Tag = getValidTag((Integer) o2.getValue().get(0).getTag());

            return o1Tag.compareTo(o2Tag);
        });

        for (Map.Entry<CustomerInfoSection, List<TextViewFormItem>> entry : entries) {
            CustomerInfoSection section = entry.getKey();
            List<TextViewFormItem> sectionItems = entry.getValue();

            // render section with items
            mMainContentLayout.addView(section);
            for (TextViewFormItem item: sectionItems) {
                section.addItem(item);
            }
        }
    }

    /**
     * Treats a missing order as Integer.MAX_VALUE, which places the row or section after all
     * ordered ones.
     */
    private Integer getValidTag(Integer tag) {
        return tag == null ? Integer.MAX_VALUE : tag;
    }

    /**
     * Maps the customer's contact preference id to a name from the bundled JSON asset, reading the
     * asset on every call. It returns null, so the row is omitted, when the id is null, the asset
     * cannot be read, or no entry matches. optInt gives 0 for an entry without an id.
     */
    private String loadContactPreference(DBCustomer model) {
        if (model.contactPreferenceId == null) {
            return null;
        }

        JSONArray jArray = AssetManager.loadJSONArray("contact_preferences.json");
        if (jArray == null) {
            return null;
        }

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jObject = jArray.optJSONObject(i);
            if (jObject != null) {
                int id = jObject.optInt("id");
                if (id == model.contactPreferenceId) {
                    return jObject.optString("name");
                }
            }
        }

        return null;
    }

    @Override
    public void onEditAddressDone(DBCustomerAddress model) {
        if (model == null) {
            return;
        }
        model.markAsUpdated();
        model.saveWithoutRelations();
        setupAdditionalAddressInfo();
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.customerSyncScenario());
    }

    /**
     * Holds a reference to the address list it was given. updateData swaps the list and redraws
     * every row.
     */
    private class AdditionAddressAdapter extends RecyclerView.Adapter<AdditionAddressAdapter.AddressVH> {
        private final String mUnknownString;
        private List<DBCustomerAddress> mAddresses;

        private AdditionAddressAdapter(List<DBCustomerAddress> addresses) {
            mAddresses = addresses;
            mUnknownString = LocalizationManager.getString(R.string.app_general_unknown);
        }

        @Override
        public AddressVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AddressVH(LayoutInflater.from(getActivity())
                    .inflate(R.layout.item_additional_address, parent, false));
        }

        @Override
        public void onBindViewHolder(AddressVH vh, int position) {
            DBCustomerAddress model = mAddresses.get(position);

            DBCountry country = model.getCountry();
            DBStateProvince state = model.getState();

            vh.nameTextView.setText(model.name);
            vh.address1TextView.setText(model.address1);
            vh.address2TextView.setText(model.address2);
            vh.cityTextView.setText(model.city);
            // A missing country or state shows the localized unknown text instead of a blank.
            vh.countryTextView.setText(country != null ? country.toString() : mUnknownString);
            vh.stateTextView.setText(state != null ? state.toString() : mUnknownString);
            vh.zipTextView.setText(model.zipPostal);

            // Edit and delete handlers are attached only while the fragment has a listener.
            if (getListener() != null) {
                vh.editButton.setOnClickListener(v ->
                    AdditionalAddressEditDialog.show(getChildFragmentManager(), model, CustomerInfoFragment.this));
                vh.deleteButton.setOnClickListener(v -> onAdditionalAddressDelete(model));
            }
        }

        @Override
        public int getItemCount() {
            return mAddresses.size();
        }

        public void updateData(List<DBCustomerAddress> data) {
            mAddresses = data;
            notifyDataSetChanged();
        }

        static class AddressVH extends RecyclerView.ViewHolder {
            public final TextView nameTextView;
            public final TextView address1TextView;
            public final TextView address2TextView;
            public final TextView cityTextView;
            public final TextView countryTextView;
            public final TextView stateTextView;
            public final TextView zipTextView;
            public final View editButton;
            public final View deleteButton;

            public AddressVH(View itemView) {
                super(itemView);

                nameTextView = itemView.findViewById(R.id.nameTextView);
                address1TextView = itemView.findViewById(R.id.address1TextView);
                address2TextView = itemView.findViewById(R.id.address2TextView);
                cityTextView = itemView.findViewById(R.id.cityTextView);
                countryTextView = itemView.findViewById(R.id.countryTextView);
                stateTextView = itemView.findViewById(R.id.stateTextView);
                zipTextView = itemView.findViewById(R.id.zipTextView);
                editButton = itemView.findViewById(R.id.editButton);
                deleteButton = itemView.findViewById(R.id.deleteButton);
            }
        }
    }

    /**
     * Position 0 is a header and positions 1 to n show mSubCustomers[position - 1]. The header
     * layout depends on whether the company is in the pet industry.
     */
    private class SubContactsAdapter extends RecyclerView.Adapter<SubContactsAdapter.SubContactVH> {
        private static final int HEADER_VIEW_TYPE = 0;
        private static final int ITEM_VIEW_TYPE = 1;

        private final List<DBCustomer> mSubCustomers;
        private final DBFormFieldSettings inactiveFieldSettings;

        private final boolean isPetIndustry;
        private final String unknownString;
        private final boolean applyMask;
        private final boolean canEdit;

        private SubContactsAdapter(List<DBCustomer> subCustomers) {
            mSubCustomers = subCustomers;
            isPetIndustry = DBCompany.isPetIndustry();
            unknownString = LocalizationManager.getString(R.string.app_general_unknown);

            // Editing requires both unmasked access, meaning permission 15, and permission 17.
            applyMask = !DBEmployee.hasPermissionForCurrentUser(15);
            canEdit = !applyMask && DBEmployee.hasPermissionForCurrentUser(17);
            // The Inactive field setting is looked up with form type 3. Its name labels archived
            // sub-contacts.
            inactiveFieldSettings = DBFormFieldSettings.findCustomerFieldByDescriptorId(DBFormFieldSettings.CustomerFormField.Inactive, 3);
        }

        @LayoutRes
        private int getHeaderLayoutId() {
            return isPetIndustry ? R.layout.item_pets_header : R.layout.item_sub_contact_header;
        }

        @NonNull
        @Override
        public SubContactVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layoutId = viewType == ITEM_VIEW_TYPE ? R.layout.item_sub_contact : getHeaderLayoutId();
            View itemView = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
            return new SubContactVH(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull SubContactVH vh, int position) {
            if(getItemViewType(position) == ITEM_VIEW_TYPE) {
                // Minus one skips the header row at position 0.
                DBCustomer subCustomer = mSubCustomers.get(position - 1);
                final String subContactName = NameFormatter.formatMaskedFullName(subCustomer.firstName, subCustomer.lastName);

                // An archived sub-contact's name is struck through. When the Inactive setting
                // exists, its name follows in red parentheses after a space.
                if(subCustomer.isArchived) {
                    SpannableString ss = new SpannableString(subContactName);
                    ss.setSpan(new StrikethroughSpan(), 0, subContactName.length(), 0);

                    if(inactiveFieldSettings != null) {
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        builder.append(ss).append(" ");
                        String name = "(" + inactiveFieldSettings.name + ")";
                        SpannableString redFieldSettingsName = new SpannableString(name);
                        redFieldSettingsName.setSpan(new ForegroundColorSpan(Color.RED), 0, name.length(), 0);
                        builder.append(redFieldSettingsName);
                        vh.nameButton.setText(builder);
                    } else {
                        vh.nameButton.setText(ss);
                    }
                } else {
                    vh.nameButton.setText(subContactName);
                }

                // Shows the pet type label for pet-industry companies and the gender otherwise,
                // with unknown as the fallback.
                vh.infoTextView.setText(getInfoString(subCustomer));

                String dateOfBirth = subCustomer.getDateOfBirth(applyMask);
                vh.dateOfBirthTextView.setText(dateOfBirth == null ? unknownString : dateOfBirth);
                vh.editButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);

                // The listener is fetched again at click time, because it may have been removed
                // since binding.
                if (getListener() != null) {
                    vh.editButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CustomerEditDialog.show(subCustomer, getChildFragmentManager());
                        }
                    });

                    vh.nameButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventListener listener = getListener();
                            if (listener != null) {
                                listener.onNavigateToCustomer(subCustomer);
                            }
                        }
                    });
                }
            }
        }

        private String getInfoString(DBCustomer customer) {
            return isPetIndustry ? getPetInfo(customer) : getGenderInfo(customer);
        }

        /**
         * Shows the option label of the pet type custom field. Returns unknown when the value is empty or
         * the field has no options.
         */
        private String getPetInfo(DBCustomer customer) {
            Map<Integer, String> customFieldsValues = customer.getCustomFieldsValues();
            String petTypeValue = customFieldsValues.get(DBFormFieldSettings.PET_DESCRIPTOR_PET_TYPE);
            if (TextUtils.isEmpty(petTypeValue)) {
                return unknownString;
            }

            DBFormFieldSettings field = DBFormFieldSettings.getCustomField(DBFormFieldSettings.PET_DESCRIPTOR_PET_TYPE);
            // A pet type field with no options cannot map a stored value to a label, so unknown is
            // shown.
            if (field == null || field.getListValues() == null || field.getListValues().isEmpty()) {
                return unknownString;
            }

            return field.getOptionValueLabel(petTypeValue);
        }

        private String getGenderInfo(DBCustomer customer) {
            DBCustomer.Gender gender = customer.getGender();
            return gender != null ? gender.getName() : unknownString;
        }

        @Override
        public int getItemCount() {
            // One extra position for the header, so an empty list would still show a header.
            // addSubContactsInfo hides the block in that case.
            return mSubCustomers.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
        }

        static class SubContactVH extends RecyclerView.ViewHolder {

            public final Button nameButton;

            public final TextView dateOfBirthTextView;
            public final TextView infoTextView;

            public final View editButton;

            /**
             * Header holders keep all their fields null. onBindViewHolder only reads them for item
             * rows.
             */
            public SubContactVH(View itemView, int viewType) {
                super(itemView);

                if(viewType != ITEM_VIEW_TYPE) {
                    nameButton = null;
                    dateOfBirthTextView = null;
                    infoTextView = null;
                    editButton = null;

                    return;
                }

                nameButton = itemView.findViewById(R.id.nameButton);
                dateOfBirthTextView = itemView.findViewById(R.id.birthDateTextView);
                infoTextView = itemView.findViewById(R.id.genderTextView);
                editButton = itemView.findViewById(R.id.editCustomerButton);
            }
        }
    }

    /**
     * Implemented by the host so a tap on a sub-contact's name can navigate to that customer.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onNavigateToCustomer(DBCustomer customer);
    }
}
