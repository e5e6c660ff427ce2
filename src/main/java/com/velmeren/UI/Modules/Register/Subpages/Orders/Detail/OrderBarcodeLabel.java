/*
 * Builds a printable label for one order showing the customer's name and phone, a barcode of the
 * order id and the id as text. The child views are looked up once in onFinishInflate, so the label
 * must be inflated from a layout that holds all four ids before fillWithModel runs. Settings
 * passed in through setReceiptSettings before filling choose the barcode state and the font size.
 * The phone row is hidden when the phone is empty.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.Printer.ReceiptPrinting;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.R;

public class OrderBarcodeLabel extends LinearLayout {
    /**
     * Starts as a new default settings object, so fillWithModel still has a barcode state and font
     * size when setReceiptSettings is never called.
     */
    private ReceiptSettings mSettings = new ReceiptSettings();

    private TextView mCustomerNameTextView;
    private TextView mCustomerPhoneTextView;
    private ImageView mBarcodeImageView;
    private TextView mOrderNumberTextView;

    public OrderBarcodeLabel(Context context) {
        super(context);
    }

    public OrderBarcodeLabel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderBarcodeLabel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReceiptSettings(@NonNull ReceiptSettings settings){
        this.mSettings = settings;
    }

    /**
     * Runs only from onFinishInflate. A label built in code without inflated children keeps these
     * fields null, so fillWithModel needs this step to have run first.
     */
    private void setup() {
        mCustomerNameTextView = (TextView) this.findViewById(R.id.customerName);
        mCustomerPhoneTextView = (TextView) this.findViewById(R.id.customerPhone);
        mBarcodeImageView = (ImageView) this.findViewById(R.id.barcodeImageView);
        mOrderNumberTextView = (TextView) this.findViewById(R.id.orderNumber);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setup();
    }

    public void fillWithModel(@NonNull DBOrder order) {
        // The parameter is annotated @NonNull, but a null order still just returns and leaves the
        // views unchanged.
        if(order == null){
            return;
        }

        String customerName = "";
        String customerPhone = "";

        DBCustomer customer = order.getCustomer();

        // With no customer, both strings stay empty. The empty phone then hides the phone row
        // further down.
        if(customer != null){
            customerName = customer.getFullName(false);
        }

        if(customer != null){
            customerPhone = customer.getContactPhone(false);
        }

        String number = String.valueOf(order.getOrderId());

        mCustomerNameTextView.setText(customerName);
        mCustomerPhoneTextView.setText(customerPhone);
        // For example, order id 1042 shows as "* 1042 *", while the barcode encodes just "1042".
        mOrderNumberTextView.setText(String.format("* %s *", number));

        mCustomerPhoneTextView.setVisibility(TextUtils.isEmpty(customerPhone) ? GONE : VISIBLE);

        // When the barcode helper returns null, the image view keeps whatever bitmap it already
        // showed.
        Bitmap barcode = ReceiptPrinting.createBarcodeBitmap(number, mSettings.getBarcodeState());
        if(barcode != null){
            mBarcodeImageView.setImageBitmap(barcode);
        }

        int customSize = mSettings.getFontSize();
        float fontSize;

        // A custom size of 0 or less falls back to 23 dip, so 18 gives 18 dip and 0 gives 23 dip.
        // Only the name and phone are resized; the order number keeps its layout size.
        if (customSize > 0) {
            fontSize = customSize;
        } else {
            fontSize = 23f;
        }

        mCustomerNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        mCustomerPhoneTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        this.invalidate();
    }

}
