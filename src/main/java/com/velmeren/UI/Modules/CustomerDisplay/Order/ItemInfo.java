/*
 * Turns a DBOrderItem into preformatted strings for one display row: name, price, quantity,
 * formatted total, a multi-line description, category id and program progress text. The
 * description starts from menu-modifier text for restaurant businesses or receipt-settings text
 * otherwise, and discount text and custom receipt text are then appended, each on its own line.
 * All fields are final and computed once in the constructor, while getAstroProgramProgress builds
 * new styled text on every call.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.Extensions.SpannableKt;
import com.velmeren.Helpers.Money;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

public class ItemInfo implements Serializable {
    private final String mProductName;
    private final String mProductPrice;
    private final String mQuantity;
    private final String mTotal;
    private final String mDescription;
    private final String mCategoryId;
    private final String mAstroProgramProgress;

    public ItemInfo(DBOrderItem item, ReceiptSettings receiptSettings) {
        // The business type of the current company chooses the source, and both sources depend on
        // the receipt settings passed in.
        String itemDescription = DBCompany.getCurrentBusinessType().isRestaurant()
                ? item.getMenuModifiersDescription(receiptSettings)
                : item.getOrderItemDescriptionForReceiptSettings(receiptSettings);

        String discountDesc = item.getDiscountDescription();
        if (!TextUtils.isEmpty(discountDesc)) {
            // A newline separator is added only when text already exists. An empty description
            // plus "10% off" gives "10% off", and "Extra cheese" plus "10% off" gives "Extra
            // cheese\n10% off".
            itemDescription += (TextUtils.isEmpty(itemDescription) ? "" : "\n") + discountDesc;
        }

        if (!TextUtils.isEmpty(item.getCustomAttributes().receiptText)) {
            itemDescription += (TextUtils.isEmpty(itemDescription) ? "" : "\n") + item.getCustomAttributes().receiptText;
        }

        DBProductService product = item.getProductService();
        mProductName = item.name;
        mProductPrice = item.getDisplayPrice();
        mQuantity = item.getDisplayQuantity();
        mTotal = Money.formatCurrency(item.getVisibleTotal());
        mDescription = itemDescription;
        // Becomes an empty string, not null, when there is no product or the product has no
        // category.
        mCategoryId = product != null && product.categoryId != null ? product.categoryId.toString() : "";
        // Progress is stored as null for reward items and free items, so the getter returns null
        // for them.
        mAstroProgramProgress = item.isAstroReward() || item.isAstroFreeItem() ? null : item.getAstroProgramProgress();
    }

    public String getProductName() {
        return mProductName;
    }

    public String getProductPrice() {
        return mProductPrice;
    }

    public String getQuantity() {
        return mQuantity;
    }

    public String getTotal() {
        return mTotal;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    /**
     * Returns null when there is no progress text. Otherwise it prefixes the localized label and
     * pairs both the color span and the bold span with the progress text, building new span
     * objects on each call.
     */
    public Spannable getAstroProgramProgress() {
        if (!TextUtils.isEmpty(mAstroProgramProgress)) {
            ForegroundColorSpan colorStyle = new ForegroundColorSpan(
                    ContextCompat.getColor(
                            ActivityManagerBase.getApplicationContext(),
                            R.color.ic_theme_secondary_color));
            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            String data = String.format("%s %s", LocalizationManager.getString(com.velmeren.R.string.frequent_feeder), mAstroProgramProgress);
            List<Pair<String, Object>> styles = Arrays.asList(
                    new Pair<>(mAstroProgramProgress, colorStyle),
                    new Pair<>(mAstroProgramProgress, boldStyle));
            return SpannableKt.getSpanWithStyles(data, styles);
        }
        return null;
    }
}
