/*
 * Fills an inflated slip view from an order: the number view gets the order reference, or the
 * numeric order id when the reference is null; the tags view gets the tags joined with commas; and
 * each item becomes a "quantity x name" line. setSummaryGroupingEnabled has to be called before
 * fillWithModel, because the flag is read only while the lines are built. The three text views are
 * found in onFinishInflate, so fillWithModel needs a view created from a layout.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The summary slip printed (as an image) on a summary printer: the order number, the printer's
 * tags and the order's items that carry them; with grouping on, equal items are counted on one
 * line. Its child views are looked up in onFinishInflate, so it must be inflated.
 */
public class OrderTagSummaryLabel extends LinearLayout {
    /**
     * Starts as a default ReceiptSettings and is replaced wholesale by setSettings.
     */
    private ReceiptSettings mSettings = new ReceiptSettings();
    /**
     * Read only inside fillWithModel, so changing it later does not rebuild lines already shown.
     */
    private boolean mSummaryGroupingEnabled;

    private TextView mOrderNumberTextView;
    private TextView mTagsTextView;
    private TextView mItemsTextView;

    public OrderTagSummaryLabel(Context context) {
        super(context);
    }

    public OrderTagSummaryLabel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation, so the lookups happen here rather than in the
        // constructors; fillWithModel dereferences all three without null checks.
        mOrderNumberTextView = findViewById(R.id.orderNumber);
        mTagsTextView = findViewById(R.id.tagsTextView);
        mItemsTextView = findViewById(R.id.itemsTextView);
    }

    public void setSummaryGroupingEnabled(boolean summaryGroupingEnabled) {
        mSummaryGroupingEnabled = summaryGroupingEnabled;
    }

    public void setSettings(ReceiptSettings settings) {
        mSettings = settings;
    }

    public void fillWithModel(DBOrder order, List<DBOrderItem> items, List<String> tags) {
        String reference = order.getOrderReference();
        // For example, a null reference and an order id of 42 show "42".
        mOrderNumberTextView.setText(reference != null ? reference : String.valueOf(order.getOrderId()));
        // A null tag list and an empty tag list both give an empty text.
        mTagsTextView.setText(tags != null ? android.text.TextUtils.join(", ", tags) : "");

        List<String> lines = new ArrayList<>();
        if (mSummaryGroupingEnabled) {
            // LinkedHashMap keeps names in the order they first appear, so grouped lines follow
            // the item order. Items are keyed by display name, so different items that share a
            // name merge: items A 1, B 2, A 0.5 give "1.5 x A" and then "2 x B".
            Map<String, Double> quantities = new LinkedHashMap<>();
            for (DBOrderItem item : items) {
                String name = item.getDisplayName();
                Double quantity = quantities.get(name);
                // A name seen for the first time starts from 0. A null name is a legal key here,
                // so nameless items are summed together.
                quantities.put(name, (quantity != null ? quantity : 0) + item.quantity);
            }
            for (Map.Entry<String, Double> entry : quantities.entrySet()) {
                lines.add(formatLine(entry.getValue(), entry.getKey()));
            }
        } else {
            // Without grouping there is one line per item in list order, and repeated items repeat
            // their lines.
            for (DBOrderItem item : items) {
                lines.add(formatLine(item.quantity, item.getDisplayName()));
            }
        }
        mItemsTextView.setText(android.text.TextUtils.join("\n", lines));
    }

    private static String formatLine(double quantity, String name) {
        // Whole quantities are cast to long and print without decimals, so 2.0 gives "2 x Tea".
        // Other values go through %s, which uses Double.toString, so 1.5 gives "1.5 x Tea".
        return quantity == Math.rint(quantity)
                ? String.format("%d x %s", (long) quantity, name)
                : String.format("%s x %s", quantity, name);
    }
}
