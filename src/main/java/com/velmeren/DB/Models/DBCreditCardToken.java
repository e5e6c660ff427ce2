/*
 * Persists card tokens returned by payment processors against a customer and builds them from a
 * transaction's external data. The extract overloads parse the JSON string, require the current
 * company to have tokenization enabled, require the merchant type or the company's tokenization
 * provider to support tokens and require a valid customer, then dispatch on merchant type to a
 * per-processor parser. Each parser builds a TokenInfo and hands it to create, which saves the row
 * at once; the Adyen path first looks up an existing row through get. When the sync layer assigns
 * a permanent id, membership activations that pointed at this token only by mobile id are linked
 * to that id.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velmeren.Devices.Adyen.AdyenReceiptData;
import com.velmeren.Devices.Tsys.TsysReceiptData;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@Table(id = "_id", name = "DBCreditCardToken")
public class DBCreditCardToken extends SyncableEntity {
    @Column
    public Integer companyId;

    /**
     * Server id of the owning customer; get matches on it in preference to customerMobileId
     * whenever it is valid.
     */
    @Column
    public Integer customerId;

    /**
     * Local id of the customer, matched by get only when the customer has no valid server id.
     */
    @Column
    public Long customerMobileId;

    @Column
    public String cardType;

    @Column
    public String maskedCard;

    @Column
    public String token; // May be PaymentInstrumentID

    /**
     * Parsed by each processor's parser in that processor's own format, then converted with
     * DateUtil.toSqlDate.
     */
    @Column
    public java.sql.Date expirationDate;

    @Column
    public java.sql.Date creationDate;

    /**
     * Filled from DBCompany.MerchantType.getProviderId(); get filters on it, so the same token
     * string under another provider is a separate row.
     */
    @Column
    public int creditCardProviderId;

    /**
     * Copies the customer ids and the TokenInfo fields, stamps creationDate with the current time
     * and saves before returning, so every caller receives a persisted row; companyId is not set
     * here.
     */
    public static DBCreditCardToken create(DBCustomer customer, TokenInfo tokenInfo, int creditCardProviderId) {
        DBCreditCardToken token = new DBCreditCardToken();
        token.customerId = customer.id;
        token.customerMobileId = customer.mobileId;
        token.cardType = tokenInfo.cardType;
        token.maskedCard = tokenInfo.cardLastDigits;
        token.token = tokenInfo.token;
        token.expirationDate = DateUtil.toSqlDate(tokenInfo.expirationDate);
        token.creationDate = DateUtil.sqlNow();
        token.creditCardProviderId = creditCardProviderId;

        token.saveWithRelations();

        return token;
    }

    /**
     * Returns null without querying when the customer has neither a valid server id nor a valid
     * mobile id. Soft-deleted rows are skipped, and executeSingle yields the first match or null.
     */
    public static DBCreditCardToken get(DBCustomer customer, String token, int creditCardProviderId) {
        boolean customerExists = isValidEntityId(customer.id);
        boolean customerMobileExists = isValidEntityId(customer.mobileId);
        if (!customerExists && !customerMobileExists) {
            return null;
        }

        From query = new Select().from(DBCreditCardToken.class)
                .where("isDeleted = 0")
                .and("token = ?", token)
                .and("creditCardProviderId = ?", creditCardProviderId);

        // Only one customer column is matched: the server id when it is valid, otherwise the
        // mobile id.
        if (customerExists) {
            query.and("customerId = ?", customer.id);
        } else { // customerMobileExists == true
            query.and("customerMobileId = ?", customer.mobileId);
        }

        return query.executeSingle();
    }

    @Override
    public String toString() {
        return String.format("%s: %s", cardType, maskedCard);
    }

    @Override
    protected void onPermanentIdAssigned(Integer id) {
        super.onPermanentIdAssigned(id);

        List<DBMembershipActivation> activations = new Select().from(DBMembershipActivation.class)
                .where("creditCardTokenMobileId = ?", mobileId)
                .and("creditCardTokenId IS NULL")
                .execute();
        for (DBMembershipActivation activation : activations) {
            activation.creditCardTokenId = id;
            activation.saveWithoutRelations();
        }
    }

    /**
     * Uses the order's customer; all other checks happen in the customer overload.
     */
    public static DBCreditCardToken extract(DBOrder order,
                                            DBCompany.MerchantType merchantType,
                                            String externalTransactionData) {
        return DBCreditCardToken.extract(order.getCustomer(), merchantType, externalTransactionData);
    }

    /**
     * Null or empty input returns null; text that is not a JSON object is logged and also returns
     * null instead of throwing.
     */
    public static DBCreditCardToken extract(DBCustomer customer,
                                            DBCompany.MerchantType merchantType,
                                            String externalTransactionData) {
        if (TextUtils.isEmpty(externalTransactionData)) {
            return null;
        }

        try {
            JSONObject rootJSON = new JSONObject(externalTransactionData);

            return extract(customer, merchantType, rootJSON);
        } catch (JSONException e) {
            LogManager.log(e);
            return null;
        }
    }

    /**
     * Tokenization must be enabled for the current company. The support check fails only when
     * neither the transaction's merchant type nor the company's tokenization provider supports
     * tokens, so either one being supported is enough.
     */
    public static DBCreditCardToken extract(DBCustomer customer,
                                            DBCompany.MerchantType merchantType,
                                            JSONObject externalTransactionData) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.enableCreditCardTokenization) {
            return null;
        }

        DBCompany.MerchantType creditCardProvider = company.getTokenizationCreditCardProvider();
        if(externalTransactionData == null ||
                (!merchantType.isTokenSupported() && !creditCardProvider.isTokenSupported()) ||
                !DBCustomer.isValidCustomer(customer)) {
            return null;
        }

        // Merchant types other than these four produce no token.
        switch (merchantType) {
            case Emoney:
                return extractForEmoney(customer, externalTransactionData);
            case Tsys:
                return extractForTsys(customer, externalTransactionData);
            case PAX:
                return extractForPax(customer, externalTransactionData);
            case AdyenTerminal:
                return extractForAdyen(customer, externalTransactionData);
            default:
                return null;
        }
    }

    private static DBCreditCardToken extractForEmoney(DBCustomer customer, JSONObject externalTransactionData) {
        // optString yields an empty string for a missing key, so a missing instrument_id is
        // rejected the same way as an empty one.
        String token = externalTransactionData.optString("instrument_id");
        // Token could be 00000000-0000-0000-0000-000000000000
        if (TextUtils.isEmpty(token) || token.equals("00000000-0000-0000-0000-000000000000")) {
            return null;
        }
        LogManager.log("Parsing and saving EMoney credit card token");
        // create instance
        try {
            String last4 = externalTransactionData.optString("instrument_last_four");
            String cardType = externalTransactionData.optString("instrument_type");
            // Expiry arrives as two-digit month, slash, four-digit year; a parse failure or any
            // other exception is logged and null is returned, so no row is saved.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy", Locale.US);
            java.util.Date expDate = dateFormat.parse(externalTransactionData.optString("instrument_expiration_date"));
            TokenInfo tokenInfo = new TokenInfo(token, cardType, expDate, last4);

            return create(customer, tokenInfo, DBCompany.MerchantType.Emoney.getProviderId());
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    private static DBCreditCardToken extractForTsys(DBCustomer customer, JSONObject externalTransactionData) {
        // TsysReceiptData turns the raw JSON text into a Gson object; a null result means there is
        // no usable TSYS data.
        JsonObject tsysData = TsysReceiptData.parseTransactionData(externalTransactionData.toString());
        if (tsysData == null) {
            return null;
        }

        JsonElement token = tsysData.get("token");
        // A missing token element becomes null and is then rejected by the isEmpty check.
        String tokenStr = token == null ? null : token.getAsString();
        if (TextUtils.isEmpty(tokenStr)) {
            return null;
        }

        LogManager.log("Parsing and saving TSYS credit card token");

        // create instance
        try {
            // A missing field makes get return null and the call throw, which the catch turns into
            // a logged null result. The masked card number is stored as-is in maskedCard.
            String last4 = tsysData.get("maskedCardNumber").getAsString();
            String cardType = tsysData.get("cardType").getAsString();
            // TSYS expiry uses month, day and two-digit year with no separators.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyy", Locale.US);
            java.util.Date expDate = dateFormat.parse(tsysData.get("expirationDate").getAsString());
            TokenInfo tokenInfo = new TokenInfo(tokenStr, cardType, expDate, last4);

            return create(customer, tokenInfo, DBCompany.MerchantType.Tsys.getProviderId());
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    /**
     * Reads the shared Token, ExpDate, CardType and MaskedPan layout and saves the token under the
     * Tsys provider id.
     */
    public static DBCreditCardToken extractForPax(DBCustomer customer, JSONObject externalTransactionData) {
        DBCreditCardToken.TokenInfo tokenInfo = extractTokenInfo(externalTransactionData);
        if (tokenInfo == null) {
            return null;
        }

        return DBCreditCardToken.create(customer, tokenInfo, DBCompany.MerchantType.Tsys.getProviderId());
    }

    public static DBCreditCardToken extractForAdyen(DBCustomer customer, JSONObject externalTransactionData) {
        DBCreditCardToken.TokenInfo tokenInfo = extractTokenInfo(externalTransactionData);
        if (tokenInfo == null) {
            return null;
        }

        // The existing row is looked up under the AdyenEcommerce provider id, and the reported
        // card operation decides what happens next.
        AdyenReceiptData.CardOperationType cardOperation = AdyenReceiptData.fetchCardOperationType(externalTransactionData);
        int providerId = DBCompany.MerchantType.AdyenEcommerce.getProviderId();
        DBCreditCardToken token = get(customer, tokenInfo.token, providerId);
        boolean tokenCreated = cardOperation == AdyenReceiptData.CardOperationType.Created;
        boolean tokenUpdated = cardOperation == AdyenReceiptData.CardOperationType.Updated;

        // A new row is saved when none matches, or when the terminal reports Created even if one
        // matches; Updated writes the token and marks the existing row for sync; any other
        // operation returns the existing row unchanged.
        if (token == null || tokenCreated) {
            return create(customer, tokenInfo, providerId);
        } else if (tokenUpdated) {
            token.token = tokenInfo.token;
            token.markAsUpdated();
            token.saveWithRelations();
        }

        return token;
    }

    /**
     * Returns null when token, expiry or card type is empty or the masked PAN has fewer than four
     * characters, which keeps the substring below in range.
     */
    private static DBCreditCardToken.TokenInfo extractTokenInfo(JSONObject externalTransactionData) {
        String token = externalTransactionData.optString("Token");
        String expDate = externalTransactionData.optString("ExpDate");
        String cardType = externalTransactionData.optString("CardType");
        String maskedCardNumber = externalTransactionData.optString("MaskedPan");
        if (maskedCardNumber.length() < 4 ||
                TextUtils.isEmpty(token) ||
                TextUtils.isEmpty(expDate) ||
                TextUtils.isEmpty(cardType)) {
            return null;
        }

        LogManager.log("Parsing and saving credit card token...");

        // create instance
        java.util.Date date;
        try {
            // Expiry is a two-digit month followed by a two-digit year; a ParseException is logged
            // with its message and yields null.
            SimpleDateFormat parser = new SimpleDateFormat("MMyy", Locale.US);
            date = parser.parse(expDate);
        } catch (ParseException e) {
            LogManager.log("Credit card token failed to create: date parse error: %s", e.getMessage());
            return null;
        }

        // Keeps the last four characters, for example a 16-character masked PAN ending in 1234
        // gives 1234.
        String last4 = maskedCardNumber.substring(maskedCardNumber.length() - 4);
        DBCreditCardToken.TokenInfo tokenInfo = new DBCreditCardToken.TokenInfo(token, cardType, date, last4);

        LogManager.log("Received token data [card:%s:exp:%s:last4:%s]",
                tokenInfo.cardType, tokenInfo.expirationDate, tokenInfo.cardLastDigits);

        return tokenInfo;
    }

    /**
     * Plain holder passed from the parsers to create; its fields are package-private and read
     * directly.
     */
    public static class TokenInfo {
        String token;
        String cardType;
        java.util.Date expirationDate;
        String cardLastDigits;

        public TokenInfo(String token, String cardType, java.util.Date expirationDate, String cardLastDigits) {
            this.token = token;
            this.cardType = cardType;
            this.expirationDate = expirationDate;
            this.cardLastDigits = cardLastDigits;
        }

        @Override
        public String toString() {
            // Prefixes Object's default identity string before the four fields.
            return String.format("%s:token:%s:card:%s:exp:%s:last4:%s", super.toString(),
                    this.token, this.cardType, this.expirationDate, this.cardLastDigits);
        }
    }
}
