package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;

/**
 * A gift card or prepaid (house) account sold, loaded or refunded by an order item. Each item keeps
 * its own row; serverId is the card's id on the server, which rows of several items may share.
 */
@Table(name = "DBGiftCard", id = "_id")
public class DBGiftCard extends SyncableEntity {

    /**
     * Stored and matched by ordinal (type and payment settings' providerId), so the order is fixed.
     */
    public enum Type {
        GiftCard,
        HouseAccount
    }

    @Column
    public String giftCardCode;

    @Column
    public double amount;

    @Column
    public Double remainingAmount;

    @Column
    public String name;

    @Column
    public String email;

    @Column
    public Integer type = Type.GiftCard.ordinal();

    @Column
    public boolean isProcessed;

    @Column
    public boolean isValidated;

    @Column
    public Integer serverId;

    @Column
    public Long orderItemMobileId;

    @Column
    public Integer customPaymentMethodId;

    @Column
    public boolean allowMultipleUsage;

    @Column
    public Date expirationDate;

    public DBGiftCard() {
    }

    public DBGiftCard(double amount) {
        this.amount = amount;
    }

    public DBGiftCard(double amount, String giftCardCode) {
        this(amount);
        this.giftCardCode = giftCardCode;
    }

    /**
     * A new row (own mobile id) for the stored card, pointing at the same server card.
     */
    public DBGiftCard(DBGiftCard source) {
        giftCardCode = source.giftCardCode;
        amount = source.amount;
        remainingAmount = source.remainingAmount;
        name = source.name;
        email = source.email;
        type = source.type;
        isProcessed = source.isProcessed;
        isValidated = source.isValidated;
        serverId = source.getServerId();
        customPaymentMethodId = source.customPaymentMethodId;
        allowMultipleUsage = source.allowMultipleUsage;
        expirationDate = source.expirationDate;
    }

    /**
     * The card that takes the value of the original back: the same server card, validated, not
     * processed yet; the caller sets its amount.
     */
    public static DBGiftCard createRefundGiftCard(DBGiftCard original) {
        DBGiftCard refundGiftCard = new DBGiftCard(original);
        refundGiftCard.isProcessed = false;
        refundGiftCard.isValidated = true;
        return refundGiftCard;
    }

    public Integer getServerId() {
        return serverId != null ? serverId : id;
    }

    public static boolean isPrepaidAccount(DBGiftCard giftCard) {
        return giftCard != null && giftCard.type != null && giftCard.type == Type.HouseAccount.ordinal();
    }

    /**
     * Gift cards of the company's own provider are checked with the server before they are sold;
     * prepaid accounts and cards of an external provider are not.
     */
    public boolean isValidationRequired() {
        DBCompany company = DBCompany.currentCompany();
        return !isPrepaidAccount(this) && company != null
                && company.getGiftCardProvider() != DBCompany.GiftCardProvider.External;
    }

    public boolean isValidated() {
        return isValidated || !isValidationRequired();
    }

    public boolean isProcessed() {
        return isProcessed;
    }

    /**
     * True for swiped track data: it starts with a start sentinel (% or ;) or holds a field
     * separator (^ or =) or the end sentinel (?).
     */
    public static boolean containsPatternMarkers(String code) {
        return code != null && (code.startsWith("%") || code.startsWith(";")
                || code.contains("^") || code.contains("=") || code.contains("?"));
    }

    /**
     * The card number's digits. From track data only the number is kept: what lies between the
     * start sentinel (and track 1's format code) and the first separator or end sentinel. For
     * example ";6006491234567890=2512?" gives "6006491234567890".
     */
    public static String cleanCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        String number = code.trim();
        if (containsPatternMarkers(number)) {
            if (number.startsWith("%")) {
                number = number.substring(1);
                if (number.startsWith("B") || number.startsWith("b")) {
                    number = number.substring(1);
                }
            } else if (number.startsWith(";")) {
                number = number.substring(1);
            }
            for (String separator : new String[] {"^", "=", "?"}) {
                int end = number.indexOf(separator);
                if (end >= 0) {
                    number = number.substring(0, end);
                }
            }
        }
        return LocalizationManager.getNumericString(number);
    }
}
