/*
 * Records each send of an order item to the kitchen, with the quantity and time at that moment, as
 * a child row of both the order and the item. createForOrderItem saves a record and flags the item
 * as sent, and deleteForItems removes the records and clears that flag. The lookups tell whether
 * an item was sent and find its latest send. The static setting accessors keep the
 * TimeToSendAction choice under one Settings key.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.List;

/**
 * A record that an order item was sent to the kitchen, and when and in what quantity.
 */
@Table(name = "DBSentToKitchen", id = "_id")
public class DBSentToKitchen extends OrderAndOrderItemChildObject {
    /**
     * The Settings key that holds the chosen TimeToSendAction id.
     */
    private static final String TIME_TO_SEND_ACTION_KEY = "TIME_TO_SEND_ORDER_TO_KITCHEN";

    /**
     * When the register sends an order to the kitchen on its own; a device setting.
     */
    public enum TimeToSendAction {
        /**
         * Settings stores these ids, so changing them would change what saved settings mean.
         */
        Manually(0, R.string.send_to_kitchen_manually),
        AfterChargeButton(1, R.string.send_to_kitchen_after_charge_button),
        AfterPayment(2, R.string.send_to_kitchen_after_payment);

        private final int mId;
        private final int mTitleRes;

        TimeToSendAction(int id, int titleRes) {
            mId = id;
            mTitleRes = titleRes;
        }

        /**
         * Unknown ids fall back to Manually.
         */
        public static TimeToSendAction fromId(int id) {
            // Example: 2 gives AfterPayment, while 9 gives Manually.
            for (TimeToSendAction action : values()) {
                if (action.mId == id) {
                    return action;
                }
            }
            return Manually;
        }

        @Override
        public String toString() {
            // The title is looked up from string resources on each call, so it follows the current
            // localization.
            return LocalizationManager.getString(mTitleRes);
        }
    }

    /** The order item's mobile id, as the DB maintenance matches it. */
    @Column
    public Long itemMobileId;

    /**
     * The item's quantity when it was sent, copied once; later quantity changes on the item do not
     * update it.
     */
    @Column
    public double quantity;

    @Column
    public Date sentDate;

    public static TimeToSendAction getTimeToSendAction() {
        // With nothing saved, the default id 0 gives Manually.
        return TimeToSendAction.fromId(Settings.getInt(TIME_TO_SEND_ACTION_KEY, TimeToSendAction.Manually.mId));
    }

    public static void setTimeToSendAction(TimeToSendAction action) {
        Settings.putInt(TIME_TO_SEND_ACTION_KEY, action.mId);
    }

    public static DBSentToKitchen createForOrderItem(DBOrderItem orderItem) {
        DBSentToKitchen sentToKitchen = new DBSentToKitchen();
        // The order ids are copied straight from the item rather than through setOrder, so no
        // order object is loaded or cached.
        sentToKitchen.orderId = orderItem.orderId;
        sentToKitchen.orderMobileId = orderItem.orderMobileId;
        sentToKitchen.setOrderItem(orderItem);
        sentToKitchen.itemMobileId = orderItem.mobileId;
        sentToKitchen.quantity = orderItem.quantity;
        sentToKitchen.sentDate = DateUtil.sqlNow();
        sentToKitchen.saveWithoutRelations();
        orderItem.setSentToKitchen(true);
        return sentToKitchen;
    }

    public static boolean isItemSentToKitchen(DBOrderItem orderItem) {
        // Any undeleted record for the item's mobile id counts, however many were made.
        return new Select().from(DBSentToKitchen.class)
                .where("orderItemMobileId = ?", orderItem.mobileId)
                .and("isDeleted = 0")
                .exists();
    }

    public static DBSentToKitchen findMostRecentForOrderItem(DBOrderItem orderItem) {
        // The newest sentDate comes first, and _id DESC breaks ties between records with the same
        // sentDate in favour of the higher row id.
        return new Select().from(DBSentToKitchen.class)
                .where("orderItemMobileId = ?", orderItem.mobileId)
                .and("isDeleted = 0")
                .orderBy("sentDate DESC, _id DESC")
                .executeSingle();
    }

    public static void deleteForItems(List<DBOrderItem> orderItems) {
        for (DBOrderItem orderItem : orderItems) {
            // Records are removed from the table with a Delete query rather than marked deleted,
            // and the item's flag is then cleared.
            new Delete().from(DBSentToKitchen.class).where("orderItemMobileId = ?", orderItem.mobileId).execute();
            orderItem.setSentToKitchen(false);
        }
    }
}
