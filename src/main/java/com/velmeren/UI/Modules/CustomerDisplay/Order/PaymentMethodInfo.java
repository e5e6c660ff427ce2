/*
 * Captures a payment method's id, title, icon type id and icon font name in a serializable holder
 * for display. When DBCompany.isCdpDiscount() is true the title is the method's description;
 * otherwise it is the display name followed by a colon and the formatted total.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Money;
import com.velmeren.UI.Shared.FontCache;

import java.io.Serializable;

public class PaymentMethodInfo implements Serializable {
    private final int mId;
    private final String mTitle;
    private final int mIconTypeId;
    private final FontCache.TypeFaceName mIconFontName;

    public PaymentMethodInfo(PaymentMethod paymentMethod, double total) {
        mId = paymentMethod.getId();
        mTitle = DBCompany.isCdpDiscount() ? paymentMethod.getDescription() : String.format("%s: %s",
                paymentMethod.getDisplayName(), Money.formatCurrency(total));
        // Only the int id of the icon type is stored; getIcon resolves it back to a resource id on
        // each call.
        mIconTypeId = paymentMethod.iconType.getId();
        mIconFontName = paymentMethod.getIconFontName();
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns null when IconType.fromId finds no match for the stored id.
     */
    public Integer getIcon() {
        PaymentMethod.IconType iconType = PaymentMethod.IconType.fromId(mIconTypeId);
        return iconType != null ? iconType.getResId() : null;
    }

    public FontCache.TypeFaceName getIconFontName() {
        return mIconFontName;
    }
}
