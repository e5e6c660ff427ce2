/*
 * Lets the user edit one order item in a register order, covering quantity, price, discounts,
 * salesperson, tax category, shipping, subscription, gift card, membership, refund and appointment
 * details. modelToForm copies the DBOrderItem into the form controls and then calls
 * updateItemsVisibility, which shows, hides and locks controls by item kind. validateItemValues
 * checks the entered values, and formToModel writes them back and tells the item to recalculate.
 * Gift card codes and membership IDs are checked by background tasks whose callbacks drop results
 * unless they still belong to the current task. The shared State field, DEFAULT or WAIT, drives
 * the progress bars through invalidateView. Appointment edits take a snapshot of the booking
 * before the popup opens, and onAppointmentChanged rebuilds the affected order items from the
 * differences.
 */
package com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRefundDetails;
import com.velmeren.DB.Models.DBReturnDisposition;
import com.velmeren.DB.Models.DBReturnReason;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.ViewHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.Syncronization.Specific.Membership.CheckMembershipIdTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.Register.BaseAttributesFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.EditAppointmentPopup;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontAwesomeGlyphButton;
import com.velmeren.UI.Shared.Controls.ICButton;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ExpandableProductAttributesFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.UI.Shared.Waivers.WaiverPopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from three places: the appointment popup (onAppointmentChanged), the split
 * commission dialog (setCustomAttributes) and the waiver popup (onSignedWaiver, onDeclineWaiver).
 * Fields such as mOrderItem, mQuantityFormItem, mPriceFormItem, mCashPriceFormItem, mWaiverItem
 * and mFormContainer are assigned here but not declared here, so they are inherited from
 * BaseAttributesFragment or one of its ancestors.
 */
public class ProductAttributesFragment extends BaseAttributesFragment implements EditAppointmentPopup.OnAppointmentChangeListener, SplitCommissionDialog.CustomAttributesListener, WaiverPopupFragment.EventListener {

    private Button mDeleteButton;

    private Button mEditAppointmentButton;
    private TextInputFormItem mNameItem;
    private QuantityFormItem mRedemptionQuantityItem;
    private DiscountFormItem mDiscountFormItem;
    private ICButton mDiscountButton;
    private NumberInputFormItem mQohItem;
    private TextInputFormItem mLotCodeItem;
    private TextInputFormItem mNotesItem;

    private TextViewFormItem mSkuFormItem;
    private TextViewFormItem mTaxFormItem;
    private TextViewFormItem mPriceBeforeTaxFormItem;
    private OptionFormItem mTaxCategoryItem;
    private TextInputFormItem mSerialNumberFormItem;
    private SwitchFormItem mApplyAutoDiscountsItem;
    private SegmentedControlFormItem mLegacyReturnTypeItem;
    private OptionFormItem mReturnDispositionItem;
    private OptionFormItem mReturnReasonItem;
    private OptionFormItem mHealthyRiskItem;
    private DateFormItem mBestByDateItem;
    private OptionFormItem mMembershipCustomerItem;
    /**
     * Holds the membership customer choices: the customer first, then that customer's children, as
     * built by getFamily. It stays null until modelToForm runs its pet-industry membership branch.
     * updateItemsVisibility shows mMembershipCustomerItem only when this list is non-empty.
     */
    private List<DBCustomer> mSubContacts;

    private TextInputFormItem mGiftCardCode;
    private View mGiftCardExistLabel;
    private TextInputFormItem mGiftCardName;
    private TextInputFormItem mGiftCardEmail;

    private TextInputFormItem mMembershipId;
    private TextInputFormItem mMembershipFrequencyType;
    private View mMembershipIdExistLabel;

    private ExpandableProductAttributesFormItem mAttributesItem;
    private OptionFormItem mShippingOptionItem;
    private OptionFormItem mSalespersonItem;
    private SwitchFormItem mSalespersonApplyToAllItem;
    private SwitchFormItem mTaxCategoryApplyToAllItem;
    private Button mSearchInOtherLocationsButton;
    private ProgressBar mProgressBar;
    private ProgressBar mMembershipProgressBar;

    /**
     * Holds the alert shown while waiting for a card read, or null when none is shown.
     * dismissWaitingForGiftCardAlert dismisses it and clears the field, so the fragment holds at
     * most one such alert.
     */
    private AlertDialog mWaitingForGiftCardAlert;
    /**
     * mOriginalBooking and mOriginalAddons are filled by showEditAppointmentPopup before the popup
     * opens. onAppointmentChanged reads the old service and the service order item link from the
     * booking, and matches edited addons against the addon list through
     * getOriginalBookingAddonMId.
     */
    private DBBooking mOriginalBooking;
    List<DBBookingAddon> mOriginalAddons;

    /**
     * Holds the gift card check that is running now. Its callbacks compare themselves with this
     * field and return early if checkGiftCardCode has started a newer check or onStopGiftCardTask
     * has cleared it.
     */
    private GiftCardOperationTask mGiftCardTask;
    /**
     * Called with false when no server check is needed and when a check fails. After a successful
     * response it is called with whether the card exists.
     */
    public interface CheckGiftCardListener {
        void onGiftCardCheckDone(boolean isGiftCardExist);
    }
    private CheckGiftCardListener mGiftCardCheckListener;

    /**
     * Holds the membership ID check that is running now. processMembershipId replaces it, and its
     * completion callback is ignored unless it is still this task.
     */
    private CheckMembershipIdTask mMembershipCheckTask;
    public interface CheckMembershipListener {
        void onMembershipCheckDone(boolean isMembershipIdExist);
    }
    private CheckMembershipListener mMembershipCheckListener;

    /**
     * mIsGiftCardValidated is false while a check is pending. invalidateView shows the "exists"
     * label only when both mIsGiftCardValidated and mIsGiftCardExist are true.
     */
    private boolean mIsGiftCardExist = false;
    private boolean mIsGiftCardValidated = false;
    /**
     * Set in modelToForm to true only for membership items when the company is in the pet
     * industry. When true, a customer must be chosen in mMembershipCustomerItem.
     */
    private boolean mIsCustomerRequiredForMembership = false;
    /**
     * Starts as true so that validateItemValues passes before any membership check has finished.
     * processMembershipId also sets it back to true while a new check runs.
     */
    private boolean mIsMembershipIdValid = true;

    /**
     * Set from the item's assigned tax category in modelToForm and from the user's choice in
     * onFormItemValueChanged. Both places compare it with the order's assigned tax category to set
     * the apply-to-all switch.
     */
    private DBTaxCategory mProductServiceTaxCategory;

    /**
     * The last salesperson the user accepted. onFormItemValueChanged uses it to ignore a
     * re-selection of the same employee, and puts it back into the control when the user cancels
     * the split commission reset.
     */
    private DBEmployee mSalesPerson;

    private OptionFormItem mSubscriptionPlanItem;
    private OptionFormItem mSubscriptionShippingOptionItem;

    /**
     * Returns the switch value. modelToForm and salesperson changes turn the switch on when the
     * item's salesperson equals the order's salesperson.
     */
    public boolean shouldApplySalespersonToAllItems() {
        return mSalespersonApplyToAllItem.getValue();
    }
    /**
     * Maps Integer keys to Integer values as returned by SplitCommissionDialog, and is copied to
     * and from the item's custom attributes. Null means no split. A non-null map makes a
     * salesperson change ask before it resets the split.
     */
    private HashMap<Integer, Integer> mSplitCommissionMap;
    private boolean mSplitTips;

    public boolean shouldApplyTaxCategoryToAllItems() {
        return mTaxCategoryApplyToAllItem.getValue();
    }

    /**
     * Return choices shown in mLegacyReturnTypeItem when the company uses the Legacy refund
     * options type. formToModel maps RETURN_TO_STOCK to item.returnToStock set to true, and RMA to
     * false.
     */
    public enum LegacyReturnType {
        RMA(R.string.rma),
        RETURN_TO_STOCK(R.string.return_to_stock);

        private int mTitleStringRes;

        LegacyReturnType(int titleResId) {
            mTitleStringRes = titleResId;
        }

        /**
         * Returns the localized title, so the enum can be given directly as option models.
         */
        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleStringRes);
        }
    }

    /**
     * Returns a fixed-size list over a new values() array, so callers cannot add or remove
     * entries.
     */
    public List<LegacyReturnType> getLegacyReturnTypes() {
        return Arrays.asList(LegacyReturnType.values());
    }

    /**
     * getListener casts the base listener to this type, so any non-null listener set on this
     * fragment must implement it or the cast throws ClassCastException.
     */
    public interface EventListener extends MenuItemAttributesContainer.ItemControlsListener{
        void onOrderItemDeleteRequest(DBOrderItem orderItem);
        void onOrderItemSaveRequest(DBOrderItem orderItem);
        void onSearchProductInOtherLocations(String sku);
        void onEditAppointmentDone(DBCustomer customer);
    }

    /**
     * Pairs in use: (true, false) when no server check applies, (false, false) while a check is
     * pending, (true, exists) after a successful response, and (response code is 1000 and the
     * provider is not the card-reading one, false) after an error. This method only stores the
     * values; the label changes when setState calls invalidateView.
     */
    public void updateGiftCardValidationStatus(boolean isGiftCardValidated, boolean isGiftCardExist) {
        mIsGiftCardValidated = isGiftCardValidated;
        mIsGiftCardExist = isGiftCardExist;
    }

    public boolean isGiftCardExist() {
        return mIsGiftCardExist;
    }

    public boolean isGiftCardValidated() {
        return mIsGiftCardValidated;
    }

    public boolean isMembershipIdValid() {
        return mIsMembershipIdValid;
    }

    public HashMap<Integer, Integer> getSplitCommissionMap() {
        return mSplitCommissionMap;
    }

    public void setSplitCommissionMap(HashMap<Integer, Integer> splitCommissionMap) {
        this.mSplitCommissionMap = splitCommissionMap;
    }

    public void setSplitTips(boolean splitTips) {
        this.mSplitTips = splitTips;
    }

    public boolean isSplitTips() {
        return mSplitTips;
    }

    public void setMembershipIdValid(boolean isMembershipIdValid) {
        mIsMembershipIdValid = isMembershipIdValid;
    }

    public void setGiftCardCheckListener(CheckGiftCardListener giftCardCheckListener) {
        mGiftCardCheckListener = giftCardCheckListener;
    }

    public void setMembershipCheckListener(CheckMembershipListener membershipCheckListener) {
        mMembershipCheckListener = membershipCheckListener;
    }

    /**
     * Adds the "ORDER_ITEM_EDIT_APPOINTMENT" broadcast to the base class observers. The broadcast
     * and the edit appointment button both open the same popup through showEditAppointmentPopup.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcasts(observe, mEditAppointmentReceiver, "ORDER_ITEM_EDIT_APPOINTMENT");
    }

    /**
     * Finds the booking to edit: first the item's own booking, then for a late checkout fee item
     * the booking looked up by bookingMId. If neither exists it returns without showing anything.
     * The snapshot is taken before the popup is shown so that onAppointmentChanged can compare the
     * edited booking with its previous state.
     */
    private void showEditAppointmentPopup() {
        DBBooking booking = mOrderItem.getBooking();
        if (booking == null && mOrderItem.isLateCheckoutFee() && mOrderItem.bookingMId != null) {
            booking = SyncableEntity.findByMobileId(DBBooking.class, mOrderItem.bookingMId);
        }
        if (booking == null) {
            return;
        }
        mOriginalBooking = new DBBooking(booking);
        mOriginalAddons = new ArrayList<>();
        for (DBBookingAddon addon : booking.getAddons()) {
            mOriginalAddons.add(new DBBookingAddon(addon));
        }
        // The popup is kept in a field so that onDestroyView can detach this fragment as its
        // listener.
        mEditAppointmentPopup = new EditAppointmentPopup();
        mEditAppointmentPopup.setBooking(booking);
        mEditAppointmentPopup.setListener(this);
        mEditAppointmentPopup.show(getFragmentManager(), EditAppointmentPopup.class.getSimpleName());
    }

    private EditAppointmentPopup mEditAppointmentPopup;

    /**
     * Does nothing if no listener is set. Otherwise the host decides how to delete the item.
     */
    private View.OnClickListener mDeleteButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onOrderItemDeleteRequest(getOrderItem());
            }
        }
    };

    private View.OnClickListener mEditAppointmentOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEditAppointmentPopup();
        }
    };

    private final BroadcastReceiver mEditAppointmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showEditAppointmentPopup();
        }
    };

    /**
     * A search is requested only when the item has a non-empty SKU, since the SKU is the only
     * value sent to the listener.
     */
    private View.OnClickListener mSearchInOtherLocationsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null && !TextUtils.isEmpty(getOrderItem().sku)) {
                getListener().onSearchProductInOtherLocations(getOrderItem().sku);
            }
        }
    };

    /**
     * WAIT means a gift card check, a card read or a membership check is running. It shows the
     * progress bar that matches the item type, and it makes isGiftCardReadingSupported return
     * false so the card button is hidden while waiting.
     */
    private enum State {
        DEFAULT,
        WAIT
    }
    private State mState;

    /**
     * Every state change redraws the progress bars and labels through invalidateView.
     */
    public void setState(State state) {
        mState = state;
        invalidateView();
    }

    /**
     * The root view is cached, so onCreateView inflates, binds and configures the controls only
     * once for each fragment instance and returns the same view afterwards.
     */
    private View view;

    @Override
    protected boolean shouldSetFocusOnForm(){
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
     * For gift card items this also stops any running code check and cancels a pending card read,
     * so a late result cannot fill in a form that has just been reset.
     */
    @Override
    public void resetToInitialState() {
        super.resetToInitialState();

        setState(State.DEFAULT);
        if (getOrderItem() != null && getOrderItem().getProductService() != null && getOrderItem().getProductService().isGiftCard) {
            onStopGiftCardTask();
            DeviceManager.cancelPendingCardReadingIfNeeded();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view skips all the setup below, including a second modelToForm. The
        // caller must load a new item through the base class, not by creating the view again.
        if(view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_product_attributes, container, false);
        mFormContainer = view.findViewById(R.id.form_container);

        mNameItem = view.findViewById(R.id.product_name);
        mQuantityFormItem = view.findViewById(R.id.product_quantity);
        mRedemptionQuantityItem = view.findViewById(R.id.redemption_quantity);
        mPriceFormItem = view.findViewById(R.id.product_price);
        mCashPriceFormItem = view.findViewById(R.id.product_price_cash);

        mDiscountFormItem = view.findViewById(R.id.discount_item);
        mDiscountButton = view.findViewById(R.id.discount_button);

        mQohItem = view.findViewById(R.id.product_qoh);
        mShippingOptionItem = view.findViewById(R.id.shipping_option_item);
        mSalespersonItem = view.findViewById(R.id.salesperson_item);
        mReturnDispositionItem = view.findViewById(R.id.return_disposition_item);
        mReturnReasonItem = view.findViewById(R.id.return_reason_item);
        mHealthyRiskItem = view.findViewById(R.id.healthyRisk_item);
        mBestByDateItem = view.findViewById(R.id.best_by_date_item);
        mLotCodeItem = view.findViewById(R.id.lot_code_item);
        mDeleteButton = view.findViewById(R.id.delete_button);
        mGiftCardCode = view.findViewById(R.id.gift_card_code);
        mGiftCardExistLabel = view.findViewById(R.id.gift_card_exist_label);
        mGiftCardName = view.findViewById(R.id.gift_card_name);
        mGiftCardEmail = view.findViewById(R.id.gift_card_email);
        mAttributesItem = view.findViewById(R.id.new_product_modifiers_item);
        mSalespersonApplyToAllItem = view.findViewById(R.id.salesperson_switch_item);
        mTaxCategoryApplyToAllItem = view.findViewById(R.id.tax_switch_item);
        mLegacyReturnTypeItem = view.findViewById(R.id.return_type_item);
        mSearchInOtherLocationsButton = view.findViewById(R.id.search_in_other_locations_button);

        mNotesItem = view.findViewById(R.id.notes_form_item);
        mWaiverItem = view.findViewById(R.id.waiver_form_item);
        mSerialNumberFormItem = view.findViewById(R.id.serial_number_form_item);

        mSkuFormItem = view.findViewById(R.id.sku_form_item);
        mApplyAutoDiscountsItem = view.findViewById(R.id.apply_auto_discounts_item);
        mTaxCategoryItem = view.findViewById(R.id.tax_category);
        mTaxFormItem = view.findViewById(R.id.tax_form_item);
        mPriceBeforeTaxFormItem = view.findViewById(R.id.price_before_tax_form_item);

        mProgressBar = view.findViewById(R.id.progress_bar);
        mSubscriptionPlanItem = view.findViewById(R.id.subscription_plan_item);
        mSubscriptionShippingOptionItem = view.findViewById(R.id.subscription_shipping_option_item);
        mEditAppointmentButton = view.findViewById(R.id.edit_appointment_button);
        mMembershipId = view.findViewById(R.id.membership_id);
        mMembershipIdExistLabel = view.findViewById(R.id.membership_id_exist_label);
        mMembershipFrequencyType = view.findViewById(R.id.membership_frequency_type);
        mMembershipProgressBar = view.findViewById(R.id.membership_progress_bar);
        mMembershipCustomerItem = view.findViewById(R.id.membership_customer);

        // Required fields. The refund detail validators only have an effect when
        // updateItemsVisibility shows those controls for a product refund.
        mSalespersonApplyToAllItem.setTooltipText(LocalizationManager.getString(R.string.salesperson_apply_to_all_tooltip));

        mNameItem.addValidator(new NonEmptyStringValidator());
        mReturnDispositionItem.addValidator(new NonEmptyObjectValidator());
        mReturnReasonItem.addValidator(new NonEmptyObjectValidator());
        mHealthyRiskItem.addValidator(new NonEmptyObjectValidator());
        mBestByDateItem.addValidator(new NonEmptyObjectValidator());
        mLotCodeItem.addValidator(new NonEmptyObjectValidator());

        // These controls only display values that modelToForm computes, so the user cannot edit
        // them.
        mQohItem.setInEditableState(false);
        mSkuFormItem.setInEditableState(false);
        mTaxFormItem.setInEditableState(false);
        mPriceBeforeTaxFormItem.setInEditableState(false);
        mMembershipFrequencyType.setInEditableState(false);

        // When the provider is not the card-reading one, the code is typed by hand. The length
        // check is applied to the result of LocalizationManager.getNumericString rather than to
        // the text shown, which formatCardNumber formats.
        if (!DBCompany.isWorldGiftCardProvider()) {
            mGiftCardCode.addValidator(new StringLengthValidator(true, 0, 21){
                @Override
                public boolean validate(String value) {
                    return super.validate(LocalizationManager.getNumericString(value));
                }
            });
        }
        mMembershipId.addValidator(new StringLengthValidator(true, 0, 20));

        // Builds the credit card icon button that sits beside the gift card code field. It has
        // 24dp margins on both sides and fills the field's height. Tapping it starts a card read.
        // invalidateView and updateItemsVisibility show it only when isGiftCardReadingSupported is
        // true.
        Resources resources = mGiftCardCode.getContext().getResources();
        FontAwesomeGlyphButton actionButton = new FontAwesomeGlyphButton(ActivityManagerBase.getActivity(), null,
                com.velmeren.isskit.R.attr.ic_theme_actionbutton_style);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int margs = ViewHelper.dpToPx(24);
        params.setMargins(margs, 0, margs, 0);
        actionButton.setLayoutParams(params);
        actionButton.setIcon(com.velmeren.isskit.R.string.icon_credit_card);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.icon_font_size_large));
        actionButton.setTextColor(resources.getColor(com.velmeren.isskit.R.color.ic_theme_default_text_color));
        actionButton.setOnClickListener(view -> startReadingCardNumberFromPaymentDeviceIfPossible());

        mGiftCardCode.setActionView(actionButton);
        // Pressing Enter in the gift card code or membership ID field clears focus instead of
        // inserting text. The change handlers in onFormItemValueChanged then run the matching
        // check.
        mGiftCardCode.getEditText().setOnEditorActionListener(mCodeEnterAction);
        mMembershipId.getEditText().setOnEditorActionListener(mCodeEnterAction);

        mNotesItem.addValidator(new StringLengthValidator(false, 0, 200));

        // The date picker, quantity and price items open their dialogs through this fragment's
        // child manager. The discount item, set up below, uses the parent fragment manager
        // instead.
        FragmentManager fm = getChildFragmentManager();
        mBestByDateItem.setFragmentManager(fm);
        mQuantityFormItem.setFragmentManager(fm);
        mRedemptionQuantityItem.setFragmentManager(fm);
        mPriceFormItem.setFragmentManager(fm);
        mCashPriceFormItem.setFragmentManager(fm);
        setupCashPriceItemVisibility();

        mDiscountFormItem.setFragmentManager(getFragmentManager());
        mDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDiscountFormItem.showDiscountPopup(getOrder(), getOrderItem());
            }
        });

        mSalespersonItem.setSubtitle(LocalizationManager.getString(R.string.subtitle_sales_person_item));
        mSalespersonItem.setSubtitleColor(getResources().getColor(com.velmeren.isskit.R.color.ic_theme_selected_color));
        // A long press on the salesperson control opens the split commission dialog. The
        // long-click handler returns true, so no normal click follows the long press.
        mSalespersonItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showSplitCommissionDialog();
                return true;
            }
        });

        mDeleteButton.setOnClickListener(mDeleteButtonOnClickListener);
        mSearchInOtherLocationsButton.setOnClickListener(mSearchInOtherLocationsOnClickListener);
        mEditAppointmentButton.setOnClickListener(mEditAppointmentOnClickListener);

        // The form is bound only once, so a form set earlier through setForm is kept.
        if (getForm() == null) {
            setForm((Form) view.findViewById(R.id.form));
        }

        // modelToForm is skipped when no order item has been set yet. reloadEmployeeRelatedData
        // still runs so the salesperson options are loaded.
        if (getOrderItem() != null) {
            modelToForm();
        }
        reloadEmployeeRelatedData();

        // getView() is still null while onCreateView runs, so the invalidateView called by
        // setState returns early. onViewCreated calls invalidateView again once the view exists.
        setState(State.DEFAULT);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /**
     * Refuses with a warning when no salesperson is selected, since the dialog needs a primary
     * employee. The candidate employees come from getEmployees for the item and the current
     * employee role. The dialog returns its result through setCustomAttributes.
     */
    private void showSplitCommissionDialog() {
        DBEmployee salesPerson = (DBEmployee) mSalespersonItem.getValue();
        if (salesPerson == null) {
            ICAlertDialog.warning(LocalizationManager.getString(R.string.no_employee_selected));
            return;
        }
        List<DBEmployee> salesPersonList = getEmployees(getOrderItem(), getEmployeeRole());
        SplitCommissionDialog dialog = new SplitCommissionDialog();
        dialog.show(getChildFragmentManager(), salesPerson, salesPersonList, getSplitCommissionMap(), isSplitTips(), this);
    }

    /**
     * Only keeps the dialog result in this fragment. formToModel copies it into the item's custom
     * attributes.
     */
    @Override
    public void setCustomAttributes(HashMap<Integer, Integer> commissionMap, boolean isSplitTips) {
        setSplitCommissionMap(commissionMap);
        setSplitTips(isSplitTips);
    }

    /**
     * Stops the gift card check, the card read and the membership check, and detaches this
     * fragment from the popup, so no late callback reaches controls whose view has been destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onStopGiftCardTask();
        DeviceManager.cancelPendingCardReadingIfNeeded();

        if(mMembershipCheckTask != null) {
            mMembershipCheckTask.stop();
            mMembershipCheckTask = null;
        }

        if (mEditAppointmentPopup != null) {
            mEditAppointmentPopup.setListener(null);
        }
    }

    /**
     * Runs the base checks first, then the checks that only apply to this screen. A failure
     * returns false right away, so only the first failing control is marked.
     */
    @Override
    public boolean validateItemValues(boolean showValidationMessage) {
        if (!super.validateItemValues(showValidationMessage)) {
            return false;
        }

        DBOrderItem orderItem = getOrderItem();
        final DBProductService productService = orderItem.getProductService();

        boolean isGiftCard = productService != null && productService.isGiftCard;
        boolean isMembership = productService != null && productService.isMembership();

        // A gift card must have a price. For example, a gift card line with price 0 fails here and
        // both price controls are marked.
        if (isGiftCard && mPriceFormItem.getValue() == 0) {
            if (showValidationMessage) {
                mPriceFormItem.showFailedValidationState();
                mCashPriceFormItem.showFailedValidationState();
            }
            return false;
        }

        // A visible shipping control must have a real choice. Both null and
        // Shipping.Type.RequireAtCheckout count as no choice, which can happen when
        // setShippingOption found no applicable stored value.
        if (mShippingOptionItem != null && !mShippingOptionItem.isHidden() &&
                (mShippingOptionItem.getValue() == null ||
                mShippingOptionItem.getValue() == Shipping.Type.RequireAtCheckout)) {
            mShippingOptionItem.showFailedValidationState();
            return false;
        }

        // Choosing a subscription plan also requires a subscription shipping option.
        DBProductService.SubscriptionOption subscriptionOption = (DBProductService.SubscriptionOption) mSubscriptionPlanItem.getValue();
        if (subscriptionOption != null && mSubscriptionShippingOptionItem != null && mSubscriptionShippingOptionItem.getValue() == null) {
            mSubscriptionShippingOptionItem.showFailedValidationState();
            return false;
        }

        // Uses the result of the latest membership check. While a check is pending the flag is
        // true, so it does not block.
        if(isMembership && !isMembershipIdValid()) {
            mMembershipId.showFailedValidationState();
            return false;
        }

        return true;
    }

    /**
     * Fills every control from the current order item. The form listener is removed first so that
     * the setValue calls below do not start gift card checks, membership checks or salesperson
     * prompts in onFormItemValueChanged. It is attached again at the end.
     */
    @Override
    protected void modelToForm() {
        getForm().setListener(null);

        mShippingOptionItem.resetValidationState();

        DBCompany company = DBCompany.currentCompany();
        DBOrderItem item = getOrderItem();
        DBOrder order = getOrder();
        List<DBDiscount> discounts = item.getAppliedDiscounts();
        DBProductService productService = item.getProductService();
        DBGiftCard giftCard = item.getGiftCard();
        DBMembershipActivation membershipActivation = item.getMembershipActivation();
        setSplitCommissionMap(item.getCustomAttributes().splitCommission);
        // Split tips stay on only while the item is still eligible for tips.
        setSplitTips(item.getCustomAttributes().splitTips && item.isEligibleForTips());

        // Default quantity range. Returns and order requests narrow it further down.
        double maxQuantity = 9999;
        double minQuantity = -9999;

        boolean isService = productService != null && productService.isService;
        boolean enableSerialNumber = productService != null && productService.enableSerialNumber;
        int employeeTitle = isService ? R.string.service_provider : R.string.salesperson;
        boolean isMembership = productService != null && productService.isMembership();
        boolean enableSubscription = productService != null && productService.enableSubscription;
        String itemName = item.name;
        // The navigation title marks prepaid package items. The item's own name is not changed.
        if (item.isPrepaidPackage()) {
            itemName += " (Prepaid package item)";
        }
        getNavigationItem().setTitle(itemName);

        // The controls are reset before they are filled again, so settings and subscription
        // selections from a previously shown item do not remain.
        setupQuantityItemSplitModeIfAvailable();

        mQuantityFormItem.invalidateSettings();
        mRedemptionQuantityItem.invalidateSettings();
        mPriceFormItem.invalidateSettings();
        mCashPriceFormItem.invalidateSettings();
        mSubscriptionPlanItem.setValue(null);
        mSubscriptionShippingOptionItem.setValue(null);

        // Chooses the cash price title. A prepaid account shows "amount", a gift card refund shows
        // the product price title, and a gift card sale shows "gift card balance". Any other item
        // keeps the cash price title.
        boolean isGiftCard = productService != null && productService.isGiftCard;
        boolean isPrepaidAccount = DBGiftCard.isPrepaidAccount(giftCard);
        int priceTitleResId = R.string.product_price;
        int cashPriceTitleResId = R.string.product_price_cash;
        if (isGiftCard) {
            if(isPrepaidAccount) {
                cashPriceTitleResId = R.string.amount;
            } else {
                if(item.isRefund()) {
                    cashPriceTitleResId = R.string.product_price;
                } else {
                    cashPriceTitleResId = R.string.gift_card_balance;
                }
            }
        }

        String priceTitle = LocalizationManager.getString(priceTitleResId);
        String cashPriceTitle = LocalizationManager.getString(cashPriceTitleResId);

        // The price control shows getPrice and the cash price control shows
        // getPriceExcludingServiceFee. formToModel reads the price back only from mPriceFormItem.
        double price = item.getPrice();
        double basePrice = item.getPriceExcludingServiceFee();

        mPriceFormItem.setValue(price);
        mCashPriceFormItem.setValue(basePrice);

        // Prices are locked for prepaid package items and for items linked to a return item.
        boolean inEditableState = !item.isPrepaidPackage() && item.getReturnItem() == null;

        mPriceFormItem.setInEditableState(inEditableState);
        mCashPriceFormItem.setInEditableState(inEditableState);

        // Validators are rebuilt on every load because modelToForm can run several times for the
        // same view. A gift card refund cannot go above the original amount. For example, with a
        // price of 50 the price control accepts values from 0 to 50.
        mPriceFormItem.resetValidators();
        mCashPriceFormItem.resetValidators();

        if (isGiftCard && item.isRefund()) {
            mPriceFormItem.addValidator(new NumberValidator(0., price));
            mCashPriceFormItem.addValidator(new NumberValidator(0., basePrice));
        }

        // Permission checks on price entry are enabled only when the product is not allowed to
        // have a zero price.
        boolean shouldValidateAccessPermission = productService != null && !productService.priceCanBeFree;
        mPriceFormItem.setShouldValidateAccessPermissions(shouldValidateAccessPermission);
        mCashPriceFormItem.setShouldValidateAccessPermissions(shouldValidateAccessPermission);

        mNameItem.setValue(item.name);

        mQuantityFormItem.setValue(item.quantity, item.getTareWeight(), item.getUnits());
        mQuantityFormItem.setInEditableState(!item.isPrepaidPackage());
        mQuantityFormItem.setTitle(isMembership ? LocalizationManager.getString(R.string.membership_term) : LocalizationManager.getString(R.string.product_quantity_short));

        // A null redemption quantity is set to 0 on the model itself, so later reads of
        // item.redemptionQuantity never see null.
        if (item.redemptionQuantity == null) {
            item.redemptionQuantity = (double)0;
        }

        mRedemptionQuantityItem.setValue(item.redemptionQuantity);
        // The maximum is the line quantity cast to int, so 2.7 becomes 2. For a prepaid package
        // redemption, the limit becomes the package quantity minus what
        // getOrderPackageItemsQuantity reports as used, with a minimum of 1. For example, a
        // package of 10 with 4 used allows 1 to 6.
        mRedemptionQuantityItem.setMaxValue((int)item.quantity);
        mRedemptionQuantityItem.setMinValue(0);

        if (item.isPrepaidPackageRedemption() && item.getOrderPackageItem() != null && order != null) {
            double redemptionQuantityLimit = item.getOrderPackageItem().quantity;
            double usedQuantityTotal = order.getOrderPackageItemsQuantity(item.orderPackageItemId, item.mobileId);
            mRedemptionQuantityItem.setMaxValue(Double.valueOf(redemptionQuantityLimit - usedQuantityTotal).intValue());
            mRedemptionQuantityItem.setMinValue(1);
        }

        mPriceFormItem.setTitle(priceTitle);
        mCashPriceFormItem.setTitle(cashPriceTitle);
        mQohItem.invalidateValueAndNotify(item.getStock());
        mSkuFormItem.setValue(item.sku);
        mTaxFormItem.setValue(Money.formatCurrency(item.getTaxAmount()));

        // Price before tax is the taxable amount minus the tax. For example, 110 taxable with 10
        // tax shows 100. updateItemsVisibility shows it only when the order's prices include tax.
        double priceBeforeTax = item.getTaxableAmount() - item.getTaxAmount();
        mPriceBeforeTaxFormItem.setValue(Money.formatCurrency(priceBeforeTax));
        mApplyAutoDiscountsItem.setValue(!item.isDisableAutomatedDiscounts());

        // The employee lists are reloaded before the salesperson is set, so the item's salesperson
        // is among the options.
        reloadEmployeeRelatedData();

        // mSalesPerson and the base class's original salesperson both start as the item's
        // salesperson. The apply-to-all switch starts on only when this salesperson equals the
        // order's salesperson.
        mSalesPerson = item.getSalesPerson();
        mSalespersonItem.setValue(mSalesPerson);
        setOriginalSalesPerson(mSalesPerson);
        mSalespersonItem.setTitle(LocalizationManager.getString(employeeTitle));
        mSalespersonApplyToAllItem.setValue(order != null && item.getSalesPerson() != null && item.getSalesPerson().equals(order.getSalesperson()));

        if (item.hasAttributes()) {
            mAttributesItem.setProductService(productService);
            mAttributesItem.setValue(item.getAttributes());
        }

        if (enableSerialNumber) {
            mSerialNumberFormItem.setValue(item.getSerialNumber());
        }

        if (isGiftCard) {
            mGiftCardCode.setValue(LocalizationManager.formatCardNumber(item.getGiftCardCode()));
        }

        // When existing gift card data is loaded, focus moves to the form and the soft keyboard is
        // hidden, so no field is left in editing mode. The membership branch below does the same.
        if (isGiftCard && giftCard != null) {
            mGiftCardEmail.setValue(giftCard.email);
            mGiftCardName.setValue(giftCard.name);

            getForm().setFocus(getActivity());
            hideKeyboard();
        }

        if(isMembership && membershipActivation != null) {
            mMembershipId.setValue(membershipActivation.membershipId);
            mMembershipFrequencyType.setValue(membershipActivation.getFrequencyType().getName());
            // For memberships the quantity control shows the term from the item's custom
            // attributes. The value set from item.quantity above is replaced, and formToModel
            // turns the control's value back into the term.
            mQuantityFormItem.setValue(item.getCustomAttributes().membershipTerm);

            getForm().setFocus(getActivity());
            hideKeyboard();
        }

        // Pet industry memberships need a customer. The choices are the item's customer, or else
        // the order's, followed by its children, and the title gets a red asterisk through HTML. A
        // stored customer is reselected only if it is in that list. It is looked up by mobile ID
        // when one is present, otherwise by server ID.
        mIsCustomerRequiredForMembership = DBCompany.isPetIndustry() && isMembership;
        if (mIsCustomerRequiredForMembership) {
            mMembershipCustomerItem.addValidator(new NonEmptyObjectValidator());
            DBCustomer customer = item.getCustomer() != null ? item.getCustomer() : order != null ? order.getCustomer() : null;
            mSubContacts = DBCustomer.isValidCustomer(customer) ? getFamily(customer) : new ArrayList<>();
            if (!mSubContacts.isEmpty()) {
                mMembershipCustomerItem.setOptionsModels(mSubContacts);
                mMembershipCustomerItem.setTitle(LocalizationManager.getString(R.string.for_customer) + "\u00a0<font color='#FF0000'>*</font>");
            }

            if (membershipActivation != null && (membershipActivation.customerId != null || membershipActivation.customerMobileId != null)) {
                DBCustomer customerModel = membershipActivation.customerMobileId == null ?
                        SyncableEntity.findById(DBCustomer.class, membershipActivation.customerId) :
                        SyncableEntity.findByMobileId(DBCustomer.class, membershipActivation.customerMobileId);
                if (mSubContacts.contains(customerModel)) {
                    mMembershipCustomerItem.setValue(customerModel);
                }
            }
        }

        // A rain check payment method setup changes the discount title. The discount values are
        // loaded the same way in both cases.
        boolean isRainCheckPaymentMethod = company != null && company.isRaincheckEnabled && company.raincheckCustomPaymentMethodId != null;
        if (isRainCheckPaymentMethod) {
            mDiscountFormItem.setTitle(LocalizationManager.getString(R.string.discount_custom_discount_rain_check));
        } else {
            mDiscountFormItem.setTitle(LocalizationManager.getString(R.string.discount));
        }

        mDiscountFormItem.invalidateValue(discounts);

        // A return allows only negative quantities. The maximum is -0.0001 and the minimum is
        // getMaxReturnQuantity(). A related order request sets the minimum to 1. NonZeroValidator
        // also rejects 0.
        if (item.isReturn()) {
            maxQuantity = -.0001;
            minQuantity = item.getMaxReturnQuantity();
        }

        if (DBOrderRequest.hasRelatedOrderRequest(order)) {
            minQuantity = 1;
        }

        mQuantityFormItem.resetValidators();
        mQuantityFormItem.addValidator(new NumberValidator(minQuantity, maxQuantity));
        mQuantityFormItem.addValidator(new NonZeroValidator());

        // With a predefined subtotal, the quantity and price controls are linked through weak
        // references so that each can be derived from the other against that subtotal.
        if (item.predefinedSubtotal != null) {
            mQuantityFormItem.setPriceFormItem(new WeakReference<>(mPriceFormItem), item.predefinedSubtotal);
            mPriceFormItem.setQuantityFormItem(new WeakReference<>(mQuantityFormItem), item.predefinedSubtotal);
        }

        mNotesItem.setValue(item.getNotes());

        setShippingOption(item);

        mDiscountFormItem.setDiscountPopupTitle(productService == null ? null : LocalizationManager.getString(R.string.apply_discount_to, productService.name));

        // All available tax categories are offered, and the selection starts from the base class's
        // getOriginTaxCategory. The apply-to-all switch compares the item's assigned category ID
        // with the order's.
        mTaxCategoryItem.setOptionsModels(DBTaxCategory.getAllAvailable(false));
        mTaxCategoryItem.setValue(getOriginTaxCategory());

        mProductServiceTaxCategory = item.getAssignedTaxCategory();
        mTaxCategoryApplyToAllItem.setValue(order != null && mProductServiceTaxCategory != null && mProductServiceTaxCategory.id.equals(order.getAssignedTaxCategoryId()));

        // The company setting picks one refund interface. Legacy uses a two-way return type
        // choice. Any other type uses disposition, reason and detail controls loaded from the
        // stored refund details.
        boolean isLegacyReturnType = company != null && company.getRefundOptionsType() ==
                DBCompany.RefundOptionsType.Legacy;

        if (isLegacyReturnType) {
            mLegacyReturnTypeItem.setOptionsModels(getLegacyReturnTypes());
            mLegacyReturnTypeItem.setValue(
                    item.returnToStock ? LegacyReturnType.RETURN_TO_STOCK : LegacyReturnType.RMA);
        } else {
            mReturnDispositionItem.setOptionsModels(DBReturnDisposition.getDispositions());
            mReturnReasonItem.setOptionsModels(DBReturnReason.getReasons());
            mHealthyRiskItem.setOptionsModels(DBRefundDetails.getHealthyRisks());
            setupRefundDetails(item);
        }

        // The item's saved option is matched to the product's option list by frequency and period
        // ID, so the selected value is an instance from that list. If there is no match, the plan
        // stays empty.
        if (enableSubscription && mSubscriptionPlanItem != null) {
            List<DBProductService.SubscriptionOption> subscriptionOptions = productService.getSubscriptionOptions();
            if (!subscriptionOptions.isEmpty()) {
                mSubscriptionPlanItem.setOptionsModels(subscriptionOptions);

                DBProductService.SubscriptionOption subscriptionSelectedOption = null;
                if (item.isSubscriptionEnabled()) {
                    DBProductService.SubscriptionOption selectedSubscriptionOption = item.getSubscriptionOption();
                    if (selectedSubscriptionOption != null) {
                        for (DBProductService.SubscriptionOption option : subscriptionOptions) {
                            if (option.getFrequency() == selectedSubscriptionOption.getFrequency() &&
                                    option.getPeriod().getId() == selectedSubscriptionOption.getPeriod().getId()) {
                                subscriptionSelectedOption = option;
                                break;
                            }
                        }
                    }
                }

                mSubscriptionPlanItem.setValue(subscriptionSelectedOption);
            }
        }

        // Visibility is refreshed only after every value is set, because it reads the quantity,
        // the selected return reason and the subscription plan back from the controls.
        updateItemsVisibility();

        getForm().setListener(this);
    }

    /**
     * Returns a new list with the given customer at index 0 followed by the result of
     * getChildren(true), so there is always at least one entry.
     */
    private List<DBCustomer> getFamily(DBCustomer model) {
        List<DBCustomer> subContacts = new ArrayList<>(model.getChildren(true));
        subContacts.add(0, model);
        return subContacts;
    }

    /**
     * Loads stored refund details unless they are missing or marked deleted. In those cases all
     * five refund controls are cleared, so a previous item's answers are not shown.
     */
    private void setupRefundDetails(DBOrderItem item) {
        DBRefundDetails rd = item.getRefundDetails();
        if (rd != null && !rd.isDeleted) {
            DBReturnDisposition disposition = SyncableEntity.findById(DBReturnDisposition.class, rd.dispositionId);
            DBReturnReason reason = SyncableEntity.findById(DBReturnReason.class, rd.reasonId);

            mReturnDispositionItem.setValue(disposition);
            mReturnReasonItem.setValue(reason);
            mHealthyRiskItem.setValue(DBRefundDetails.HealthyRisk.fromId(rd.healthRiskId));
            mBestByDateItem.setValue(rd.bestByDate);
            mLotCodeItem.setValue(rd.lotCode);
        } else {
            mReturnDispositionItem.setValue(null);
            mReturnReasonItem.setValue(null);
            mHealthyRiskItem.setValue(null);
            mBestByDateItem.setValue(null);
            mLotCodeItem.setValue(null);
        }
    }

    /**
     * The stored shipping option is selected only if it is still among the item's applicable
     * types. Otherwise the control stays empty, and validateItemValues then asks for a choice when
     * the control is visible. The subscription shipping control is filled from the saved
     * subscription option's shipping ID.
     */
    private void setShippingOption(DBOrderItem item) {
        List<Shipping.Type> applicableShippingTypes = item.getApplicableShippingTypes();
        Shipping.Type selectedShippingOption = item.getShippingOption();

        mShippingOptionItem.setOptionsModels(applicableShippingTypes);
        mShippingOptionItem.setValue(null);
        if (applicableShippingTypes.contains(selectedShippingOption)) {
            mShippingOptionItem.setValue(selectedShippingOption);
        }

        mSubscriptionShippingOptionItem.setOptionsModels(Shipping.getApplicableSubscriptionShippingTypes());
        mSubscriptionShippingOptionItem.setValue(null);
        if (item.isSubscriptionEnabled()) {
            DBProductService.SubscriptionOption subscriptionOption = item.getSubscriptionOption();
            if (subscriptionOption != null) {
                mSubscriptionShippingOptionItem.setValue(Shipping.Type.withId(subscriptionOption.getShippingOptionId()));
            }
        }
    }

    /**
     * Uses the parent fragment manager. The popup reports back through onSignedWaiver and
     * onDeclineWaiver.
     */
    @Override
    protected void showWaiverPopup() {
        WaiverPopupFragment.show(getFragmentManager(), mWaiverInfo, this);
    }

    /**
     * Shows, hides and locks controls from the item's type and the current control values. It is
     * called from modelToForm and after several value changes. It also has side effects: for gift
     * cards it starts a code check and either starts or cancels a card read, and for membership
     * types it starts an ID check.
     */
    private void updateItemsVisibility() {
        DBOrderItem orderItem = getOrderItem();
        DBProductService ps = orderItem.getProductService();
        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();
        DBEmployee employee = DBEmployee.getCurrentUser();
        // Appointment-linked lines (a booking or a late checkout fee, but not a booking deposit)
        // have quantity and price hidden, the salesperson read-only, and no delete button, because
        // the appointment popup manages them.
        boolean isServiceOrderItem = mOrderItem != null && (mOrderItem.getBooking() != null || mOrderItem.isLateCheckoutFee()) && mOrderItem.getItemSource() != DBOrderItem.ItemSource.BookingDeposit;

        // Nothing is changed when there is no signed-in employee or no product, so the controls
        // keep their current state.
        if (employee == null || ps == null) {
            return;
        }

        DBProductService productService = ps;
        // Refund status is read from the quantity control, not from the model, so typing a
        // negative quantity changes the controls at once.
        boolean isRefund = mQuantityFormItem.getValue() < 0;
        boolean isPriceZero = Double.compare(orderItem.getPrice(), 0.0) == 0;
        boolean isService = orderItem.isService;
        boolean isPrepaidPackage = orderItem.isPrepaidPackage();
        boolean isPrepaidPackageRedemption = orderItem.isPrepaidPackageRedemption();
        boolean isSerialNumberEnabled = productService.enableSerialNumber && orderItem.getReturnItem() == null;
        boolean isInStore = orderItem.isAstroReward();
        boolean hasPet = mSubContacts != null && !mSubContacts.isEmpty();
        boolean isMiscellaneousItem = ps.isMiscellaneous();
        boolean isGiftCard = ps.isGiftCard;
        boolean isMembership = ps.isMembership();
        boolean isPrepaidAccount = DBGiftCard.isPrepaidAccount(orderItem.getGiftCard());
        boolean isGiftCardWithExternalProcessor = company != null && company.getGiftCardProvider().isTerminalBased();
        boolean isGiftCardAvailable = isGiftCard && !isPrepaidAccount && !isGiftCardWithExternalProcessor;
        boolean isGiftCardInfoAvailable = isGiftCardAvailable && !DBCompany.isWorldGiftCardProvider();
        boolean isMembershipIdRequiredToPurchase = isMembership && ps.getMembershipType() == DBProductService.MembershipType.Membership;

        // Searching other locations is offered only for regular stocked products and needs a
        // permission check for the current user. The quantity-on-hand row below also depends on a
        // separate permission.
        boolean isSearchByOtherLocationAvailable = !isMiscellaneousItem && !isGiftCard &&
                DBEmployee.hasPermissionForCurrentUser(408);
        boolean isTeeSheetItem = orderItem.getCustomAttributes().teeSheetCustomersInfo != null &&
                !orderItem.getCustomAttributes().teeSheetCustomersInfo.isEmpty();
        boolean isLegacyReturnType = company != null && company.getRefundOptionsType() ==
                DBCompany.RefundOptionsType.Legacy;

        mQuantityFormItem.setHidden(isGiftCard || isTeeSheetItem || isPrepaidPackageRedemption || isInStore || isServiceOrderItem);
        mRedemptionQuantityItem.setHidden(!isPrepaidPackage || isServiceOrderItem);
        mNameItem.setHidden(!isMiscellaneousItem);
        mQohItem.setHidden(isService || isGiftCard || isMiscellaneousItem || isPriceZero || isMembership || !DBEmployee.hasPermissionForCurrentUser(1121));
        mPriceFormItem.setHidden(isInStore || isServiceOrderItem);
        mPriceBeforeTaxFormItem.setHidden(order == null || !order.isPriceIncludeTax());
        // Gift card code, email and name are shown only for gift cards that are not prepaid
        // accounts and whose provider is not terminal based. Email and name are also hidden for
        // the card-reading provider. For refunds all three are read-only.
        mGiftCardCode.setVisible(isGiftCardAvailable);
        mGiftCardCode.showActionView(isGiftCardReadingSupported());
        mGiftCardEmail.setVisible(isGiftCardInfoAvailable);
        mGiftCardName.setVisible(isGiftCardInfoAvailable);
        mGiftCardExistLabel.setVisibility(View.GONE);
        mGiftCardEmail.setInEditableState(!isRefund);
        mGiftCardName.setInEditableState(!isRefund);
        mGiftCardCode.setInEditableState(!isRefund);

        // Every refresh of a gift card item runs the code check again. An empty code starts a card
        // read when the device allows it, and a filled code cancels any pending read.
        if (isGiftCard) {
            checkGiftCardCode();
            String code = LocalizationManager.getNumericString(mGiftCardCode.getValue());
            boolean isGiftCardCodeEmpty = TextUtils.isEmpty(code);
            if (isGiftCardCodeEmpty) {
                startReadingCardNumberFromPaymentDeviceIfPossible();
            } else {
                DeviceManager.cancelPendingCardReadingIfNeeded();
            }
        }

        // The ID field is shown only for products whose membership type is Membership. The
        // frequency row is shown for all membership products.
        mMembershipId.setVisible(isMembershipIdRequiredToPurchase);
        mMembershipFrequencyType.setVisible(isMembership);
        mMembershipIdExistLabel.setVisibility(View.GONE);
        mMembershipCustomerItem.setVisible(mIsCustomerRequiredForMembership && hasPet);

        if(isMembershipIdRequiredToPurchase) {
            processMembershipId();
        }

        mSerialNumberFormItem.setHidden(!isSerialNumberEnabled);
        mSalespersonItem.setReadOnly(isServiceOrderItem);
        mSalespersonApplyToAllItem.setHidden(getSalesPerson() == null || isServiceOrderItem);
        mAttributesItem.setHidden(!orderItem.hasAttributes());
        mDeleteButton.setVisibility(order != null && !isTeeSheetItem && !isServiceOrderItem ? View.VISIBLE : View.GONE);

        // Refund detail controls apply only to product refunds, meaning negative quantity, not a
        // service and not a gift card. The health risk, best-by date and lot code rows follow the
        // flags of the selected reason. For example, a reason with only lotCode set shows just the
        // lot code row.
        boolean isProductRefund = isRefund && !isService && !isGiftCard;
        int legacyRefundTypeVisibility = (isProductRefund && isLegacyReturnType) ? View.VISIBLE : View.GONE;
        int refundDetailsVisibility = (isProductRefund && !isLegacyReturnType) ? View.VISIBLE : View.GONE;
        DBReturnReason selectedReason = (DBReturnReason) mReturnReasonItem.getValue();

        int healthyRiskVisibility = isProductRefund && selectedReason != null && selectedReason.healthRisk ? View.VISIBLE : View.GONE;
        int bestByDateVisibility = isProductRefund && selectedReason != null && selectedReason.bestByDate ? View.VISIBLE : View.GONE;
        int lotCodeVisibility = isProductRefund && selectedReason != null && selectedReason.lotCode ? View.VISIBLE : View.GONE;

        mLegacyReturnTypeItem.setVisibility(legacyRefundTypeVisibility);
        mReturnDispositionItem.setVisibility(refundDetailsVisibility);
        mReturnReasonItem.setVisibility(refundDetailsVisibility);
        mHealthyRiskItem.setVisibility(healthyRiskVisibility);
        mBestByDateItem.setVisibility(bestByDateVisibility);
        mLotCodeItem.setVisibility(lotCodeVisibility);

        mQuantityFormItem.setShouldShowNumpad(true);
        mRedemptionQuantityItem.setShouldShowNumpad(true);
        mPriceFormItem.setShouldShowNumpad(true);
        mCashPriceFormItem.setShouldShowNumpad(true);

        // Opens the price entry once for miscellaneous or zero-priced items, using the cash price
        // control when it is visible. The item's pricePopupShown flag stops later refreshes from
        // opening it again.
        PriceFormItem priceItemToEdit = mCashPriceFormItem.isHidden() ? mPriceFormItem : mCashPriceFormItem;
        boolean shouldPopulatePriceTextBox = (isMiscellaneousItem || isPriceZero) &&
                !isPrepaidPackageRedemption &&
                !isInStore && !orderItem.isPricePopupShown();

        if (priceItemToEdit != null && shouldPopulatePriceTextBox && priceItemToEdit.isInEditableState()) {
            priceItemToEdit.onClick(priceItemToEdit);
            orderItem.setPricePopupShown(true);
        }

        mSearchInOtherLocationsButton.setVisibility(isSearchByOtherLocationAvailable ? View.VISIBLE : View.GONE);

        // Shipping can be chosen only when the item can be processed. The hidden state also turns
        // off the shipping checks in validateItemValues and formToModel.
        mShippingOptionItem.setHidden(!orderItem.canBeProcessed());

        DBOrderDiscount automatedDiscount = orderItem.getAutomatedOrderDiscount();

        boolean autoDiscountControlsHidden = isRefund || isInStore || isPrepaidPackageRedemption;

        boolean hasAppointment = !orderItem.getBookings().isEmpty() || !orderItem.getAddons().isEmpty() || orderItem.isLateCheckoutFee();
        boolean subscriptionControlsVisible = !isRefund && productService.enableSubscription;
        // The auto discount switch is shown when automated discounts are turned off, so they can
        // be turned back on, or when an automated discount applies. For example, discounts enabled
        // with no automated discount hide the switch.
        boolean isAutoDiscountHidden = autoDiscountControlsHidden || (!orderItem.isDisableAutomatedDiscounts() &&
                automatedDiscount == null);

        mApplyAutoDiscountsItem.setHidden(isAutoDiscountHidden);
        mTaxCategoryItem.setHidden(isRefund);
        mTaxCategoryApplyToAllItem.setHidden(isRefund);
        mEditAppointmentButton.setVisibility(hasAppointment ? View.VISIBLE : View.GONE);

        mDiscountButton.setVisibility(autoDiscountControlsHidden ? View.GONE : View.VISIBLE);
        mWaiverItem.setVisibility(orderItem.waiverRequired() ? View.VISIBLE : View.GONE);
        DBProductService.SubscriptionOption subscriptionOption = (DBProductService.SubscriptionOption) mSubscriptionPlanItem.getValue();
        mSubscriptionPlanItem.setVisibility(subscriptionControlsVisible ? View.VISIBLE : View.GONE);
        // Subscription shipping is shown only when the subscription controls are visible and a
        // plan is chosen.
        mSubscriptionShippingOptionItem.setVisibility(!subscriptionControlsVisible || subscriptionOption == null ? View.GONE : View.VISIBLE);

        // Membership refunds lock quantity, price and notes. This runs after the earlier editable
        // settings, so it overrides them.
        boolean isMembershipRefund = orderItem.isMembershipRefund();
        mQuantityFormItem.setInEditableState(!isMembershipRefund);
        mPriceFormItem.setInEditableState(!isMembershipRefund);
        mNotesItem.setInEditableState(!isMembershipRefund);

        setupWaiverItem(orderItem);
    }

    /**
     * Writes the control values back into the current order item and returns it. Focus is cleared
     * first so that a field still being edited loses focus before its value is read.
     */
    @Override
    public DBOrderItem formToModel() {
        View formView = getView();
        if (formView != null) {
            formView.clearFocus();
        }

        DBOrderItem item = getOrderItem();
        DBProductService productService = item.getProductService();
        DBGiftCard giftCard = item.getGiftCard();
        DBCompany company = DBCompany.currentCompany();
        DBMembershipActivation membershipActivation = item.getMembershipActivation();

        boolean enableSerialNumber = productService != null && productService.enableSerialNumber;
        boolean isLegacyReturnType = company != null && company.getRefundOptionsType() ==
                DBCompany.RefundOptionsType.Legacy;
        boolean hasSubscription = productService != null && productService.enableSubscription;

        item.name = mNameItem.getValue();
        // The tare weight is stored before the quantity is read, because getValue subtracts it.
        // Manual weight entry adds receipt text only when no receipt text exists yet.
        item.setTareWeight(mQuantityFormItem.getTareWeight());
        if (item.getCustomAttributes().receiptText == null && mQuantityFormItem.isManualEntry()) {
            item.getCustomAttributes().receiptText = LocalizationManager.getString(R.string.receipt_manual_weight);
        }
        // Stock is checked again only when the quantity really changed.
        double newQuantity = mQuantityFormItem.getValue(item.getTareWeight());
        boolean needsValidateQuantityOnHand = newQuantity != item.quantity;
        item.quantity = newQuantity;
        item.redemptionQuantity = mRedemptionQuantityItem.getValue();
        if (needsValidateQuantityOnHand) {
            item.validateQuantityOnHand(true);
        }
        // Refunds drop any signed waivers on the item.
        if (item.isRefund()) {
            item.resetSignedWaivers();
        }
        item.setPrice(mPriceFormItem.getValue(), true);
        item.setNotes(mNotesItem.getValue());
        item.setDisableAutomatedDiscounts(!mApplyAutoDiscountsItem.getValue());

        setCurrentTaxCategory((DBTaxCategory) mTaxCategoryItem.getValue());

        // The selection is written only while the shipping control is visible. If the order's
        // option ID differs, the order gets the item's option when the order's ID is lower, and
        // null otherwise. For example, order 1 and item 2 sets the order to 2, while order 3 and
        // item 2 passes null.
        if (mShippingOptionItem != null && !mShippingOptionItem.isHidden()) {
            Shipping.Type optionSelected = (Shipping.Type) mShippingOptionItem.getValue();
            if (item.getShippingOption() != optionSelected) {
                item.setShippingOption(optionSelected);
            }
            DBOrder order = getOrder();
            if (order.shippingOptionId != optionSelected.id) {
                order.updateShippingOption(order.shippingOptionId < optionSelected.id ? optionSelected : null);
            }
        }

        // For a gift card sale, this writes the digits of the code, the email and the name. The
        // amount comes from the cash price control when isCdpDiscount is true, otherwise from the
        // price control. The remaining amount always comes from the price control.
        if (!item.isRefund() && productService != null && productService.isGiftCard && giftCard != null) {
            giftCard.giftCardCode = LocalizationManager.getNumericString(mGiftCardCode.getValue());
            giftCard.email = mGiftCardEmail.getValue();
            giftCard.name = mGiftCardName.getValue();
            giftCard.amount = (DBCompany.isCdpDiscount() ? mCashPriceFormItem : mPriceFormItem).getValue();
            giftCard.remainingAmount = mPriceFormItem.getValue();
            giftCard.isValidated = true;
            item.setGiftCardCode(giftCard.giftCardCode);
        }

        // For pet industry memberships, the chosen customer is written only when one is selected.
        // The term is the quantity cast to int, so 12.0 becomes 12. It is stored on the activation
        // and in the custom attributes. Unless rmptChargeInFull is set, the line quantity then
        // becomes 1.
        if (productService != null && productService.isMembership() && membershipActivation != null) {
            if(DBCompany.isPetIndustry()) {
                DBCustomer customerForMembership = (DBCustomer) mMembershipCustomerItem.getValue();
                if(customerForMembership != null) {
                    membershipActivation.customerId = customerForMembership.id;
                    membershipActivation.customerMobileId = customerForMembership.mobileId;
                }
            }

            int term = (int) item.quantity;
            membershipActivation.term = term;
            item.getCustomAttributes().membershipTerm = term;

            if(!productService.rmptChargeInFull) {
                item.quantity = 1;
            }

            if(membershipActivation.isMembership) {
                membershipActivation.membershipId = mMembershipId.getValue();
                item.getCustomAttributes().membershipId = membershipActivation.membershipId;
            }
        }

        if (item.hasAttributes()) {
            item.setAttributes(mAttributesItem.getValue());
        }

        if (enableSerialNumber) {
            item.setSerialNumber(mSerialNumberFormItem.getValue());
        }

        // Legacy refunds store only returnToStock. Other refunds need both a disposition and a
        // reason, and then create or update the refund details. Health risk, best-by date and lot
        // code are kept only when the reason asks for them, and the best-by date is converted to
        // java.sql.Date. Incomplete refunds and non-refund lines mark any existing details as
        // deleted.
        DBRefundDetails rd = item.getRefundDetails();
        if (item.isRefund()) {
            DBReturnDisposition disposition = (DBReturnDisposition) mReturnDispositionItem.getValue();
            DBReturnReason reason = (DBReturnReason) mReturnReasonItem.getValue();
            if (isLegacyReturnType) {
                item.returnToStock = mLegacyReturnTypeItem.getValue() == LegacyReturnType.RETURN_TO_STOCK;
            } else if (disposition != null && reason != null) {
                item.returnToStock = disposition.returnItemToStock;
                DBRefundDetails.HealthyRisk healthRisk = (DBRefundDetails.HealthyRisk) mHealthyRiskItem.getValue();
                Date bestByDate = reason.bestByDate ? mBestByDateItem.getValue() : null;
                java.sql.Date sqlBestByDate = bestByDate == null ? null : new java.sql.Date(bestByDate.getTime());

                if (rd == null) {
                    rd = new DBRefundDetails();
                }
                rd.reasonId = reason.id;
                rd.reasonName = reason.name;
                rd.dispositionId = disposition.id;
                rd.dispositionName = disposition.name;
                rd.healthRiskId = (reason.healthRisk && healthRisk != null) ? healthRisk.getId() : null;
                rd.bestByDate = sqlBestByDate;
                rd.lotCode = reason.lotCode ? LocalizationManager.removeFormatting(mLotCodeItem.getValue()) : null;
                rd.isDeleted = false;

                item.setRefundDetails(rd);
            } else {
                if (rd != null) {
                    rd.markAsDeleted();
                }
            }
        } else {
            if (rd != null) {
                rd.markAsDeleted();
            }
        }

        // A prepaid account's amount follows the line price that setPrice stored above.
        if (DBGiftCard.isPrepaidAccount(giftCard)) {
            giftCard.amount = item.getPrice();
        }

        // A chosen plan gets a membership activation, created for the item if none exists, and the
        // subscription shipping ID is written onto the option object first. With no plan, an
        // activation that has an active frequency is removed from the item.
        if(hasSubscription && mSubscriptionPlanItem != null && mSubscriptionShippingOptionItem != null) {
            Shipping.Type shippingOption = (Shipping.Type) mSubscriptionShippingOptionItem.getValue();
            DBProductService.SubscriptionOption updateSubscription = (DBProductService.SubscriptionOption) mSubscriptionPlanItem.getValue();
            if(updateSubscription != null) {
                boolean isNewMembershipActivation = membershipActivation == null;
                if (isNewMembershipActivation) {
                    membershipActivation = new DBMembershipActivation(item);
                }

                if(shippingOption != null) {
                    updateSubscription.setShippingOptionId(shippingOption.id);
                }

                membershipActivation.setSubscriptionOption(updateSubscription);

                if(isNewMembershipActivation) {
                    item.setMembershipActivation(membershipActivation);
                }
            } else {
                if(membershipActivation != null && membershipActivation.hasActiveFrequency()) {
                    item.setMembershipActivation(null);
                }
            }
        }

        // Split commission values are kept only in this fragment until this point.
        item.getCustomAttributes().splitCommission = getSplitCommissionMap();
        item.getCustomAttributes().splitTips = isSplitTips();

        // actionsRequired is cleared, then the change and discount hooks run after all fields are
        // written, so any recalculation they do sees the final values.
        item.actionsRequired = false;

        item.onItemChanged();

        item.onDiscountAmountChanged();

        return item;
    }

    @Override
    public void applySalespersonToItem(DBOrderItem orderItem) {
        orderItem.setSalesPerson(getSalesPerson());
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * The base class handles the value change first. Each branch below reacts only to its own
     * control.
     */
    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        super.onFormItemValueChanged(formItem, newValue);

        // A negative quantity turns the line into a refund, so any subscription plan and
        // subscription shipping choice are cleared before visibility is refreshed.
        if (formItem == mQuantityFormItem) {
            if (mQuantityFormItem.getValue() < 0) {
                mSubscriptionPlanItem.setValue(null);
                mSubscriptionShippingOptionItem.setValue(null);
            }

            updateItemsVisibility();
        }

        if (formItem == mReturnReasonItem || formItem == mSalespersonItem ||
                formItem == mReturnDispositionItem || formItem == mSubscriptionPlanItem) {
            updateItemsVisibility();
        }

        // For prepaid package redemptions, the redemption quantity is also copied into the hidden
        // quantity control, so formToModel saves the same number in both.
        if (formItem == mRedemptionQuantityItem) {
            DBOrderItem orderItem = getOrderItem();
            if (orderItem.isPrepaidPackageRedemption()) {
                mQuantityFormItem.setValue(((Number) newValue).doubleValue());
            }
        }

        // A typed or read code is cleaned with DBGiftCard.cleanCode and shown again in card
        // format. The "exists" label is hidden until the new check finishes.
        if (formItem == mGiftCardCode) {
            if(newValue instanceof String) {
                String value = (String) newValue;
                String cardNumber = DBGiftCard.cleanCode(value);
                mGiftCardCode.setValue(LocalizationManager.formatCardNumber(cardNumber));
                mGiftCardExistLabel.setVisibility(View.GONE);

                checkGiftCardCode();
            }
        }

        if (formItem == mMembershipId) {
            if(newValue instanceof String) {
                mMembershipIdExistLabel.setVisibility(View.GONE);
                processMembershipId();
            }
        }

        // Changing the salesperson refreshes the apply-to-all switch. Re-selecting the same
        // employee does nothing. With no split commission, the new employee is accepted and the
        // price is updated. With a split, the user must confirm resetting it, and cancelling puts
        // the previous employee back in the control.
        if (formItem == mSalespersonItem) {
            DBOrder order = getOrder();
            mSalespersonApplyToAllItem.setValue(order != null && getSalesPerson() != null && getSalesPerson().equals(order.getSalesperson()));
            if (mSalesPerson != null && mSalesPerson.equals(getSalesPerson())) {
                return;
            }

            if (getSplitCommissionMap() == null) {
                mSalesPerson = getSalesPerson();
                setupPriceIfNeeded();
            } else {
                ICAlertDialog.confirm(
                        R.string.reset_split_commission,
                        null,
                        R.string.app_general_yes,
                        R.string.app_general_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setSplitCommissionMap(null);
                                mSalesPerson = getSalesPerson();
                                setupPriceIfNeeded();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSalespersonItem.setValue(mSalesPerson);
                            }
                        });
            }
        }

        // Tracks the chosen tax category and turns apply-to-all on only when it is the order's
        // assigned category.
        if(formItem == mTaxCategoryItem){
            DBOrder order = getOrder();
            DBTaxCategory selectedTaxCategory = (DBTaxCategory) mTaxCategoryItem.getValue();
            mProductServiceTaxCategory = selectedTaxCategory;
            mTaxCategoryApplyToAllItem.setValue(order != null &&
                    selectedTaxCategory != null && selectedTaxCategory.id.equals(order.getAssignedTaxCategoryId()));
        }
    }

    /**
     * Sets the price from the product's record for the current salesperson. It uses the member
     * price when isUseMemberPrice allows it, and the regular price otherwise. Bundle and prepaid
     * package items keep their price, and nothing changes when no such record exists.
     */
    private void setupPriceIfNeeded() {
        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();

        DBProductService productService = orderItem.getProductService();
        if (productService == null || orderItem.isBundleItem() || orderItem.isPrepaidPackage()) {
            return;
        }

        DBEmployeeService employeeService = DBEmployeeService.findBy(productService, mSalesPerson);
        if (employeeService != null) {
            boolean isMemberPriceSelected = isUseMemberPrice(order, orderItem, employeeService);
            mPriceFormItem.setValue(isMemberPriceSelected ? employeeService.memberPrice : employeeService.price);
        }
    }

    /**
     * Uses the item's own customer before the order's customer. The member price applies only to a
     * valid customer with an active membership and a member price that DBEmployeeService accepts
     * as valid.
     */
    private static boolean isUseMemberPrice(DBOrder order, DBOrderItem orderItem, DBEmployeeService employeeService) {
        DBCustomer orderCustomer = order != null ? order.getCustomer() : null;
        DBCustomer orderItemCustomer = orderItem.getCustomer();
        DBCustomer customer = orderItemCustomer == null ? orderCustomer : orderItemCustomer;

        return DBCustomer.isValidCustomer(customer) && customer.hasActiveMembership()
                && DBEmployeeService.isValidMemberPrice(employeeService.memberPrice);
    }

    /**
     * Only the key-down Enter event is handled: it clears focus and is consumed. Other editor
     * actions, and calls where the event is null, return false so the default handling still runs.
     */
    private TextView.OnEditorActionListener mCodeEnterAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                v.clearFocus();
                return true;
            }
            return false;
        }
    };

    /**
     * Redraws the parts that depend on the state and on the check results. It returns early before
     * the view exists or when no item is set. Each progress bar shows only during WAIT and only
     * for its own product type. The membership label shows when the latest ID check failed.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        DBOrderItem orderItem = getOrderItem();
        if (orderItem == null) {
            return;
        }

        DBProductService productService = orderItem.getProductService();

        final boolean isGiftCard = productService != null && productService.isGiftCard;
        mProgressBar.setVisibility(isGiftCard && mState == State.WAIT ? View.VISIBLE : View.GONE);
        mGiftCardCode.showActionView(isGiftCardReadingSupported());
        mGiftCardExistLabel.setVisibility(isGiftCardValidated() && isGiftCardExist() && isGiftCard ? View.VISIBLE : View.GONE);

        final boolean isMembership = productService != null && productService.isMembership();
        mMembershipProgressBar.setVisibility(isMembership && mState == State.WAIT ? View.VISIBLE : View.GONE);
        mMembershipIdExistLabel.setVisibility(isMembershipIdValid() || !isMembership ? View.GONE : View.VISIBLE);

        mGiftCardCode.resetValidationState();
    }

    /**
     * All of these must hold: the provider is the card-reading one, a gift card item is loaded, no
     * operation is in progress, and the default payment device supports READ_CARD_INFO.
     */
    private boolean isGiftCardReadingSupported(){
        // if the provider is not a World Gift, the card number should be entered manually
        if(!DBCompany.isWorldGiftCardProvider()) {
            return false;
        }

        DBOrderItem orderItem = getOrderItem();
        if(orderItem == null) {
            return false;
        }

        DBProductService productService = orderItem.getProductService();
        boolean isGiftCard = productService != null && productService.isGiftCard;
        if(!isGiftCard) {
            return false;
        }

        if(mState == State.WAIT) {
            return false;
        }

        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        return paymentDevice != null && paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.READ_CARD_INFO);
    }

    /**
     * Skips the server check and reports "not existing" when there is no gift card record, the
     * card needs no validation, the line is a refund, or the card-reading provider has an empty
     * code. Otherwise it stops any earlier check, marks the status as pending, and sends the
     * digits of the code as the "code" parameter.
     */
    public void checkGiftCardCode(){
        DBOrderItem orderItem = getOrderItem();
        DBGiftCard giftCard = orderItem.getGiftCard();
        String cardNumber = LocalizationManager.getNumericString(mGiftCardCode.getValue());
        boolean notEmpty = !TextUtils.isEmpty(cardNumber);
        boolean emptyCode = DBCompany.isWorldGiftCardProvider() && !notEmpty;
        if(giftCard == null || !giftCard.isValidationRequired() || orderItem.isRefund() || emptyCode) {
            updateGiftCardValidationStatus(true, false);
            if(mGiftCardCheckListener != null) {
                mGiftCardCheckListener.onGiftCardCheckDone(false);
            }
            return;
        }

        onStopGiftCardTask();
        updateGiftCardValidationStatus(false, false);

        // An empty code with a manual-entry provider leaves the status pending and starts no
        // request.
        if (!notEmpty) {
            LogManager.log("Gift card code is empty, unable to validate.");
            return;
        }
        LogManager.log("Checking gift card code...");

        Map<String, Object> params = new HashMap<>();
        params.put("code", cardNumber);
        setState(State.WAIT);

        mGiftCardTask = new GiftCardOperationTask(params){
            @Override
            protected void onReceivedValidJson(JSONObject resultJson) {
                // Results from a check that was replaced or stopped are ignored, so an older
                // response cannot overwrite a newer one.
                if(mGiftCardTask != this){
                    return;
                }

                boolean isExist = true;

                try {
                    DBOrderItem orderItem = getOrderItem();
                    JSONObject responseJson = (JSONObject) resultJson.get(WebPaymentTask.NODE_DATA);

                    // The card counts as existing unless the response has an "amount" of 0. A
                    // response without "amount" also counts as existing. When the transaction data
                    // is a JSON string with a non-zero "id", the item gets a new DBGiftCard with
                    // the current price and code, and that ID as its serverId. A parse error is
                    // logged and keeps the existence value computed so far.
                    if(responseJson.has("amount")){
                        isExist = responseJson.getDouble("amount") != 0.0f;
                    }
                    final Object rawCustomerData = responseJson.get(WebPaymentTask.NODE_TRANSACTION_DATA);
                    if(rawCustomerData instanceof String) {
                        final JSONObject customerData = new JSONObject((String)rawCustomerData);
                        final int customerId = customerData.optInt("id");
                        if(customerId != 0) {
                            final DBGiftCard newGiftCard = new DBGiftCard(orderItem.getPrice(), cardNumber);
                            newGiftCard.serverId = customerId;
                            orderItem.setGiftCard(newGiftCard);
                        }
                    }
                } catch (JSONException e) {
                    LogManager.log("Failed to check the gift card local record (%s)", e.getMessage());
                }

                updateGiftCardValidationStatus(true, isExist);
                setState(State.DEFAULT);
                mGiftCardTask = null;

                if(mGiftCardCheckListener != null) {
                    mGiftCardCheckListener.onGiftCardCheckDone(isExist);
                }

                super.onReceivedValidJson(resultJson);
            }

            @Override
            protected void onError(Exception e) {
                if(mGiftCardTask != this){
                    return;
                }

                // On error, the code still counts as validated when the response code is 1000 and
                // the provider is not the card-reading one. Either way, the item gets a new gift
                // card record for the entered code. An error dialog is shown only when the code is
                // left unvalidated, and an "INVALID CARDHOLDER" message is replaced by the
                // localized invalid code text.
                boolean isCardNumberValid = getResponseCode() == 1000 && !DBCompany.isWorldGiftCardProvider();

                DBGiftCard giftCard = new DBGiftCard(orderItem.getPrice(), cardNumber);
                updateGiftCardValidationStatus(isCardNumberValid, false);
                orderItem.setGiftCard(giftCard);
                setState(State.DEFAULT);
                mGiftCardTask = null;

                if(mGiftCardCheckListener != null) {
                    mGiftCardCheckListener.onGiftCardCheckDone(false);
                }

                String errorMessage = e.getMessage();
                if (errorMessage != null && errorMessage.contains("INVALID CARDHOLDER")) {
                    errorMessage = LocalizationManager.getString(R.string.invalid_gift_card_code);
                }
                if(!isGiftCardValidated()) {
                    ICAlertDialog.error(errorMessage);
                }
                LogManager.log(e);
            }
        };
        mGiftCardTask.execute();
    }

    /**
     * Stops the running check and clears the field, so any callback that still arrives fails its
     * identity check.
     */
    private void onStopGiftCardTask(){
        if(mGiftCardTask != null){
            mGiftCardTask.stop();
            mGiftCardTask = null;
        }
    }

    /**
     * Reads a gift card number from the default payment device. It needs the card-reading
     * provider, a device, and READ_CARD_INFO support, and it only logs when any of these is
     * missing. It enters WAIT and shows a single waiting alert, replacing any earlier one.
     */
    private void startReadingCardNumberFromPaymentDeviceIfPossible() {
        // if the provider is not a World Gift, the card number should be entered manually
        if(!DBCompany.isWorldGiftCardProvider()) {
            LogManager.log("Gift card provider is not a World Gift, skipping card number reading");
            return;
        }

        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if(paymentDevice == null) {
            LogManager.log(LocalizationManager.getString(R.string.no_default_payment_device));
            return;
        }

        if(!paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.READ_CARD_INFO)) {
            LogManager.log("The payment device does not support the gift card reading operation");
            return;
        }

        setState(State.WAIT);
        dismissWaitingForGiftCardAlert();
        showWaitingForGiftCardAlert(null);

        DeviceManager.startReadingCardNumberFromPaymentDeviceIfNeeded(new Callback<String>() {
            @Override
            public void onSuccess(String cardNumber) {
                // A result that arrives after the view is gone, or while the fragment is not
                // resumed, is dropped. A result after the user cancelled, which puts the state
                // back to DEFAULT, only dismisses the alert. Otherwise a non-empty number fills
                // the code field and the state returns to DEFAULT.
                View rootView = getView();
                if (rootView == null || !isResumed()) {
                    return;
                }
                dismissWaitingForGiftCardAlert();
                if (mState == State.DEFAULT) {
                    return;
                }

                if (!TextUtils.isEmpty(cardNumber)) {
                    mGiftCardCode.setValue(cardNumber);
                }
                setState(State.DEFAULT);
            }

            @Override
            public void onError(Exception exception) {
                View rootView = getView();
                if (rootView == null || !isResumed() || (mState == State.DEFAULT)) {
                    return;
                }
                dismissWaitingForGiftCardAlert();
                if (mState == State.DEFAULT) {
                    return;
                }

                // A device error shows the alert again with the error text and a retry button. An
                // error without an exception simply ends the wait.
                if (exception != null) {
                    showWaitingForGiftCardAlert(exception);
                } else {
                    setState(State.DEFAULT);
                }
            }
        });
    }

    /**
     * Builds the waiting alert. With an error it shows the error message and a retry button that
     * starts a new read. Without one it shows the plain waiting text and passes null for the OK
     * button. Cancel ends the wait and dismisses the alert.
     */
    private void showWaitingForGiftCardAlert(Exception error) {
        boolean isErrorState = error != null;
        Integer okButtonResId = isErrorState ? R.string.pinpad_retry : null;
        String message = isErrorState ?
                LocalizationManager.getString(R.string.waiting_for_gift_card_error, error.getMessage()) :
                LocalizationManager.getString(R.string.waiting_for_gift_card);
        mWaitingForGiftCardAlert = ICAlertDialog.confirm(LocalizationManager.getString(R.string.app_general_gift_card),
                message, null, okButtonResId, R.string.app_general_cancel,
                null, (dialog, which) -> startReadingCardNumberFromPaymentDeviceIfPossible(),
                (dialog, which) -> {
                    setState(State.DEFAULT);
                    dismissWaitingForGiftCardAlert();
                });
    }

    private void dismissWaitingForGiftCardAlert() {
        if (mWaitingForGiftCardAlert == null) {
            return;
        }
        mWaitingForGiftCardAlert.dismiss();
        mWaitingForGiftCardAlert = null;
    }

    /**
     * Treats the ID as valid while it is being checked, enters WAIT and stops any earlier check.
     * The completion callback acts only if it belongs to the current task. It then stores the
     * success flag as the validity, returns to DEFAULT and notifies the listener.
     */
    public void processMembershipId() {
        String membershipId = mMembershipId.getValue();

        setMembershipIdValid(true);
        setState(State.WAIT);

        if(mMembershipCheckTask != null) {
            mMembershipCheckTask.stop();
            mMembershipCheckTask = null;
        }

        mMembershipCheckTask = new CheckMembershipIdTask(membershipId, new TaskCompletionListener() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message) {
                if(mMembershipCheckTask != task) {
                    return;
                }

                setMembershipIdValid(success);
                setState(State.DEFAULT);
                mMembershipCheckTask = null;

                if(mMembershipCheckListener != null) {
                    mMembershipCheckListener.onMembershipCheckDone(success);
                }
            }
        });
        mMembershipCheckTask.execute();
    }

    /**
     * Applies an edited appointment to the order. It works out which service, addon and late
     * checkout fee lines to update, add or remove by comparing against the snapshot taken in
     * showEditAppointmentPopup. The order and the listener are touched only if something changed.
     */
    @Override
    public void onAppointmentChanged(DBBooking newBooking) {
        DBBooking oldBooking = mOriginalBooking;
        if (newBooking == null || oldBooking == null) {
            return;
        }

        DBProductService newService = newBooking.getProductService();
        DBOrder order = getOrder();
        if (newService == null || order == null) {
            return;
        }

        DBProductService oldService = oldBooking.getProductService();
        DBOrderItem serviceOrderItem = order.getOrderItemByMId(oldBooking.orderItemMId);
        if (oldService == null || serviceOrderItem == null) {
            return;
        }

        boolean changedObject = false;

        List<DBOrderItem> objectsToRemove = new ArrayList<>();
        List<DBOrderItem> objectsToAdd = new ArrayList<>();
        List<DBBookingAddon> newAddons = newBooking.getAddons();
        DBEmployee employee = newBooking.getEmployee();
        DBCustomer customer = newBooking.getCustomer();
        // A different service, compared by mobile ID, replaces the service line. The new line
        // takes the booking's price (0 when null), quantity, employee and customer, and the
        // booking is linked to the new line and saved. The old line is queued for removal.
        if (!Objects.equals(newService.mobileId, oldService.mobileId)) {
            changedObject = true;
            try {
                objectsToRemove.add(serviceOrderItem);
                DBOrderItem newItem = order.addProductService(newService, false, false);
                double price = newBooking.price == null ? (double)0 : newBooking.price;
                newItem.setPrice(price, true);
                newItem.quantity = newBooking.getServiceQuantity();
                newItem.setSalesPerson(employee);
                newItem.setCustomer(customer);
                newBooking.setOrder(order);
                newBooking.setOrderItem(newItem);
                newBooking.saveWithoutRelations();
                objectsToAdd.add(newItem);
            } catch (Exception exception) {
                ICAlertDialog.reportException(exception);
                LogManager.log(exception);
            }
        } else {
            // For the same service, the existing line is updated and its total recalculated only
            // when the price, quantity or employee differ.
            if (!Objects.equals(serviceOrderItem.getPrice(), newBooking.price) ||
                    serviceOrderItem.quantity != newBooking.getServiceQuantity() ||
                    !Objects.equals(serviceOrderItem.getSalesPerson(), newBooking.getEmployee())) {
                changedObject = true;
                serviceOrderItem.setPrice(newBooking.price == null ? (double)0 : newBooking.price, true);
                serviceOrderItem.quantity = newBooking.getServiceQuantity();
                serviceOrderItem.setSalesPerson(newBooking.getEmployee());
                serviceOrderItem.recalculateTotal(true);
            }
        }

        // Each edited addon is matched to its original through getOriginalBookingAddonMId. A
        // matched addon that has an order line updates that line's price and salesperson when
        // either changed. An unmatched addon gets a new line, unless its product cannot be found,
        // in which case it is skipped.
        for (DBBookingAddon newAddon : newAddons) {
            DBBookingAddon addonForEdit = ListHelper.firstOrDefault(mOriginalAddons, (updateAddon) ->
                    Objects.equals(updateAddon.getOriginalBookingAddonMId(), newAddon.mobileId));
            if (addonForEdit != null) {
                if (addonForEdit.orderItemMId != null) {
                    if ((!Objects.equals(addonForEdit.getPrice(), newAddon.getPrice()) ||
                            !Objects.equals(addonForEdit.getEmployee(), newAddon.getEmployee()))) {
                        DBOrderItem orderItemToUpdate = order.getOrderItemByMId(addonForEdit.orderItemMId);
                        if (orderItemToUpdate != null) {
                            changedObject = true;
                            orderItemToUpdate.setPrice(newAddon.getPrice(), true);
                            orderItemToUpdate.setSalesPerson(newAddon.getEmployee());
                            orderItemToUpdate.onItemChanged();
                        }
                    }
                }
            } else {
                try {
                    DBProductService newAddonProductService = SyncableEntity.findById(DBProductService.class, newAddon.productId);
                    if(newAddonProductService == null) {
                        continue;
                    }

                    DBOrderItem newItem = order.addProductService(newAddonProductService, false, false);
                    newItem.setPrice(newAddon.getPrice(), true);
                    newItem.setSalesPerson(employee);
                    newItem.setCustomer(customer);
                    newAddon.setOrder(order);
                    newAddon.setOrderItem(newItem);
                    newAddon.saveWithoutRelations();
                    changedObject = true;
                    objectsToAdd.add(newItem);
                } catch (Exception exception) {
                    ICAlertDialog.reportException(exception);
                    LogManager.log(exception);
                }
            }
        }

        // Original addons that no longer appear in the edited booking have their order lines
        // queued for removal.
        for (DBBookingAddon oldAddon : mOriginalAddons) {
            DBBookingAddon newAddon = ListHelper.firstOrDefault(newAddons,
                    foundItem -> Objects.equals(foundItem.mobileId, oldAddon.getOriginalBookingAddonMId()));
            if (newAddon == null && oldAddon.orderItemMId != null) {
                DBOrderItem orderItemToRemove = order.getOrderItemByMId(oldAddon.orderItemMId);
                if (orderItemToRemove != null) {
                    changedObject = true;
                    objectsToRemove.add(orderItemToRemove);
                }
            }
        }

        // A late checkout fee line is added when the booking now needs one and none exists, and
        // queued for removal when it exists but is no longer needed.
        boolean feeNeeded = newBooking.isLateCheckout();
        DBOrderItem feeItem = order.getLateCheckoutFeeItem(newBooking);
        if (feeNeeded && feeItem == null) {
            try {
                feeItem = order.buildLateCheckoutFeeItem(newBooking, employee, customer);
                if (feeItem != null) {
                    changedObject = true;
                    objectsToAdd.add(feeItem);
                }
            } catch (Exception exception) {
                LogManager.log(exception);
            }
        } else if (!feeNeeded && feeItem != null) {
            changedObject = true;
            objectsToRemove.add(feeItem);
        }

        // When nothing changed, the order is not modified and the listener is not called.
        if (!changedObject) {
            return;
        }

        // Removals are done before the new lines are added in one addItems call. A failure while
        // adding is reported, and the listener is still notified.
        for (DBOrderItem item : objectsToRemove) {
            order.removeItem(item, false);
        }

        if (!objectsToAdd.isEmpty()) {
            try {
                order.addItems(null, objectsToAdd, false);
            } catch (Exception exception) {
                ICAlertDialog.reportException(exception);
            }
        }

        if (getListener() != null) {
            getListener().onEditAppointmentDone(customer);
        }
    }

    /**
     * Both waiver callbacks pass the result to the base class handlers.
     */
    @Override
    public void onSignedWaiver(WaiverInfo waiver) {
        waiverSigned(waiver);
    }

    @Override
    public void onDeclineWaiver(WaiverInfo waiver) {
        waiverDecline(waiver);
    }
}
