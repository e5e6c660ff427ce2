package com.velmeren.Devices.Printer;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBReceiptDesignerSettings.ReceiptDesignerType;
import com.velmeren.DB.Models.DBReceiptDesignerSettings.ReceiptFieldType;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

/**
 * How an order is rendered: on screen or for a printer, and which copy of the receipt. A print
 * settings object also carries the printer it is rendered for, the items to print and the index
 * of the copy in a series of slips.
 */
public class ReceiptSettings {

    public enum RenderMode {
        DISPLAY,
        RECEIPT_DISPLAY,
        RECEIPT_PREVIEW,
        RECEIPT_PRINT,
        KITCHEN_PRINT,
        CHECK_PRINT,
        SUMMARY_PRINT,
        QR_PRINT;

        public static boolean isPrintMode(RenderMode mode) {
            return mode != null && !isDisplayMode(mode);
        }

        // The register screen itself; receipt display and preview are display modes too.
        public static boolean isDisplayMode(RenderMode mode) {
            return mode == DISPLAY || mode == RECEIPT_DISPLAY || mode == RECEIPT_PREVIEW;
        }

        public static boolean isPureDisplayMode(RenderMode mode) {
            return mode == DISPLAY;
        }

        // Kitchen, summary and QR tickets all go to the kitchen printers.
        public static boolean isKitchenMode(RenderMode mode) {
            return mode == KITCHEN_PRINT || mode == SUMMARY_PRINT || mode == QR_PRINT;
        }
    }

    public enum ReceiptType {
        CUSTOMER_COPY(R.string.receipt_type_customer_copy),
        MERCHANT_COPY(R.string.receipt_type_merchant_copy),
        STARTER_COPY(R.string.receipt_type_starter_copy),
        GIFT_COPY(R.string.receipt_type_gift_copy),
        INVOICE_COPY(R.string.receipt_type_invoice_copy),
        PREVIEW_COPY(R.string.receipt_type_preview_copy),
        CREDIT_CARD_SLIP(R.string.receipt_type_credit_card_slip),
        GIFT_CARD_SLIP(R.string.receipt_type_gift_card_slip);

        private final int mTitleResId;

        ReceiptType(int titleResId) {
            mTitleResId = titleResId;
        }

        public static boolean isGiftReceipt(ReceiptType type) {
            return type == GIFT_COPY;
        }

        // The copies the merchant keeps carry the customer's signature.
        public boolean isSignatureLineRequired() {
            return this == MERCHANT_COPY || this == CREDIT_CARD_SLIP;
        }

        // Printed on the receipt as its title.
        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleResId);
        }
    }

    private RenderMode mRenderMode = RenderMode.DISPLAY;
    private ReceiptType mReceiptType = ReceiptType.CUSTOMER_COPY;
    private Printer mPrinter;
    private List<DBOrderItem> mOrderItems;
    private boolean mForcePrint = false;
    private int mPrintIndex = 0;
    private int mPrintIndexOffset = 0;
    private int mPrintableItemsCount = 0;

    public ReceiptSettings() {
    }

    public ReceiptSettings(RenderMode renderMode) {
        mRenderMode = renderMode;
    }

    public ReceiptSettings(RenderMode renderMode, ReceiptType receiptType) {
        mRenderMode = renderMode;
        mReceiptType = receiptType;
    }

    public ReceiptSettings(RenderMode renderMode, List<DBOrderItem> orderItems) {
        mRenderMode = renderMode;
        mOrderItems = orderItems;
    }

    public ReceiptSettings(ReceiptSettings settings) {
        mRenderMode = settings.mRenderMode;
        mReceiptType = settings.mReceiptType;
        mPrinter = settings.mPrinter;
        mOrderItems = settings.mOrderItems;
        mForcePrint = settings.mForcePrint;
        mPrintIndex = settings.mPrintIndex;
        mPrintIndexOffset = settings.mPrintIndexOffset;
        mPrintableItemsCount = settings.mPrintableItemsCount;
    }

    public static ReceiptSettings kitchenPrintSettings() {
        return new ReceiptSettings(RenderMode.KITCHEN_PRINT);
    }

    public RenderMode getRenderMode() {
        return mRenderMode;
    }

    public ReceiptType getReceiptType() {
        return mReceiptType;
    }

    public Printer getPrinter() {
        return mPrinter;
    }

    public void setPrinter(Printer printer) {
        mPrinter = printer;
    }

    public List<DBOrderItem> getOrderItems() {
        return mOrderItems;
    }

    public void setOrderItems(List<DBOrderItem> orderItems) {
        mOrderItems = orderItems;
    }

    public boolean isForcePrint() {
        return mForcePrint;
    }

    public void setForcePrint(boolean forcePrint) {
        mForcePrint = forcePrint;
    }

    public int getPrintIndex() {
        return mPrintIndex;
    }

    public void setPrintIndex(int printIndex) {
        mPrintIndex = printIndex;
    }

    public int getPrintIndexOffset() {
        return mPrintIndexOffset;
    }

    public void setPrintIndexOffset(int printIndexOffset) {
        mPrintIndexOffset = printIndexOffset;
    }

    public int getPrintableItemsCount() {
        return mPrintableItemsCount;
    }

    public void setPrintableItemsCount(int printableItemsCount) {
        mPrintableItemsCount = printableItemsCount;
    }

    public boolean isQRPrint() {
        return mRenderMode == RenderMode.QR_PRINT;
    }

    // A gift card slip is printed for one item at a time; its code is that item's card code.
    public String getGiftCardCode() {
        if (mOrderItems == null || mOrderItems.isEmpty()) {
            return null;
        }
        return mOrderItems.get(0).getGiftCardCode();
    }

    // Label font sizes come from the printer; zero means the layout's default.
    public int getFontSize() {
        return mPrinter != null ? mPrinter.getLabelFontSize() : 0;
    }

    public int getQRFontSize() {
        return mPrinter != null ? mPrinter.getQRFontSize() : 0;
    }

    // On screen (no printer) bundle names are always shown.
    public boolean shouldDisplayBundleName() {
        return mPrinter == null || mPrinter.shouldDisplayBundleName();
    }

    public boolean isCompactModifiersModeEnabled() {
        return mPrinter != null && mPrinter.getCompactModifiersOption() != Printer.KitchenCompactModifiersOption.Default;
    }

    public boolean isUltraCompactModifiersModeEnabled() {
        return mPrinter != null && mPrinter.getCompactModifiersOption() == Printer.KitchenCompactModifiersOption.UltraCompact;
    }

    public boolean isReceiptFieldVisible(ReceiptFieldType fieldType) {
        return isReportFieldVisible(fieldType, ReceiptDesignerType.RECEIPT);
    }

    // A field the receipt designer does not list is visible.
    public boolean isReportFieldVisible(ReceiptFieldType fieldType, ReceiptDesignerType designerType) {
        DBReceiptDesignerSettings field = findField(fieldType, designerType);
        return field == null || field.isVisible();
    }

    // The order barcode's symbology as the receipt designer sets it; null prints Code 128.
    public DBReceiptDesignerSettings.BarcodeState getBarcodeState() {
        DBReceiptDesignerSettings field = findField(ReceiptFieldType.OrderBarcode, ReceiptDesignerType.RECEIPT);
        return field != null ? field.getBarcodeState() : null;
    }

    // A name view field's state picks the form of the name: 2 is the first name with the last
    // initial, any other state (or no designer row) the full name.
    public String getFormattedName(ReceiptFieldType fieldType, DBEmployee employee) {
        if (employee == null) {
            return null;
        }
        DBReceiptDesignerSettings field = findField(fieldType, ReceiptDesignerType.RECEIPT);
        return field != null && field.state == 2 ? employee.getFirstNameWithLastInitial() : employee.getFullName();
    }

    private static DBReceiptDesignerSettings findField(ReceiptFieldType fieldType, ReceiptDesignerType designerType) {
        List<DBReceiptDesignerSettings> fields = DBReceiptDesignerSettings.getReceiptDesignerSettings(designerType);
        if (fields == null) {
            return null;
        }
        for (DBReceiptDesignerSettings field : fields) {
            if (field.getFieldType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("[renderMode=%s, receiptType=%s, printIndex=%s, printer=%s, items=%s]",
                mRenderMode, mReceiptType, mPrintIndex, mPrinter != null ? mPrinter.getName() : null,
                mOrderItems != null ? mOrderItems.size() : null);
    }
}
