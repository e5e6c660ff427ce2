/*
 * Fills the header of an order detail view or printed receipt from one DBOrder: the company block,
 * order date, cashier, customer, table reference, order type, shipping status, delivery provider,
 * shipping section and cancelled-order marker. Child views are looked up once in onFinishInflate,
 * so fillWithOrder must run only after inflation. fillWithOrder writes the text of every section
 * first. It then calls updateShippingDetails, updateItemsVisibility and updateCompanyInfo, which
 * choose visibility and kitchen font sizes from the current ReceiptSettings render mode and
 * receipt type. Most of those visibility checks go through setupFieldVisibility, which also hides
 * any text view that ended up empty.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Devices.Printer.ReceiptBuilder;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

public class OrderDetailsHeader extends LinearLayout {
    private TextView mOrderCreatedDateTextView;
    private TextView mEmployeeTextView;
    private TextView mCompanyNameTextView;
    private TextView mCompanyAddressTextView;
    private TextView mCompanyPhoneTextView;
    private TextView mCompanyEmailTextView;
    private TextView mCustomerNameTextView;
    private TextView mCustomerAddressTextView;
    private TextView mCustomerEmailTextView;
    private TextView mCustomerPhoneTextView;
    private TextView mOrderTypeKitchenTextView;
    private TextView mOrderTypeRegularTextView;
    private TextView mOrderStatusTextView;
    private TextView mDeliveryEmployeeTextView;
    private ImageView mImageView;
    private LinearLayout mCompanyDetailsContainer;
    private TextView mCanceledOrderTextView;
    private TextView mTableNumberTextView;
    private TextView mOrderMobileIdTextView;

    /**
     * Last order passed to fillWithOrder. It stays null until the first fill, so
     * setShowCompanyInfo has nothing to re-render before then.
     */
    private DBOrder mOrder;
    /**
     * Starts as a default instance so the render methods can read a render mode even if
     * setReceiptSettings was never called.
     */
    private ReceiptSettings mSettings = new ReceiptSettings();
    /**
     * Combined with the render mode in updateCompanyInfo; turning it off hides the whole company
     * container whatever the mode.
     */
    private boolean mShowCompanyInfo = true;

    private TextView mShippingSectionTitleTextView;
    private TextView mShippingBusinessNameTextView;
    private TextView mShippingNameTextView;
    private TextView mShippingAddressTextView;
    private TextView mShippingPhoneTextView;
    private TextView mShippingEmailTextView;
    private TextView mShippingDateTextView;
    private TextView mShippingDistanceTextView;
    private TextView mShippingDurationTextView;
    private TextView mShippingDeliveryTypeTextView;
    /**
     * Held as a plain View because only its visibility changes; updateItemsVisibility controls it,
     * while updateShippingDetails controls its children.
     */
    private View mShippingContainer;

    /**
     * The constructors only forward to LinearLayout; child views are bound later, in
     * onFinishInflate.
     */
    public OrderDetailsHeader(Context context) {
        super(context);
    }

    public OrderDetailsHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderDetailsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stores the settings and redraws nothing; call fillWithOrder afterwards so the new
     * render mode and field choices take effect.
     */
    public void setReceiptSettings(ReceiptSettings settings) {
        mSettings = settings;
    }

    /**
     * Re-runs only the company section for the order already shown; the other sections keep their
     * current text and visibility.
     */
    public void setShowCompanyInfo(boolean showCompanyInfo) {
        mShowCompanyInfo = showCompanyInfo;
        if (mOrder != null) {
            updateCompanyInfo(mOrder);
        }
    }

    /**
     * Caches child views by id. The kitchen header, mobile id, logo and company container are
     * null-checked before use; the other views are used without a check, so the layout must
     * contain them.
     */
    private void setup() {
        mCompanyDetailsContainer = (LinearLayout) findViewById(R.id.companyDetailsContainer);
        mImageView = (ImageView) findViewById(R.id.image_view);
        mCompanyNameTextView = (TextView) findViewById(R.id.companyNameTextView);
        mCompanyAddressTextView = (TextView) findViewById(R.id.companyAddressTextView);
        mCompanyEmailTextView = (TextView) findViewById(R.id.companyEmailTextView);
        mCompanyPhoneTextView = (TextView) findViewById(R.id.companyPhoneTextView);
        mOrderCreatedDateTextView = (TextView) findViewById(R.id.orderCreatedDateTextView);
        mEmployeeTextView = (TextView) findViewById(R.id.employeeNameTextView);
        mCustomerNameTextView = (TextView) findViewById(R.id.customerNameTextView);
        mCustomerAddressTextView = (TextView) findViewById(R.id.customerAddressTextView);
        mCustomerEmailTextView = (TextView) findViewById(R.id.customerEmailTextView);
        mCustomerPhoneTextView = (TextView) findViewById(R.id.customerPhoneTextView);
        mOrderTypeKitchenTextView = (TextView) findViewById(R.id.orderTypeKitchenTextView);
        mOrderTypeRegularTextView = (TextView) findViewById(R.id.orderTypeRegularTextView);
        mOrderStatusTextView = (TextView) findViewById(R.id.orderStatusTextView);
        mDeliveryEmployeeTextView = (TextView) findViewById(R.id.deliveryEmployeeTextView);
        mTableNumberTextView = (TextView) findViewById(R.id.tableNumberTextView);
        mOrderMobileIdTextView = (TextView) findViewById(R.id.orderMobileIdTextView);

        mShippingContainer = findViewById(R.id.shipping_info_container);

        mShippingSectionTitleTextView = (TextView)findViewById(R.id.shipping_section_title);
        mShippingBusinessNameTextView = (TextView)findViewById(R.id.shipping_business_name_text_view);
        mShippingNameTextView = (TextView)findViewById(R.id.shipping_name_text_view);
        mShippingAddressTextView = (TextView)findViewById(R.id.shipping_address_text_view);
        mShippingPhoneTextView = (TextView)findViewById(R.id.shipping_phone_text_view);
        mShippingEmailTextView = (TextView)findViewById(R.id.shipping_email_text_view);
        mShippingDateTextView = (TextView)findViewById(R.id.shipping_date_text_view);
        mShippingDeliveryTypeTextView = (TextView)findViewById(R.id.shipping_delivery_type_text_view);
        mShippingDistanceTextView = (TextView)findViewById(R.id.shipping_distance_text_view);
        mShippingDurationTextView = (TextView)findViewById(R.id.shipping_duration_text_view);

        mCanceledOrderTextView = (TextView) findViewById(R.id.cancelledOrderIndicatorTextView);
    }

    /**
     * Binds the children here because findViewById finds them only after inflation has added them;
     * a header built in code and never inflated skips this step.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setup();
    }

    /**
     * Writes text into each header view for the given order, then hands off to the visibility and
     * company helpers. Text is set even for views that will be hidden, and the later visibility
     * pass decides what shows.
     */
    public void fillWithOrder(DBOrder order) {
        mOrder = order;

        ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        // Kitchen print alone changes the date format argument, wraps the call name and table
        // reference, and enables the cancelled-order header.
        boolean isKitchenReceipt = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        DBCustomer customer = order.getCustomer();
        DBEmployee employee = order.getCashier();
        Shipping.Status shippingStatus = order.getShippingStatus();
        Shipping.Type shippingOption = order.getShippingOption();
        Shipping.DeliveryProvider deliveryProvider = order.getDeliveryProvider();
        DBEmployee deliveryEmployee = order.getDeliveryEmployee();

        String formattedOrderDate = order.getFormattedOrderDate(!isKitchenReceipt);
        String orderCreatedDate = formattedOrderDate;

        // Empty defaults leave the customer views blank when the customer is not valid, and
        // setupFieldVisibility later hides them because it treats empty text as missing data.
        String customerName = "";
        String customerEmail = "";
        String customerPhone = "";
        String customerAddress = "";

        // Customer details are masked on screen unless the current user may see full receipt details
        boolean isSensitiveDataMasked = !ReceiptSettings.RenderMode.isPrintMode( renderMode) && !DBEmployee.hasPermissionForCurrentUser(15);

        // The masking flag reaches name, email and phone; the address getter takes no flag, so the
        // address is shown in full either way.
        if (DBCustomer.isValidCustomer(customer)) {
            customerName = customer.getFullName(isSensitiveDataMasked);
            customerEmail = customer.getEmail(isSensitiveDataMasked);
            customerPhone = customer.getContactPhone(isSensitiveDataMasked);
            customerAddress = customer.getSimpleOrCombinedAddressIfExists();
        }
        // Only a non-empty name is wrapped in the call-name format, so a missing customer does not
        // produce a label with an empty name.
        if (!TextUtils.isEmpty(customerName) && isKitchenReceipt) {
            customerName = LocalizationManager.getString(R.string.order_call_name_format, customerName);
        }

        // A null reference stays null, so the table view gets no text and the later empty-text
        // check hides it.
        String tableNumber = order.getOrderReference();
        if (tableNumber != null) {
            tableNumber = isKitchenReceipt ?
                    LocalizationManager.getString(R.string.order_reference_format, tableNumber)
                    : tableNumber;
        }

        // The cashier text is written only when the Cashier field is enabled; otherwise
        // updateItemsVisibility hides the view through the same setting. The text itself is
        // formatted with the CashierView field type.
        boolean isEmployeeNameVisible = mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.Cashier);
        if (isEmployeeNameVisible) {
            mEmployeeTextView.setText(mSettings.getFormattedName(DBReceiptDesignerSettings.ReceiptFieldType.CashierView, employee));
        }

        mOrderCreatedDateTextView.setText(orderCreatedDate);
        mTableNumberTextView.setText(tableNumber);
        mCustomerNameTextView.setText(customerName);
        mCustomerAddressTextView.setText(customerAddress);
        mCustomerEmailTextView.setText(customerEmail);
        mCustomerPhoneTextView.setText(customerPhone);

        // Starts from the kitchen header text; preparable shipping types get the ready date
        // appended.
        String topHeaderText = ReceiptBuilder.getKitchenHeaderTextForOrder(order);
        if (shippingOption.isPreparable()) {
            int flags = 131097;
            Date orderDate = order.shippingDate;
            // A null header becomes an empty string so the date append cannot produce the text
            // "null"; for a header "Table 5" with a shipping date the result is "Table 5", a blank
            // line, then "DATE" and the formatted date.
            topHeaderText = topHeaderText != null ? topHeaderText : "";
            if (orderDate != null) {
                topHeaderText += "\n\nDATE " +
                        LocalizationManager.formatDate(new Date(orderDate.getTime()), flags);
            }
        }
        
        // An empty header or a layout without the kitchen view leaves that view untouched;
        // updateItemsVisibility decides whether it shows.
        if (!TextUtils.isEmpty(topHeaderText)&& mOrderTypeKitchenTextView!=null) {
            mOrderTypeKitchenTextView.setText(topHeaderText);
        }

        DBOrderType orderType = order.getOrderType();
        if (orderType != null) {
            mOrderTypeRegularTextView.setText(orderType.orderTypeName);
        }

        // Statuses whose id is at or below NotYetShipped write no text; updateItemsVisibility uses
        // the same threshold, so keep both checks in step.
        if (shippingStatus != null && shippingStatus.getId() > Shipping.Status.NotYetShipped.getId()) {
            mOrderStatusTextView.setText(shippingStatus.toString(shippingOption));
        }

        // The label starts as the provider name. A built-in provider with an assigned employee
        // uses the employee's full name instead. If the provider maps to an external connection
        // and the order has that mapping, the label becomes "Provider (id)". Example: provider
        // Uber with externalId "abc" first wraps "abc" in the Uber token format, then yields
        // "<name> (<wrapped abc>)". A null externalId gives empty parentheses.
        if (deliveryProvider != null) {
            String deliveryProviderName = deliveryProvider.getName();
            if (deliveryProvider == Shipping.DeliveryProvider.BuiltIn && deliveryEmployee != null) {
                deliveryProviderName = deliveryEmployee.fullName;
            }
            Integer externalConnectionType = DBExternalMapping.getConnectionType(deliveryProvider);
            if (externalConnectionType != null) {
                DBExternalMapping externalMapping = order.getExternalMapping(externalConnectionType);
                if (externalMapping != null) {
                    String providerEntityId = externalMapping.externalId != null ? externalMapping.externalId : "";
                    if (deliveryProvider == Shipping.DeliveryProvider.Uber) {
                        providerEntityId = LocalizationManager.getString(R.string.uber_delivery_token_format, providerEntityId);
                    }
                    // The provider name stored on the order takes precedence over the enum's own
                    // name.
                    String providerName = order.externalDeliveryProvider != null ? order.externalDeliveryProvider : deliveryProvider.getName();
                    deliveryProviderName = String.format("%s (%s)", providerName, providerEntityId);
                }
            }
            mDeliveryEmployeeTextView.setText(LocalizationManager.getString(R.string.order_delivery_employee_format, deliveryProviderName));
        }

        // Only a deleted order on a kitchen print gets the cancelled header; updateItemsVisibility
        // shows the view under exactly this condition.
        if (isKitchenReceipt && order.isDeleted) {
            String kitchenDeletedText = LocalizationManager.getString(R.string.kitchen_receipt_cancelled_order_header);
            mCanceledOrderTextView.setText(kitchenDeletedText);
        }

        // Locale.US keeps the digits ASCII whatever the device locale.
        if (mOrderMobileIdTextView != null) {
            mOrderMobileIdTextView.setText(String.format(Locale.US, "MID: %d", order.mobileId));
        }

        // Text must be set before these calls because setupFieldVisibility reads each view's
        // current text to decide whether data exists.
        updateShippingDetails(order);
        updateItemsVisibility(order);
        updateCompanyInfo(order);
    }

    /**
     * A field shows only when data is available, its text (for a TextView) is non-empty, and
     * either the mode is display-only, the caller forces it, or the receipt designer enables its
     * field type. A null view is ignored. Image and container views skip the text check. Example:
     * in display mode an email view with text shows even when the designer hides emails; in a
     * print mode with the designer off it becomes GONE.
     */
    private void setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType fieldType, View field, boolean isDataAvailable, boolean forceVisible) {
        if (field == null) {
            return;
        }

        if (field instanceof TextView && TextUtils.isEmpty(((TextView) field).getText())) {
            isDataAvailable = false;
        }

        boolean isDisplayOnlyMode = ReceiptSettings.RenderMode.isDisplayMode(mSettings.getRenderMode());
        boolean isFieldVisible = isDataAvailable && (isDisplayOnlyMode || forceVisible || mSettings.isReceiptFieldVisible(fieldType));

        field.setVisibility(isFieldVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shorthand for the common case where the designer setting, not the caller, decides.
     */
    private void setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType fieldType, View field, boolean isDataAvailable) {
        setupFieldVisibility(fieldType, field, isDataAvailable, false);
    }

    /**
     * Shows the company block only when company info is enabled and the mode is RECEIPT_PREVIEW,
     * RECEIPT_PRINT or CHECK_PRINT. The local named isKitchenPrint is true only for RECEIPT_PRINT,
     * so the logo can load only in that mode. Without a company, the name view shows a location id
     * and the address, phone and email views are hidden.
     */
    private void updateCompanyInfo(DBOrder order) {
        if (mCompanyDetailsContainer == null) {
            return;
        }

        boolean showLogo = false;
        DBCompany company = order.getCompany();
        boolean isCompanyFound = company != null;

        ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        boolean isKitchenPrint = renderMode == ReceiptSettings.RenderMode.RECEIPT_PRINT;
        boolean isFiscalReceiptPrint = isKitchenPrint || renderMode == ReceiptSettings.RenderMode.CHECK_PRINT;

        boolean areCompanyFieldsVisible = mShowCompanyInfo &&
                (renderMode == ReceiptSettings.RenderMode.RECEIPT_PREVIEW || isFiscalReceiptPrint);
        boolean canCompanyLogoBeVisible = isCompanyFound && isKitchenPrint;

        // When hidden, the method returns before touching the inner views, so they keep whatever
        // an earlier call put in them.
        mCompanyDetailsContainer.setVisibility(areCompanyFieldsVisible ? View.VISIBLE : View.GONE);
        if (!areCompanyFieldsVisible) {
            return;
        }

        if (!isCompanyFound) {
            mCompanyNameTextView.setText(LocalizationManager.getString(R.string.location_id, order.companyId));
        } else {
            DBStateProvince state = company.getState();
            String prefixSeparator = "";
            String city = "";
            String stateAbbr = "";
            String zip = "";

            // Builds "City, ST ZIP". Examples: Springfield, IL, 62701 gives "Springfield, IL
            // 62701"; with no state it gives "Springfield, 62701" because the zip loses its
            // leading space; with no city, "IL 62701". A street address is placed on its own line
            // above.
            if (company.city != null) {
                city = company.city;
                prefixSeparator = ", ";
            }
            if (state != null && state.abbreviation != null) {
                stateAbbr = state.abbreviation;
            }
            if (company.zip != null) {
                zip = TextUtils.isEmpty(stateAbbr) || TextUtils.isEmpty(company.zip) ? company.zip : " " + company.zip;
            }

            String ConstructedAddress;
            if (TextUtils.isEmpty(company.address)) {
                ConstructedAddress = String.format("%s%s%s", city + prefixSeparator, stateAbbr, zip);
            } else {
                ConstructedAddress = String.format("%s\n%s%s%s", company.address, city + prefixSeparator, stateAbbr, zip);
            }
            // A non-empty receipt address replaces the constructed one entirely.
            String address = TextUtils.isEmpty(company.receiptAddress) ? ConstructedAddress : company.receiptAddress;


            // The doing-business-as name wins over the legal name when present.
            String companyName = TextUtils.isEmpty(company.doingBusinessAs) ? company.name : company.doingBusinessAs;
            String companyIdSuffix = "";
            // Orders from another company get their id appended, for example " (42)", using
            // Locale.US so the digits stay ASCII.
            if (!order.isFromCurrentCompany()) {
                companyIdSuffix = String.format(Locale.US, " (%d)", order.companyId);
            }
            mCompanyNameTextView.setText(String.format("%s%s", companyName, companyIdSuffix));
            mCompanyAddressTextView.setText(address);
            mCompanyEmailTextView.setText(company.adminEmail);
            mCompanyPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));

            // showLogo becomes true only when a bitmap actually loads, so the CompanyLogo check
            // below hides the image otherwise.
            if (mImageView != null && canCompanyLogoBeVisible) {
                Bitmap logo = company.getReceiptLogo();
                mImageView.setImageBitmap(logo);
                showLogo = logo != null;
            }
        }

        // The name passes true because it gets text in both branches; the empty-text check still
        // hides it if that text is blank.
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CompanyName, mCompanyNameTextView, true);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CompanyLogo, mImageView, showLogo);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CompanyAddress, mCompanyAddressTextView, isCompanyFound);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CompanyPhone, mCompanyPhoneTextView, isCompanyFound);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CompanyEmail, mCompanyEmailTextView, isCompanyFound);
    }

    /**
     * Fills the shipping section from the order's shipping info and sets each child's visibility
     * directly from its own text, without designer settings. The section title and the date label
     * depend on the shipping type: shipping by default, pick-up for StorePickup, delivery for
     * Deliver.
     */
    private void updateShippingDetails(DBOrder order) {
        ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        boolean isKitchenPrint = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;

        Shipping.Info shippingInfo = order.getShippingInfo();
        Shipping.Type shippingType = order.getShippingOption();
        // Business name and delivery type are shown only for the Ship type.
        boolean isShipping = shippingType == Shipping.Type.Ship;

        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();
        int mediumTimeDateFormatFlags = 65556;

        String businessName = shippingInfo.businessName;
        String fullName = NameFormatter.formatFullName(shippingInfo.firstName, shippingInfo.lastName);
        String fullAddress = shippingInfo.getFormattedAddress();
        String phone = LocalizationManager.formatPhoneNumber(shippingInfo.phone);
        String email = shippingInfo.email;

        String deliveryType = null;
        if (shippingInfo.deliveryType != null) {
            deliveryType = LocalizationManager.getString(R.string.shipping_delivery_type, shippingInfo.deliveryType.toString());
        }

        int titleTextResId = R.string.receipt_shipping;
        int dateTextResId = R.string.shipping_receipt_date;
        switch (shippingType) {
            case StorePickup:
                titleTextResId = R.string.receipt_pick_up;
                dateTextResId = R.string.shipping_pick_up_date;
                break;
            case Deliver:
                titleTextResId = R.string.receipt_delivery;
                dateTextResId = R.string.shipping_delivery_date;
                break;
        }

        String date = null;
        if (shippingInfo.date != null) {
            // Restaurants add the lowest bit to the date format flags.
            String formattedDate = LocalizationManager.formatDate(shippingInfo.date, isRestaurant ? mediumTimeDateFormatFlags | 1 : mediumTimeDateFormatFlags);
            date = LocalizationManager.getString(dateTextResId, formattedDate);
        }

        String distance = null;
        String duration = null;
        if (shippingInfo.estimatedDistanceMeters != null) {
            // Meters are truncated to an int before conversion, and one decimal is kept, so 0.34
            // miles prints as "0.3"; DecimalFormat uses the default locale, so the decimal mark
            // can be a comma.
            double distanceInMiles = LocalizationManager.convertMetersToMiles(shippingInfo.estimatedDistanceMeters.intValue());
            DecimalFormat oneDigitFormatter = new DecimalFormat("0.0");
            distance = LocalizationManager.getString(R.string.shipping_distance_miles_format, oneDigitFormatter.format(distanceInMiles));
        }
        if (shippingInfo.estimatedTimeSeconds != null) {
            // The duration formatter takes milliseconds, so 900 seconds is passed as 900000.
            duration = LocalizationManager.getString(R.string.shipping_duration_format, LocalizationManager.formatDuration(shippingInfo.estimatedTimeSeconds.intValue() * 1000));
        }

        // The int overload resolves the string resource chosen by the switch above.
        mShippingSectionTitleTextView.setText(titleTextResId);
        mShippingBusinessNameTextView.setText(businessName);
        mShippingNameTextView.setText(fullName);
        mShippingAddressTextView.setText(fullAddress);
        mShippingPhoneTextView.setText(phone);
        mShippingEmailTextView.setText(email);
        mShippingDateTextView.setText(date);
        mShippingDeliveryTypeTextView.setText(deliveryType);
        mShippingDistanceTextView.setText(distance);
        mShippingDurationTextView.setText(duration);

        mShippingBusinessNameTextView.setVisibility(isShipping && !TextUtils.isEmpty(businessName) ? View.VISIBLE : View.GONE);
        // The title depends on the name, not on the other fields, so a section with an address but
        // no name shows no title.
        mShippingSectionTitleTextView.setVisibility(!TextUtils.isEmpty(fullName) ? View.VISIBLE : View.GONE);
        mShippingNameTextView.setVisibility(!TextUtils.isEmpty(fullName) ? View.VISIBLE : View.GONE);
        mShippingAddressTextView.setVisibility(!TextUtils.isEmpty(fullAddress) ? View.VISIBLE : View.GONE);
        mShippingPhoneTextView.setVisibility(!TextUtils.isEmpty(phone) ? View.VISIBLE : View.GONE);
        mShippingEmailTextView.setVisibility(!TextUtils.isEmpty(email) ? View.VISIBLE : View.GONE);
        // Kitchen prints never show the shipping date here, even when one exists.
        mShippingDateTextView.setVisibility(!isKitchenPrint && !TextUtils.isEmpty(date) ? View.VISIBLE : View.GONE);
        mShippingDistanceTextView.setVisibility(!TextUtils.isEmpty(distance) ? View.VISIBLE : View.GONE);
        mShippingDurationTextView.setVisibility(!TextUtils.isEmpty(duration) ? View.VISIBLE : View.GONE);
        mShippingDeliveryTypeTextView.setVisibility(isShipping && !TextUtils.isEmpty(deliveryType) ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies kitchen-print font sizes, then decides which header views show from render mode,
     * receipt type, business type, shipping option and delivery data. Some views are toggled
     * directly; the rest go through setupFieldVisibility, so designer settings and empty text also
     * apply to them.
     */
    private void updateItemsVisibility(DBOrder order) {
        ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();
        ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        boolean isKitchenPrint = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);
        boolean isDisplayOnly = ReceiptSettings.RenderMode.isDisplayMode(renderMode);

        if (receiptType == ReceiptSettings.ReceiptType.STARTER_COPY) {
        }

        if (isKitchenPrint) {
            mSettings.getPrintIndex();

            // getDimension returns pixels while setTextSize below uses DIP, so each size is
            // divided by density to cancel the scaling: 48px at density 2.0 becomes 24dp, which
            // renders as 48px again.
            Resources resources = getContext().getResources();
            float scale = resources.getDisplayMetrics().density;
            float largeTextSize = resources.getDimension(R.dimen.fixed_large_kitchen_receipt_font_size) / scale;
            float mediumTextSize = resources.getDimension(R.dimen.fixed_medium_kitchen_receipt_font_size) / scale;
            float smallTextSize = resources.getDimension(R.dimen.fixed_small_kitchen_receipt_font_size) / scale;

            mOrderCreatedDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            mOrderCreatedDateTextView.setTypeface(null, Typeface.BOLD);

            mTableNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mediumTextSize);
            mTableNumberTextView.setTypeface(null, Typeface.BOLD);
            mTableNumberTextView.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);

            mCustomerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
            mEmployeeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
            mOrderTypeRegularTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
            mOrderStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
            mCanceledOrderTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
            if (mOrderTypeKitchenTextView!=null) {
                mOrderTypeKitchenTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, largeTextSize);
            }
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        DBOrderType orderType = order.getOrderType();
        // A missing current company counts as not a restaurant.
        boolean isRestaurant = currentCompany != null && currentCompany.getBusinessType().isRestaurant();
        boolean customerNameInTopHeaderLabel = ReceiptBuilder.getDefaultKitchenReceiptHeaderType() == ReceiptBuilder.KitchenReceiptHeaderType.CustomerName;

        // The customer name is hidden on gift receipts, and on kitchen prints whose top header
        // already carries the customer name.
        boolean isCustomerNameVisible = !(isKitchenPrint && customerNameInTopHeaderLabel) && !isGiftReceipt;
        boolean isEmployeeNameVisible = mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.Cashier) && !isGiftReceipt;
        boolean isTableNumberVisible = !isGiftReceipt;
        boolean isShippingVisible = false;
        boolean isOrderTypeTopHeaderVisible = false;
        boolean isOrderTypeRegularVisible = false;
        boolean isOrderStatusVisible = false;
        boolean isDeliveryEmployeeVisible = false;
        boolean isOrderMetadataVisible = !isKitchenPrint;

        Shipping.Type shippingType = order.getShippingOption();
        boolean shouldShowShippingInOnscreenView = shippingType.isShippable();
        boolean shouldShowReadyDateInOnScreenView = shippingType.isPreparable();
        // The shipping section needs a shippable or preparable type and is never shown on gift
        // receipts. Kitchen prints also need an order type with showAddressOnReceipt and a
        // shippable type, so a type that is only preparable stays hidden there.
        if ((shouldShowShippingInOnscreenView || shouldShowReadyDateInOnScreenView)
                && (!isKitchenPrint || (orderType != null && orderType.showAddressOnReceipt && shouldShowShippingInOnscreenView))
                && !isGiftReceipt) {
            isShippingVisible = true;
        }

        // Only restaurant kitchen prints get the large top header. The regular order type shows
        // outside kitchen print, or on a kitchen print whose top header holds the customer name,
        // so the order type still appears somewhere.
        isOrderTypeTopHeaderVisible = isRestaurant && isKitchenPrint;
        isOrderTypeRegularVisible = isRestaurant && (!isKitchenPrint || customerNameInTopHeaderLabel) && !isGiftReceipt;
        isOrderStatusVisible = (isKitchenPrint || isDisplayOnly) && order.getShippingStatus() != null && order.getShippingStatus().getId() > Shipping.Status.NotYetShipped.getId();

        Shipping.DeliveryProvider deliveryProvider = order.getDeliveryProvider();
        Shipping.DeliveryProvider builtInDelivery = Shipping.DeliveryProvider.BuiltIn;
        DBEmployee deliveryEmployee = order.getDeliveryEmployee();
        // Any provider other than BuiltIn is shown. BuiltIn shows only in display mode with an
        // assigned employee, so a BuiltIn order without an employee stays hidden even though
        // fillWithOrder wrote its label.
        isDeliveryEmployeeVisible = deliveryProvider != null && (deliveryProvider != builtInDelivery || (isDisplayOnly && deliveryEmployee != null));

        // These four views bypass designer settings and the empty-text check.
        mOrderTypeRegularTextView.setVisibility(isOrderTypeRegularVisible ? View.VISIBLE : View.GONE);
        mOrderStatusTextView.setVisibility(isOrderStatusVisible  ? View.VISIBLE : View.GONE);
        mDeliveryEmployeeTextView.setVisibility(isDeliveryEmployeeVisible ? View.VISIBLE : View.GONE);
        mCanceledOrderTextView.setVisibility(isKitchenPrint && order.isDeleted ? View.VISIBLE : View.GONE);
        if (mOrderTypeKitchenTextView!=null) {
            mOrderTypeKitchenTextView.setVisibility(isOrderTypeTopHeaderVisible  ? View.VISIBLE : View.GONE);
        }

        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.OrderDate, mOrderCreatedDateTextView, true);
        // The mobile id and the table number share the OrderNumber designer toggle; the mobile id
        // is also hidden on kitchen prints.
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.OrderNumber, mOrderMobileIdTextView, isOrderMetadataVisible);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.OrderNumber, mTableNumberTextView, isTableNumberVisible);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CustomerName, mCustomerNameTextView, isCustomerNameVisible);

        // Address passes true; the empty-text check alone hides it when no customer address was
        // found.
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CustomerAddress, mCustomerAddressTextView, true);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CustomerEmail, mCustomerEmailTextView, !isKitchenPrint);
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.CustomerPhone, mCustomerPhoneTextView, !isKitchenPrint);

        // The container is not a TextView, so only isShippingVisible plus the display-mode or
        // designer check decide it.
        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.ShippingInfo, mShippingContainer, isShippingVisible);

        setupFieldVisibility(DBReceiptDesignerSettings.ReceiptFieldType.Cashier, mEmployeeTextView, isEmployeeNameVisible);
    }
}
