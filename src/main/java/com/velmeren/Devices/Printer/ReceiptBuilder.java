/*
 * Chooses which items of an order to render and turns them into ReceiptLineInfo lines.
 * getArrangedOrderItems picks the source list. isItemPrintable filters it, but only in kitchen
 * render modes. buildReceipt then emits a header, one line per item with its description lines, a
 * total for receipts, a feed and a cut. setOrderItem narrows every later call to a single item, so
 * it must come before buildReceipt or the counts.
 */
package com.velmeren.Devices.Printer;

import android.text.Html;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks and orders the items of an order for one rendering, and builds the text lines of a
 * receipt or kitchen ticket for the printers' line mode.
 */
public class ReceiptBuilder {

    private static final String KITCHEN_RECEIPT_HEADER_TYPE_KEY = "KITCHEN_RECEIPT_HEADER_TYPE_KEY";
    /**
     * Printer dots per character, used to turn printable width into columns. For example, 576 dots
     * / 12 gives 48 characters.
     */
    private static final double CHAR_WIDTH_DOTS = 12.0;

    public enum KitchenReceiptHeaderType {
        OrderReference,
        CustomerName
    }

    private final DBOrder mOrder;
    private final ReceiptSettings mSettings;
    private DBOrderItem mOrderItem;

    public ReceiptBuilder(DBOrder order, ReceiptSettings settings) {
        mOrder = order;
        mSettings = settings;
    }

    public static KitchenReceiptHeaderType getDefaultKitchenReceiptHeaderType() {
        int id = Settings.getInt(KITCHEN_RECEIPT_HEADER_TYPE_KEY, 0);
        KitchenReceiptHeaderType[] values = KitchenReceiptHeaderType.values();
        // The type is stored as an ordinal, and an out-of-range stored value falls back to
        // OrderReference.
        return id >= 0 && id < values.length ? values[id] : KitchenReceiptHeaderType.OrderReference;
    }

    public static void setDefaultChargeButtonAction(KitchenReceiptHeaderType headerType) {
        // Stores the kitchen header type by ordinal, which getDefaultKitchenReceiptHeaderType
        // reads back. Reordering the enum would change what saved values mean.
        Settings.putInt(KITCHEN_RECEIPT_HEADER_TYPE_KEY, headerType.ordinal());
    }

    // The customer's name when the header is set to it and the order has one, else the reference.
    public static String getKitchenHeaderTextForOrder(DBOrder order) {
        DBCustomer customer = order.getCustomer();
        if (getDefaultKitchenReceiptHeaderType() == KitchenReceiptHeaderType.CustomerName && DBCustomer.isValidCustomer(customer)) {
            return customer.getFullName();
        }
        return order.getOrderReference();
    }

    public static DBOrder createSampleOrder() {
        DBOrder order = DBOrder.createEmptyOrder();
        // A failure while adding the sample item is logged, and the order is still returned,
        // possibly without items.
        try {
            DBOrderItem item = new DBOrderItem();
            item.name = LocalizationManager.getString(R.string.printer_sample_item_name);
            item.quantity = 1;
            item.price = 1;
            item.total = 1;
            order.addItem(item, false);
        } catch (Exception e) {
            LogManager.log(e);
        }
        return order;
    }

    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;
    }

    // One item when set, else the items the settings name, else the order's.
    public List<DBOrderItem> getArrangedOrderItems() {
        if (mOrderItem != null) {
            // Returns an immutable list, and the settings' items and the order's items are both
            // ignored.
            return Collections.singletonList(mOrderItem);
        }
        List<DBOrderItem> items = mSettings.getOrderItems() != null ? mSettings.getOrderItems() : mOrder.getItems();
        // Copied so callers can reorder or change the list without touching the order or the
        // settings.
        return new ArrayList<>(items);
    }

    private boolean isKitchenTicket() {
        return ReceiptSettings.RenderMode.isKitchenMode(mSettings.getRenderMode());
    }

    public boolean isItemPrintable(DBOrderItem item, Printer printer) {
        if (!isKitchenTicket()) {
            return true;
        }
        // Both checks must pass. The second is given true only when the settings name their own
        // items.
        return item.isPrintableToKitchen(printer) && item.isPrintableToKitchen(mSettings.getOrderItems() != null);
    }

    // With onlyNewItems, items already sent to the kitchen are left out of the count.
    public int getPrintableItemsCount(Printer printer, boolean onlyNewItems) {
        int count = 0;
        for (DBOrderItem item : getArrangedOrderItems()) {
            if (item.isDeleted) {
                continue;
            }
            // Receipts count every undeleted item. Without onlyNewItems, a kitchen ticket passes
            // true to the second check whatever the settings hold.
            boolean printable = !isKitchenTicket() || (onlyNewItems ? isItemPrintable(item, printer)
                    : item.isPrintableToKitchen(printer) && item.isPrintableToKitchen(true));
            if (printable) {
                count++;
            }
        }
        return count;
    }

    public ArrayList<ReceiptLineInfo> buildReceipt(Printer printer) {
        ArrayList<ReceiptLineInfo> lines = new ArrayList<>();
        boolean isKitchenTicket = isKitchenTicket();
        // Truncating division, with a floor of 16. For example, 576 dots gives 48 columns, 500
        // gives 41, and anything under 192 gives 16.
        int lineLength = Math.max(16, (int) (printer.getPrintableWidth() / CHAR_WIDTH_DOTS));

        List<DBOrderItem> items = new ArrayList<>();
        for (DBOrderItem item : getArrangedOrderItems()) {
            if (!item.isDeleted && isItemPrintable(item, printer)) {
                items.add(item);
            }
        }
        // With nothing printable the list is empty, with no header, feed or cut.
        if (items.isEmpty()) {
            return lines;
        }

        // A kitchen ticket heads with the large customer name or reference. A receipt heads with
        // the company name and "#" plus the reference.
        if (isKitchenTicket) {
            String header = getKitchenHeaderTextForOrder(mOrder);
            if (!TextUtils.isEmpty(header)) {
                lines.add(ReceiptLineInfo.text(header, ReceiptLineInfo.FontSize.LARGE, ReceiptLineInfo.FontAlignment.ALIGNMENT_CENTER));
            }
        } else {
            DBCompany company = DBCompany.currentCompany();
            if (company != null && !TextUtils.isEmpty(company.name)) {
                lines.add(ReceiptLineInfo.text(company.name, ReceiptLineInfo.FontSize.LARGE, ReceiptLineInfo.FontAlignment.ALIGNMENT_CENTER));
            }
            String reference = mOrder.getOrderReference();
            if (!TextUtils.isEmpty(reference)) {
                lines.add(ReceiptLineInfo.text("#" + reference, ReceiptLineInfo.FontSize.REGULAR, ReceiptLineInfo.FontAlignment.ALIGNMENT_CENTER));
            }
        }
        // The date line appears in both modes, but only when the order has a creation time.
        if (mOrder.createdOn != null) {
            lines.add(ReceiptLineInfo.text(mOrder.getFormattedOrderDate(true), ReceiptLineInfo.FontSize.REGULAR, ReceiptLineInfo.FontAlignment.ALIGNMENT_CENTER));
        }
        lines.add(new ReceiptLineInfo(ReceiptLineInfo.Type.SEPARATOR));

        for (DBOrderItem item : items) {
            // The quantity is formatted by the item itself. Kitchen tickets use the kitchen name,
            // and receipts use the display name.
            String name = String.format("%s x %s", item.getDisplayQuantity(item.quantity), isKitchenTicket ? item.getKitchenName() : item.getDisplayName());
            if (isKitchenTicket) {
                lines.add(ReceiptLineInfo.text(name, ReceiptLineInfo.FontSize.TALL, ReceiptLineInfo.FontAlignment.ALIGNMENT_LEFT));
            } else {
                // On receipts the item total is pushed to the right edge of the same line.
                lines.add(ReceiptLineInfo.text(justify(name, Money.formatCurrency(item.getTotal()), lineLength),
                        ReceiptLineInfo.FontSize.REGULAR, ReceiptLineInfo.FontAlignment.ALIGNMENT_LEFT));
            }
            String description = item.getOrderItemDescriptionForReceiptSettings(mSettings);
            if (!TextUtils.isEmpty(description)) {
                // The description is HTML, so it is turned into plain text and split on newlines.
                // Blank lines are dropped, and each remaining line is trimmed and indented by two
                // spaces.
                for (String descriptionLine : Html.fromHtml(description).toString().split("\n")) {
                    if (!TextUtils.isEmpty(descriptionLine.trim())) {
                        lines.add(ReceiptLineInfo.text("  " + descriptionLine.trim(), ReceiptLineInfo.FontSize.REGULAR, ReceiptLineInfo.FontAlignment.ALIGNMENT_LEFT));
                    }
                }
            }
        }

        lines.add(new ReceiptLineInfo(ReceiptLineInfo.Type.SEPARATOR));
        // Only receipts get the order total. Both modes end with a feed and then a cut.
        if (!isKitchenTicket) {
            lines.add(ReceiptLineInfo.text(justify(LocalizationManager.getString(R.string.total), Money.formatCurrency(mOrder.getTotal()), lineLength),
                    ReceiptLineInfo.FontSize.REGULAR, ReceiptLineInfo.FontAlignment.ALIGNMENT_LEFT));
        }
        lines.add(new ReceiptLineInfo(ReceiptLineInfo.Type.LINE_FEED));
        lines.add(new ReceiptLineInfo(ReceiptLineInfo.Type.LINE_CUT));
        return lines;
    }

    // "Coffee x 2" on the left and its price on the right of one printed line.
    private static String justify(String left, String right, int lineLength) {
        // At least one space is kept, so an overlong pair runs past the line instead of being cut.
        // For example, "2 x Tea" and "3.00" at width 16 get 16 - 7 - 4 = 5 spaces.
        int spaces = Math.max(1, lineLength - left.length() - right.length());
        return left + TextUtils.join("", Collections.nCopies(spaces, " ")) + right;
    }
}
