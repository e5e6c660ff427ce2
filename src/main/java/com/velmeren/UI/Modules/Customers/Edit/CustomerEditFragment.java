/*
 * Builds an editable customer form in a fragment and moves data between it and a DBCustomer.
 * initFields creates items for the standard fields that settings or walk-in visibility flags
 * allow, plus custom fields, and groups them by section. createForm then lays the sections out by
 * display order. onViewCreated loads options and validators, fills the items through modelToForm
 * and applies conditional visibility, and onFormItemValueChanged keeps custom values, states and
 * sections in step with edits. formToModel writes back into the same customer object. validate
 * runs the item checks, then a local and a remote duplicate customer code search. setCustomer must
 * be called before the view is created.
 */
package com.velmeren.UI.Modules.Customers.Edit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchExactTask;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Shared.Components.CustomerInfoSection;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.PhoneInputFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.ZipCodeValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerEditFragment extends FormFragment implements AddressAutocompleteFormItem.EventListener {
    public static final int CUSTOMER_TYPE = 999999;
    /**
     * Extra key and action of the broadcast sent from onResume and onPause, carrying true while
     * this form is in the foreground and false once it pauses.
     */
    public static final String CUSTOMER_EDIT_FRAGMENT_ACTIVE = "CUSTOMER_EDIT_FRAGMENT_ACTIVE";
    public static final String MODAL_BACKGROUND_STATE_CHANGE_REQUESTED = "MODAL_BACKGROUND_STATE_CHANGE_REQUESTED";

    /**
     * Action observed through observeBroadcasts; receiving it asks the edit form helper to show
     * its save dialog.
     */
    public static final String DISABLED_BACKGROUND_PRESSED = "DISABLED_BACKGROUND_PRESSED";
    private final int mLayoutResource = R.layout.fragment_customer_edit;
    private CustomerEditFormHelper mEditFormHelper;

    /**
     * Selects which form field settings are read. Value 4 is the walk-in form, which takes its
     * standard fields from visibility flags instead of per-field settings and shows no section
     * views.
     */
    private int mModelFormType = 0;

    private LinearLayout mContentLayout;
    private ScrollView mScrollView;
    private TextInputFormItem mFirstNameItem;
    private TextInputFormItem mLastNameItem;
    private TextInputFormItem mCustomerCodeItem;
    private PhoneInputFormItem mCellPhoneItem;
    private PhoneInputFormItem mWorkPhoneItem;
    private TextInputFormItem mEmailItem;
    private OptionFormItem mLeadSourceItem;
    private OptionFormItem mCustomerTypeItem;
    private OptionFormItem mPreferredSalespersonItem;
    private OptionFormItem mContactPreferenceItem;
    private DateFormItem mBirthdayItem;
    private OptionFormItem mGenderItem;
    private AddressAutocompleteFormItem mAddress1Item;
    private TextInputFormItem mAddress2Item;
    private TextInputFormItem mCityItem;
    private TextInputFormItem mZipItem;
    private OptionFormItem mCountryItem;
    private OptionFormItem mStateItem;

    /**
     * Descriptor id to string value for each custom field. It is seeded from the customer in
     * setupCustomFields and merged with edits in invalidateCustomFields, and conditional
     * visibility of custom fields is evaluated against it.
     */
    private Map<Integer, String> mCurrentCustomFieldsValues = new HashMap<>();
    /**
     * Custom fields that received a form item; getCustomFieldsValues and validateCustomFields walk
     * this list in insertion order.
     */
    private List<CustomFieldItem> mCurrentCustomFields = new ArrayList<>();
    /**
     * Section title to the items placed in it; items without a section go under the localized
     * general title. Filled by initFields and setupCustomFields, read by createForm.
     */
    private Map<String, List<FormFieldItem>> mSectionsMap = new HashMap<>();

    private DBCustomer mCustomer;
    /**
     * Snapshot holding only the name, full name and cell phone the customer had when setCustomer
     * ran, since mCustomer itself is overwritten by formToModel.
     */
    private DBCustomer mOldCustomer;
    /**
     * Set from the model in modelToForm and overwritten by getCustomFieldsValues whenever an
     * Inactive custom field is tracked.
     */
    private boolean mArchived;
    DBFormFieldSettings.CustomerFormField mFieldToFocus;
    /**
     * Bit set of required standard fields; null means each field's settings decide. Bits follow
     * invalidateView's mapping, e.g. 1 first name, 2 last name, 262144 customer code.
     */
    public Integer mRequiredFieldFlags;
    /**
     * Bit set of visible standard fields; null means settings decide, and the walk-in form then
     * skips every standard field in shouldSkipField.
     */
    public Integer mVisibilityFieldFlags;
    private boolean mShowCustomFields = true;

    /**
     * Last code whose duplicate check finished, with mCustomerCodeDuplicate as its result; lets a
     * repeated check of the same code answer without a new query.
     */
    private String mLastValidatedCustomerCode;
    private DBCustomer mCustomerCodeDuplicate;
    /**
     * Pending remote search; aborted when a new code needs checking so only the latest request
     * updates the cached state.
     */
    private CustomerSearchSyncManager mCustomerSearchSyncManager;
    /**
     * Non-null while the duplicate error dialog is open, which keeps a second dialog from stacking
     * on top.
     */
    private AlertDialog mDuplicateErrorDialog;

    public CustomerEditFormHelper getEditFormHelper() {
        return mEditFormHelper;
    }

    public void setEditFormHelper(CustomerEditFormHelper editFormHelper) {
        this.mEditFormHelper = editFormHelper;
    }

    public DBGroup getSelectedLeadSource() {
        // Returns null both when the lead source item was not created and when no value is
        // selected.
        return this.mLeadSourceItem == null ? null : (DBGroup) this.mLeadSourceItem.getValue();
    }

    public void setModelFormType(int modelFormType) {
        mModelFormType = modelFormType;
    }

    // region Visibility && Mandatory Fields
    private Integer getVisibilityFieldFlags() {
        return this.mVisibilityFieldFlags;
    }

    private DBFormFieldSettings getFieldSettings(int flagValue) {
        // Maps a single flag bit to its field enum; a bit with no matching field gives null
        // settings, which callers treat as hidden or not required.
        DBFormFieldSettings.CustomerFormField fieldType = DBFormFieldSettings.CustomerFormField.fromBitMask(flagValue);
        if (fieldType == null) {
            return null;
        }

        return getFieldSettings(fieldType);
    }

    @Nullable
    private DBFormFieldSettings getFieldSettings(DBFormFieldSettings.CustomerFormField fieldType) {
        // Looks settings up for the current form type, so the same field can have different
        // labels, order and mandatory state on different forms.
        return DBFormFieldSettings.findCustomerFieldByDescriptorId(fieldType, mModelFormType);
    }

    private void showFieldForFlag(FormItem item, int flagValue) {
        if (item == null) {
            return;
        }

        // This integer tag is what showFieldProgress finds the item by and what
        // validateRequiredFields casts back to a flag; it replaces the enum tag createFormItem
        // gave standard fields.
        item.setTag(flagValue);

        Integer visibilityFlags = this.getVisibilityFieldFlags();

        if (visibilityFlags != null) {
            // Example: flags 3 show first name (1) and last name (2) and hide cell phone (4),
            // since 3 & 4 is 0.
            item.setHidden((visibilityFlags & flagValue) == 0);
        } else {
            DBFormFieldSettings fieldSettings = getFieldSettings(flagValue);
            item.setHidden(fieldSettings == null || !fieldSettings.show);
        }

        // Store credit (32) and loyalty points (64)
        if (flagValue == 32 || flagValue == 64) {
            boolean editBalanceAndRewardsEnabled = DBEmployee.hasPermissionForCurrentUser(87);
            boolean customerHasParent = getCustomer() != null && getCustomer().hasParent();
            // Editing balance and rewards needs the permission and is not available for customers that have a parent
            if (!editBalanceAndRewardsEnabled || customerHasParent) {
                item.setHidden(true);
            } else {
                DBCompany currentCompany = DBCompany.currentCompany();
                // Store credit is restricted unless it's enabled for the store
                if (flagValue == 32) {
                    // With no current company store credit stays visible; only a company with
                    // store credit turned off hides it.
                    item.setHidden(currentCompany != null && !currentCompany.storeCreditEnabled);
                }
                if (flagValue == 64) {
                    item.setHidden(!DBLoyaltyProgram.isBuiltIn());
                }
            }
        }
    }

    public void setVisibilityFieldFlags(int flags) {
        // Zero or negative falls back to Integer.MAX_VALUE, which has every bit from 1 up to 2^30
        // set, so every standard field is shown. The view is refreshed right away.
        mVisibilityFieldFlags = flags > 0 ? flags : Integer.MAX_VALUE;
        this.invalidateView();
    }

    public void setRequiredFieldFlags(int flags) {
        // Zero or negative falls back to 3, requiring first name (1) and last name (2). Nothing is
        // refreshed here, so validators that setValidators already attached keep the mandatory
        // state they were built with.
        mRequiredFieldFlags = flags > 0 ? flags : 3;
    }

    private Integer getRequiredFieldFlags() {
        return this.mRequiredFieldFlags;
    }

    private boolean isRequiredField(int flagValue) {
        Integer requiredFieldFlags = this.getRequiredFieldFlags();
        if (requiredFieldFlags != null) {
            // Any overlap counts: flags 6 make both last name (2) and cell phone (4) required.
            return (requiredFieldFlags & flagValue) != 0;
        } else {
            DBFormFieldSettings fieldSettings = getFieldSettings(flagValue);
            // A field that settings hide is never mandatory through settings, even when marked so.
            return (fieldSettings != null && fieldSettings.show && fieldSettings.isMandatory);
        }
    }
    // endregion

    public int getLayoutResource() {
        return this.mLayoutResource;
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Registers or unregisters the receiver together with the base class's own broadcasts,
        // following the observe flag.
        BroadcastManager.observeBroadcasts(observe, mDisabledBackgroundPressedReceiver,
                DISABLED_BACKGROUND_PRESSED);
    }

    public boolean isArchived() {
        return mArchived;
    }

    public void setArchived(boolean archived) {
        this.mArchived = archived;
    }

    public DBFormFieldSettings.CustomerFormField getFieldToFocus() {
        return mFieldToFocus;
    }

    public void setFieldToFocus(DBFormFieldSettings.CustomerFormField fieldToFocus) {
        mFieldToFocus = fieldToFocus;
    }

    private void showFieldProgress(int fieldFlagValue, boolean show) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        // Looks the item up by the integer flag tag set in showFieldForFlag; before invalidateView
        // has tagged it the lookup finds nothing and no spinner is shown.
        FormItem item = rootView.findViewWithTag(fieldFlagValue);
        if (item == null) {
            return;
        }

        ProgressBar progressBar = item.findViewById(R.id.progress_bar);

        if (show) {
            if (progressBar != null) {
                // Already shown
                return;
            }
            // Inflates the progress layout directly into the item; the check above keeps repeated
            // progress callbacks from adding several spinners.
            LayoutInflater.from(rootView.getContext()).inflate(R.layout.form_item_progress, item);
        } else {
            if (progressBar == null) {
                // Already removed
                return;
            }
            item.removeView(progressBar);
        }
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    public DBCustomer getOldCustomer() {
        return mOldCustomer;
    }

    public void setCustomer(DBCustomer customer) {
        // Keeps the caller's object itself; formToModel writes the edits back into it.
        mCustomer = customer;

        // Only name, cell phone and the derived full name go into the snapshot; its other fields
        // keep whatever createNew gives them.
        mOldCustomer = DBCustomer.createNew();
        mOldCustomer.setCellPhone(customer.cellPhone);
        mOldCustomer.firstName = customer.firstName;
        mOldCustomer.lastName = customer.lastName;
        mOldCustomer.updateFullName();

        // Without a view the items don't exist yet; onViewCreated fills them from mCustomer later.
        if (getView() != null) {
            modelToForm(customer);
        }

        LogManager.log("Edit customer: %s", customer);
    }

    public void setShowCustomFields(boolean showCustomFields) {
        this.mShowCustomFields = showCustomFields;
    }

    public boolean isShowCustomFields() {
        return mShowCustomFields;
    }

    public void resetToInitialState() {
        if (getView() != null) {
            // Scrolls the fragment's root view, not mScrollView.
            getView().scrollTo(0, 0);
        }
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        // Focus is handled by focusOnField instead, which can target a specific field.
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the fragment until this method returns, so getView() is
        // still null while items are built; invalidateView does nothing here and runs again in
        // onResume.
        View view = inflater.inflate(this.getLayoutResource(), container, false);

        mScrollView = view.findViewById(R.id.scroll_view);
        mContentLayout = view.findViewById(R.id.mainContentLayout);
        Form form = view.findViewById(R.id.form);
        // The form must be set before items are created, because createFormItem attaches getForm()
        // as each item's listener.
        this.setForm(form);

        // initFields only fills mSectionsMap and the typed item fields; createForm then inflates
        // section views from that map, so this order is required.
        initFields();
        createForm();

        if (mAddress1Item != null) {
            // Address autocomplete results arrive in onPlaceReceived.
            mAddress1Item.setAddressAutocompleteListener(this);
        }

        focusOnField();

        return view;
    }

    private boolean shouldSkipField(int modelFormType, Integer visibilityFlags, DBFormFieldSettings.CustomerFormField customerFormField, DBFormFieldSettings fieldSettings) {
        // Form type 4 is the walk-in customer form
        if (modelFormType == 4) {
            // Example: with flags 4096 only the address (bit 4096) is kept; the enum's bit mask
            // decides, not any settings row.
            return visibilityFlags == null || (visibilityFlags & customerFormField.getBitMask()) == 0;
        } else {
            // Outside walk-in a field needs a known input type and a shown settings row; Inactive
            // is always skipped here.
            return  !DBFormFieldSettings.KNOWN_INPUT_TYPES.contains(customerFormField.getInputType()) ||
                                              fieldSettings == null ||
                                              !fieldSettings.show ||
                                              customerFormField == DBFormFieldSettings.CustomerFormField.Inactive;
        }
    }

    private void initFields() {
        for (DBFormFieldSettings.CustomerFormField customerFormField : DBFormFieldSettings.CustomerFormField.values()) {
            // Looked up for every enum value, even in walk-in mode where only the flags decide.
            DBFormFieldSettings fieldSettings = getFieldSettings(customerFormField);

            Integer visibilityFlags = getVisibilityFieldFlags();
            if (shouldSkipField(mModelFormType, visibilityFlags, customerFormField, fieldSettings)) {
                continue;
            }

            // The field's enum value goes in as tag, which createFormItem also uses to set a view
            // id.
            TitleValueFormItem tempItem = createFormItem(customerFormField.getInputType(), customerFormField, getFormItemTitle(customerFormField));
            if (tempItem == null) {
                continue;
            }

            //setup items
            if (mModelFormType == 4) {
                // Walk-in items get no display order and land in the general section.
                setupSectionMap(new FormFieldItem(tempItem, null), null);
            } else {
                // fieldSettings is non-null here because shouldSkipField rejects a missing row
                // outside walk-in.
                setupSectionMap(new FormFieldItem(tempItem, fieldSettings.displayOrder), fieldSettings.section);
            }

            // Keeps typed references for the items the rest of the class reads by name; other enum
            // values are still placed in the form through the section map.
            switch (customerFormField) {
                case FirstName:
                    this.mFirstNameItem = (TextInputFormItem) tempItem;
                    // Capitalizes each word and marks the field as a person name for the keyboard.
                    this.mFirstNameItem.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    break;
                case LastName:
                    this.mLastNameItem = (TextInputFormItem) tempItem;
                    this.mLastNameItem.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    break;
                case CustomerCode:
                    this.mCustomerCodeItem = (TextInputFormItem) tempItem;
                    break;
                case CellPhone:
                    this.mCellPhoneItem = (PhoneInputFormItem) tempItem;
                    break;
                case WorkPhone:
                    this.mWorkPhoneItem = (PhoneInputFormItem) tempItem;
                    break;
                case Email:
                    this.mEmailItem = (TextInputFormItem) tempItem;
                    this.mEmailItem.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case ContactPreference:
                    this.mContactPreferenceItem = (OptionFormItem) tempItem;
                    break;
                case PreferredProvider:
                    this.mPreferredSalespersonItem = (OptionFormItem) tempItem;
                    break;
                case DateOfBirth:
                    this.mBirthdayItem = (DateFormItem) tempItem;
                    // Birthday always gets the typed date input and date-only picking, even when
                    // createFormItem's DateOfBirth branch did not apply.
                    this.mBirthdayItem.setShowDateInput(true);
                    this.mBirthdayItem.setSelectOnlyDate(true);
                    break;
                case Gender:
                    this.mGenderItem = (OptionFormItem) tempItem;
                    break;
                case LeadSource:
                    this.mLeadSourceItem = (OptionFormItem) tempItem;
                    break;
                case Address:
                    this.mAddress1Item = (AddressAutocompleteFormItem) tempItem;
                    break;
                case Address2:
                    this.mAddress2Item = (TextInputFormItem) tempItem;
                    break;
                case City:
                    this.mCityItem = (TextInputFormItem) tempItem;
                    break;
                case Zip:
                    this.mZipItem = (TextInputFormItem) tempItem;
                    break;
                case Country:
                    this.mCountryItem = (OptionFormItem) tempItem;
                    break;
                case State:
                    this.mStateItem = (OptionFormItem) tempItem;
                    break;
                default:
                    break;
            }
        }

        // Input type 3 makes an option item. It is added for every form type with no display
        // order, so it sorts after ordered items in the general section.
        mCustomerTypeItem = (OptionFormItem) addFormItem(3, null, null, CUSTOMER_TYPE, LocalizationManager.getString(R.string.customer_type));

        // Custom fields come last and need mCustomer; with no customer set none are added.
        setupCustomFields();
    }

    private TitleValueFormItem addFormItem(int formItemType, Integer displayOrder, String section, Object tag, String title)  {
        // A null tag is passed, so no view id or tag is assigned to the item here.
        TitleValueFormItem item = createFormItem(formItemType, null, title);
        if(item == null){
            return null;
        }

        item.setListener(this.getForm());

        setupSectionMap(new FormFieldItem(item, displayOrder), section);

        return item;
    }

    private void setupSectionMap(FormFieldItem fieldItem, String section)  {
        // Null and empty both go to the localized general section.
        if(TextUtils.isEmpty(section)){
            section = LocalizationManager.getString(R.string.general);
        }

        List<FormFieldItem> itemList;
        if(mSectionsMap.containsKey(section)){
            itemList = mSectionsMap.get(section);
        }
        else {
            itemList = new ArrayList<>();
            mSectionsMap.put(section, itemList);
        }
        if(itemList != null){
            itemList.add(fieldItem);
        }
    }


    private void setupCustomFields() {
        if(!isShowCustomFields()){
            return;
        }
        // The order of visibleFields is the order items are appended to their sections before
        // createForm sorts them.
        List<DBFormFieldSettings> visibleFields = DBFormFieldSettings.getVisibleCustomerFields(mModelFormType);

        DBCustomer customer = getCustomer();
        if (customer == null) {
            return;
        }

        // Replaces the map object, so values from any earlier customer are dropped.
        mCurrentCustomFieldsValues = customer.getCustomFieldsValues();

        for(DBFormFieldSettings formFieldSettings: visibleFields) {
            // Types 7 and 8 map to read-only text view items in createFormItem; they are never
            // added as custom fields here.
            if (formFieldSettings.inputType == null ||
                formFieldSettings.inputType == 7 ||
                formFieldSettings.inputType == 8) {
                continue;
            }

            // Visibility depends on current values, so a field can start hidden when the field it
            // depends on holds a non-matching value.
            formFieldSettings.setVisible(getVisibilityFor(formFieldSettings));

            // An option field with no choices is left out entirely; validateCustomFields skips
            // such fields too.
            if (formFieldSettings.inputType == 3) {
                Map<Integer, String> listValues = formFieldSettings.getListValues();
                if (listValues == null || listValues.isEmpty()) {
                    continue;
                }
            }

            CustomFieldItem fieldItem = new CustomFieldItem(formFieldSettings);

            // Unknown input types are dropped before being tracked, so they never reach
            // getCustomFieldsValues.
            if (!DBFormFieldSettings.KNOWN_INPUT_TYPES.contains(formFieldSettings.inputType)) {
                continue;
            }

            mCurrentCustomFields.add(fieldItem);

            // Mandatory fields get a red asterisk after a non-breaking space, written as HTML for
            // the title view.
            String name = formFieldSettings.name + (formFieldSettings.isMandatory ? "\u00a0<font color='#FF0000'>*</font>" : "");
            TitleValueFormItem tempItem = createFormItem(formFieldSettings.inputType, fieldItem, name);
            if (tempItem == null) {
                continue;
            }

            tempItem.setContentDescription(formFieldSettings.name);
            // Keyed by descriptor id, the same key getCustomFieldsValues writes. For the pet type
            // default below the string "1" is used only when the stored value is empty, so an
            // existing value is never replaced.
            String currentFieldValue = mCurrentCustomFieldsValues.get(fieldItem.formFieldSettings.fieldSettingDescriptorId);
            // Default value of the pet type descriptor for new customers of pet industry companies
            if (Objects.equals(formFieldSettings.fieldSettingDescriptorId, DBFormFieldSettings.PET_DESCRIPTOR_PET_TYPE)
                    && !customer.isSaved() && DBCompany.isPetIndustry() && TextUtils.isEmpty(currentFieldValue))
                currentFieldValue = String.valueOf(1);

            // The wrapper holds the string value saved back to the model, while the item gets a
            // typed value parsed from it.
            fieldItem.setValue(currentFieldValue);
            this.initCustomFieldValue(formFieldSettings, tempItem, currentFieldValue);

            setupSectionMap(new FormFieldItem(tempItem, formFieldSettings.displayOrder), formFieldSettings.section);
        }
    }

    private String getFormItemTitle(DBFormFieldSettings.CustomerFormField field) {
        // Walk-in titles come from the appearance manager and mark required fields by flag; other
        // titles come from settings.
        return mModelFormType == 4 ? getWalkInCustomerTitle(field) : getCustomerTitle(field);
    }

    private String getWalkInCustomerTitle(DBFormFieldSettings.CustomerFormField field) {
        String title = ICAppearanceManager.getFieldTitle(mModelFormType, field);
        if (isRequiredField(field.getBitMask())) {
            title += "\u00a0<font color='#FF0000'>*</font>";
        }

        return title;
    }

    private String getCustomerTitle(DBFormFieldSettings.CustomerFormField field) {
        DBFormFieldSettings fieldSettings = getFieldSettings(field);
        if (fieldSettings != null) {
            // Example: a mandatory field named Email becomes "Email", a non-breaking space and a
            // red asterisk in HTML.
            return fieldSettings.isMandatory ? fieldSettings.name + "\u00a0<font color='#FF0000'>*</font>" : fieldSettings.name;
        }

        // Without a settings row the enum constant's own name is the title.
        return field.name();
    }

    public TitleValueFormItem createFormItem(int itemType, Object tag, String title) {

        TitleValueFormItem item = null;
        Context context = getActivity();
        // Mapping: 1 text, 2 switch, 3 option, 4 date, 6 number, 9 phone, 112 address
        // autocomplete, 7 and 8 read-only text. Any other type gives null and the caller drops the
        // field.
        switch (itemType) {
            case 1:
                item = new TextInputFormItem(context, null);
                EditText editText = ((TextInputFormItem) item).getEditText();
                // Text-like items get the material edit text background.
                editText.setBackground(ContextCompat.getDrawable(context, androidx.appcompat.R.drawable.abc_edit_text_material));
                break;
            case 4:
                item = new DateFormItem(context, null);
                DateFormItem dateFormItem = ((DateFormItem) item);
                dateFormItem.setFragmentManager(this.getChildFragmentManager());
                dateFormItem.setShowHours(false);
                dateFormItem.setSelectOnlyDate(true);
                // Any date field whose title contains "rabies", in any letter case, becomes a
                // typed date input with the rabies expiry description.
                if (title != null && title.toLowerCase().contains("rabies")) {
                    dateFormItem.setShowDateInput(true);
                    dateFormItem.setAgeMode(false);
                    dateFormItem.setBirthdayDialogDescription(LocalizationManager.getString(R.string.rabies_expires));
                }

                DBCustomer customerDb = getCustomer();
                // Only DateOfBirth of a customer without a parent switches to the typed date input
                // with the birthday description here; other date items keep the settings above.
                if (customerDb != null && !customerDb.hasParent() && tag instanceof DBFormFieldSettings.CustomerFormField) {
                    if(Objects.equals(tag, DBFormFieldSettings.CustomerFormField.DateOfBirth)){
                        dateFormItem.setShowDateInput(true);
                        dateFormItem.setAgeMode(false);
                        dateFormItem.setBirthdayDialogDescription(LocalizationManager.getString(R.string.birthday));
                    }
                }
                break;
            case 2:
                item = new SwitchFormItem(context, null);
                break;
            case 6:
                item = new NumberInputFormItem(context, null);
                ((NumberInputFormItem) item).setFragmentManager(getFragmentManager());
                break;
            case 3:
                // Option items always show a leading empty entry with the localized none text; the
                // drop-down listeners in setupForm offset positions by one for it.
                item = new OptionFormItem(context, null);
                ((OptionFormItem) item).setFragmentManager(getFragmentManager());
                ((OptionFormItem) item).setAlwaysShowEmptyValue(true);
                ((OptionFormItem) item).setEmptyValueText(LocalizationManager.getString(R.string.none));
                break;
            case 9:
                item = new PhoneInputFormItem(context, null);
                // The cast shows PhoneInputFormItem extends TextInputFormItem, which
                // validateRequiredFields also relies on.
                editText = ((TextInputFormItem) item).getEditText();
                editText.setBackground(ContextCompat.getDrawable(context, androidx.appcompat.R.drawable.abc_edit_text_material));
                break;
            case 112:
                item = new AddressAutocompleteFormItem(context, null);
                editText = ((TextInputFormItem) item).getEditText();
                editText.setBackground(ContextCompat.getDrawable(context, androidx.appcompat.R.drawable.abc_edit_text_material));
                break;
            case 7:
            case 8:
                item = new TextViewFormItem(context, null);
                break;
            default:
                break;
        }

        if (item == null) {
            return null;
        }

        if (tag != null) {
            item.setTag(tag);
            if (tag instanceof DBFormFieldSettings.CustomerFormField) {
                // Standard fields get a fixed view id when the enum defines one; -1 means none.
                int viewId = ((DBFormFieldSettings.CustomerFormField) tag).getViewId();
                if (viewId != -1) {
                    item.setId(viewId);
                }
            }
        }

        if (title != null) {
            item.setTitle(title);
        }

        // Every item reports its value changes to the form.
        item.setListener(getForm());

        item.setTitleColor(ContextCompat.getColor(context, R.color.text_title_light));

        return item;
    }

    private void createForm() {
        // Nothing is laid out when no field passed the filters.
        if (mContentLayout == null || mSectionsMap.isEmpty()) {
            return;
        }

        if (mModelFormType == 4) {
            // Walk-in shows items without section views, taking the first list the map's iterator
            // returns, in the order the items were added.
            List<FormFieldItem> formFieldItems = mSectionsMap.values().iterator().next();
            for (FormFieldItem fieldItem : formFieldItems) {
                mContentLayout.addView(fieldItem.getFormItem());
            }
        } else {
            // HashMap keys have no defined order; the section order is decided below by display
            // order.
            List<String> keys = new ArrayList<>(mSectionsMap.size());
            keys.addAll(mSectionsMap.keySet());

            Map<CustomerInfoSection, Integer> allSections = new HashMap<>();
            for(String key: keys) {
                List<FormFieldItem> formItems = mSectionsMap.get(key);
                if (formItems == null) continue;

                CustomerInfoSection sectionView = (CustomerInfoSection) LayoutInflater.from(getActivity())
                        .inflate(R.layout.customer_info_section, mContentLayout, false);
                sectionView.setTitle(key);
                sectionView.setTag(sectionView);

                // Items without a display order sort last because getDisplayOrder returns
                // Integer.MAX_VALUE for them.
                formItems.sort((leftObj, rightObj) -> {
                    Integer leftOrder = leftObj.getDisplayOrder();
                    Integer rightOrder = rightObj.getDisplayOrder();
                    return leftOrder.compareTo(rightOrder);
                });

                // A section is ranked by its smallest display order. Example: section A with
                // orders 5 and 2 ranks at 2, section B with order 1 ranks at 1, so B is added
                // above A.
                Integer displayOrder = formItems.get(0).getDisplayOrder();
                allSections.put(sectionView, displayOrder);

                for(FormFieldItem item: formItems) {
                    sectionView.addItem(item.getFormItem());
                }
            }

            List<Map.Entry<CustomerInfoSection, Integer>> list = new ArrayList<>(allSections.entrySet());
            // Sections with equal rank keep the HashMap's iteration order.
            list.sort(Map.Entry.comparingByValue());

            for (Map.Entry<CustomerInfoSection, Integer> section : list) {
                CustomerInfoSection sectionView = section.getKey();
                mContentLayout.addView(sectionView);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Option lists and validators must exist before modelToForm selects values;
        // loadContactPreference, for example, searches the options that setupContactPreferences
        // loads.
        setupForm();
        modelToForm(mCustomer);
        // Runs after the model is in the items, so conditional custom fields and then empty
        // sections are hidden based on the loaded values.
        invalidateCustomFields();
        invalidateVisibilitySections();
    }

    /**
     * Handles the broadcast through the shared UI-thread receiver; without a form helper the press
     * is ignored.
     */
    private final BroadcastReceiver mDisabledBackgroundPressedReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            CustomerEditFormHelper formHelper = CustomerEditFragment.this.getEditFormHelper();
            if (formHelper == null) {
                return;
            }

            formHelper.showSaveFormDialog(CustomerEditFragment.this);
        }
    };

    @Override
    public void onPause() {
        // Sent before super.onPause so listeners learn the form is inactive while it is being
        // paused.
        Intent intent = new Intent(MODAL_BACKGROUND_STATE_CHANGE_REQUESTED);
        intent.putExtra(CUSTOMER_EDIT_FRAGMENT_ACTIVE, false);
        BroadcastManager.sendBroadcast(intent);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(MODAL_BACKGROUND_STATE_CHANGE_REQUESTED);
        intent.putExtra(CUSTOMER_EDIT_FRAGMENT_ACTIVE, true);
        BroadcastManager.sendBroadcast(intent);

        // Reapplies flag and settings visibility now that the view exists, then moves focus.
        invalidateView();
        focusOnField();
    }

    private void focusOnField() {
        // Only CellPhone is handled; any other requested field leaves focus unchanged, and no
        // request at all focuses first name.
        if (getFieldToFocus() != null) {
            switch (getFieldToFocus()) {
                case CellPhone:
                    if (this.mCellPhoneItem != null) {
                        this.mCellPhoneItem.setActivated(true);
                        this.mCellPhoneItem.focusAndShowKeyboard();
                    }
                    break;
            }
        } else if (this.mFirstNameItem != null) {
            this.mFirstNameItem.setActivated(true);
            this.mFirstNameItem.focusAndShowKeyboard();
        }
    }

    private void setupForm() {
        DBCompany company = DBCompany.currentCompany();
        // A company with booking turned on labels the preferred salesperson field as preferred
        // service provider.
        boolean isBookingForm = company != null && company.bookingEnabled;
        int preferredSalespersonTitle = isBookingForm ? R.string.preferred_service_provider : R.string.preferred_salesperson;

        setValidators();

        if (this.mLeadSourceItem != null) {
            this.mLeadSourceItem.setDropDownItemDrawListener((view, position) -> {
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                // Position 0 is the empty entry, so option models are indexed at position minus
                // one.
                if (position == 0) return;
                DBGroup group = (DBGroup)mLeadSourceItem.getOptionModels().get(position - 1);

                boolean isCurrentCompanyGroup = group.isCurrentCompanyGroup();
                int textColor = getResources().getColor(isCurrentCompanyGroup
                        ? com.velmeren.isskit.R.color.ic_theme_default_text_color
                        : com.velmeren.isskit.R.color.ic_theme_hint_text_color);

                // Groups from another company are drawn in the hint color and shown as "name
                // (shared label)"; current-company groups keep their normal text.
                if (!isCurrentCompanyGroup) {
                    String groupTitle = String.format(
                            "%s (%s)",
                            group,
                            LocaleHelper.CUSTOMER_SHARED
                    );
                    textView.setText(groupTitle);
                }
                textView.setTextColor(textColor);
            });
        }

        if (this.mCustomerTypeItem != null) {
            this.mCustomerTypeItem.setDropDownItemDrawListener((view, position) -> {
                // Same offset as the lead source list; only the text color marks types from
                // another company.
                if (position == 0) return;

                TextView textView = view.findViewById(android.R.id.text1);
                DBCustomerType customerType = (DBCustomerType) mCustomerTypeItem.getOptionModels().get(position - 1);
                int textColor = getResources().getColor(customerType.isCurrentCompanyCustomerType()
                        ? com.velmeren.isskit.R.color.ic_theme_default_text_color
                        : com.velmeren.isskit.R.color.ic_theme_hint_text_color);
                textView.setTextColor(textColor);
            });
        }

        if (this.mPreferredSalespersonItem != null) {
            this.mPreferredSalespersonItem.setTitle(LocalizationManager.getString(preferredSalespersonTitle));
            // Options are loaded here; modelToForm later selects the customer's provider among
            // them.
            this.mPreferredSalespersonItem.setOptionsModels(DBEmployee.getSalesPersons());
        }
        if (this.mCountryItem != null) {
            this.mCountryItem.setOptionsModels(DBCountry.getCountries());
        }
        if (this.mGenderItem != null) {
            // Options are the gender enum constants in declaration order.
            this.mGenderItem.setOptionsModels(new ArrayList<>(Arrays.asList(DBCustomer.Gender.values())));
        }
        this.setupContactPreferences();
    }

    private void invalidateCustomFields() {
        // Visibility is recomputed for every visible settings row, though only tracked custom
        // fields have items that show it.
        List<DBFormFieldSettings> visibleFields = DBFormFieldSettings.getVisibleCustomerFields(mModelFormType);

        // Merges current item values over the stored ones so conditions see unsaved edits; this
        // call also updates mArchived through getCustomFieldsValues.
        mCurrentCustomFieldsValues.putAll(getCustomFieldsValues());
        for(DBFormFieldSettings formFieldSettings: visibleFields) {
            formFieldSettings.setVisible(getVisibilityFor(formFieldSettings));
        }
        this.invalidateVisibilityCustomFields();
    }

    private boolean getVisibilityFor(DBFormFieldSettings formFieldSettings) {
        // The Inactive field of the sub-contact form is shown only when its condition holds and
        // the customer is already saved, so a customer must be set here.
        boolean isInactiveCF = Objects.equals(formFieldSettings.fieldSettingDescriptorId, DBFormFieldSettings.CustomerFormField.Inactive.getDescriptorId(DBFormFieldSettings.SUB_CONTACT_FORM));
        boolean isVisible = formFieldSettings.isVisible(mCurrentCustomFieldsValues);
        return isInactiveCF ? isVisible && getCustomer().isSaved() : isVisible;
    }

    private void invalidateVisibilityCustomFields() {
        Form form = getForm();
        if (form == null) {
            return;
        }

        Map<FormItem, Boolean> changesMap = new HashMap<>();

        // Only items tagged with a CustomFieldItem take part; standard fields keep their
        // visibility.
        for (FormItem item : form.getItems()) {
            Object tag = item.getTag();
            if (!(tag instanceof CustomFieldItem)) {
                continue;
            }

            CustomFieldItem fieldItem = (CustomFieldItem) tag;
            DBFormFieldSettings fieldSettings = fieldItem.formFieldSettings;
            changesMap.put(item, fieldSettings.isVisible());
        }

        for(Map.Entry<FormItem, Boolean> item: changesMap.entrySet()) {
            FormItem formItem = item.getKey();
            Boolean formItemVisible = item.getValue();
            // Applies the result stored by the last setVisible call rather than re-evaluating
            // conditions.
            formItem.setHidden(!formItemVisible);
        }
    }

    private void invalidateVisibilitySections() {
        if (mContentLayout == null) {
            return;
        }

        for (int i = 0; i < mContentLayout.getChildCount(); i++) {
            View child = mContentLayout.getChildAt(i);
            if (!(child instanceof CustomerInfoSection)) {
                continue;
            }

            CustomerInfoSection customerInfoSection = (CustomerInfoSection) child;
            // A section with nothing visible is set to GONE so no empty header remains.
            customerInfoSection.setVisibility(customerInfoSection.hasVisibleItems() ? View.VISIBLE : View.GONE);
        }
    }

    private void setValidators() {
        List<CustomerFormItemInfo> formFields = new ArrayList<>();
        // Each entry pairs an item with its flag bit and a maximum length; example: first name,
        // bit 1, at most 60 characters.
        formFields.add(new CustomerFormItemInfo(this.mFirstNameItem, 1, 60));
        formFields.add(new CustomerFormItemInfo(this.mLastNameItem, 2, 60));
        formFields.add(new CustomerFormItemInfo(this.mCustomerCodeItem, 262144, 16));
        formFields.add(new CustomerFormItemInfo(this.mEmailItem, 16, 254));
        formFields.add(new CustomerFormItemInfo(this.mAddress1Item, 4096, 64));
        formFields.add(new CustomerFormItemInfo(this.mAddress2Item, 8192, 10));
        formFields.add(new CustomerFormItemInfo(this.mCityItem, 16384, 20));
        formFields.add(new CustomerFormItemInfo(this.mCountryItem, 65536));
        formFields.add(new CustomerFormItemInfo(this.mBirthdayItem, 1024));
        formFields.add(new CustomerFormItemInfo(this.mGenderItem, 2048));
        formFields.add(new CustomerFormItemInfo(this.mLeadSourceItem, 128));
        formFields.add(new CustomerFormItemInfo(this.mPreferredSalespersonItem, 512));
        formFields.add(new CustomerFormItemInfo(this.mContactPreferenceItem, 256));

        for (int i = 0; i < formFields.size(); i++) {
            CustomerFormItemInfo formItemInfo = formFields.get(i);
            boolean isMandatory = this.isRequiredField(formItemInfo.getMask());

            // Entries without length bounds get only a non-empty check, and only when required.
            if (formItemInfo.getMinLength() == null && formItemInfo.getMaxLength() == null) {
                if (isMandatory) {
                    CustomerEditFormHelper.setItemValidator(formItemInfo.getFormItem(), new NonEmptyObjectValidator());
                }
            } else {
                // Length-bounded entries always get a validator, built with the field's mandatory
                // flag.
                CustomerEditFormHelper.setItemValidator(formItemInfo.getFormItem(), new StringLengthValidator(isMandatory, formItemInfo.getMinLength(), formItemInfo.getMaxLength()));
            }

            // The email item gets a format check added next to its length check.
            if (formItemInfo.getMask() == 16 && this.mEmailItem != null) {
                this.mEmailItem.addValidator(new EmailValidator(false));
            }
        }

        // Work phone and zip use their own validators, built with the mandatory state of bits 8
        // and 32768.
        boolean isWorkPhoneMandatory = this.isRequiredField(8);
        boolean isZipMandatory = this.isRequiredField(32768);

        CustomerEditFormHelper.setItemValidator(this.mWorkPhoneItem, new PhoneNumberValidator(isWorkPhoneMandatory));
        // Customer type is always required, whatever the flags say.
        CustomerEditFormHelper.setItemValidator(this.mCustomerTypeItem, new NonEmptyObjectValidator());
        CustomerEditFormHelper.setItemValidator(this.mZipItem, new ZipCodeValidator(isZipMandatory));
    }

    private void setupContactPreferences() {
        if (this.mContactPreferenceItem == null) {
            return;
        }

        // Options come from the bundled JSON asset; a missing or unreadable file leaves the item
        // without options.
        JSONArray contactPreferencesJson = AssetManager.loadJSONArray("contact_preferences.json");

        if (contactPreferencesJson == null) {
            return;
        }
        List<ContactPreference> contactPreferenceList = new ArrayList<>();
        for (int index = 0; index < contactPreferencesJson.length(); index++) {
            // optJSONObject yields null for a non-object entry, which gives a preference with id 0
            // and an empty name.
            ContactPreference contactPreference = new ContactPreference(contactPreferencesJson.optJSONObject(index));
            contactPreferenceList.add(contactPreference);
        }
        this.mContactPreferenceItem.setOptionsModels(contactPreferenceList);
    }

    private void loadContactPreference(DBCustomer model) {
        if (model.contactPreferenceId != null && this.mContactPreferenceItem != null) {
            for (ContactPreference item : (List<ContactPreference>) this.mContactPreferenceItem.getOptionModels()) {
                // Matched by numeric id; no match leaves the item's current value.
                if (model.contactPreferenceId.intValue() == item.id) {
                    this.mContactPreferenceItem.setValue(item);
                    break;
                }
            }
        }
    }

    private void modelToForm(final DBCustomer model) {
        if (model == null) {
            return;
        }
        // Default date offered by the birthday picker: today minus 25 years, with hours, minutes
        // and seconds set to zero.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -25);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        this.loadContactPreference(model);
        if (mGenderItem != null) {
            mGenderItem.setValue(model.getGender());
        }
        if (mBirthdayItem != null) {
            mBirthdayItem.setDefaultDate(c.getTime());
        }
        CustomerEditFormHelper.setItemValue(this.mFirstNameItem, model.firstName);
        CustomerEditFormHelper.setItemValue(this.mLastNameItem, model.lastName);
        CustomerEditFormHelper.setItemValue(this.mCustomerCodeItem, model.customerCode);
        CustomerEditFormHelper.setItemValue(this.mCellPhoneItem, model.cellPhone);
        CustomerEditFormHelper.setItemValue(this.mWorkPhoneItem, model.phone);
        CustomerEditFormHelper.setItemValue(this.mEmailItem, model.email);
        CustomerEditFormHelper.setItemValue(this.mPreferredSalespersonItem, model.getPreferredServiceProvider());
        CustomerEditFormHelper.setItemValue(this.mBirthdayItem, model.dateOfBirth);
        CustomerEditFormHelper.setItemValue(this.mAddress1Item, model.address);
        CustomerEditFormHelper.setItemValue(this.mAddress2Item, model.address2);
        CustomerEditFormHelper.setItemValue(this.mCityItem, model.city);
        CustomerEditFormHelper.setItemValue(this.mZipItem, model.zipPostal);
        CustomerEditFormHelper.setItemValue(this.mCountryItem, model.getCountry());
        setArchived(model.isArchived);

        // The state list depends on the selected country, so it is refilled and the state chosen
        // after the current message finishes; the form is then marked clean so a freshly loaded
        // customer starts unmodified.
        new Handler().post(() -> {
            CustomerEditFragment.this.refillStates();
            CustomerEditFormHelper.setItemValue(CustomerEditFragment.this.mStateItem, model.getState());

            Form form = getForm();
            if (form != null) {
                form.setDirty(false);
            }
        });

        if (mAddress1Item != null) {
            // Stores the customer's saved address as the last place, which formToModel later
            // passes through getLastPlaceIfSame to decide latitude and longitude.
            mAddress1Item.setLastPlace(AddressAutocompleteFormItem.Place.build(model));
        }

        setLeadSourceFromCustomer(model);
        setCustomerTypeFromCustomer(model);
    }

    private void setLeadSourceFromCustomer(DBCustomer model)  {
        if(mLeadSourceItem == null){
            return;
        }
        // Options start from the current company's groups.
        List<DBGroup> leadSourceGroups = DBGroup.getCompanyGroups();
        DBGroup customerLeadSource = model.getLeadSource();

        // A lead source from another company is swapped for a current-company group of the same
        // name, or added to the options when none matches, so it can still be shown as selected.
        if (customerLeadSource != null && !customerLeadSource.isCurrentCompanyGroup()) {
            String abssentLeadSourceGroupName = customerLeadSource.name;
            DBGroup dbGroup = ListHelper.firstOrDefault(leadSourceGroups, new ListHelper.ItemDelegate<DBGroup, Boolean>() {
                @Override
                public Boolean getItem(DBGroup item) {
                    // Names are compared exactly, case included; groups without a name never
                    // match.
                    return item.name != null && item.name.equals(abssentLeadSourceGroupName);
                }
            });

            if (dbGroup == null) {
                leadSourceGroups.add(customerLeadSource);
            } else {
                customerLeadSource = dbGroup;
            }
        }
        mLeadSourceItem.setOptionsModels(leadSourceGroups);
        CustomerEditFormHelper.setItemValue(mLeadSourceItem, customerLeadSource);
    }

    private void setCustomerTypeFromCustomer(DBCustomer model)  {
        if(mCustomerTypeItem == null){
            return;
        }
        List<DBCustomerType> customerTypes = DBCustomerType.getCompanyCustomerTypes();
        DBCustomerType currentCustomerType = model.getCustomerType();

        if (currentCustomerType != null && !currentCustomerType.isCurrentCompanyCustomerType()) {
            String abssentCustomerTypeName = currentCustomerType.name;
            DBCustomerType dbCustomerType = ListHelper.firstOrDefault(customerTypes, new ListHelper.ItemDelegate<DBCustomerType, Boolean>() {
                @Override
                public Boolean getItem(DBCustomerType item) {
                    return Objects.equals(item.name, abssentCustomerTypeName);
                }
            });

            if (dbCustomerType == null) {
                customerTypes.add(currentCustomerType);
            } else {
                currentCustomerType = dbCustomerType;
            }
        }

        // With no customer types at all the item is hidden.
        mCustomerTypeItem.setVisibility(customerTypes.isEmpty() ? View.GONE : View.VISIBLE);

        mCustomerTypeItem.setOptionsModels(customerTypes);

        // Picks the first type flagged as default; null when none is.
        DBCustomerType defaultCustomerType = ListHelper.firstOrDefault(
                customerTypes,
                new ListHelper.ItemDelegate<DBCustomerType, Boolean>() {
            @Override
            public Boolean getItem(DBCustomerType item) {
                return item.isDefaultType;
            }
        });

        // If this is a new customer, assign a default customer type
        // If the customer is being edited, keep their current type and override it only if they select a new type
        if (!model.isSaved()) {
            currentCustomerType = defaultCustomerType;
        }
        // Example: a new customer whose types are Retail (default) and Wholesale gets Retail even
        // if getCustomerType returned another type.
        CustomerEditFormHelper.setItemValue(mCustomerTypeItem, currentCustomerType);
    }

    /**
     * Writes into mCustomer itself and returns that object, so setCustomer must have been called
     * first.
     */
    public DBCustomer formToModel() {
        ContactPreference contactPreference = CustomerEditFormHelper.getItemValue(this.mContactPreferenceItem);
        DBCustomer.Gender gender = CustomerEditFormHelper.getItemValue(this.mGenderItem);
        Date date = CustomerEditFormHelper.getItemValue(this.mBirthdayItem);

        this.mCustomer.firstName = CustomerEditFormHelper.getItemValue(this.mFirstNameItem);
        this.mCustomer.lastName = CustomerEditFormHelper.getItemValue(this.mLastNameItem);
        this.mCustomer.customerCode = CustomerEditFormHelper.getItemValue(this.mCustomerCodeItem);
        this.mCustomer.setCellPhone(CustomerEditFormHelper.getItemValue(this.mCellPhoneItem));
        // Work phone is stored as a numeric string through getNumericString, whereas the cell
        // phone goes to setCellPhone as read from the item.
        this.mCustomer.phone = LocalizationManager.getNumericString(CustomerEditFormHelper.getItemValue(this.mWorkPhoneItem));
        this.mCustomer.email = CustomerEditFormHelper.getItemValue(this.mEmailItem);
        this.mCustomer.contactPreferenceId = contactPreference != null ? contactPreference.id : null;
        this.mCustomer.setPreferredServiceProvider(CustomerEditFormHelper.getItemValue(this.mPreferredSalespersonItem));
        // Stored as a java.sql.Date built from the picked date's milliseconds.
        this.mCustomer.dateOfBirth = date == null ? null : new java.sql.Date(date.getTime());
        this.mCustomer.gender = gender != null ? gender.getId() : null;
        this.mCustomer.address = CustomerEditFormHelper.getItemValue(this.mAddress1Item);
        this.mCustomer.address2 = CustomerEditFormHelper.getItemValue(this.mAddress2Item);
        this.mCustomer.city = CustomerEditFormHelper.getItemValue(this.mCityItem);
        this.mCustomer.zipPostal = CustomerEditFormHelper.getItemValue(this.mZipItem);
        this.mCustomer.setCountry(CustomerEditFormHelper.getItemValue(this.mCountryItem));
        this.mCustomer.setState(CustomerEditFormHelper.getItemValue(this.mStateItem));

        if (mAddress1Item != null) {
            // The place is built from the customer fields written just above, so the address,
            // city, zip, country and state assignments must come first.
            AddressAutocompleteFormItem.Place customerPlace = mAddress1Item.getLastPlaceIfSame(AddressAutocompleteFormItem.Place.build(this.mCustomer));
            this.mCustomer.latitude = customerPlace != null ? customerPlace.latitude : null;
            this.mCustomer.longitude = customerPlace != null ? customerPlace.longitude : null;
        }

        DBGroup leadSource = CustomerEditFormHelper.getItemValue(this.mLeadSourceItem);
        DBGroup customerLeadSource = this.mCustomer.getLeadSource();
        String newLeadSourceName = leadSource == null ? null : leadSource.name;
        String currentLeadSourceName = customerLeadSource == null ? null : customerLeadSource.name;
        // Compared by name, so keeping the same-named group does not replace the customer's own
        // object; clearing the choice sets null.
        if(!Objects.equals(newLeadSourceName, currentLeadSourceName)) {
            this.mCustomer.setLeadSource(leadSource);
        }

        DBCustomerType customerType = CustomerEditFormHelper.getItemValue(this.mCustomerTypeItem);
        DBCustomerType customerCustomerType = this.mCustomer.getCustomerType();
        String newCustomerType = customerType == null ? null : customerType.name;
        String currentCustomerType = customerCustomerType == null ? null : customerCustomerType.name;
        if(!Objects.equals(newCustomerType, currentCustomerType)){
            this.mCustomer.setCustomerType(customerType);
        }

        this.mCustomer.updateFullName();
        // Runs before the archived flag is written: getCustomFieldsValues can change mArchived
        // from the Inactive custom field, and that value is what the model receives.
        this.mCustomer.setCustomFieldsValues(getCustomFieldsValues());
        this.mCustomer.isArchived = Boolean.TRUE.equals(this.isArchived());
        return this.mCustomer;
    }

    private Map<Integer, String> getCustomFieldsValues() {
        // Each tracked field contributes its descriptor id and current string value, null for
        // fields that never got one.
        Map<Integer, String> formDataMap = new HashMap<>();

        for (CustomFieldItem fieldItem : mCurrentCustomFields) {
            DBFormFieldSettings setting = fieldItem.formFieldSettings;
            formDataMap.put(setting.fieldSettingDescriptorId, fieldItem.getValue());
            boolean isInactiveCF = Objects.equals(setting.fieldSettingDescriptorId, DBFormFieldSettings.CustomerFormField.Inactive.getDescriptorId(DBFormFieldSettings.SUB_CONTACT_FORM));
            if (isInactiveCF) {
                // parseBoolean ignores case, so "True" stored by the switch handler archives, and
                // any other text, including null, unarchives.
                setArchived(Boolean.parseBoolean(fieldItem.getValue()));
            }
        }
        return formDataMap;
    }

    public void invalidateView() {
        if (this.getView() == null) {
            return;
        }

        // These bits define each standard field's flag, the same values setValidators and
        // isRequiredField use.
        this.showFieldForFlag(this.mFirstNameItem, 1);
        this.showFieldForFlag(this.mLastNameItem, 2);
        this.showFieldForFlag(this.mCustomerCodeItem, 262144);
        this.showFieldForFlag(this.mCellPhoneItem, 4);
        this.showFieldForFlag(this.mWorkPhoneItem, 8);
        this.showFieldForFlag(this.mEmailItem, 16);
        this.showFieldForFlag(this.mLeadSourceItem, 128);
        this.showFieldForFlag(this.mContactPreferenceItem, 256);
        this.showFieldForFlag(this.mPreferredSalespersonItem, 512);
        this.showFieldForFlag(this.mBirthdayItem, 1024);
        this.showFieldForFlag(this.mGenderItem, 2048);
        this.showFieldForFlag(this.mAddress1Item, 4096);
        this.showFieldForFlag(this.mAddress2Item, 8192);
        this.showFieldForFlag(this.mCityItem, 16384);
        this.showFieldForFlag(this.mZipItem, 32768);
        this.showFieldForFlag(this.mCountryItem, 65536);
        this.showFieldForFlag(this.mStateItem, 131072);
    }

    private void initCustomFieldValue(DBFormFieldSettings setting, TitleValueFormItem tempItem, String currentFieldValue) {
        switch (setting.inputType) {
            case 1:
            case 112:
                TextInputFormItem inputFormItem = (TextInputFormItem) tempItem;
                inputFormItem.setValue(currentFieldValue, false, true, false);
                break;
            case 2:
                // Only the text "true" in any letter case turns the switch on; null or anything
                // else leaves it off.
                boolean isCurrentFieldValue = currentFieldValue != null && Boolean.parseBoolean(currentFieldValue);
                SwitchFormItem switchFormItem = (SwitchFormItem) tempItem;
                switchFormItem.setValue(isCurrentFieldValue, false, true, false);
                break;
            case 3:
                Map<Integer, String> listValues = setting.getListValues();
                // Each option label is replaced by its HTML-decoded text; putting existing keys
                // while iterating does not change the map's structure, so the loop is allowed.
                for (Map.Entry<Integer, String> entry: listValues.entrySet()) {
                    listValues.put(entry.getKey(), String.valueOf(Html.fromHtml(entry.getValue())));
                }
                // The stored value is an option id while the item works with labels, so the id is
                // turned into its label.
                String currentOptionLabel = setting.getOptionValueLabel(currentFieldValue);
                OptionFormItem formItem = (OptionFormItem) tempItem;
                // The value is cleared, the options replaced with the decoded labels, and then the
                // label for the stored id selected.
                formItem.setValue(null, false, true, false);
                formItem.setOptionsModels(new ArrayList<>(listValues.values()));
                formItem.setValue(currentOptionLabel, false, true, false);
                break;
            case 4:
                DateFormItem dateFormItem = (DateFormItem) tempItem;
                Date date = SyncableEntity.parseDate(currentFieldValue);
                // Dates are moved to the start of their day; an unparsable value leaves the item
                // empty.
                date = date != null ? DateUtil.beginningOfDay(date) : date;
                dateFormItem.setValue(date, false, true, false);
                break;
            case 6:
                NumberInputFormItem numberFormItem = (NumberInputFormItem) tempItem;
                // Empty text shows as 0.0; other text goes through convertToDouble.
                double currentValue = TextUtils.isEmpty(currentFieldValue) ? 0.0 : convertToDouble(currentFieldValue);
                numberFormItem.setValue(currentValue, false, true, false);
                break;
            case 7:
            case 8:
                TextViewFormItem textViewFormItem = (TextViewFormItem) tempItem;
                // Read-only types show the option label for the stored value.
                textViewFormItem.setValue(setting.getOptionValueLabel(currentFieldValue), false, true, false);
                break;
            case 9:
                // The phone validator requires a value only when the field is both mandatory and
                // shown.
                boolean isValidatorNonNull = setting.isMandatory && setting.show;
                PhoneInputFormItem phoneFormItem = (PhoneInputFormItem) tempItem;
                phoneFormItem.setValue(currentFieldValue, false, true, false);
                CustomerEditFormHelper.setItemValidator(phoneFormItem, new PhoneNumberValidator(isValidatorNonNull));
                break;
        }
    }

    public Double convertToDouble(String currentFieldValue) {
        // Keeps only digits and dots. Example: "$1,234.50" becomes "1234.50" and returns 1234.5;
        // "-5" loses its sign and returns 5.0; "abc" becomes an empty string and "1.2.3" keeps two
        // dots, both fail to parse and return 0.0.
        String cleanedFieldValue = currentFieldValue.replaceAll("[^0-9.]", "");
        try {
            return Double.parseDouble(cleanedFieldValue);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);

        Form form = this.getForm();
        if (form != null) {
            // Any reported change marks the form dirty; modelToForm clears this again after
            // loading.
            form.setDirty(true);
        }
        if (item == this.mCountryItem) {
            // A new country replaces the state options and clears the chosen state.
            this.refillStates();
        }

        if (item.getTag() instanceof CustomFieldItem) {
            CustomFieldItem fieldItem = (CustomFieldItem) item.getTag();
            DBFormFieldSettings setting = fieldItem.formFieldSettings;

            Map<Integer, String> listValues = setting.getListValues();
            switch (setting.inputType) {
                case 1:
                case 112:
                case 9:
                case 8:
                case 7:
                    String valueString = value instanceof String ? (String) value : null;

                    // An empty edit on a field that holds no value yet returns at once, so it
                    // stores nothing and skips the visibility, code and section updates below.
                    if (TextUtils.isEmpty(valueString) && TextUtils.isEmpty(fieldItem.getValue())) {
                        // Don't force item update
                        return;
                    }

                    // A non-string value is stored as empty text.
                    fieldItem.setValue(valueString != null ? valueString : "");
                    break;
                case 2:
                    // Stored as "True" or "False"; validateCustomFields treats "False" as missing,
                    // so a mandatory switch must be on.
                    fieldItem.setValue(((boolean) value) ? "True" : "False");
                    break;
                case 3:
                    if (value == null) {
                        // Choosing the empty entry stores "-1", which validateCustomFields rejects
                        // for a mandatory option field.
                        String notInList = String.valueOf(-1);
                        fieldItem.setValue(notInList);
                        return;
                    }

                    // The selected label is matched against the HTML-decoded labels and the
                    // matching key stored; with no match the previous value stays.
                    for (Integer listId : listValues.keySet()) {
                        String optionValue = String.valueOf(Html.fromHtml(listValues.get(listId)));
                        if (optionValue.equals(value)) {
                            fieldItem.setValue(listId.toString());
                            break;
                        }
                    }
                    break;
                case 4:
                    // Stored in the sync date format.
                    fieldItem.setValue(SyncableEntity.getSendDateFormatter().format(value));
                    break;
                case 6:
                    fieldItem.setValue(String.valueOf(value));
                    break;
                default:
                    break;
            }

            // Re-evaluates conditional visibility after every custom field change.
            invalidateCustomFields();
        }

        if (item == this.mCustomerCodeItem) {
            String customerCode = (String) value;
            // Each change of the code starts a duplicate check, which can run a remote search
            // while the user types.
            validateCustomerCodeForDuplicates(customerCode, null);
        }

        if (item == mCustomerTypeItem) {
            DBCustomerType customerType = (DBCustomerType) mCustomerTypeItem.getValue();

            if (customerType != null) {
                DBCustomer customer = getCustomer();
                DBCompany company = DBCompany.currentCompany();
                if (customer != null && company != null && company.payLaterEnabled) {
                    // With pay later enabled for the company, the chosen type's default pay-later
                    // state is copied onto the customer right away, not in formToModel.
                    customer.isPayLaterEnabled = customerType.defaultPayLaterState;
                }
            }
        }

        this.invalidateVisibilitySections();
    }

    private void validateCustomerCodeForDuplicates(final String customerCode, final Callback validationCallback) {
        // Comparing with the customer's stored code lets an untouched code pass without a query; a
        // customer must be set.
        if (TextUtils.isEmpty(customerCode) || Objects.equals(getCustomer().customerCode, customerCode)) {
            // Empty or unchanged, so no need to check
            if (validationCallback != null) {
                validationCallback.onSuccess(null);
            }
            return;
        }

        // A repeat of the last checked code reuses its cached result, and a known duplicate shows
        // the error again and fails.
        boolean customerCodeWasValidated = Objects.equals(mLastValidatedCustomerCode, customerCode);
        if (customerCodeWasValidated) {
            if (mCustomerCodeDuplicate != null) {
                showCustomerCodeDuplicateError();
                if (validationCallback != null) {
                    validationCallback.onError(null);
                }
            } else if (validationCallback != null) {
                validationCallback.onSuccess(null);
            }
            return;
        }

        if (mCustomerSearchSyncManager != null) {
            // Aborting before the new search keeps a late result for an older code from changing
            // the cached state.
            mCustomerSearchSyncManager.abort();
            mCustomerSearchSyncManager = null;
        }

        final DBCustomer customer = getCustomer();
        // Looks for a non-deleted local customer with the same code other than this one, told
        // apart by mobileId.
        DBCustomer duplicate = new Select()
                .from(DBCustomer.class)
                .where("isDeleted = 0")
                .and(String.format("%s != ?", "mobileId"), customer.mobileId)
                .and("customerCode = ?", customerCode)
                .executeSingle();

        // Assigned before the null check, so a local miss clears any earlier duplicate and the
        // last validated code before the remote search starts. mLastValidatedCustomerCode is only
        // set on a local hit or a remote success.
        mCustomerCodeDuplicate = duplicate;
        mLastValidatedCustomerCode = null;
        if (duplicate != null) {
            mLastValidatedCustomerCode = customerCode;
            showCustomerCodeDuplicateError();
            if (validationCallback != null) {
                validationCallback.onError(null);
            }
            return;
        }

        // The customer code doesn't match any local customer's code, so run a remote search
        Callback customerSearchRequestCallback = new Callback() {
            @Override
            public void onSuccess(Object result) {
                mCustomerSearchSyncManager = null;
                // The code is cached only after the remote search succeeds.
                mLastValidatedCustomerCode = customerCode;
                showFieldProgress(262144, false);

                List<DBCustomer> foundCustomers = (List<DBCustomer>) result;
                if (foundCustomers != null) {
                    mCustomerCodeDuplicate = ListHelper.firstOrDefault(foundCustomers, new ListHelper.ItemDelegate<DBCustomer, Boolean>() {
                        @Override
                        public Boolean getItem(DBCustomer item) {
                            // Excludes this customer by mobileId and requires an exact code match
                            // among the results.
                            return !item.mobileId.equals(customer.mobileId) && Objects.equals(item.customerCode, customerCode);
                        }
                    });
                    if (mCustomerCodeDuplicate != null) {
                        showCustomerCodeDuplicateError();
                        if (validationCallback != null) {
                            validationCallback.onError(null);
                        }
                        return;
                    }
                }
                // The customer code is unique
                if (validationCallback != null) {
                    validationCallback.onSuccess(null);
                }
            }

            // A failed remote search is shown as a toast but reported as success, so validation
            // passes when the search cannot complete; the code is not cached and is searched again
            // next time.
            @Override
            public void onError(Exception exception) {
                String customerCodeFieldTitle = mCustomerCodeItem == null ? "customer code" : mCustomerCodeItem.getTitle();
                String errorMessage = String.format("Error during validation %s.\n%s", customerCodeFieldTitle, exception == null ? "" : exception.getMessage());
                ICAlertDialog.toastError(errorMessage);
                mCustomerCodeDuplicate = null;
                mCustomerSearchSyncManager = null;
                showFieldProgress(262144, false);
                if (validationCallback != null) {
                    validationCallback.onSuccess(null);
                }
            }

            @Override
            public void onProgress(Object progress) {
                // Each progress callback asks for the spinner; showFieldProgress ignores repeats.
                showFieldProgress(262144, true);
            }
        };

        Map<String, Object> searchParams = CustomerSearchExactTask.prepareParams(customerCode, null, null, null);
        // The callback runs later, so validate's callback is answered asynchronously on this path.
        mCustomerSearchSyncManager = CustomerSearchSyncManager.performExactCustomerSearch(searchParams, customerSearchRequestCallback);
    }

    private void showCustomerCodeDuplicateError() {
        // Skips when there is no duplicate, no code field, or an error dialog already open.
        if (mCustomerCodeDuplicate == null || mCustomerCodeItem == null || mDuplicateErrorDialog != null) {
            return;
        }

        String duplicateCustomerCode = mCustomerCodeDuplicate.customerCode;
        String duplicateCustomerName = mCustomerCodeDuplicate.fullName;
        // The phone is formatted only when present; otherwise null goes into the message.
        String duplicateCustomerPhone = mCustomerCodeDuplicate.cellPhone == null ? null : LocalizationManager.formatPhoneNumber(mCustomerCodeDuplicate.cellPhone);
        String errorMessage = LocalizationManager.getString(R.string.error_customer_code_duplicate,
                mCustomerCodeItem.getTitle(),
                duplicateCustomerName,
                duplicateCustomerCode,
                duplicateCustomerPhone);

        mDuplicateErrorDialog = ICAlertDialog.error(errorMessage);
        mDuplicateErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mDuplicateErrorDialog = null;
            }
        });

        mCustomerCodeItem.showFailedValidationState();
        // Asks the parent to bring the code field into view.
        mCustomerCodeItem.getParent().requestChildFocus(mCustomerCodeItem, mCustomerCodeItem);
    }

    @Override
    protected void willMoveToParent(NavigationFragment parent) {
        super.willMoveToParent(parent);
        if (parent == null) {
            // Hides the keyboard when the fragment is being removed from its parent.
            hideKeyboard();
        }
    }

    private void refillStates() {
        if (this.mStateItem == null) {
            return;
        }
        DBCountry country = CustomerEditFormHelper.getItemValue(this.mCountryItem);
        // Clearing the value first means refilling always drops the selected state; callers set it
        // again afterwards.
        this.mStateItem.setValue(null);
        this.mStateItem.setOptionsModels(DBStateProvince.getStatesWithCountry(country));
        // A country with no states hides the field; otherwise the normal flag rules decide.
        if (this.mStateItem.getOptionModels().size() == 0) {
            this.mStateItem.setHidden(true);
        } else {
            this.showFieldForFlag(this.mStateItem, 131072);
        }

        boolean isStateMandatory = this.isRequiredField(131072);
        if (isStateMandatory) {
            // While the state is required, a non-empty validator is added on each refill.
            this.mStateItem.addValidator(new NonEmptyObjectValidator());
        }
    }

    @Override
    public void onPlaceReceived(AddressAutocompleteFormItem.Place place) {
        if (place == null) {
            return;
        }
        // The state must be set after refillStates, which clears it and loads the new country's
        // states.
        CustomerEditFormHelper.setItemValue(mAddress1Item, place.address);
        CustomerEditFormHelper.setItemValue(mCityItem, place.city);
        CustomerEditFormHelper.setItemValue(mZipItem, place.zip);
        CustomerEditFormHelper.setItemValue(mCountryItem, place.country);
        refillStates();
        CustomerEditFormHelper.setItemValue(mStateItem, place.state);
    }

    public void validate(Callback<Void> validationCallback) {
        // Synchronous checks come first; the duplicate-code check runs only if they pass and
        // reports through the same callback.
        if (!validateItemValues()) {
            //First fail item will notify the user, so just quit the method
            validationCallback.onError(null);
            return;
        }

        String duplicateCustomerCode = mCustomerCodeItem == null ? null : mCustomerCodeItem.getValue();
        validateCustomerCodeForDuplicates(duplicateCustomerCode, validationCallback);
    }

    @Override
    public boolean validateItemValues() {
        // The cell phone validator is rebuilt on each run so it follows the current required
        // flags.
        boolean isCellPhoneMandatory = this.isRequiredField(4);
        DBCountry country = CustomerEditFormHelper.getItemValue(this.mCountryItem);
        CustomerEditFormHelper.setItemValidator(this.mCellPhoneItem, new PhoneNumberValidator(isCellPhoneMandatory));

        // && stops at the first failure, so custom fields are checked only after the standard
        // items pass, and the contact rule last.
        return super.validateItemValues() && validateCustomFields() && validateRequiredFields();
    }

    private boolean validateRequiredFields() {
        // At least one visible contact field among email, work phone and cell phone must be
        // filled, unless one of them is itself required.
        List<TextInputFormItem> volatileItems = new ArrayList<>();
        volatileItems.add(mEmailItem);
        volatileItems.add(mWorkPhoneItem);
        volatileItems.add(mCellPhoneItem);

        volatileItems = ListHelper.filter(volatileItems, new ListHelper.ItemDelegate<TextInputFormItem, Boolean>() {
            @Override
            public Boolean getItem(TextInputFormItem item) {
                return item != null && !item.isHidden();
            }
        });

        TextInputFormItem firstItem = null;
        for(TextInputFormItem item: volatileItems) {
            // Relies on the integer flag tag set by showFieldForFlag through invalidateView; an
            // enum tag here would fail the cast.
            int flagValue = (int)item.getTag();
            // A required contact field is left to its own validator, and any filled one satisfies
            // the rule; both end the loop as passing.
            if (isRequiredField(flagValue)) {
                firstItem = null;
                break;
            }
            String value = item.getValue();
            if (!TextUtils.isEmpty(value)) {
                firstItem = null;
                break;
            }
            // If the loop finishes, this holds the last visible field, which is marked and
            // focused. Example: email and cell phone visible, both empty and optional, gives the
            // cell phone item and a message joining both titles with " or ".
            firstItem = item;
        }
        if (firstItem != null) {
            firstItem.showFailedValidationState();
            firstItem.getParent().requestChildFocus(firstItem, firstItem);
            String joinedFields = ListHelper.join(volatileItems, " or ", new ListHelper.ItemDelegate<TextInputFormItem, Object>() {
                @Override
                public Object getItem(TextInputFormItem item) {
                    return item.getTitle();
                }
            });
            String errorMessage = LocalizationManager.getString(R.string.customer_contact_info_required, joinedFields);
            ICAlertDialog.toastError(errorMessage);
            return false;
        }
        return true;
    }

    private boolean validateCustomFields() {
        if (mCurrentCustomFields.isEmpty()) {
            return true;
        }

        for (CustomFieldItem customFieldItem: mCurrentCustomFields) {
            DBFormFieldSettings settings = customFieldItem.formFieldSettings;
            boolean visible = settings.isVisible();
            // Only visible mandatory fields are checked.
            if (!settings.isMandatory || !visible) {
                continue;
            }

            String value = customFieldItem.getValue();
            // Null, empty, or "false" in any letter case counts as missing.
            boolean isInvalid = value == null || value.isEmpty() || Boolean.FALSE.toString().equalsIgnoreCase(value);
            if (settings.inputType == 3) {
                Map<Integer, String> listValues = settings.getListValues();
                if (listValues == null || listValues.isEmpty()) {
                    continue;
                }
                if (!isInvalid) {
                    // An option value of "-1", or an id with no label, counts as missing.
                    isInvalid = value.equals(String.valueOf(-1)) ||
                               settings.getOptionValueLabel(value) == null;
                }
            }
            if (!isInvalid) {
                continue;
            }

            // Without the layout the check fails without marking any item.
            if (mContentLayout == null || mScrollView == null) {
                return false;
            }

            // Found by tag equality, which CustomFieldItem defines by descriptor id.
            FormItem item = mContentLayout.findViewWithTag(customFieldItem);
            if (item == null) {
                continue;
            }

            int[] location = new int[2];
            item.getLocationOnScreen(location);
            // Scrolls to the item's on-screen y position, marks it, and stops at the first invalid
            // field.
            this.mScrollView.scrollTo(0, location[1]);
            item.showFailedValidationState();
            return false;
        }

        return true;
    }

    /**
     * Validation setup for one standard item: its flag bit and optional length bounds, read only
     * by setValidators.
     */
    private class CustomerFormItemInfo {
        private TitleValueFormItem mFormItem;
        private int mMask;
        private Integer mMaxLength;
        private Integer mMinLength;

        TitleValueFormItem getFormItem() {
            return this.mFormItem;
        }

        int getMask() {
            return this.mMask;
        }

        public Integer getMinLength() {
            return mMinLength;
        }

        public Integer getMaxLength() {
            return mMaxLength;
        }

        public CustomerFormItemInfo(TitleValueFormItem mFormItem, int mMask) {
            this.mFormItem = mFormItem;
            this.mMask = mMask;
        }

        public CustomerFormItemInfo(TitleValueFormItem mFormItem, int mMask, Integer maxLength) {
            this(mFormItem, mMask);
            this.mMaxLength = maxLength;
        }

        public CustomerFormItemInfo(TitleValueFormItem mFormItem, int mMask, Integer minLength, Integer maxLength) {
            this(mFormItem, mMask, maxLength);
            this.mMinLength = minLength;
        }
    }

    /**
     * Pairs an item with the display order used to sort items within and across sections.
     */
    private static class FormFieldItem {
        private TitleValueFormItem mFormItem;
        private Integer mDisplayOrder;

        private FormFieldItem(TitleValueFormItem formItem, Integer displayOrder) {
            this.mFormItem = formItem;
            this.mDisplayOrder = displayOrder;
        }

        public TitleValueFormItem getFormItem() {
            return mFormItem;
        }

        public void setFormItem(TitleValueFormItem formItem) {
            this.mFormItem = formItem;
        }

        public Integer getDisplayOrder() {
            // A missing order becomes Integer.MAX_VALUE so such items sort after ordered ones.
            return mDisplayOrder == null ? Integer.MAX_VALUE : mDisplayOrder;
        }

        public void setDisplayOrder(Integer displayOrder) {
            this.mDisplayOrder = displayOrder;
        }
    }

    /**
     * Custom field state: its settings and the string value saved to the customer. It is also the
     * form item's tag, which is how change events and validation find it.
     */
    private static class CustomFieldItem {
        public final DBFormFieldSettings formFieldSettings;

        private String mValue;
        public Integer getInputType() {
            return this.formFieldSettings.inputType;
        }

        private CustomFieldItem(DBFormFieldSettings formFieldSettings) {
            this.formFieldSettings = formFieldSettings;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            this.mValue = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CustomFieldItem that = (CustomFieldItem) o;
            // Two wrappers are equal when they share a descriptor id, which findViewWithTag in
            // validateCustomFields relies on.
            return Objects.equals(formFieldSettings.fieldSettingDescriptorId, that.formFieldSettings.fieldSettingDescriptorId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(formFieldSettings.fieldSettingDescriptorId);
        }
    }

    /**
     * One contact preference option read from the JSON asset; the option list shows its name
     * through toString.
     */
    private static class ContactPreference {
        public String name = "";
        public int id;

        public ContactPreference(JSONObject jsonObject) {
            if (jsonObject != null) {
                // Missing keys fall back to 0 and an empty string.
                this.id = jsonObject.optInt("id");
                this.name = jsonObject.optString("name");
            }
        }

        @SuppressWarnings("NullableProblems")
        @Override
        public String toString() {
            return this.name;
        }
    }
}
