/*
 * Holds the self-checkout configuration for a company, looked up by the session's current company
 * id, along with setting key names; the service menu password is read and written through
 * DBConfiguration rather than a column on this table.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(id = "_id", name = "DBSelfCheckout")
public class DBSelfCheckout extends SyncableEntity {
    private static final int DELAY_FOR_PROCESSING_IN_SECONDS = 10;

    public static final String ENABLE_SELF_ORDERING = "ENABLE_SELF_ORDERING";
    public static final String ENABLE_SELF_ORDERING_DIGITAL_GIFT_CARD = "ENABLE_SELF_ORDERING_DIGITAL_GIFT_CARD";
    public static final String ENABLE_SELF_ORDERING_PHYSICAL_GIFT_CARD = "ENABLE_SELF_ORDERING_PHYSICAL_GIFT_CARD";

    public static final String SERVICE_MENU_PASSWORD = "ServiceMenu.Password";

    /**
     * Filters on the current company id from the session; executeSingle takes one matching row.
     */
    public static DBSelfCheckout currentSelfCheckout() {
        int companyId = UserSession.getInstance().getCurrentCompanyId();
        return new Select()
            .from(DBSelfCheckout.class)
            .where("companyId == ?", companyId)
            .executeSingle();
    }

    /**
     * An empty string comes back when no password has been stored.
     */
    public static String getServiceMenuPassword() {
        return DBConfiguration.getValue(SERVICE_MENU_PASSWORD, "");
    }

    public static void setServiceMenuPassword(String password) {
        DBConfiguration.setValue(SERVICE_MENU_PASSWORD, password);
    }

    @Column
    public int companyId;

    @Column
    public String applicationTitle;

    @Column
    public String buttonTitle;

    @Column
    public String buttonColor;

    @Column
    public String thankYouPageTitle;

    @Column
    public String thankYouPageContent;

    @Column
    public Boolean enableCreditCard;

    @Column
    public Boolean enableGiftCard;

    @Column
    public Integer receiptScreenTimeout;

    @Column
    public Integer checkoutScreenTimeout;

    @Column
    public Boolean enableItemGrouping;

    @Column
    public String customCreditCardAmounts;

    @Column
    public String marketAccountPrefixes;

    @Column
    public String imageUrl1;

    @Column
    public String imageUrl2;

    @Column
    public String imageUrl3;


    /**
     * Adds a fixed ten-second allowance to the checkout timeout, e.g. 60 becomes 70; a null
     * timeout stays null instead of becoming 10.
     */
    public Integer getCheckoutScreenTimeoutForProcessing() {
        return checkoutScreenTimeout == null ? null : checkoutScreenTimeout + DELAY_FOR_PROCESSING_IN_SECONDS;
    }
}
