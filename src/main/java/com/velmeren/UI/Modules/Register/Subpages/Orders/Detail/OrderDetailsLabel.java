/*
 * Renders one order item as an order label inside an inflated layout. After inflation,
 * onFinishInflate looks up the child views by id. fillWithModel then writes the order's date,
 * type, register name, item position, kitchen name, description and notes, customer first name and
 * reference into those views. It also sizes the text from the receipt settings and, when enabled,
 * draws a QR image. setReceiptSettings and enableQRCode only store state that fillWithModel reads,
 * so they must be called before it to take effect.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.Devices.Printer.ReceiptPrinting;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.HtmlTextBuilder;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LogManager;

public class OrderDetailsLabel extends LinearLayout {

    /**
     * When true, fillWithModel uses the QR font size and shows the QR container. Only enableQRCode
     * sets it, and nothing here clears it.
     */
    private boolean hasQRCode;
    private TextView mItemIndexTextView;
    private TextView mItemNameTextView;
    private TextView mItemDetailsTextView;
    private TextView mCustomerNameTextView;
    private TextView mTableNumberTextView;
    private TextView mOrderDateTextView;
    private TextView mOrderTypeTextView;
    private TextView mRegisterNameTextView;
    private View mSeparator;

    /**
     * Starts as default settings until setReceiptSettings replaces it. It supplies the print
     * index, item count, index offset, font sizes and description options.
     */
    private ReceiptSettings mSettings = new ReceiptSettings();

    private FrameLayout mQrContainer;

    public OrderDetailsLabel(Context context) {
        super(context);
        this.hasQRCode = false;
    }

    public OrderDetailsLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.hasQRCode = false;
    }

    public OrderDetailsLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.hasQRCode = false;
    }

    public void setReceiptSettings(ReceiptSettings settings) {
        mSettings = settings;
    }

    public void enableQRCode() {
        hasQRCode = true;
    }

    /**
     * fillWithModel writes into every one of these fields, so the inflated layout must contain
     * each id.
     */
    private void setup() {
        mOrderDateTextView = (TextView)findViewById(R.id.orderDate);
        mOrderTypeTextView = (TextView)findViewById(R.id.orderType);
        mRegisterNameTextView = (TextView)findViewById(R.id.registerName);
        mItemIndexTextView = (TextView)findViewById(R.id.itemIndex);
        mItemNameTextView = (TextView)findViewById(R.id.itemName);
        mItemDetailsTextView = (TextView)findViewById(R.id.itemInfo);
        mTableNumberTextView = (TextView)findViewById(R.id.orderTag);
        mCustomerNameTextView = (TextView)findViewById(R.id.customerName);
        mSeparator = findViewById(R.id.separator);
        mQrContainer = (FrameLayout) findViewById(R.id.qr_side_container);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.setup();
    }

    /**
     * Does nothing if either argument is null. Otherwise it rebuilds every text field, so calling
     * it again overwrites the previous item.
     */
    public void fillWithModel(DBOrderItem orderItem, DBOrder order) {
        if (orderItem == null || order == null) {
            return;
        }

        // Worked example: with print index 0, printable count 3 and offset 2, the text is "(3 of
        // 5*)". With offset 0, index 1 and count 4, it is "(2 of 4)" with no asterisk.
        int offset = mSettings.getPrintIndexOffset();
        String offsetIndicator = offset > 0 ? "*" : "";

        DBOrderType orderType = order.getOrderType();
        DBCustomer customer = order.getCustomer();
        String customerName = (customer != null) ? customer.firstName : "";
        String itemTitle = orderItem.getKitchenName();
        String orderDate = order.getFormattedOrderDate(false);
        String orderNotes = order.getFormattedNotes(order.getKitchenNotes());
        String indexText = String.format("(%s of %s%s)",
                mSettings.getPrintIndex() + offset + 1,
                mSettings.getPrintableItemsCount() + offset,
                offsetIndicator
        );

        String registerName;
        // Uses the register stored on the finalized order when present, otherwise this device's
        // user-defined name.
        if (TextUtils.isEmpty(order.finalizedRegisterName)) {
            registerName = ICDevice.getUserDefinedName();
        } else {
            registerName = order.finalizedRegisterName;
        }

        String itemDescription = orderItem.getOrderItemDescriptionForReceiptSettings(mSettings);

        // Kitchen notes follow the item description after a blank line. All newlines then become
        // <br/> because Html.fromHtml treats plain newlines as whitespace.
        if (!TextUtils.isEmpty(orderNotes)) {
            itemDescription += "\n\n" + orderNotes;
        }
        String itemDescriptionHtml = itemDescription
                .replace("\n", "<br/>");

        String orderRef = order.getOrderReference();
        // With no order reference, the first three characters of the mobile id's string form are
        // used, which needs that string to be at least three characters long.
        if (TextUtils.isEmpty(orderRef)) {
            orderRef = order.mobileId.toString().substring(0, 3);
        }

        mOrderDateTextView.setText(orderDate);
        mOrderTypeTextView.setText(orderType != null ? orderType.toString() : "");
        mRegisterNameTextView.setText(registerName);
        mItemIndexTextView.setText(indexText);
        mItemNameTextView.setText(itemTitle);
        mItemDetailsTextView.setText(Html.fromHtml(itemDescriptionHtml, null, HtmlTextBuilder.getTagHandler()));
        mCustomerNameTextView.setText(customerName);
        mTableNumberTextView.setText(String.format("#%s", orderRef));

        float screenDensity = ICDevice.getScreenDensity();

        // A setting of zero or less falls back to 23 sp. The details text is always 2 sp smaller,
        // for example 21 sp at the default.
        int customFontSize = hasQRCode ? mSettings.getQRFontSize() : mSettings.getFontSize();
        float fontSize = (customFontSize > 0) ? customFontSize : 23; // Default size for the order label font.

        mOrderDateTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mOrderTypeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mRegisterNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mItemIndexTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mItemNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mItemDetailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize - 2);
        mCustomerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        mTableNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        // Converts 2 dp to pixels, for example 3 px at density 1.5.
        mSeparator.getLayoutParams().height = (int)(2 * screenDensity);

        // The QR image view must be the container's first child. A failure while building the
        // bitmap is only logged, so the label still renders with the rest of its text.
        if (hasQRCode) {
            mQrContainer.setVisibility(VISIBLE);
            String codeString = orderItem.getQrStringIfNeeded();
            if (codeString != null) {
                LogManager.logWithPrefix("QRCodeGeneration", "Printing QR string for item: %s, : %s", orderItem, codeString);
                try {
                    ImageView qrImage = (ImageView)mQrContainer.getChildAt(0);
                    qrImage.setImageBitmap(ReceiptPrinting.createBarcodeBitmap(codeString, DBReceiptDesignerSettings.BarcodeState.Qrcode));
                } catch (Exception ex) {
                    LogManager.logWithPrefix("QRCodeGeneration", "Generated QR error: %s for string: %s", ex.getMessage(), codeString);
                }
            }
        } else {
            mQrContainer.setVisibility(GONE);
        }

        invalidate();
    }
}
