/*
 * Builds a dropdown menu of actions for one customer and forwards each tap to a single listener.
 * The menu shows only the actions that the current company settings, employee permissions and kind
 * of customer allow. All setup happens in the constructor: the layout is inflated, every button is
 * wired to this window as its click handler, visibility rules hide the actions that are not
 * available, and the window is sized from the measured content. A click first dismisses the menu,
 * then matches the tapped view by reference against the stored buttons and calls the matching
 * listener method. Setup stops early, leaving the window with no content, if the inflater service
 * or the customer is missing.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;

public class CustomerMenuPopUpWindow extends PopupWindow implements View.OnClickListener {
    private Button mAddCardOnFile;
    private Button mAddMoneyButton;
    private Button mAddRewardsButton;
    private Button mAddStoreCreditButton;
    private Button mEditProfileButton;
    private Button mRegisterPetTagButton;
    private Button mAddNoteButton;
    private Button mAddAppointmentButton;
    private Button mViewWaiverButton;
    private Button mMakeSaleButton;
    private Button mAddSubContactButton;
    private Button mSendMessageButton;
    private Button mSubscriptionButton;
    private Button mDepositHistoryButton;
    private Button mAstroProfileButton;

    private EventListener mListener;

    /**
     * The customer the menu was opened for. Whether it has a parent decides between main-contact
     * actions and sub-contact actions.
     */
    private DBCustomer mCustomer;

    public interface EventListener {
        void onAddCardOnFilePressed();

        void onAddMoneyPressed();

        void onDepositHistoryPressed();

        void onAddRewardsPressed();

        void onAddStoreCreditPressed();

        void onEditProfilePressed();

        void onAddNotePressed();

        void onAddAppointmentPressed();

        void onViewWaiverPressed();

        void onMakeSale();

        void onAddSubContact();

        void onSendMessage();

        void onViewSubscriptionPressed();

        void onRegisterPetTagPressed();

        void onAstroProfilePressed();
    }

    /**
     * The customer should be non-null. With null, the window is still created but gets no content
     * view.
     */
    public CustomerMenuPopUpWindow(Context context, DBCustomer customer) {
        super();
        mCustomer = customer;
        instanceInitialize(context);
    }

    public EventListener getListener() {
        return mListener;
    }

    /**
     * Can be set after construction, because the listener is read only at click time.
     */
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    private void instanceInitialize(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both early returns leave the window without content and every button field null.
        if (layoutInflater == null) {
            return;
        }

        if (mCustomer == null) {
            return;
        }

        // Inflated with no parent, because the popup window hosts it rather than an existing view
        // hierarchy.
        View innerView = layoutInflater.inflate(R.layout.popup_customer_menu, null, false);

        mAddCardOnFile = innerView.findViewById(R.id.add_card_on_file);
        mAddMoneyButton = innerView.findViewById(R.id.add_money);
        mAddRewardsButton = innerView.findViewById(R.id.add_rewards);
        mAddStoreCreditButton = innerView.findViewById(R.id.add_store_credit);
        mEditProfileButton = innerView.findViewById(R.id.edit_profile);
        mRegisterPetTagButton = innerView.findViewById(R.id.register_pet_tag);
        mAddNoteButton = innerView.findViewById(R.id.add_note);
        mAddAppointmentButton = innerView.findViewById(R.id.add_appointment);
        mViewWaiverButton = innerView.findViewById(R.id.view_waiver);
        mMakeSaleButton = innerView.findViewById(R.id.make_sale);
        mAddSubContactButton = innerView.findViewById(R.id.add_sub_contact);
        mSendMessageButton = innerView.findViewById(R.id.send_message);
        mSubscriptionButton = innerView.findViewById(R.id.subscription);
        mDepositHistoryButton = innerView.findViewById(R.id.deposit_history);
        mAstroProfileButton = innerView.findViewById(R.id.astro_profile);

        // All fifteen buttons share this window as their click handler, and onClick tells them
        // apart by reference.
        mAddCardOnFile.setOnClickListener(this);
        mAddMoneyButton.setOnClickListener(this);
        mAddRewardsButton.setOnClickListener(this);
        mAddStoreCreditButton.setOnClickListener(this);
        mEditProfileButton.setOnClickListener(this);
        mRegisterPetTagButton.setOnClickListener(this);
        mAddNoteButton.setOnClickListener(this);
        mAddAppointmentButton.setOnClickListener(this);
        mViewWaiverButton.setOnClickListener(this);
        mMakeSaleButton.setOnClickListener(this);
        mAddSubContactButton.setOnClickListener(this);
        mSendMessageButton.setOnClickListener(this);
        mSubscriptionButton.setOnClickListener(this);
        mDepositHistoryButton.setOnClickListener(this);
        mAstroProfileButton.setOnClickListener(this);

        setContentView(innerView);

        DBCompany company = DBCompany.currentCompany();
        // With no current company, the window is dismissed and returns before any visibility rule
        // or sizing is applied.
        if (company == null || mCustomer == null) {
            dismiss();
            return;
        }

        // Booking needs all four conditions: the register app config, booking enabled on the
        // company, permission 70 for the current user, and a business type other than
        // QuickServiceRestaurant. Any false value clears the flag through &=.
        boolean isBookingAvailable = Settings.isRegisterAppConfig();
        isBookingAvailable &= company.bookingEnabled;
        isBookingAvailable &= DBEmployee.hasPermissionForCurrentUser(70);
        isBookingAvailable &= company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant;

        if (!isBookingAvailable) {
            mAddAppointmentButton.setVisibility(View.GONE);
        }

        if (!Module.isMessageModuleAvailable()) {
            mSendMessageButton.setVisibility(View.GONE);
        }

        // Add money and deposit history are hidden only when deposit settings exist and taking
        // deposits is off. With no settings, both stay visible, still subject to the house account
        // rule below.
        DBPaymentSettings.DepositSettings depositSettings = DBPaymentSettings.DepositSettings.get();
        if (depositSettings != null && !depositSettings.isTakeDepositEnabled) {
            mAddMoneyButton.setVisibility(View.GONE);
            mDepositHistoryButton.setVisibility(View.GONE);
        }

        // A customer with a parent is a sub-contact. The rules below give money, rewards, store
        // credit, card on file and adding sub-contacts only to main contacts, and pet tag
        // registration only to sub-contacts.
        boolean isMainContact = !mCustomer.hasParent();

        // Add money can be hidden by either this rule or the deposit rule, and nothing later shows
        // it again.
        if (!isMainContact || !company.houseAccountEnabled) {
            mAddMoneyButton.setVisibility(View.GONE);
        }

        // Rewards also need a non-null id and a built-in loyalty program.
        if (!isMainContact || mCustomer.id == null || !DBLoyaltyProgram.isBuiltIn()) {
            mAddRewardsButton.setVisibility(View.GONE);
        }

        // Store credit follows the same main-contact and id rules as rewards, but is gated by the
        // company flag instead of the loyalty program.
        if (!isMainContact || mCustomer.id == null || !company.storeCreditEnabled) {
            mAddStoreCreditButton.setVisibility(View.GONE);
        }

        // Editing needs both permission 15 and permission 17. Lacking either one hides the button.
        if (!DBEmployee.hasPermissionForCurrentUser(15) ||
            !DBEmployee.hasPermissionForCurrentUser(17)) {
            mEditProfileButton.setVisibility(View.GONE);
        }

        if (isMainContact || !DBCompany.isPetIndustry()) {
            mRegisterPetTagButton.setVisibility(View.GONE);
        }

        // The label comes from the form field settings rather than from a fixed string resource.
        mAddSubContactButton.setText(DBFormFieldSettings.getSubContactsTitle());
        mAddSubContactButton.setVisibility(isMainContact ? View.VISIBLE : View.GONE);

        PaymentDevice defaultPaymentDevice = DeviceManager.getDefaultPaymentDevice();
        // Card on file requires a main contact, a default payment device, token card processing on
        // the company, and a customer that isValidSyncedCustomer accepts.
        boolean isTokenizationVisible = isMainContact &&
                defaultPaymentDevice != null &&
                company.isTokenCreditCardProcessingEnabled() &&
                DBCustomer.isValidSyncedCustomer(mCustomer);
        mAddCardOnFile.setVisibility(isTokenizationVisible ? View.VISIBLE : View.GONE);

        // This button shows only in online mode and is gone otherwise.
        mAstroProfileButton.setVisibility(DBCompany.AstroConfiguration.isOnlineMode() ? View.VISIBLE : View.GONE);

        // The content is measured with UNSPECIFIED so it reports its natural size. The height is
        // then capped at 80% of the screen: on a 2000 px tall display the menu is at most 1600 px
        // tall, and anything taller must fit within that height.
        innerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxHeight = (int) (metrics.heightPixels * 0.8);

        setWidth(innerView.getMeasuredWidth());
        setHeight(Math.min(innerView.getMeasuredHeight(), maxHeight));
        // Focusable and outside-touchable, together with a background drawable, let a tap outside
        // the window dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onClick(View v) {
        // The menu closes on every tap, even when no listener is set.
        dismiss();

        EventListener listener = getListener();
        if (listener == null) {
            return;
        }

        // Buttons are matched by reference. A view that matches none is ignored after the dismiss.
        if (v == mAddCardOnFile) {
            listener.onAddCardOnFilePressed();
        } else if (v == mAddMoneyButton) {
            listener.onAddMoneyPressed();
        } else if (v == mAddRewardsButton) {
            listener.onAddRewardsPressed();
        } else if (v == mDepositHistoryButton) {
            listener.onDepositHistoryPressed();
        } else if (v == mAddStoreCreditButton) {
            listener.onAddStoreCreditPressed();
        } else if (v == mEditProfileButton) {
            listener.onEditProfilePressed();
        } else if (v == mAddNoteButton) {
            listener.onAddNotePressed();
        } else if (v == mAddAppointmentButton) {
            listener.onAddAppointmentPressed();
        } else if (v == mViewWaiverButton) {
            listener.onViewWaiverPressed();
        } else if (v == mMakeSaleButton) {
            listener.onMakeSale();
        } else if (v == mAddSubContactButton) {
            listener.onAddSubContact();
        } else if (v == mSendMessageButton) {
            listener.onSendMessage();
        } else if (v == mSubscriptionButton) {
            listener.onViewSubscriptionPressed();
        } else if (v == mRegisterPetTagButton) {
            listener.onRegisterPetTagPressed();
        } else if (v == mAstroProfileButton) {
            listener.onAstroProfilePressed();
        }
    }
}
