/*
 * Lets the user choose an order type for the current order and fill in the shipping details that
 * type needs (customer, contact, address, business name, date or time, delivery fee), then writes
 * them back into the order. setOrder and setOrderType call modelToForm, which copies the order's
 * Shipping.Info into the form items through the update*Block methods and then shows or hides
 * blocks in invalidateVisibility according to the selected type. User edits arrive in
 * onFormItemValueChanged, which drops stale ETA and delivery-date data and starts a fee request
 * once a date or time is chosen. Three background tasks (ETA, delivery dates, fee) are held in
 * fields that act as busy flags and block validation while set. formToModel is the only method
 * here that writes shipping info and the order type or shipping option into the order, and it
 * applies the fetched fee when the fee or the shipping option changed.
 */
package com.velmeren.UI.Modules.Register.Subpages.OrderType;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerAddress;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.ProgressCallback;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.DistanceMatrixTask;
import com.velmeren.Syncronization.Specific.Shipping.GetAvailableDeliveryDatesTask;
import com.velmeren.Syncronization.Specific.Shipping.GetDeliveryFeeTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem;
import com.velmeren.UI.Shared.Forms.Specific.CustomerPickerItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.UI.Shared.Forms.Validation.ZipCodeValidator;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class OrderTypeFragment extends FormFragment implements AddressAutocompleteFormItem.EventListener, AddressAutocompleteFormItem.EditableStateChangeListener {

    /**
     * Countries the company ships to, each mapped to its states or provinces; filled in
     * updateAddressBlock and read by refillStates to list the states of the selected country.
     */
    Map<DBCountry, List<DBStateProvince>> mStatesAndCountryMap;
    private OrderTypeAdapter mOrderTypeAdapter;
    private DBCustomer mCustomer;
    private DBOrder mOrder;
    private DBOrderType mOrderType;
    private RecyclerView mOrderTypeRecyclerView;
    private CustomerPickerItem mCustomerPickerItem;
    private Button mClearCustomerButton;
    private Button mGetEtaButton;
    private View mEtaContainer;
    private TextView mEtaInfoTextView;
    private View mEtaRequestProgressBar;
    private View mEtaIcon;
    /**
     * Formats miles with one decimal place, e.g. 3.456 miles is shown as "3.5".
     */
    private final DecimalFormat mDistanceFormat = new DecimalFormat("0.0");

    private OptionFormItem mDeliveryTypeOptionItem;
    private TextInputFormItem mBusinessNameItem;
    private TextInputFormItem mFirstNameItem;
    private TextInputFormItem mLastNameItem;
    private TextInputFormItem mCellPhoneItem;
    private TextInputFormItem mEmailItem;
    private OptionFormItem mAdditionalAddressesFormItem;
    private AddressAutocompleteFormItem mAddress1Item;
    private TextInputFormItem mAddress2Item;
    private TextInputFormItem mCityItem;
    private TextInputFormItem mZipItem;
    private OptionFormItem mCountryItem;
    private OptionFormItem mStateItem;
    private OptionFormItem mDateFormItem;
    private OptionFormItem mTimeFormItem;
    private TextViewFormItem mFeeFormItem;
    /**
     * Each of the three task fields is non-null only while its request runs; validateItemValues,
     * the date and time pickers and the ETA button all check them to refuse work while a request
     * is pending.
     */
    private DistanceMatrixTask mEtaRequest;
    private GetAvailableDeliveryDatesTask mDeliveryDatesTask;
    private GetDeliveryFeeTask mDeliveryFeeTask;
    /**
     * Fee returned by the last GetDeliveryFeeTask; null when no fee has been fetched or it was
     * reset, and it is passed as is to order.applyDeliveryFee.
     */
    private DBOrder.DeliveryFeeInfo mDeliveryFee;
    /**
     * Set when a fee is requested or reset and cleared in modelToForm; applyDeliveryFee and the
     * SKU check in validateItemValues only act when it is true.
     */
    private boolean mDeliveryFeeChanged = false;
    /**
     * The ETA values are null when no estimate matches the current address; the ETA button is
     * enabled only while both are null.
     */
    private Integer mEstimatedTimeSeconds;
    private Integer mEstimatedDistanceMeters;
    /**
     * Lets only the first full modelToForm load the delivery dates on its own and preselect the
     * first one.
     */
    private boolean isFirstOpen = true;

    private final TextWatcher mAddressFormItemTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            resetShippingInfoEstimations();
        }
    };

    /**
     * Keeps only a customer that passes DBCustomer.isValidCustomer and stores null otherwise; a
     * null customer makes the contact fields visible for manual entry. The form is not refreshed
     * here.
     */
    public void setCustomer(DBCustomer customer) {
        if (DBCustomer.isValidCustomer(customer)) {
            mCustomer = customer;
        } else {
            mCustomer = null;
        }
    }

    public DBCustomer getCustomer() {
        return mCustomer;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Clears the cached order type so getOrderType derives it again from the new order. The
     * customer is taken from the shipping info first; the order's own customer is used only when
     * no first name was typed into the shipping info, so manually entered contact data is not
     * overwritten. setOrderType(null) already runs modelToForm, so the form is filled twice. A
     * null order leaves the current customer as it is.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        if (order != null) {
            setOrderType(null);

            Shipping.Info shippingInfo = order.getShippingInfo();
            DBCustomer customer = null;
            if (shippingInfo.customer != null) {
                customer = shippingInfo.customer;
            } else if (TextUtils.isEmpty(shippingInfo.firstName)){
                customer = order.getCustomer();
            }

            setCustomer(customer);
        }

        modelToForm();
    }

    /**
     * Restaurants offer every available order type; other businesses get one order type per
     * shipping type enabled for the company.
     */
    public List<DBOrderType> getOrderTypes() {
        if (DBCompany.getCurrentBusinessType().isRestaurant()) {
            return DBOrderType.getAvailableOrderTypes();
        } else {
            return DBOrderType.fromShippingTypes(Shipping.Type.getForCompany());
        }
    }

    public Shipping.Type getShippingOption() {
        return Shipping.Type.fromOrderType(getOrderType());
    }

    public void setOrderType(DBOrderType orderType) {
        mOrderType = orderType;
        modelToForm();
    }

    /**
     * Derives the type lazily and caches it in mOrderType: the default type with no order, the
     * order's own type for restaurants, otherwise the type matching the order's shipping option.
     * The cache lasts until setOrder, setOrderType or setSelectedOrderType replaces it.
     */
    public DBOrderType getOrderType() {
        if (mOrderType != null) {
            return mOrderType;
        }

        DBOrder order = getOrder();
        if (order == null) {
            mOrderType = DBOrderType.getDefaultOrderType();
        } else {
            Shipping.Type shippingType = order.getShippingOption();
            if (DBCompany.getCurrentBusinessType().isRestaurant()) {
                mOrderType = order.getOrderType();
            } else {
                mOrderType = DBOrderType.fromShippingType(shippingType);
            }
        }

        return mOrderType;
    }

    /**
     * Changes the selection and repaints the list without running modelToForm; mOrderTypeAdapter
     * must already exist, and it is created in modelToForm.
     */
    public void setSelectedOrderType(DBOrderType orderType) {
        mOrderType = orderType;
        mOrderTypeAdapter.onRefresh();
    }

    /**
     * The whole form is hidden when there is no order, the order does not support shipping info,
     * or the selected type is not preparable; every other should*BeHidden check builds on this
     * one.
     */
    private boolean shouldFormBeHidden() {
        DBOrder order = getOrder();
        if (order == null || !getOrder().isShippingInfoSupported()) {
            return true;
        }

        DBOrderType orderType = getOrderType();
        return orderType == null || Shipping.Type.fromOrderType(orderType).isPreparable() == false;
    }

    /**
     * Contact fields are also hidden once a customer is picked, because getShippingInfo then takes
     * name, phone and email from that customer.
     */
    private boolean shouldCustomerInfoBlockBeHidden() {
        return shouldFormBeHidden() || getCustomer() != null;
    }

    /**
     * The address block needs a visible form and a type that is shippable.
     */
    private boolean shouldAddressBlockBeHidden() {
        DBOrderType orderType = getOrderType();
        return orderType == null || shouldFormBeHidden() || !Shipping.Type.fromOrderType(orderType).isShippable();
    }

    private boolean shouldDateFieldBeHidden() {
        return shouldFormBeHidden();
    }

    /**
     * The business block appears only for non-restaurant businesses on a shippable type other than
     * Deliver, for example the Ship type.
     */
    private boolean shouldBusinessBlockBeHidden() {
        return isRestaurantBusinessType() || shouldAddressBlockBeHidden() || getOrderType() == null || Shipping.Type.fromOrderType(getOrderType()) == Shipping.Type.Deliver;
    }

    private boolean shouldTimeFieldBeHidden() {
        return shouldDateFieldBeHidden() || !isTimeSelectionSupported();
    }

    /**
     * Only restaurants choose a time slot; other businesses choose a date, and getShippingInfo
     * uses the first slot of that date.
     */
    private boolean isTimeSelectionSupported() {
        return isRestaurantBusinessType();
    }

    private boolean isRestaurantBusinessType() {
        return DBCompany.getCurrentBusinessType().isRestaurant();
    }

    /**
     * Passed to order.setShippingOption in formToModel for non-restaurant businesses.
     */
    private boolean mShouldUpdateItems = true;

    public void setShouldUpdateItems(boolean value) {
        mShouldUpdateItems = value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound here; the ETA button sits inside the address autocomplete item, so it is
        // looked up on mAddress1Item instead of the root view.
        View view = inflater.inflate(R.layout.fragment_order_type, container, false);
        Form form = (Form) view.findViewById(R.id.form);
        setForm(form);

        mCustomerPickerItem = (CustomerPickerItem)view.findViewById(R.id.customer_picker_item);
        mClearCustomerButton = (Button) view.findViewById(R.id.clear_customer_button);
        mOrderTypeRecyclerView = (RecyclerView) view.findViewById(R.id.orderTypeRecyclerView);
        mDeliveryTypeOptionItem = (OptionFormItem) view.findViewById(R.id.delivery_type_item);
        mBusinessNameItem = (TextInputFormItem) view.findViewById(R.id.business_name);
        mFirstNameItem = (TextInputFormItem) view.findViewById(R.id.first_name);
        mLastNameItem = (TextInputFormItem) view.findViewById(R.id.last_name);
        mCellPhoneItem = (TextInputFormItem) view.findViewById(R.id.cell_phone);
        mEmailItem = (TextInputFormItem) view.findViewById(R.id.email);
        mAdditionalAddressesFormItem = (OptionFormItem)view.findViewById(R.id.additional_addresses);
        mAddress1Item = (AddressAutocompleteFormItem) view.findViewById(R.id.address1_item);
        mAddress2Item = (TextInputFormItem) view.findViewById(R.id.address2_item);
        mCityItem = (TextInputFormItem) view.findViewById(R.id.city_item);
        mZipItem = (TextInputFormItem) view.findViewById(R.id.zip_item);
        mCountryItem = (OptionFormItem) view.findViewById(R.id.country_item);
        mStateItem = (OptionFormItem) view.findViewById(R.id.state_item);
        mDateFormItem = (OptionFormItem) view.findViewById(R.id.shipping_date_item);
        mTimeFormItem = (OptionFormItem) view.findViewById(R.id.shipping_time_item);
        mFeeFormItem = (TextViewFormItem) view.findViewById(R.id.shipping_fee);
        mGetEtaButton = (Button)mAddress1Item.findViewById(R.id.get_eta_button);
        mEtaContainer = view.findViewById(R.id.eta_container);
        mEtaRequestProgressBar = view.findViewById(R.id.eta_progress_bar);
        mEtaInfoTextView = (TextView)view.findViewById(R.id.eta_info_text_view);
        mEtaIcon = view.findViewById(R.id.eta_message_icon);
        mGetEtaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = getDestinationAddress();
                if (TextUtils.isEmpty(address)) {
                    return;
                }
                requestEta(address);
                invalidateView();
            }
        });

        // setupForm must run first so validators and listeners exist. getView() is still null
        // inside onCreateView, so modelToForm returns at once here and the real fill happens in
        // onActivityCreated.
        setupForm();
        modelToForm();
        invalidateView();

        return view;
    }

    /**
     * Stops a running ETA request; clearing the field lets the next invalidateView enable the ETA
     * button again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mEtaRequest != null) {
            mEtaRequest.stop();
            mEtaRequest = null;
        }
    }

    void invalidateView() {
        if (mGetEtaButton != null) {
            boolean isEnabled = mEstimatedDistanceMeters == null && mEstimatedTimeSeconds == null;
            isEnabled &= mEtaRequest == null;
            isEnabled &= !TextUtils.isEmpty(mAddress1Item.getEditText().getText());
            mGetEtaButton.setEnabled(isEnabled);
        }

        if (mEtaInfoTextView != null) {
            final StringBuilder infoBuilder = new StringBuilder();
            // Example: 125 seconds becomes 125000 ms for formatDuration and 1609 meters becomes
            // about 1.0 miles, joined as the duration text, " | ", then the distance text.
            if (mEstimatedTimeSeconds != null) {
                int durationMilliseconds = mEstimatedTimeSeconds * 1000;
                infoBuilder.append(LocalizationManager.getString(R.string.shipping_duration_format, LocalizationManager.formatDuration(durationMilliseconds)));
            }

            if (mEstimatedDistanceMeters != null) {
                if (infoBuilder.length() != 0) {
                    infoBuilder.append(" | ");
                }
                double distanceMiles = LocalizationManager.convertMetersToMiles(mEstimatedDistanceMeters);
                String distanceMilesStr = mDistanceFormat.format(distanceMiles);
                infoBuilder.append(LocalizationManager.getString(R.string.shipping_distance_miles_format, distanceMilesStr));
            }

            mCustomerPickerItem.invalidate();

            // While a request runs, the progress text replaces any estimate text.
            String message;
            if (mEtaRequest == null) {
                message = infoBuilder.toString();
            } else {
                message = LocalizationManager.getString(R.string.eta_request_in_progress);
            }

            mEtaInfoTextView.setText(message);
            mEtaInfoTextView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            // Resets the normal color and hides the warning icon, which undoes what showEtaError
            // set.
            mEtaInfoTextView.setTextColor(getResources().getColor(com.velmeren.isskit.R.color.ic_theme_secondary_attention_color));
            mEtaIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the form once the view exists, because the modelToForm call inside onCreateView finds
     * no view yet.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getOrder() != null) {
            modelToForm();
        }
    }

    /**
     * Phone and email validators are built as a linked pair, so a customer needs only one of the
     * two; the address, date and time items get plain non-empty checks.
     */
    private void setupForm() {
        Pair<TextInputFormItem, Validator<String>> phone = new Pair<>(mCellPhoneItem, new PhoneLengthValidator(true, 10, 15));
        Pair<TextInputFormItem, Validator<String>> email = new Pair<>(mEmailItem, new EmailValidator());

        Validator<String> phoneWithEmailValidator = createChainValidator(phone, email);
        Validator<String> emailWithPhoneValidator = createChainValidator(email, phone);

        mAddress1Item.setAddressAutocompleteListener(this);
        mAddress1Item.setEditableStateChangeListener(this);

        mCustomerPickerItem.setNavigationFragment(getNavigationFragment());
        mCustomerPickerItem.invalidate();

        // Clearing passes null to onCustomerSelected, which drops the customer and shows the
        // contact fields again.
        mClearCustomerButton.setOnClickListener(v -> onCustomerSelected(null));

        mDeliveryTypeOptionItem.setOptionsModels(new ArrayList(Arrays.asList(Shipping.DeliveryType.values())));

        mFirstNameItem.addValidator(new NonEmptyStringValidator());
        mLastNameItem.addValidator(new NonEmptyStringValidator());
        mCellPhoneItem.addValidator(phoneWithEmailValidator);
        mEmailItem.addValidator(emailWithPhoneValidator);

        mAddress1Item.addValidator(new NonEmptyStringValidator());
        mCityItem.addValidator(new NonEmptyStringValidator());
        mZipItem.addValidator(new ZipCodeValidator());
        mCountryItem.addValidator(new NonEmptyObjectValidator());
        mStateItem.addValidator(new NonEmptyObjectValidator());
        mDateFormItem.addValidator(new NonEmptyObjectValidator());
        mTimeFormItem.addValidator(new NonEmptyObjectValidator());

        mAddress1Item.getEditText().addTextChangedListener(mAddressFormItemTextWatcher);
        mCityItem.getEditText().addTextChangedListener(mAddressFormItemTextWatcher);
        mZipItem.getEditText().addTextChangedListener(mAddressFormItemTextWatcher);

        // While dates are loading, every touch is swallowed with a toast. On ACTION_UP a date
        // request starts without preselection, so the picker opens once the dates arrive; all
        // other touch actions are consumed so the picker does not open early.
        mDateFormItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mDeliveryDatesTask != null) {
                    ICAlertDialog.toastError(R.string.delivery_date_still_loading);
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    requestDeliveryDates(false);
                    return v.performClick();
                }
                return true;
            }
        });

        // Same guard as the date item; on ACTION_UP the time list is rebuilt from the selected
        // date and the picker opens after a short delay.
        mTimeFormItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mDeliveryDatesTask != null) {
                    ICAlertDialog.toastError(R.string.delivery_date_still_loading);
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    bindDeliveryTimes(false);
                    return v.performClick();
                }
                return true;
            }
        });
    }

    /**
     * The returned validator ignores the value it is given and reads both items directly. Both
     * empty fails; otherwise the first item is checked if it has text, else the second. Example:
     * phone empty and email valid lets both fields pass; phone "123" with a valid email still
     * fails the phone field, because the phone's own check runs on its text.
     */
    private Validator<String> createChainValidator(Pair<TextInputFormItem, Validator<String>> first, Pair<TextInputFormItem, Validator<String>> second) {
        return value -> {
            String firstValue = first.first.getValue();
            String secondValue = second.first.getValue();
            if (TextUtils.isEmpty(firstValue) && TextUtils.isEmpty(secondValue)) {
                return false;
            }

            if (!TextUtils.isEmpty(firstValue)) {
                return first.second.validate(firstValue);
            } else {
                return second.second.validate(secondValue);
            }
        };
    }

    protected void resetToInitialState() {

    }

    /**
     * False while the update*Block methods copy model values into the form, so
     * onFormItemValueChanged ignores the events those writes cause.
     */
    private boolean mFormLoaded = true;

    /**
     * The adapter is rebuilt on every call. With no order only the type list is shown, and the
     * method returns before the fee reset and the automatic date loading.
     */
    private void modelToForm() {
        if (getView() == null) {
            return;
        }

        if (mOrderTypeRecyclerView != null) {
            mOrderTypeAdapter = new OrderTypeAdapter(getOrderTypes());
            mOrderTypeRecyclerView.setAdapter(mOrderTypeAdapter);

            DBOrder order = getOrder();
            if (order == null) {
                return;
            }

            setSelectedOrderType(getOrderType());

            Shipping.Info shippingInfo = getOrder().getShippingInfo();
            Shipping.Type shippingType = getShippingOption();

            // Blocks are filled before invalidateVisibility, because visibility reads the delivery
            // type just set and the state options filled by updateAddressBlock.
            updateBusinessBlock(shippingInfo);
            updateCustomerInfoBlock(shippingInfo, shippingType);
            updateAddressBlock(shippingInfo, shippingType);
            updateDatesBlock(shippingInfo);

            invalidateVisibility();
        }

        // The form now mirrors the order's stored fee, so no fee change is pending.
        mDeliveryFeeChanged = false;
        mDeliveryFee = null;
        invalidateView();

        // On first open, a visible date field with no stored date loads the dates and preselects
        // the first one.
        if (isFirstOpen && !shouldDateFieldBeHidden() && mDateFormItem.getValue() == null) {
            requestDeliveryDates(true);
        }

        isFirstOpen = false;
    }

    /**
     * Writes the form into the order. Without an order it only shows a toast.
     */
    public void formToModel() {
        DBOrder order = getOrder();
        if (order == null) {
            ICAlertDialog.toastError("Cannot save order type: no order");
            return;
        }

        DBOrderType orderType = getOrderType();
        Shipping.Type shippingType = Shipping.Type.fromOrderType(orderType);
        // Compared before the option is written, and passed on so that applyDeliveryFee also
        // runs when the option differs.
        boolean shippingTypeWasChanged = order.getShippingOption().id != shippingType.id;

        // Restaurants store the order type; other businesses store the shipping option and pass
        // mShouldUpdateItems on to the order.
        if (DBCompany.getCurrentBusinessType().isRestaurant()) {
            if (order.getOrderType() != orderType) {
                order.setOrderType(orderType);
            }
        } else {
            order.setShippingOption(shippingType, mShouldUpdateItems);
        }

        order.setShippingInfo(getShippingInfo());
        order.getCustomAttributes().confirmedShippingMethodId = shippingType.id;

        applyDeliveryFee(shippingTypeWasChanged);
    }

    /**
     * Builds a new Shipping.Info from the form using the current order type. Preparable types get
     * a date and time plus contact data, taken from the picked customer when there is one and from
     * the typed fields otherwise. Shippable types add the address and the ETA, and the business
     * fields are read only while their block is visible.
     */
    private Shipping.Info getShippingInfo() {
        DBOrderType orderType = getOrderType();

        Shipping.Type shippingType = Shipping.Type.fromOrderType(orderType);

        Shipping.Info shippingInfo = new Shipping.Info();

        if (shippingType.isPreparable()) {
            if (isTimeSelectionSupported()) {
                GetAvailableDeliveryDatesTask.DeliveryTime selectedTime = (GetAvailableDeliveryDatesTask.DeliveryTime)mTimeFormItem.getValue();
                if (selectedTime != null) {
                    shippingInfo.processingStartDate = selectedTime.processingStartTime;
                    shippingInfo.processingEndDate = selectedTime.processingEndTime;
                    shippingInfo.date = selectedTime.pickupTime;
                }
            } else {
                GetAvailableDeliveryDatesTask.DeliveryDate selectedDay = (GetAvailableDeliveryDatesTask.DeliveryDate)mDateFormItem.getValue();
                // Non-restaurant businesses pick only a date, so its first time slot gives the
                // processing window and the pickup time; a date with no slots leaves them unset.
                if (selectedDay != null && !selectedDay.times.isEmpty()) {
                    GetAvailableDeliveryDatesTask.DeliveryTime selectedTime = selectedDay.times.get(0);
                    shippingInfo.processingStartDate = selectedTime.processingStartTime;
                    shippingInfo.processingEndDate = selectedTime.processingEndTime;
                    shippingInfo.date = selectedTime.pickupTime;
                }
            }
            DBCustomer customer = getCustomer();
            boolean hasCustomer = customer != null;
            shippingInfo.customer = customer;
            shippingInfo.firstName = hasCustomer ? customer.firstName : mFirstNameItem.getValue();
            shippingInfo.lastName = hasCustomer ? customer.lastName : mLastNameItem.getValue();
            shippingInfo.phone = hasCustomer ? customer.cellPhone : mCellPhoneItem.getValue();
            shippingInfo.email = hasCustomer ? customer.email : mEmailItem.getValue();
        }

        if (shippingType.isShippable()) {
            shippingInfo.address = mAddress1Item.getValue();
            shippingInfo.address2 = mAddress2Item.getValue();
            shippingInfo.city = mCityItem.getValue();
            shippingInfo.zip = mZipItem.getValue();
            shippingInfo.country = (DBCountry)mCountryItem.getValue();
            shippingInfo.state = (DBStateProvince)mStateItem.getValue();
            shippingInfo.estimatedTimeSeconds = mEstimatedTimeSeconds;
            shippingInfo.estimatedDistanceMeters = mEstimatedDistanceMeters;
        }

        if (!shouldBusinessBlockBeHidden()) {
            shippingInfo.deliveryType = (Shipping.DeliveryType)mDeliveryTypeOptionItem.getValue();
            shippingInfo.businessName = mBusinessNameItem.getValue();
        }

        return shippingInfo;
    }

    /**
     * Does nothing unless a fee was requested or reset, or the shipping option changed. A null
     * mDeliveryFee is passed on as is. Failures are logged and not rethrown, so formToModel still
     * finishes.
     */
    private void applyDeliveryFee(boolean shippingOptionChanged) {
        if (!mDeliveryFeeChanged && !shippingOptionChanged) {
            return;
        }

        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        try {
            order.applyDeliveryFee(mDeliveryFee);
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    /**
     * Refuses while any of the three tasks runs, then runs the item validators. A fee fetched in
     * this session with a non-zero amount must match a product by its SKU; an amount of 0 skips
     * the lookup.
     */
    @Override
    public boolean validateItemValues(boolean shouldHighlight) {
        if (mEtaRequest != null) {
            ICAlertDialog.toastMessage(R.string.eta_request_in_progress);
            return false;
        }
        if (mDeliveryDatesTask != null) {
            mDateFormItem.showFailedValidationState();
            ICAlertDialog.toastError(R.string.delivery_date_still_loading);
            return false;
        }
        if (mDeliveryFeeTask != null) {
            mFeeFormItem.showFailedValidationState();
            ICAlertDialog.toastError(R.string.delivery_fee_still_calculating);
            return false;
        }
        if (!super.validateItemValues(shouldHighlight)) {
            return false;
        }

        if (mDeliveryFeeChanged && mDeliveryFee != null && mDeliveryFee.amount != 0) {
            DBProductService productService = DBProductService.findBySku(mDeliveryFee.sku, null);
            if (productService == null) {
                ICAlertDialog.toastError(String.format(LocalizationManager.getString(R.string.delivery_fee_product_not_found_format), mDeliveryFee.sku));
                return false;
            }
        }

        return true;
    }

    /**
     * An unset delivery type, or any hidden business block, falls back to Residential, and
     * Residential always clears the business name. For example, a Deliver order shows Residential
     * with no business name.
     */
    private void updateBusinessBlock(Shipping.Info shippingInfo) {
        mFormLoaded = false;

        Shipping.DeliveryType deliveryType = shippingInfo.deliveryType;
        String businessName = shippingInfo.businessName;

        if (shouldBusinessBlockBeHidden()) {
            deliveryType = null;
        }

        if (deliveryType == null) {
            deliveryType = Shipping.DeliveryType.Residential;
        }

        // Force business name clear if residential delivery type
        if (deliveryType == Shipping.DeliveryType.Residential) {
            businessName = null;
        }

        mDeliveryTypeOptionItem.setValue(deliveryType);
        mBusinessNameItem.setValue(businessName);

        mDeliveryTypeOptionItem.invalidate();

        mFormLoaded = true;
    }

    /**
     * The picker shows the current customer. For preparable types with no stored first name, the
     * contact fields are filled from that customer while the stored date and processing window are
     * kept.
     */
    private void updateCustomerInfoBlock(Shipping.Info shippingInfo, Shipping.Type shippingType) {
        mFormLoaded = false;

        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        DBCustomer customer = getCustomer();
        mCustomerPickerItem.setValue(customer);
        mCustomerPickerItem.setFamilyOnly(false);

        if (shippingType.isPreparable() && TextUtils.isEmpty(shippingInfo.firstName)) {
            shippingInfo = new Shipping.Info(customer, shippingInfo.date, shippingInfo.processingStartDate, shippingInfo.processingEndDate);
        }
        mFirstNameItem.setValue(shippingInfo.firstName);
        mLastNameItem.setValue(shippingInfo.lastName);
        mCellPhoneItem.setValue(shippingInfo.phone);
        mEmailItem.setValue(shippingInfo.email);

        mFormLoaded = true;
    }

    /**
     * Uses the same customer fallback for an empty address on shippable types. The country is set
     * before refillStates because the state list depends on it, and the state is set afterwards
     * because refillStates clears it.
     */
    private void updateAddressBlock(Shipping.Info shippingInfo, Shipping.Type shippingType) {
        mFormLoaded = false;

        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();
        if (order == null || company == null) {
            return;
        }

        if (shippingType.isShippable() && TextUtils.isEmpty(shippingInfo.address)) {
            shippingInfo = new Shipping.Info(getCustomer(), shippingInfo.date, shippingInfo.processingStartDate, shippingInfo.processingEndDate);
        }

        if (shippingType.isShippable()) {
            updateAdditionalAddresses(shippingInfo);
        }

        mAddress1Item.setValue(shippingInfo.address);
        mAddress2Item.setValue(shippingInfo.address2);
        mCityItem.setValue(shippingInfo.city);
        mZipItem.setValue(shippingInfo.zip);

        mStatesAndCountryMap = company.getCountriesToShip();
        List<DBCountry> countryList = new ArrayList<>(mStatesAndCountryMap.keySet());
        mCountryItem.setOptionsModels(countryList);
        mCountryItem.setValue(shippingInfo.country);

        refillStates();

        mStateItem.setValue(shippingInfo.state);

        mFormLoaded = true;
    }

    /**
     * A "general" entry built from the current shipping info is put first and selected, so
     * choosing it later gives back the address the form was loaded with.
     */
    private void updateAdditionalAddresses(Shipping.Info shippingInfo) {
        DBCustomer customer = getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        List<DBCustomerAddress> additionalAddresses = customer.getAdditionalAddresses();
        DBCustomerAddress generalAddress = new DBCustomerAddress(customer, UserSession.getInstance().getCurrentCompanyId(), LocalizationManager.getString(R.string.general), shippingInfo);
        additionalAddresses.add(0, generalAddress);
        mAdditionalAddressesFormItem.setOptionsModels(additionalAddresses);
        mAdditionalAddressesFormItem.setValue(generalAddress);
    }

    /**
     * A stored date becomes a one-entry date list with its one time slot, so the pickers show the
     * saved choice without a server call. The date is cut to the start of the day, while the slot
     * keeps the exact times.
     */
    private void updateDatesBlock(Shipping.Info shippingInfo) {
        mFormLoaded = false;

        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (shippingInfo.date != null) {
            GetAvailableDeliveryDatesTask.DeliveryDate deliveryDate = new GetAvailableDeliveryDatesTask.DeliveryDate();
            GetAvailableDeliveryDatesTask.DeliveryTime deliveryTime = new GetAvailableDeliveryDatesTask.DeliveryTime();

            deliveryDate.date = DateUtil.beginningOfDay(shippingInfo.date);
            deliveryTime.processingStartTime = shippingInfo.processingStartDate;
            deliveryTime.processingEndTime = shippingInfo.processingEndDate;
            deliveryTime.pickupTime = shippingInfo.date;

            deliveryDate.times.add(deliveryTime);

            ArrayList<GetAvailableDeliveryDatesTask.DeliveryDate> dates = new ArrayList<>();
            dates.add(deliveryDate);

            mDateFormItem.setOptionsModels(dates);
            mDateFormItem.setValue(deliveryDate);

            mTimeFormItem.setOptionsModels(deliveryDate.times);
            mTimeFormItem.setValue(deliveryDate.times.get(0));
        }

        // The fee label shows the price of the order's delivery fee item, or "not calculated" when
        // the order has none.
        DBOrderItem deliveryFeeItem = order.getDeliveryFeeItem();
        if (deliveryFeeItem != null) {
            mFeeFormItem.setValue(Money.formatCurrency(deliveryFeeItem.getPrice()));
        } else {
            mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_not_calculated));
        }

        mEstimatedTimeSeconds = shippingInfo.estimatedTimeSeconds;
        mEstimatedDistanceMeters = shippingInfo.estimatedDistanceMeters;

        mFormLoaded = true;
    }

    /**
     * Titles read shipping for Ship, delivery for Deliver and pickup for any other type. The fee
     * row shows only for Deliver, and the business name only when Business is selected.
     */
    private void invalidateVisibility() {
        DBOrderType orderType = getOrderType();

        boolean formHidden = shouldFormBeHidden();
        boolean infoBlockHidden = shouldCustomerInfoBlockBeHidden();
        boolean addressBlockHidden = shouldAddressBlockBeHidden();
        boolean dateFieldHidden = shouldDateFieldBeHidden();
        boolean timeFieldHidden = shouldTimeFieldBeHidden();
        boolean businessBlockHidden = shouldBusinessBlockBeHidden();

        boolean isBusinessSelected = mDeliveryTypeOptionItem.getValue() == Shipping.DeliveryType.Business;
        boolean hideBusinessField = businessBlockHidden || !isBusinessSelected;

        Shipping.Type shippingOption = Shipping.Type.fromOrderType(orderType);
        boolean isShipping = shippingOption == Shipping.Type.Ship;
        boolean isDelivery = shippingOption == Shipping.Type.Deliver;

        String shippingMethodDate = LocalizationManager.getString(isShipping ? R.string.shipping_date : isDelivery ? R.string.delivery_date : R.string.pickup_date);
        String shippingMethodTime = LocalizationManager.getString(isShipping ? R.string.shipping_time : isDelivery ? R.string.delivery_time : R.string.pickup_time);

        mDateFormItem.setTitle(shippingMethodDate);
        mTimeFormItem.setTitle(shippingMethodTime);

        mDateFormItem.setHidden(dateFieldHidden);
        mTimeFormItem.setHidden(timeFieldHidden);
        mFeeFormItem.setHidden(formHidden || !isDelivery);
        mDeliveryTypeOptionItem.setHidden(businessBlockHidden);
        mBusinessNameItem.setHidden(hideBusinessField);
        mFirstNameItem.setHidden(infoBlockHidden);
        mLastNameItem.setHidden(infoBlockHidden);
        mCellPhoneItem.setHidden(infoBlockHidden);
        mEmailItem.setHidden(infoBlockHidden);
        mCustomerPickerItem.setHidden(formHidden);
        mClearCustomerButton.setVisibility(formHidden || getCustomer() == null ? View.GONE : View.VISIBLE);
        mAddress1Item.setHidden(addressBlockHidden);
        mAddress2Item.setHidden(addressBlockHidden);
        mCityItem.setHidden(addressBlockHidden);
        mZipItem.setHidden(addressBlockHidden);
        mCountryItem.setHidden(addressBlockHidden);
        mStateItem.setHidden(addressBlockHidden);
        // A visible address block still hides the state item when the selected country has no
        // states.
        if (!addressBlockHidden) {
            mStateItem.setHidden(mStateItem.getOptionModels().size() == 0);
        }

        mEtaContainer.setVisibility(mAddress1Item.isHidden() ? View.GONE : View.VISIBLE);
    }

    /**
     * The state value is cleared before the options are swapped, so a state from another country
     * cannot stay selected.
     */
    private void refillStates() {
        DBCountry selectedCountry = (DBCountry)mCountryItem.getValue();
        mStateItem.setValue(null);
        mStateItem.setOptionsModels(mStatesAndCountryMap.get(selectedCountry));
        mStateItem.setHidden(mStateItem.getOptionModels().size() == 0 || shouldAddressBlockBeHidden());
    }

    /**
     * Ignores changes made while the form is being filled. A picked customer is handled 500 ms
     * later on the main thread. Any address-related item, including the customer picker and saved
     * addresses, clears the ETA and the loaded dates. Choosing a time, or a date where no time is
     * picked, requests the fee; clearing it resets the fee, which also marks it changed so
     * formToModel applies a null fee.
     */
    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);

        if (!mFormLoaded) {
            return;
        }

        if (item == mCustomerPickerItem) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(()->onCustomerSelected((DBCustomer)value), 500);
        }
        if (item == mDeliveryTypeOptionItem) {
            invalidateVisibility();
        }
        if (item == mCountryItem) {
            refillStates();
        }
        if (item == mAdditionalAddressesFormItem) {
            onAdditionalAddressesSelected((DBCustomerAddress)value);
        }
        if (isAddressFormItem(item)) {
            resetShippingInfoEstimations();
            resetDeliveryDates();
        }
        if (item == mTimeFormItem || (!isTimeSelectionSupported() && item == mDateFormItem)) {
            if (value != null) {
                requestDeliveryFee();
            } else {
                resetDeliveryFee();
            }
        }
    }

    private boolean isAddressFormItem(FormItem item) {
        return item == mAddress1Item || item == mAddress2Item || item == mCityItem ||
                item == mZipItem || item == mStateItem || item == mCountryItem ||
                item == mCustomerPickerItem || item == mAdditionalAddressesFormItem;
    }

    private void resetShippingInfoEstimations() {
        mEstimatedDistanceMeters = null;
        mEstimatedTimeSeconds = null;
        invalidateView();
    }

    private String getDestinationAddress() {
        mAddress1Item.endEditing();
        String address = mAddress1Item.getValue();
        if (TextUtils.isEmpty(address)) {
            return null;
        }

        final Object stateObj = mStateItem.getValue();
        final Object countryObj = mCountryItem.getValue();

        final String state = stateObj == null ? null : stateObj.toString();
        final String country = countryObj == null ? null : countryObj.toString();

        return LocalizationManager.formatAddress(address, mCityItem.getValue(), state, mZipItem.getValue(), country);
    }

    /**
     * Stops any earlier request first. A company without an address ends the call with no request,
     * so the button stays usable. The origin is the company's formatted address; the callback
     * clears mEtaRequest before storing results, so invalidateView sees no running request.
     */
    private void requestEta(String destination) {
        if (mEtaRequest != null) {
            mEtaRequest.stop();
            mEtaRequest = null;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null || TextUtils.isEmpty(company.address)) {
            return;
        }

        DBCountry country = company.getCountry();
        DBStateProvince state = company.getState();
        String origin = LocalizationManager.formatAddress(company.address,company.city,
                state == null ? null : state.name,company.zip,country == null ? null : country.name);

        Callback<DistanceMatrixTask.Response> callback = new ProgressCallback<DistanceMatrixTask.Response>(null, mEtaRequestProgressBar) {
            @Override
            public void onSuccess(final DistanceMatrixTask.Response data) {
                super.onSuccess(data);
                mEtaRequest = null;
                mEstimatedDistanceMeters = data == null ? null : data.getDistanceMeters();
                mEstimatedTimeSeconds = data == null ? null : data.getDurationSeconds();
                // A response without a distance, including a null response, counts as no route.
                if (mEstimatedDistanceMeters == null) {
                    showEtaError(R.string.no_route_found);
                } else {
                    invalidateView();
                }
            }

            @Override
            public void onError(Exception error) {
                super.onError(error);
                mEtaRequest = null;
                // invalidateView runs before showEtaError, because invalidateView resets the text,
                // color and icon that the error sets.
                invalidateView();
                showEtaError(R.string.request_eta_error);
            }
        };

        mEtaRequest = new DistanceMatrixTask(origin, destination, callback);
        mEtaRequest.execute();
    }

    /**
     * The warning stays until the next invalidateView call.
     */
    private void showEtaError(int messageResId) {
        mEtaInfoTextView.setText(messageResId);
        mEtaInfoTextView.setTextColor(getResources().getColor(com.velmeren.isskit.R.color.ic_theme_default_warning_color));
        mEtaInfoTextView.setVisibility(View.VISIBLE);
        mEtaIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaceReceived(AddressAutocompleteFormItem.Place place) {
        if (place == null) {
            return;
        }
        updateAddressFields(place.address, null, place.city, place.zip, place.country, place.state);
    }

    /**
     * Copies a saved customer address into the fields; a null selection is ignored.
     */
    public void onAdditionalAddressesSelected(DBCustomerAddress address) {
        if (address == null) {
            return;
        }
        updateAddressFields(address.address1, address.address2, address.city, address.zipPostal, address.getCountry(), address.getState());
    }

    /**
     * The country is set before refillStates and the state after it, for the same reason as in
     * updateAddressBlock.
     */
    private void updateAddressFields(String address, String address2, String city, String postal, DBCountry country, DBStateProvince state) {
        mAddress1Item.setValue(address);
        mAddress2Item.setValue(address2);
        mCityItem.setValue(city);
        mZipItem.setValue(postal);
        mCountryItem.setValue(country);
        refillStates();
        mStateItem.setValue(state);
    }

    /**
     * INVISIBLE keeps the button's space, so the address field does not shift when editing is
     * toggled.
     */
    @Override
    public void onEditableStateChanged(boolean isEditable) {
        if (mGetEtaButton != null) {
            mGetEtaButton.setVisibility(isEditable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Clears both values and both option lists, so a later pick needs fresh dates from the server.
     */
    private void resetDeliveryDates() {
        mDateFormItem.setValue(null);
        mTimeFormItem.setValue(null);
        mDateFormItem.setOptionsModels(new ArrayList());
        mTimeFormItem.setOptionsModels(new ArrayList());
    }

    /**
     * Runs at most one request and only for preparable types. The payload comes from getOrderMap,
     * so it reflects the current form rather than the saved order.
     */
    private void requestDeliveryDates(final boolean selectFirstAvailable) {
        if (mDeliveryDatesTask != null || getView() == null) {
            return;
        }
        getView().clearFocus();
        DBOrderType orderType = getOrderType();
        Shipping.Type shippingType = Shipping.Type.fromOrderType(orderType);
        if (!shippingType.isPreparable()) {
            return;
        }
        mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_loading));
        mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_loading));
        resetDeliveryDates();
        mDeliveryDatesTask = new GetAvailableDeliveryDatesTask(getOrderMap(), new Callback<List<GetAvailableDeliveryDatesTask.DeliveryDate>>() {
            @Override
            public void onSuccess(final List<GetAvailableDeliveryDatesTask.DeliveryDate> data) {
                // The callback may run off the main thread, so results are applied on the UI
                // thread. The task field is cleared before the view check so a later request can
                // start even after the view is gone.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeliveryDatesTask = null;
                        if (getView() == null) {
                            return;
                        }
                        if (data != null && !data.isEmpty()) {
                            mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_please_select));
                            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_please_select));
                            mDateFormItem.setOptionsModels(data);
                            mTimeFormItem.setOptionsModels(new ArrayList<>());
                            // On first open the first date and its first time are chosen; after a
                            // tap the picker opens 200 ms later instead.
                            if (selectFirstAvailable) {
                                mDateFormItem.setValue(data.get(0));
                                bindDeliveryTimes(true);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDateFormItem.open();
                                    }
                                }, 200);
                            }
                        } else {
                            mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_not_available));
                            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_not_available));
                            resetDeliveryDates();
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeliveryDatesTask = null;
                        if (getView() == null) {
                            return;
                        }
                        if (e != null) {
                            ICAlertDialog.error(e.getMessage());
                        }
                        mDateFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_date_not_available));
                        mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_not_available));
                        resetDeliveryDates();
                    }
                });
            }
        });
        mDeliveryDatesTask.execute();
    }

    /**
     * Marking the fee changed with a null value makes formToModel pass a null fee on to the order.
     */
    private void resetDeliveryFee() {
        mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_not_calculated));
        mDeliveryFeeChanged = true;
        mDeliveryFee = null;
    }

    /**
     * Runs at most one request and only for shippable types. The changed flag is set at once, so a
     * save after this point applies whatever mDeliveryFee holds.
     */
    private void requestDeliveryFee() {
        if (mDeliveryFeeTask != null) {
            return;
        }
        DBOrderType orderType = getOrderType();
        if (!Shipping.Type.fromOrderType(orderType).isShippable()) {
            return;
        }
        mFeeFormItem.setValue(LocalizationManager.getString(R.string.delivery_fee_calculating));
        mDeliveryFeeChanged = true;
        mDeliveryFeeTask = new GetDeliveryFeeTask(getOrderMap(), new Callback<DBOrder.DeliveryFeeInfo>() {
            @Override
            public void onSuccess(final DBOrder.DeliveryFeeInfo data) {
                if (getView() == null) {
                    mDeliveryFeeTask = null;
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result shows a zero amount while mDeliveryFee stays null.
                        mFeeFormItem.setValue(Money.formatCurrency(data == null ? 0 : data.amount));
                        mDeliveryFee = data;
                        mDeliveryFeeTask = null;
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                if (getView() == null) {
                    mDeliveryFeeTask = null;
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            ICAlertDialog.error(e.getMessage());
                        }

                        // A failed fee clears the dates as well, so the user must pick a date or
                        // time again, which starts a new fee request.
                        resetDeliveryDates();
                        resetDeliveryFee();

                        mDeliveryFee = null;
                        mDeliveryFeeTask = null;
                    }
                });
            }
        });
        mDeliveryFeeTask.execute();
    }

    /**
     * Needs a non-null order. It writes the form's type, shipping option, shipping details and
     * date into the order only long enough to serialize it, then restores the four saved fields,
     * so the order itself changes only in formToModel.
     */
    private Map<String, Object> getOrderMap() {
        final DBOrder order = getOrder();
        final Integer orderTypeId = order.orderTypeId;
        final Integer shippingOptionId = order.shippingOptionId;
        final Date shippingDate = order.shippingDate;
        final String shippingDetailsData = order.shippingDetailsData;

        final DBOrderType orderType = getOrderType();
        final Shipping.Info shippingInfo = getShippingInfo();

        order.orderTypeId = orderType == null ? null : orderType.id;
        order.shippingOptionId = orderType == null ? null : orderType.shippingOptionId;
        order.shippingDetailsData = shippingInfo == null ? null : shippingInfo.toString();
        order.shippingDate = shippingInfo == null || shippingInfo.date == null ? null : DateUtil.toSqlDate(shippingInfo.date);

        final Map<String, Object> data = order.toMapRepresentation();

        order.orderTypeId = orderTypeId;
        order.shippingOptionId = shippingOptionId;
        order.shippingDetailsData = shippingDetailsData;
        order.shippingDate = shippingDate;

        return data;
    }

    /**
     * Only restaurants use time slots. With no slots for the selected date the list is emptied and
     * marked as not available; otherwise the first slot is chosen on first open, or the picker
     * opens 300 ms later.
     */
    private void bindDeliveryTimes(final boolean selectFirstAvailable) {
        if (!isTimeSelectionSupported()) {
            return;
        }

        GetAvailableDeliveryDatesTask.DeliveryDate selectedDate = (GetAvailableDeliveryDatesTask.DeliveryDate)mDateFormItem.getValue();
        if (selectedDate != null && selectedDate.times != null && !selectedDate.times.isEmpty()) {
            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.app_general_please_select));
            mTimeFormItem.setOptionsModels(selectedDate.times);
            if (selectFirstAvailable) {
                mTimeFormItem.setValue(selectedDate.times.get(0));
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTimeFormItem.open();
                    }
                }, 300);
            }
        } else {
            mTimeFormItem.setEmptyValueText(LocalizationManager.getString(R.string.delivery_time_not_available));
            mTimeFormItem.setOptionsModels(new ArrayList<>());
        }
    }

    /**
     * The first name and address are blanked so the customer and address blocks take their
     * fallback and refill contact and address from the new customer. For example, switching
     * customers replaces the name, phone, email and address while the chosen date is kept.
     */
    private void onCustomerSelected(DBCustomer customer) {
        setCustomer(customer);
        Shipping.Info shippingInfo = getShippingInfo();
        shippingInfo.firstName = null;
        shippingInfo.address = null;
        updateInfoBlocks(shippingInfo);
    }

    /**
     * A new type can change the route and the offered slots, so the ETA and dates are dropped. The
     * info is rebuilt with the new type, so only the sections that type uses carry over.
     */
    private void onOrderTypeSelected(DBOrderType orderType) {
        setSelectedOrderType(orderType);
        resetShippingInfoEstimations();
        resetDeliveryDates();
        updateInfoBlocks(getShippingInfo());
    }

    /**
     * The dates block is left alone here, so date and time pickers keep their current state.
     */
    private void updateInfoBlocks(Shipping.Info shippingInfo) {
        Shipping.Type shippingType = getShippingOption();

        updateBusinessBlock(shippingInfo);
        updateCustomerInfoBlock(shippingInfo, shippingType);
        updateAddressBlock(shippingInfo, shippingType);
        invalidateVisibility();
        invalidateView();
    }

    /**
     * Shows the offered order types as selectable tiles; a tap selects a type through
     * onOrderTypeSelected.
     */
    public class OrderTypeAdapter extends RecyclerView.Adapter<OrderTypeAdapter.ViewHolder> {
        private final List<DBOrderType> list;

        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout backgroundView;
            TextView textView;
            MaterialGlyphView iconView;

            public ViewHolder(View itemView) {
                super(itemView);

                backgroundView = (LinearLayout)itemView.findViewById(R.id.backgroundView);
                textView = (TextView)itemView.findViewById(R.id.textView);
                iconView = (MaterialGlyphView) itemView.findViewById(R.id.iconView);
            }
        }

        public OrderTypeAdapter(List<DBOrderType> list) {
            this.list = list;
        }

        /**
         * Rebinds every tile so the selection highlight follows the current order type.
         */
        public void onRefresh() {
            notifyDataSetChanged();
        }

        @Override
        public OrderTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.item_order_type_small, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final DBOrderType item = list.get(position);
            holder.textView.setText(item.orderTypeName);
            holder.iconView.setIcon(item.getIcon());

            holder.backgroundView.setSelected(isSelected(item));
            holder.backgroundView.setOnClickListener(v -> onOrderTypeSelected(item));
        }

        /**
         * Compares by name and shipping option id instead of identity, so a type from getOrderType
         * still matches an equal entry in the list.
         */
        private boolean isSelected(DBOrderType orderType){
            DBOrderType selectedOrderType = getOrderType();
            return selectedOrderType != null && Objects.equals(orderType.orderTypeName, selectedOrderType.orderTypeName) && Objects.equals(orderType.shippingOptionId, selectedOrderType.shippingOptionId);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
