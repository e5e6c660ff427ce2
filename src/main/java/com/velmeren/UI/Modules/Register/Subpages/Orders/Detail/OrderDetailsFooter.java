/*
 * Renders the footer block of an order receipt or order detail screen: totals, taxes, payments,
 * tips, reward points, notes and a bottom area with order number, barcode, signature, company text
 * and tee sheet details. Callers build an OrderFooterInfo from a DBOrder, set ReceiptSettings and
 * the visible field mask, then call fillWithOrderFooterInfo. That method writes values first, then
 * sets row visibility, fills the taxes, payments and tips lists, and builds the bottom area last.
 * Values pass between these steps through view tags and the mHidedDiscountAmount field, so the
 * steps must run in that order. The ReceiptSettings render mode and receipt type decide what
 * shows, for on-screen display and for each printed slip.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptPrinting;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.ViewHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A LinearLayout that inflates its layout in every constructor and is refilled by
 * fillWithOrderFooterInfo; the layout may leave out some views, so several of them are
 * null-checked before use.
 */
public class OrderDetailsFooter extends LinearLayout {

    /**
     * Money and label values for the footer, taken from one order; subclasses can override
     * fillWithOrder to supply other figures.
     */
    public static class OrderFooterInfo {
        public double subTotal;
        public double discount;
        public double tax;
        public double fee;
        public double serviceFee;
        public double serviceDiscount;
        public double tips;
        public double total;
        public String serviceFeeName;
        public String serviceDiscountName;
        public String sumupFiscalizationInfo;
        /**
         * The source order, also read directly by the footer for loyalty, balance, payment and tax
         * data that the info object does not copy.
         */
        public final DBOrder order;

        private OrderFooterInfo(@NonNull DBOrder order ) {
            this.order = order;
        }

        /**
         * Constructs the holder and fills it straight away, so a holder from create always carries
         * the order's figures.
         */
        public static OrderFooterInfo create( @NonNull DBOrder order ){
            OrderFooterInfo info = new OrderFooterInfo( order );
            info.fillWithOrder( order );
            return info;
        }

        /**
         * Copies figures from the order; it never computes taxes or fees itself.
         */
        protected void fillWithOrder( @NonNull DBOrder order ) {
            serviceFee = order.getServiceFee();
            // The service fee label comes from the company-wide type, not from the order.
            serviceFeeName = DBCompany.CdpNameType.getCurrentType().toString();

            subTotal = order.subtotalExclTax;
            discount = order.discount;
            fee = 0;
            // Tax and fee stay zero here; their sum becomes the taxes list tag, and a zero sum
            // means setupTaxesList adds a summary tax row only when the order has no undeleted
            // taxes.
            tax = 0;
            tips = order.tips;
            // The total adds the service fee to the charge total, e.g. a charge total of 20.00
            // with a 0.60 fee shows 20.60.
            total = Money.add(order.getChargeTotal(), serviceFee);

            sumupFiscalizationInfo = order.getCustomAttributes().sumupFiscalizationInfo;
        }
    }

    /**
     * Bit flags for setVisibleTotalFields; each value has a single bit set so flags combine with
     * |, e.g. SUB_TOTAL | TOTAL = 33 shows only those two rows among the rows these flags control.
     */
    public static int SUB_TOTAL = 1;             // 000001
    public static int DISCOUNT = 2;              // 000010
    public static int TIP = 4;                   // 000100
    public static int SERVICE_FEE = 8;           // 001000
    public static int SERVICE_DISCOUNT = 16;     // 010000
    public static int TOTAL = 32;                // 100000
    public static int EARNED_REWARDS = 64;       // 1000000
    public static int REDEEMED_REWARDS = 128;    // 10000000
    public static int PAID_BALANCE = 256;        // 100000000
    public static int TAXES = 512;               // 1000000000
    public static int PAYMENTS = 1024;           // 10000000000
    /**
     * Integer.MAX_VALUE has bits 0 to 30 set, so it includes every flag above.
     */
    public static final int ALL_FIELDS = Integer.MAX_VALUE;

    protected View mDividerView;

    protected TextViewFormItem mSubtotalItem;
    protected TextViewFormItem mDiscountItem;
    protected TextViewFormItem mTipsItem;
    protected TextViewFormItem mServiceFeeItem;
    protected TextViewFormItem mTotalItem;
    protected TextViewFormItem mEarnedRewardPointsItem;
    protected TextViewFormItem mRedeemedRewardPointsItem;
    protected TextViewFormItem mPaidBalanceItem;
    protected TextViewFormItem mBalanceDueItem;
    protected TextView mPaymentDescriptionTextView;
    protected ListView mTipsListView;
    protected TextView mTipsTitleTextView;
    protected TextView mNotesText;
    protected TextView mSumupFiscalizationInfoTextView;

    protected View mBottomLayout;
    protected TextView mReceiptTextTextView;
    protected View mTeeSheetDetailsContainer;
    protected TextView mTeeSheetCourseInfoTextView;
    protected TextView mTeeSheetTeeTimeTextView;
    protected TextView mTeeSheetPlayersInfoTextView;
    protected TextView mTeeSheetCaptainNameTextView;
    protected ImageView mBarcodeImageView;
    protected ImageView mSignatureImageView;
    protected TextView mSignatureText;
    protected TextView mOrderNumberTextView;
    protected TextView mReceiptTypeTextView;
    protected TextView mTotalItemsCount;
    protected TextView mBigReferenceNumberItem;

    protected ImageView mReceiptFooterImageView;
    private ListView mPaymentsListView;

    protected ListView mIncludedTaxesListView;
    protected ListView mTaxesListView;

    /**
     * Layout inflated by setup; the constructor that takes a resource id replaces it before setup
     * runs.
     */
    private int mLayoutResId = R.layout.view_order_detail_footer;
    /**
     * Row layout used by all three list adapters; it must hold titleTextView and
     * textViewItemValue, and a change applies only to adapters created afterwards.
     */
    private int mPaymentInfoItemResId = R.layout.order_detail_text_view_form_item;

    /**
     * Mask checked by isFieldVisible; it has effect only if set before fillWithOrderFooterInfo.
     */
    private int mVisibleTotalFields = ALL_FIELDS;
    /**
     * Render mode, receipt type, print index, printer and designer field choices; every fill step
     * reads it, so it should be set before filling.
     */
    private ReceiptSettings mSettings = new ReceiptSettings();

    /**
     * Part of the order discount left off printed non-merchant slips; set in
     * fillWithOrderFooterInfo and then read by showTotalInfo and updateItemsVisibility during the
     * same fill.
     */
    double mHidedDiscountAmount = 0;

    public OrderDetailsFooter(@NonNull Context context) {
        super(context);
        setup();
    }

    /**
     * Field initializers run before this body, so the custom layout id is already in place when
     * setup inflates it.
     */
    public OrderDetailsFooter(@NonNull Context context, int layoutResId) {
        super(context);
        mLayoutResId = layoutResId;
        setup();
    }

    public OrderDetailsFooter(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OrderDetailsFooter(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * Affects only adapters created after the call, i.e. those built during a later fill.
     */
    public void setPaymentInfoItemResId(int paymentInfoItemResId) {
        mPaymentInfoItemResId = paymentInfoItemResId;
    }

    /**
     * Replaces the settings read by every later fill; the footer keeps the same object rather than
     * a copy.
     */
    public void setReceiptSettings( @NonNull ReceiptSettings settings ) {
        mSettings = settings;
    }

    public int getLayoutResId() {
        return mLayoutResId;
    }

    /**
     * Takes a combination of the flag constants; balance due, notes and tips lists are not
     * governed by this mask.
     */
    public void setVisibleTotalFields(int visibleTotalFields) {
        mVisibleTotalFields = visibleTotalFields;
    }

    /**
     * Inflates the layout into this view and caches child views; any id absent from the layout
     * leaves its field null, and mTotalItem must exist because it is made bold at once.
     */
    @CallSuper
    private void setup() {
        // Attaching to this makes the inflated children direct content of the footer.
        inflate(getContext(), getLayoutResId(), this);

        mDividerView = findViewById(R.id.dividerLine);
        mNotesText = findViewById(R.id.notesText);

        mSubtotalItem = findViewById(R.id.subtotalItem);
        mDiscountItem = findViewById(R.id.discountItem);
        mTaxesListView = findViewById(R.id.taxesListView);
        mIncludedTaxesListView = findViewById(R.id.includedTaxesListView);

        mTipsItem = findViewById(R.id.tipsItem);
        mServiceFeeItem = findViewById(R.id.serviceFeeItem);
        mTotalItem = findViewById(R.id.totalItem);

        mEarnedRewardPointsItem = findViewById(R.id.earnedRewardPointsItem);
        mRedeemedRewardPointsItem = findViewById(R.id.redeemedRewardPointsItem);
        mPaidBalanceItem = findViewById(R.id.paidBalanceItem);
        mBalanceDueItem = findViewById(R.id.balanceDueItem);
        mPaymentDescriptionTextView = findViewById(R.id.paymentDescription);
        mSumupFiscalizationInfoTextView = findViewById(R.id.sumupFiscalizationInfo);

        mPaymentsListView = findViewById(R.id.paymentsListView);

        mTipsTitleTextView = findViewById(R.id.tipsTitleTextView);
        mTipsListView = findViewById(R.id.tipsListView);

        mBottomLayout = findViewById(R.id.bottom_layout);
        mReceiptTextTextView = findViewById(R.id.receiptText);
        mTeeSheetDetailsContainer = findViewById(R.id.teeSheetDetails);
        mTeeSheetCourseInfoTextView = findViewById(R.id.courseInfoTextView);
        mTeeSheetTeeTimeTextView = findViewById(R.id.teeTimeTextView);
        mTeeSheetPlayersInfoTextView = findViewById(R.id.playersInfoTextView);
        mTeeSheetCaptainNameTextView = findViewById(R.id.captainNameTextView);
        mBarcodeImageView = findViewById(R.id.barcodeImageView);
        mOrderNumberTextView = findViewById(R.id.orderNumber);
        mReceiptTypeTextView = findViewById(R.id.receiptType);
        mSignatureImageView = findViewById(R.id.signatureImageView);
        mSignatureText = findViewById(R.id.signatureText);
        mTotalItemsCount = findViewById(R.id.totalItemsCount);
        mBigReferenceNumberItem = findViewById(R.id.referenceNumber);
        mReceiptFooterImageView = findViewById(R.id.custom_footer_image_view);

        // Both title and value of the total row are bold on every layout.
        mTotalItem.getTitleTextView().setTypeface(null, Typeface.BOLD);
        mTotalItem.getValueTextView().setTypeface(null, Typeface.BOLD);
    }

    /**
     * Fills the whole footer for one order; with no current company it returns before touching any
     * view.
     */
    public void fillWithOrderFooterInfo(@NonNull OrderFooterInfo orderFooterInfo){
        DBCompany company = DBCompany.currentCompany();
        if (company == null){
            return;
        }

        DBOrder order = orderFooterInfo.order;

        // CDP counts as enabled when the order has it on or forces it.
        boolean isCDPEnabled = order.isCdpEnabled() || order.forceApplyCdp();
        // The service fee row shows only when the company does not treat CDP as a discount, CDP is
        // enabled for the order and the fee is not zero.
        boolean isCDPVisible = !DBCompany.isCdpDiscount() && isCDPEnabled && orderFooterInfo.serviceFee != 0;

        ReceiptSettings.RenderMode mode = mSettings.getRenderMode();
        boolean isPrintMode = ReceiptSettings.RenderMode.isPrintMode(mode);
        boolean isMerchantCopy = mSettings.getReceiptType() == ReceiptSettings.ReceiptType.MERCHANT_COPY;
        // Printed slips other than the merchant copy leave out the hidden part of the discount;
        // the merchant copy and on-screen display show the full amount.
        boolean shouldHideSomeDiscounts = isPrintMode && !isMerchantCopy;

        double receiptDiscount = orderFooterInfo.discount;

        // Example: a 10.00 discount with 3.00 hidden prints as 7.00; the stored hidden amount is
        // reused below for the subtotal and the discount row.
        if (shouldHideSomeDiscounts)
        {
            mHidedDiscountAmount = order.getHiddenDiscountAmount();
            receiptDiscount = Money.roundToCents(orderFooterInfo.discount - mHidedDiscountAmount);
        }

        mDiscountItem.setValue(Money.formatCurrency(receiptDiscount));

        // The tax plus fee sum travels to setupTaxesList as a Double tag; setupTaxesList casts it
        // back, so it must be set before that call.
        mTaxesListView.setTag(orderFooterInfo.tax + orderFooterInfo.fee);
        mServiceFeeItem.setValue(Money.formatCurrency(orderFooterInfo.serviceFee));
        // Stored as a Boolean "hide" flag that updateItemsVisibility reads and casts, so it must
        // be set before that method runs.
        mServiceFeeItem.setTag(!isCDPVisible);
        mServiceFeeItem.setTitle(orderFooterInfo.serviceFeeName);

        // Tips and totals go through overridable methods so subclasses can change how they show.
        showTipsInfo(orderFooterInfo);
        showTotalInfo(orderFooterInfo, shouldHideSomeDiscounts);

        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        boolean showRewardPoints = loyaltyProgram != null && loyaltyProgram.showPointsOnCustomerReceipts;
        // The row title depends on whether the loyalty program shows points on customer receipts;
        // without a current program the rewards wording is used.
        mEarnedRewardPointsItem.setTitle(LocalizationManager.getString(showRewardPoints ? R.string.receipt_estimated_reward_points : R.string.receipt_estimated_rewards));

        mEarnedRewardPointsItem.setValue(DBLoyaltyProgram.formatReward(order.earnedRewardPoints, false));
        mRedeemedRewardPointsItem.setValue(DBLoyaltyProgram.formatReward(order.rewardPoints, true));
        mPaidBalanceItem.setValue(Money.formatCurrency(order.frwdBalance));
        mBalanceDueItem.setValue(Money.formatCurrency(order.balance));

        // Payment description HTML goes in this view only for credit card slips; check prints put
        // theirs in the bottom receipt text instead.
        String paymentsContent = "";
        if(mSettings.getReceiptType() == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP){
            paymentsContent += getPaymentDescriptionHtmlForOrder(order);
        }
        // The text is set before updateItemsVisibility, which hides this view when the text is
        // empty.
        if(mPaymentDescriptionTextView != null){
            mPaymentDescriptionTextView.setText(Html.fromHtml(paymentsContent));
        }

        if (mSumupFiscalizationInfoTextView != null) {
            mSumupFiscalizationInfoTextView.setText(orderFooterInfo.sumupFiscalizationInfo);
        }

        // Visibility runs after all values are written because it reads tags and text set above,
        // and before updateBottomInfo, which rewrites the order number text.
        updateItemsVisibility(order);
        setupTaxesList(order);
        setupPaymentList(order);
        setupTipsList(order);
        updateBottomInfo(order);
    }

    /**
     * Subclasses overriding this must call super so the tips row still gets its value.
     */
    @CallSuper
    protected void showTipsInfo( @NonNull OrderFooterInfo orderFooterInfo ){
        mTipsItem.setValue(Money.formatCurrency(orderFooterInfo.tips));
    }

    protected void showTotalInfo(@NonNull OrderFooterInfo orderFooterInfo) {
        showTotalInfo(orderFooterInfo, false);
    }

    /**
     * Writes subtotal, total and the item count line; the subtotal drops the hidden discount only
     * when the flag is true.
     */
    protected void showTotalInfo(@NonNull OrderFooterInfo orderFooterInfo, boolean isHideSomeDiscounts ) {
        // Under Canadian French the total title gets a prefix and is upper-cased; the startsWith
        // check keeps repeated fills from adding the prefix twice.
        if(Locale.getDefault().equals(Locale.CANADA_FRENCH))  {
            String titleOfTotal = mTotalItem.getTitle().startsWith("ch\u00e8que ")
                    ? mTotalItem.getTitle()
                    : "ch\u00e8que " + mTotalItem.getTitle().toUpperCase();
            mTotalItem.setTitle(titleOfTotal);
            mSubtotalItem.setTitle(mSubtotalItem.getTitle().toUpperCase());
        }

        // Example: subtotal 50.00 with 3.00 hidden shows 47.00; rounding to cents keeps float
        // error out of the printed value.
        double receiptSubTotal = isHideSomeDiscounts
                ? Money.roundToCents(orderFooterInfo.subTotal - mHidedDiscountAmount)
                : orderFooterInfo.subTotal;

        mSubtotalItem.setValue(Money.formatCurrency(receiptSubTotal));
        mTotalItem.setValue(Money.formatCurrency(orderFooterInfo.total));

        // Layouts without the item count view stop here, after subtotal and total are written.
        if(mTotalItemsCount == null){
            return;
        }

        // Gift card slips clear the count; other slips show the printable item count, as a plural
        // items phrase on kitchen prints and as an items sold phrase elsewhere.
        if( mSettings.getReceiptType() == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP ){
            mTotalItemsCount.setText("");
        }
        else {

            final boolean isKitchenSlip = mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT;
            final int items = mSettings.getPrintableItemsCount();
            final String kitchenSlipInfo = LocalizationManager.getQuantityString(com.velmeren.isskit.R.plurals.items_format, items, items);
            final String curOrderString = LocalizationManager.getString(R.string.items_sold_format, items);

            mTotalItemsCount.setText(isKitchenSlip ? kitchenSlipInfo : curOrderString);
        }
    }

    /**
     * Fills the bottom area: order number, footer HTML with payment slips and company text,
     * signature, footer image, barcode, receipt type and tee sheet details; it does nothing
     * without a company or bottom layout.
     */
    private void updateBottomInfo(@NonNull DBOrder order) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || order == null || mBottomLayout == null) {
            return;
        }

        ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();
        boolean isPrintMode = ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());

        String barcodeData = order.getBarcode();
        String orderId = String.valueOf(order.getOrderId());
        // The order number is the barcode text if present, else the order id, wrapped as "* 1234
        // *"; kitchen prints add a leading newline.
        mOrderNumberTextView.setText(String.format("%s* %s *", mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT ? "\n" : "", barcodeData != null ? barcodeData : orderId));

        // Check prints place the split, balance and tip guide HTML at the top of the bottom text.
        String text = "";
        if(mSettings.getRenderMode() == ReceiptSettings.RenderMode.CHECK_PRINT){
            text += getPaymentDescriptionHtmlForOrder(order);
        }

        // Adds card slip HTML, which is non-empty only on RECEIPT_PRINT.
        text += getCreditCardSlipsHtmlForOrder(order);

        if (company.receiptText != null && isPrintMode) {
            // Newlines become <br/> and spaces become &nbsp; so the company text keeps its line
            // breaks and runs of spaces after HTML parsing.
            text += "<br/>" + company.receiptText.replace("\n", "<br/>").replace(" ", "&nbsp;") + "<br/>";
        }

        // Decoded once and used both for the signature image view and as the image source for the
        // HTML below.
        final Bitmap signatureBitmap = getSignature(order);

        // A missing company footer image hides the view here; updateItemsVisibility has already
        // set it from the designer settings.
        if (mReceiptFooterImageView != null) {
            Bitmap customFooterImage = company.getReceiptFooterImage();
            if (customFooterImage != null) {
                mReceiptFooterImageView.setImageBitmap(customFooterImage);
            } else {
                mReceiptFooterImageView.setVisibility(GONE);
            }
        }

        // These checks search the built HTML: the marker text means the slip carries its own
        // signature image, and a run of dots means it already has a signature line.
        boolean isSumUpPayment = text.contains("SIGNATURE CAPTURED ELECTRONICALLY");
        boolean containsSignatureLine = text.contains(".....");
        boolean shouldPrintSignature = company.enableCreditCardSignature &&
                mSettings.getRenderMode() == ReceiptSettings.RenderMode.RECEIPT_PRINT &&
                receiptType.isSignatureLineRequired();

        // A separate signature line is added whenever a signature image exists, or when signatures
        // are required for this printed slip, the order has signature-based payments and the HTML
        // has no line yet; slips holding the marker never get it.
        boolean shouldAddSignatureLine = signatureBitmap != null || (!containsSignatureLine && shouldPrintSignature && order.hasSignatureBasedPayments());

        if (shouldAddSignatureLine && !isSumUpPayment) {
            mSignatureImageView.setVisibility(VISIBLE);
            if (signatureBitmap != null) {
                mSignatureImageView.setImageBitmap(signatureBitmap);
            }
            mSignatureText.setVisibility(VISIBLE);
            mSignatureText.setText(String.format(".......................................\n%s",DBCompany.getSignatureLineText()));
        }

        // Literal backslash-n pairs in the HTML become newline characters before parsing; image
        // tags are resolved through getAdjustedSignatureDrawable.
        Spanned html = Html.fromHtml(text.replace("\\n", "\n"),
                source -> getAdjustedSignatureDrawable(signatureBitmap, source), null);
        mReceiptTextTextView.setText(html);

        if (isPrintMode) {
            boolean isGiftCardSlip = receiptType == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;
            // Gift card slips use the gift card code for the barcode only when the provider
            // supports digital cards.
            boolean printGiftCardBarcodeImage = company.getGiftCardProvider().isDigitalCardSupported() && isGiftCardSlip;
            String giftCardBarcodeData = null;
            if( printGiftCardBarcodeImage ){
                giftCardBarcodeData = mSettings.getGiftCardCode();
            }

            // Barcode content falls back from the order barcode to the gift card code to the order
            // id; no image is set if none is produced.
            Bitmap barcodeImage = ReceiptPrinting.createBarcodeBitmap(barcodeData != null ? barcodeData : (
                    giftCardBarcodeData == null ? orderId : giftCardBarcodeData), mSettings.getBarcodeState());
            if (barcodeImage != null) {
                mBarcodeImageView.setImageBitmap(barcodeImage);
            }
        }

        mReceiptTypeTextView.setText(receiptType.toString());

        // Tee sheet data is written whenever present, but its container is visible only on starter
        // copies.
        TeeSheetCheckIn checkInInfo = order.getCustomAttributes().teeSheetCheckinInfo;
        if (checkInInfo != null) {
            int numberOfPlayers = checkInInfo.customers.size();

            String formattedDate = LocalizationManager.formatDate(checkInInfo.teeTime, DateFormat.LONG);
            String startingTee = checkInInfo.startingTee != null ? checkInInfo.startingTee : "";
            mTeeSheetCourseInfoTextView.setText(String.format("%s - Tee #%s", checkInInfo.courseName, startingTee));
            mTeeSheetTeeTimeTextView.setText(formattedDate);
            mTeeSheetPlayersInfoTextView.setText(String.format("%s player%s", numberOfPlayers, numberOfPlayers > 1 ? "s" : ""));

            if (numberOfPlayers > 0) {
                // The captain is the first non-null player whose customer id is positive; with
                // none, the captain name is left as it was.
                TeeSheetCustomer captainCustomer = ListHelper.firstOrDefault(checkInInfo.customers, new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
                    @Override
                    public Boolean getItem(TeeSheetCustomer customerCheckInInfo) {
                        return customerCheckInInfo != null && customerCheckInInfo.customerId > 0;
                    }
                });
                if (captainCustomer != null) {
                    String playerName = String.format("%s %s", captainCustomer.firstName, captainCustomer.lastName);
                    mTeeSheetCaptainNameTextView.setText(playerName);
                }
            }
        }
    }

    /**
     * Image getter for the footer HTML: returns a drawable only for sources starting with the
     * signature marker and when a signature exists, else null. The width limit is the printer's
     * printable width, or the text view's width when there is no printer value and the view has
     * been laid out. Wider bitmaps are scaled down keeping their aspect ratio; others keep their
     * own size. Bounds must be set because the HTML image span draws the drawable at its bounds.
     */
    @Nullable
    private Drawable getAdjustedSignatureDrawable(Bitmap signatureBitmap, String token) {
        Drawable signatureDrawable = null;
        if (signatureBitmap != null && token.startsWith("SIGNATURE CAPTURED ELECTRONICALLY")) {
            Printer printer = mSettings.getPrinter();
            Integer maxWidth = printer != null ? printer.getPrintableWidth() : null;

            int containerWidth = mReceiptTextTextView.getWidth();

            // Before layout the view width is 0, so the bitmap keeps its full size unless a
            // printer supplies a width.
            if (maxWidth == null && containerWidth > 0) {
                maxWidth = containerWidth;
            }

            int bitmapWidth = signatureBitmap.getWidth();

            // A zero limit is treated as no limit.
            if (maxWidth != null && maxWidth != 0 && bitmapWidth > maxWidth) {
                int bitmapHeight = signatureBitmap.getHeight();

                // Example: an 800x200 signature with a 576 limit gives scale 0.72 and height 144.
                float scale = (float) maxWidth / bitmapWidth;
                int height = (int) (bitmapHeight * scale);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(signatureBitmap, maxWidth, height, true);
                signatureDrawable = new BitmapDrawable(getResources(), scaledBitmap);

                signatureDrawable.setBounds(0, 0, maxWidth, height);
            } else {
                signatureDrawable = new BitmapDrawable(getResources(), signatureBitmap);
                signatureDrawable.setBounds(0, 0, signatureDrawable.getIntrinsicWidth(), signatureDrawable.getIntrinsicHeight());
            }
        }

        return signatureDrawable;
    }

    /**
     * Tests one flag against the mask, e.g. a mask of 33 hides DISCOUNT because 33 & 2 is 0.
     */
    private boolean isFieldVisible(int key){
        return (mVisibleTotalFields & key) != 0;
    }

    /**
     * Sets the visibility of every row and list from the render mode, receipt type, mask and order
     * values, and applies kitchen font sizes. It relies on values written earlier in the fill: the
     * service fee tag, mHidedDiscountAmount and the payment description text.
     */
    private void updateItemsVisibility( @NonNull DBOrder order ) {
        ReceiptSettings.RenderMode mode = mSettings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();

        DBCompany company = DBCompany.currentCompany();
        boolean isRestaurant = company != null && company.getBusinessType().isRestaurant();

        boolean isPrintMode = ReceiptSettings.RenderMode.isPrintMode(mode);
        boolean isDisplayMode = ReceiptSettings.RenderMode.isDisplayMode(mode);
        boolean isKitchenSlip = mode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        boolean isStarterCopy = receiptType == ReceiptSettings.ReceiptType.STARTER_COPY;
        boolean isGiftCopy = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);
        boolean isGiftCardSlip = receiptType == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;
        boolean isMerchantCopy = receiptType == ReceiptSettings.ReceiptType.MERCHANT_COPY;
        boolean isCustomerCopy = receiptType == ReceiptSettings.ReceiptType.CUSTOMER_COPY;

        // Same rule as in fillWithOrderFooterInfo, so the discount row hides exactly when every
        // discount is hidden on the slip.
        boolean shouldHideSomeDiscounts = isPrintMode && !isMerchantCopy;
        boolean isImageTypeSupported = isCustomerCopy || isMerchantCopy || isGiftCardSlip;
        boolean shouldHideDetails = isKitchenSlip || isGiftCopy;
        boolean shouldShowReceiptTypeFooter = isPrintMode && !isKitchenSlip;
        boolean shouldShowFooterImage = !isKitchenSlip && isImageTypeSupported && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.FooterImage);
        boolean shouldShowBarcode = shouldShowReceiptTypeFooter && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.OrderBarcode);
        // The top divider shows only when the order has items and the slip is not a credit card
        // slip.
        boolean shouldShowTopDivider = receiptType != ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP && !order.getItems().isEmpty();

        // Kitchen slips show kitchen notes, other modes order notes; display and kitchen modes
        // show non-empty notes regardless of the designer setting.
        String notes = order.getFormattedNotes(isKitchenSlip ? order.getKitchenNotes() : order.getOrderNotes());
        boolean shouldShowNotes = !TextUtils.isEmpty(notes) && (isDisplayMode || isKitchenSlip || mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.OrderNotes));

        boolean shouldShowFooterText = !isKitchenSlip && !isStarterCopy && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.FooterText);
        // The per-employee tips list shows only in display mode and only when the order has tips.
        boolean shouldHideTips = order.getTips() == null || order.getTips().isEmpty() || !isDisplayMode;

        if (mDividerView != null) {
            mDividerView.setVisibility(shouldShowTopDivider ? View.VISIBLE : View.GONE);
        }

        if (mNotesText != null) {
            mNotesText.setText(notes);
            mNotesText.setVisibility(shouldShowNotes ? View.VISIBLE : View.GONE);
        }

        mSubtotalItem.setHidden(shouldHideDetails || !isFieldVisible(SUB_TOTAL));
        // Example: discount 3.00 fully hidden equals the hidden amount, so the row is hidden even
        // though the discount is not zero.
        boolean shouldHideDiscount = shouldHideSomeDiscounts && order.discount == mHidedDiscountAmount;
        mDiscountItem.setHidden(shouldHideDetails || order.discount == 0 || shouldHideDiscount || !isFieldVisible(DISCOUNT));
        // Exactly one of the two tax lists can show: the plain list for tax-exclusive prices, the
        // included list for tax-inclusive prices.
        mTaxesListView.setVisibility((shouldHideDetails || !isFieldVisible(TAXES)) || order.isPriceIncludeTax() ? View.GONE : View.VISIBLE);
        mIncludedTaxesListView.setVisibility((shouldHideDetails || !isFieldVisible(TAXES)) || !order.isPriceIncludeTax() ? View.GONE : View.VISIBLE);
        // Reads the Boolean tag set in fillWithOrderFooterInfo; true means CDP is not visible.
        mServiceFeeItem.setHidden(shouldHideDetails || (Boolean)mServiceFeeItem.getTag() || !isFieldVisible(SERVICE_FEE));
        mTipsItem.setHidden(shouldHideDetails || order.tips == 0 || !isFieldVisible(TIP));
        mTotalItem.setHidden(shouldHideDetails || !isFieldVisible(TOTAL));

        if (mTotalItemsCount != null) {
            // The item count prints on print modes, and on gift card slips only when the footer
            // image is shown.
            mTotalItemsCount.setVisibility(isPrintMode && (!isGiftCardSlip || shouldShowFooterImage)
                    ? View.VISIBLE
                    : View.GONE);
        }

        if (mBigReferenceNumberItem != null) {
            String reference  = order.getOrderReference();
            // A large order reference prints only for restaurants, on printed slips that are
            // neither gift copies nor kitchen slips, and only when the reference is not empty.
            boolean shouldShowBigReference = !TextUtils.isEmpty(reference)
                    && isRestaurant
                    && isPrintMode
                    && !isGiftCopy
                    && !isKitchenSlip;

            mBigReferenceNumberItem.setVisibility(shouldShowBigReference ? VISIBLE : GONE);
            mBigReferenceNumberItem.setText(reference);
        }

        // Earned rewards show when points are non-zero, or with a zero value when the loyalty
        // program is SumUp and the order has a valid customer or customer info.
        boolean shouldHideRewards =
                order.earnedRewardPoints == 0
                        && (!DBLoyaltyProgram.isSumup()
                            || (!DBCustomer.isValidCustomer(order.getCustomer()) && order.getCustomerInfo() == null));

        mEarnedRewardPointsItem.setHidden(shouldHideDetails || shouldHideRewards || !isFieldVisible(EARNED_REWARDS));
        mRedeemedRewardPointsItem.setHidden(shouldHideDetails || order.rewardPoints == 0 || !isFieldVisible(REDEEMED_REWARDS));
        mPaidBalanceItem.setHidden(shouldHideDetails || order.frwdBalance == 0 || !isFieldVisible(PAID_BALANCE));
        // Balance due has no mask flag; it hides only for detail-free slips or a zero balance.
        mBalanceDueItem.setHidden(shouldHideDetails || order.balance == 0);

        if (mPaymentDescriptionTextView != null) {
            // Relies on fillWithOrderFooterInfo having set this text beforehand.
            boolean shouldShowPaymentDescription = !TextUtils.isEmpty(mPaymentDescriptionTextView.getText());

            mPaymentDescriptionTextView.setVisibility(shouldHideDetails || !shouldShowPaymentDescription
                    ? View.GONE
                    : View.VISIBLE);
        }

        if (mSumupFiscalizationInfoTextView != null) {
            mSumupFiscalizationInfoTextView.setVisibility(TextUtils.isEmpty(order.getCustomAttributes().sumupFiscalizationInfo) || isKitchenSlip ? View.GONE : View.VISIBLE);
        }

        // Payments hide on kitchen slips, gift copies and when the PAYMENTS flag is off.
        mPaymentsListView.setVisibility(shouldHideDetails || !isFieldVisible(PAYMENTS) ? View.GONE : View.VISIBLE);

        mTipsTitleTextView.setVisibility(shouldHideTips ? View.GONE : View.VISIBLE);
        mTipsListView.setVisibility(shouldHideTips ? View.GONE : View.VISIBLE);

        if (mBottomLayout != null) {
            mReceiptTextTextView.setVisibility(shouldShowFooterText ? View.VISIBLE : View.GONE);
            mTeeSheetDetailsContainer.setVisibility(isStarterCopy ? View.VISIBLE : View.GONE);
            mOrderNumberTextView.setVisibility(isPrintMode && !isGiftCardSlip ? View.VISIBLE : View.GONE);
            mReceiptTypeTextView.setVisibility(shouldShowReceiptTypeFooter ? View.VISIBLE : View.GONE);
            mReceiptFooterImageView.setVisibility(shouldShowFooterImage ? View.VISIBLE : View.GONE);
        }

        // Dividing a pixel dimension by density gives dp, so setting the size in dip reproduces
        // the dimension's pixel size, e.g. 24 px at density 2 becomes 12 dp.
        Resources resources = getContext().getResources();
        float density = resources.getDisplayMetrics().density;
        float smallFontSize = resources.getDimension(R.dimen.fixed_small_kitchen_receipt_font_size) / density;
        float largeFontSize = resources.getDimension(R.dimen.fixed_large_font_size) / density;

        if (mOrderNumberTextView != null) {
            mOrderNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isKitchenSlip ? smallFontSize : largeFontSize);
            // This prepends to the text the view holds now, minus any leading newlines. updateBottomInfo runs after this
            // method and sets the order number text again when the bottom layout exists.
            mOrderNumberTextView.setText(String.format("%s%s", isKitchenSlip ? "\n" : "", mOrderNumberTextView.getText().toString().replaceFirst("^\n+", "")));
        }

        if (isKitchenSlip) {
            if (mNotesText != null) {
                mNotesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            }

            if (mTotalItemsCount != null) {
                mTotalItemsCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallFontSize);
            }
        }
    }

    /**
     * Returns the order's taxes that are not marked deleted; subclasses may override which taxes
     * are listed.
     */
    protected List<DBOrderTax> getTaxes(@NonNull DBOrder order) {
        return ListHelper.filter(order.getOrderTaxes(), new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
            @Override
            public Boolean getItem(DBOrderTax dbOrderTax) {
                return !dbOrderTax.isDeleted;
            }
        });
    }

    /**
     * Builds the sorted tax rows for both tax lists, adding a summary tax row when needed.
     */
    private void setupTaxesList(@NonNull DBOrder order) {
        // Reads the Double tag set in fillWithOrderFooterInfo; if that step has not run, the tag
        // is null and unboxing below throws.
        final Double taxAmount = (Double) mTaxesListView.getTag();

        List<DBOrderTax> taxes = getTaxes(order);

        // Sorts by tax type value, highest first, then by name ascending.
        ListHelper.orderBy(taxes,
                new ListHelper.ItemCompareDelegate<DBOrderTax>() {
                    @Override
                    public Integer compare(DBOrderTax left, DBOrderTax right) {
                        return -(left.getType().getValue() - right.getType().getValue());
                    }
                },
                new ListHelper.ItemCompareDelegate<DBOrderTax>() {
                    @Override
                    public Integer compare(DBOrderTax left, DBOrderTax right) {
                        // A tax with a null name compares equal to any other, so its position
                        // among same-type taxes comes from the sort itself.
                        if (left.name == null) {
                            return 0;
                        }
                        String rightName = right.name != null ? right.name : "";
                        return left.name.compareTo(rightName);
                    }
                });

        // A summary row is added when tax plus fee is non-zero or when no taxes remain after
        // filtering.
        if (taxAmount != 0 || taxes.size() == 0) {
            DBOrderTax simpleTax = new DBOrderTax();
            simpleTax.name = LocalizationManager.getString(R.string.receipt_tax);
            simpleTax.rate = 0;
            // Example: with a zero tag, order.taxes of 0 and order.tax of 1.25, the row shows
            // 1.25.
            simpleTax.amount = taxAmount != 0 ? taxAmount : (order.taxes != 0 ? order.taxes : order.tax);
            taxes.add(simpleTax);
        }

        mTaxesListView.setAdapter(new TaxesAdapter(taxes));
        // Both lists get the same rows; updateItemsVisibility shows at most one of them.
        mIncludedTaxesListView.setAdapter(new TaxesAdapter(taxes));
    }

    private void setupPaymentList( @NonNull DBOrder order ){
        mPaymentsListView.setAdapter(new PaymentsAdapter(getVisiblePaymentsForOrder(order)));
    }

    private void setupTipsList( @NonNull DBOrder order ){
        mTipsListView.setAdapter(new TipsAdapter(order.getTips()));
    }

    /**
     * Lists all order payments, or on a credit card slip only the one payment selected by the
     * print index, falling back to the first when the index is out of range, e.g. index 3 with 2
     * slip payments picks index 0. It then keeps only payments with a non-zero amount, non-empty
     * details or a LevelUp flag.
     */
    @NonNull
    protected List<DBPayment> getVisiblePaymentsForOrder(@NonNull DBOrder order) {
        List<DBPayment> payments = new ArrayList<>();
        if (mSettings.getReceiptType() != ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            payments.addAll(order.getPayments());
        } else {
            List<DBPayment> paymentsWithCreditCardSlips = order.getPaymentsWithCreditCardSlips();
            int index = mSettings.getPrintIndex() < paymentsWithCreditCardSlips.size() ? mSettings.getPrintIndex() : 0;
            if (!paymentsWithCreditCardSlips.isEmpty()) {
                payments.add(paymentsWithCreditCardSlips.get(index));
            }
        }

        return ListHelper.filter(payments, new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment dbPayment) {
                return dbPayment.paymentAmount != 0 || !TextUtils.isEmpty(dbPayment.getPaymentDetails(true)) || dbPayment.isLevelUp();
            }
        });
    }

    /**
     * Returns card slip HTML only on RECEIPT_PRINT: one slip chosen by print index on a credit
     * card slip, otherwise every slip payment's HTML joined in order.
     */
    private String getCreditCardSlipsHtmlForOrder(@NonNull DBOrder order) {

        if (mSettings.getRenderMode() != ReceiptSettings.RenderMode.RECEIPT_PRINT) {
            return "";
        }

        List<DBPayment> payments = order.getPaymentsWithCreditCardSlips();
        if (payments.isEmpty()){
            return "";
        }

        String receiptText = "";

        // The print index falls back to 0 when it does not fit the slip list.
        if(mSettings.getReceiptType() == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP){
            int index = mSettings.getPrintIndex() < payments.size() ? mSettings.getPrintIndex() : 0;
            DBPayment payment = payments.get(index);
            receiptText += payment.getCreditCardReceiptHtml(mSettings.getReceiptType()); // 'index' is a payment index here
        }
        else {
            for (DBPayment payment : payments) {
                receiptText += payment.getCreditCardReceiptHtml(mSettings.getReceiptType());
            }
        }
        return receiptText;
    }

    /**
     * Decodes the order's signature payment from Base64 into a bitmap, only on RECEIPT_PRINT slips
     * that require a signature line; otherwise returns null.
     */
    private Bitmap getSignature( @NonNull DBOrder order ){
        if (mSettings.getRenderMode() == ReceiptSettings.RenderMode.RECEIPT_PRINT &&
                mSettings.getReceiptType().isSignatureLineRequired()) {

            DBPayment paymentWithSignature = order.getPaymentWithSignature();
            if (paymentWithSignature != null) {
                try {
                    // BitmapFactory returns null for bytes it cannot decode, so a bad image yields
                    // null without reaching the catch.
                    byte[] decodedString = Base64.decode(paymentWithSignature.signature, Base64.DEFAULT);
                    Bitmap signature = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    // Signatures from the PAX provider go through eraseColor with white before
                    // use.
                    if (paymentWithSignature.creditCardProviderId != null && paymentWithSignature.creditCardProviderId.equals(DBCompany.MerchantType.PAX.getProviderId())) {
                        signature = ReceiptPrinting.eraseColor(signature, Color.WHITE);
                    }
                    return signature;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Builds HTML for check prints and credit card slips: split and payment headers, balance due
     * per check, tip lines and a tip guide. Other modes, and orders with a negative total, get an
     * empty string.
     */
    private String getPaymentDescriptionHtmlForOrder( @NonNull DBOrder order ){

        ReceiptSettings.RenderMode mode = mSettings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();

        if ((mode != ReceiptSettings.RenderMode.CHECK_PRINT && receiptType != ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) || order.total < 0) {
            return "";
        }

        boolean isCreditCardSlip = receiptType == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP;
        boolean tipsEnabled = DBTipSettings.currentTipSettings().tipsEnabled;
        int checkCount = order.getCheckSplitCount();
        String checkInfoHtml = "";

        ArrayList<Double> splitTotals = order.getSplitTotals(checkCount);
        // Out-of-range print indexes fall back to the first check.
        int checkIndex = mSettings.getPrintIndex() < splitTotals.size() ? mSettings.getPrintIndex() : 0;

        // Headers appear only for split checks or for credit card slips when the order has more
        // than one slip payment.
        if(checkCount > 1 || (isCreditCardSlip && order.getPaymentsWithCreditCardSlips().size() > 1)){
            if (checkCount > 1) {
                checkInfoHtml += String.format("<b> Split by %s </b><br/><br/>", checkCount);
            }

            if ( isCreditCardSlip ) {
                List<DBPayment> paymentsWithCreditCardSlips = order.getPaymentsWithCreditCardSlips();
                int paymentIndex = mSettings.getPrintIndex() < paymentsWithCreditCardSlips.size() ? mSettings.getPrintIndex() : 0;
                checkInfoHtml += String.format("<b> Payment %s of %s </b><br/>", paymentIndex + 1, paymentsWithCreditCardSlips.size());
            } else {
                checkInfoHtml += String.format("<b> Check %s of %s </b><br/><br/><br/>", checkIndex + 1, checkCount);
                String formattedTotal = Money.formatCurrency(Money.roundToCents(splitTotals.get(checkIndex)));
                checkInfoHtml += String.format(" BALANCE DUE: &nbsp; %s<br/><br/>", formattedTotal);
            }
        }

        if(!isCreditCardSlip) {

            if (tipsEnabled) {
                checkInfoHtml += "&nbsp;&nbsp;&nbsp; TIP AMOUNT: &nbsp; ________________ <br/><br/>";
                checkInfoHtml += "&nbsp;&nbsp; GRAND TOTAL: &nbsp; ________________ <br/><br/>";

                // The tip guide uses the pre-tax subtotal per check, e.g. 90.00 split 3 ways gives
                // 30.00.
                double subTotal = order.subtotalExclTax / checkCount;

                String tip15 = Money.formatCurrency(Money.roundToCents(0.15 * subTotal));
                String tip18 = Money.formatCurrency(Money.roundToCents(0.18 * subTotal));
                String tip20 = Money.formatCurrency(Money.roundToCents(0.20 * subTotal));

                // With the 30.00 example the guide reads 15% = 4.50, 18% = 5.40, 20% = 6.00; %%
                // prints a literal percent sign.
                checkInfoHtml += String.format("<br/> Tip Guide <br/> 15%% = %s &nbsp;&nbsp; 18%% = %s &nbsp;&nbsp; 20%% = %s <br/><br/>", tip15, tip18, tip20);
            }

            // Only check prints are wrapped in html and body tags; credit card slip text returns
            // unwrapped.
            checkInfoHtml = "<html><body>" + checkInfoHtml + "</html></body>";
        }
        return checkInfoHtml;
    }

    /**
     * Adapter for the tax lists; each row shows a tax label and its amount and reuses recycled
     * rows via a holder kept in the view tag.
     */
    protected  class TaxesAdapter extends BaseAdapter {

        private List<DBOrderTax> mItems;

        public TaxesAdapter( @NonNull List<DBOrderTax> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows already carry their holder in the tag; new rows get one from
            // inflateViews.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            FooterViewHolder holder = (FooterViewHolder) convertView.getTag();

            DBOrderTax orderTax = mItems.get(position);

            String taxName = orderTax.name;
            // Taxes with an id show their rate: percentage rates rounded to 3 decimals with a %
            // sign, fixed rates as currency; a tax with a null id shows only its name.
            if(orderTax.getId() != null) {
                if(orderTax.isTaxPercentage) {
                    taxName = String.format("%s @ %s%%", orderTax.name, Money.round(orderTax.rate, 3));
                }
                else {
                    taxName = String.format("%s @ %s", orderTax.name, Money.formatCurrency(orderTax.rate));
                }
            }

            holder.titleTextView.setText(taxName);
            holder.valueTextView.setText(Money.formatCurrency(orderTax.amount));

            holder.adjustTextViewStyle(mSettings);

            return convertView;
        }

        private View inflateViews(@NonNull ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(mPaymentInfoItemResId, parent, false);

            FooterViewHolder holder = new FooterViewHolder();
            holder.titleTextView = itemView.findViewById(R.id.titleTextView);
            holder.valueTextView = itemView.findViewById(R.id.textViewItemValue);

            itemView.setTag(holder);

            return itemView;
        }
    }

    /**
     * Adapter for the payments list; each row shows the payment description and its amount
     * including overpayment.
     */
    private class PaymentsAdapter extends BaseAdapter {

        private List<DBPayment> mItems;

        public PaymentsAdapter( @NonNull List<DBPayment> items ) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            FooterViewHolder holder = (FooterViewHolder) convertView.getTag();

            DBPayment payment = mItems.get(position);
            // Overpayment is added so the row shows what was tendered, e.g. 20.00 paid plus 5.00
            // over shows 25.00.
            double paymentAmount = Money.roundToCents(payment.paymentAmount + payment.overPaymentAmount);

            holder.titleTextView.setText(payment.getDisplayDescription());
            holder.valueTextView.setText(Money.formatCurrency(paymentAmount));
            // Outside payments of card provider 30 keep their amount visible even when it is zero
            boolean isHiddenZeroAmountPayment =
                    Objects.equals(payment.creditCardProviderId, 30) &&
                            Objects.equals(payment.paymentMethodId, PaymentMethod.Type.OutsidePayment.getId());
            // INVISIBLE keeps the row's layout space while blanking a zero amount.
            holder.valueTextView.setVisibility(paymentAmount == 0 && !isHiddenZeroAmountPayment ? INVISIBLE : View.VISIBLE);
            holder.adjustTextViewStyle(mSettings);

            return convertView;
        }

        private View inflateViews(@NonNull ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(mPaymentInfoItemResId, parent, false);

            FooterViewHolder holder = new FooterViewHolder();
            holder.titleTextView = itemView.findViewById(R.id.titleTextView);
            holder.valueTextView = itemView.findViewById(R.id.textViewItemValue);

            itemView.setTag(holder);

            return itemView;
        }
    }

    /**
     * Holds the two text views of one list row so adapters avoid repeated lookups.
     */
    private static class FooterViewHolder {
        public TextView titleTextView;
        public TextView valueTextView;

        /**
         * Resizes and restyles the row text only when printing to a printer; display mode and
         * missing printers leave the text untouched.
         */
        private void adjustTextViewStyle( @NonNull ReceiptSettings settings){

            Printer printer = settings.getPrinter();
            if( printer == null || !ReceiptSettings.RenderMode.isPrintMode(settings.getRenderMode())) return;

            // Dividing by scaledDensity and setting sp reproduces the dimension's pixel size under
            // the current font scale.
            float density = titleTextView.getResources().getDisplayMetrics().scaledDensity;
            float largeFontSize = titleTextView.getResources().getDimension(R.dimen.fixed_large_font_size) / density;
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeFontSize);
            valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeFontSize);

            float multiplier = (float) printer.getTextSizeMultiplier();
            int typeface = printer.getTypeFace().getType();

            ViewHelper.adjustTextViewStyle(titleTextView, multiplier, typeface);
            ViewHelper.adjustTextViewStyle(valueTextView, multiplier, typeface);
        }
    }

    /**
     * Adapter for per-employee tips; each row shows the employee's full name and tip amount.
     */
    protected class TipsAdapter extends BaseAdapter {

        private List<DBTip> mItems;

        public TipsAdapter( @NonNull List<DBTip> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            FooterViewHolder holder = (FooterViewHolder) convertView.getTag();

            String employeeName = "";
            double tipAmount = 0;

            DBTip tip = mItems.get(position);
            // A null tip, or a tip with no employee, shows an empty name, and a null tip shows a
            // zero amount.
            if (tip != null) {
                tipAmount = tip.amount;
                DBEmployee employee = tip.getEmployee();
                employeeName = employee == null ? "" : employee.fullName;
            }

            holder.titleTextView.setText(employeeName);
            holder.valueTextView.setText(Money.formatCurrency(tipAmount));

            return convertView;
        }

        private View inflateViews(@NonNull ViewGroup parent) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(mPaymentInfoItemResId, parent, false);

            FooterViewHolder holder = new FooterViewHolder();
            holder.titleTextView = itemView.findViewById(R.id.titleTextView);
            holder.valueTextView = itemView.findViewById(R.id.textViewItemValue);

            itemView.setTag(holder);

            return itemView;
        }
    }


}
