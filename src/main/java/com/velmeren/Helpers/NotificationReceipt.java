/*
 * Builds a small view announcing a received online order and prints it on the default printer.
 * printForOnlineOrder gets an instance from createNotificationReceipt, which inflates the layout
 * against the current activity and caches its text views. It then fills those views with the order
 * number, creation date, a shipping-date label and the formatted total, and passes the view to
 * printView. printView turns the view into a bitmap through ReceiptPrinting and, in the completion
 * callback, sends the image to the printer tagged with the order id. Nothing is printed when there
 * is no current activity or no default printer.
 */
package com.velmeren.Helpers;

import static android.text.format.DateUtils.FORMAT_NUMERIC_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_DATE;
import static android.text.format.DateUtils.FORMAT_SHOW_TIME;
import static android.text.format.DateUtils.FORMAT_SHOW_YEAR;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.ReceiptPrinting;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

public final class NotificationReceipt {
    private View mView;
    private TextView mNotificationMessageTextView;
    private TextView mOrderIdTextView;
    private TextView mOrderDateTextView;
    private TextView mOrderDeliveryDateTextView;
    private TextView mOrderTotalTextView;

    /**
     * Base flags for every date on this receipt: a numeric date including the year.
     * getDateFormattingFlags adds FORMAT_SHOW_TIME when asked.
     */
    private final static int DATE_FORMATTING_FLAGS =
            FORMAT_SHOW_DATE |
            FORMAT_NUMERIC_DATE |
            FORMAT_SHOW_YEAR;

    private void createView(Activity activity) {
        // This LinearLayout only supplies layout parameters for inflation. Passing false keeps the
        // inflated view unattached, so it can be rendered for printing without appearing on
        // screen.
        LinearLayout splashWrapperView = new LinearLayout(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mView = inflater.inflate(R.layout.fragment_notification_receipt, splashWrapperView, false);
        this.mNotificationMessageTextView = this.mView.findViewById(R.id.notificationMessage);
        this.mOrderIdTextView = this.mView.findViewById(R.id.orderId);
        this.mOrderDateTextView = this.mView.findViewById(R.id.orderDate);
        this.mOrderDeliveryDateTextView = this.mView.findViewById(R.id.orderDeliveryDate);
        this.mOrderTotalTextView = this.mView.findViewById(R.id.orderTotal);
    }

    /**
     * Returns null when DeviceManager has no current activity, because the layout cannot be
     * inflated without one. Callers must check for null.
     */
    private static NotificationReceipt createNotificationReceipt() {
        Activity activity = DeviceManager.getActivity();
        if (activity == null) {
            return null;
        }

        NotificationReceipt notificationReceipt = new NotificationReceipt();
        notificationReceipt.createView(activity);
        return notificationReceipt;
    }

    public static void printForOnlineOrder(final DBOrder order) {
        NotificationReceipt onlineOrderNotification = createNotificationReceipt();
        if (onlineOrderNotification == null) {
            return;
        }

        onlineOrderNotification.mNotificationMessageTextView.setText(
            LocalizationManager.getString(R.string.online_order_received)
        );

        // An order without a server id falls back to its mobile id. The chosen value both labels
        // the receipt, e.g. 42 becomes "#42", and is passed to the printer with the image.
        long orderId = (order.id == null)
                ? order.mobileId
                : order.id;
        String orderNumber = String.format("#%s", orderId);
        String formattedTotal = Money.formatCurrency(order.total);
        // The creation date always includes the time. The shipping date includes it only for
        // restaurants.
        String orderCreatedDate = LocalizationManager.getString(
            R.string.created_format,
            LocalizationManager.formatDate(order.createdOn, getDateFormattingFlags(true))
        );
        String shippingDateLabelString = getShippingDateLabelFromOrder(order);

        onlineOrderNotification.mOrderIdTextView.setText(orderNumber);
        onlineOrderNotification.mOrderDateTextView.setText(orderCreatedDate);
        onlineOrderNotification.mOrderDeliveryDateTextView.setText(shippingDateLabelString);
        onlineOrderNotification.mOrderTotalTextView.setText(formattedTotal);

        printView(onlineOrderNotification.mView, orderId);
    }

    private static String getShippingDateLabelFromOrder(DBOrder order) {
        int labelFormat;
        // For restaurants, getDateFormattingFlags(true) adds the time to the shipping date. Other
        // business types see the date only.
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();
        String dateString = LocalizationManager.formatDate(order.shippingDate, getDateFormattingFlags(isRestaurant));

        // Store pickup and delivery each get their own label. Any other shipping option id falls
        // back to the ship-date label.
        if (order.shippingOptionId == Shipping.Type.StorePickup.id) {
            labelFormat = R.string.shipping_pick_up_date;
        } else if (order.shippingOptionId == Shipping.Type.Deliver.id) {
            labelFormat = R.string.shipping_delivery_date;
        } else {
            labelFormat = R.string.shipping_ship_date;
        }

        return LocalizationManager.getString(labelFormat, dateString);
    }

    /**
     * For example, true yields the three base flags plus FORMAT_SHOW_TIME, while false returns
     * DATE_FORMATTING_FLAGS unchanged.
     */
    private static int getDateFormattingFlags(boolean showTime) {
        int flags = DATE_FORMATTING_FLAGS;

        if (showTime) {
            flags |= FORMAT_SHOW_TIME;
        }

        return flags;
    }

    private static void printView(View view, final Long orderId) {
        final Printer printer = DeviceManager.getDefaultPrinter();
        if (printer == null) {
            return;
        }

        // Printing happens only in this callback, once ReceiptPrinting has produced the bitmap.
        // printer and orderId are final so the anonymous class can capture them.
        ReceiptPrinting.ImageGenerationCompletion completion = new ReceiptPrinting.ImageGenerationCompletion() {
            @Override
            public void onCompletion(Bitmap screenshotImage) {
                printer.printImage(orderId, screenshotImage, false);
            }
        };

        ReceiptPrinting.createScreenshotAsync(view, printer, completion);
    }
}
