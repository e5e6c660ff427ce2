/*
 * Persists queued register work (kitchen sends, receipt and QR prints, order downloads, online
 * order notifications) as rows holding a type id, status id, params string, optional scheduled
 * time and attempt count. Static factories build a task, fill params in the form its type uses and
 * save it immediately, while findForOrder reads tasks back by order and type. Type and Status are
 * stored as plain integers and convert back through withId, with a fallback for unknown ids.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

@Table(id = "_id", name = "DBRegisterTask")
public class DBRegisterTask extends SyncableEntity {
    /**
     * These ids are what the type column stores; there is no id 2, so withId(2) yields None.
     */
    public enum Type {
        None(-1),
        SendToKitchen(1),
        OnlineOrderNotification(3),
        DownloadOrder(4),
        PrintReceipt(5),
        PrintQrCode(6),
        OrderRequestNotification(7);

        int mId;

        public int getId() { return mId; }

        Type(int id)
        {
            mId = id;
        }

        public boolean isOnlineOrder() {
            return this == OnlineOrderNotification || this == OrderRequestNotification;
        }

        /**
         * Objects.equals compares the boxed argument with each id, so a null or unmatched id
         * returns None instead of throwing.
         */
        public static Type withId(Integer id)
        {
            for (Type value : values())
            {
                if (Objects.equals(id, value.getId()))
                    return value;
            }

            return None;
        }
    }

    public enum Status {
        Ready(0),
        Executing(1),
        Failed(2);

        int mId;

        public int getId() { return mId; }

        Status(int id)
        {
            mId = id;
        }

        /**
         * Unknown ids fall back to Ready, so a row with an unrecognised status reads back as
         * runnable.
         */
        public static Status withId(Integer id)
        {
            for (Status value : values())
            {
                if (Objects.equals(id, value.getId()))
                    return value;
            }

            return Ready;
        }
    }

    @Column
    public Long orderMobileId;

    @Column
    public String params;

    @Column
    public Integer type;

    @Column
    public int status;

    @Column
    public Date scheduledDate;

    @Column
    public int attemptNumber;

    @Column
    public Date createdDate;

    /**
     * New tasks start Ready with the current time as creation date; the typed constructor calls
     * this one first so these defaults still apply.
     */
    public DBRegisterTask() {
        createdDate = DateUtil.sqlNow();
        setStatus(Status.Ready);
    }

    public DBRegisterTask(Type type) {
        this();
        this.type = type.getId();
    }

    public Status getStatus() {
        return Status.withId(this.status);
    }

    public void setStatus(Status status) {
        this.status = status.getId();
    }

    public static void createSendToKitchenTask(Long orderMobileId, Date scheduledDate) {
        createPrintTask(orderMobileId, scheduledDate, ReceiptSettings.RenderMode.KITCHEN_PRINT);
    }

    /**
     * KITCHEN_PRINT maps to SendToKitchen, QR_PRINT to PrintQrCode and any other mode to
     * PrintReceipt. orderMobileId must be non-null because its string form becomes params; a null
     * scheduledDate leaves that column unset.
     */
    public static void createPrintTask(Long orderMobileId, Date scheduledDate, ReceiptSettings.RenderMode printMode) {
        Type registerTaskType;
        switch (printMode) {
            case KITCHEN_PRINT:
                registerTaskType = Type.SendToKitchen;
                break;
            case QR_PRINT:
                registerTaskType = Type.PrintQrCode;
                break;
            default:
                registerTaskType = Type.PrintReceipt;
        }
        DBRegisterTask sendToKitchenTask = new DBRegisterTask(registerTaskType);
        sendToKitchenTask.orderMobileId = orderMobileId;
        sendToKitchenTask.params = orderMobileId.toString();
        if (scheduledDate != null)
            sendToKitchenTask.scheduledDate = DateUtil.toSqlDate(scheduledDate);

        sendToKitchenTask.saveWithRelations();
    }

    /**
     * Schedules the task the configured number of minutes ahead, one minute when the setting is
     * absent; no order id or params are stored.
     */
    public static void createOnlineOrderNotificationTask(Type type) {
        LogManager.log("Creating OnlineOrderNotification task");

        DBRegisterTask onlineOrderTask = new DBRegisterTask(type);

        int repeatInterval = Settings.getInt("ONLINE_ORDER_AUDIBLE_SOUND_REPEAT_INTERVAL", 1);
        java.util.Date scheduledDate = DateUtil.addMinutesToDate(DateUtil.now(), repeatInterval);
        onlineOrderTask.scheduledDate = DateUtil.toSqlDate(scheduledDate);
        onlineOrderTask.saveWithRelations();
    }

    /**
     * params becomes a JSON object with the keys orderId, orderType and completionEventName.
     */
    public static void createDownloadOrderTask(Integer orderId, String compatibilityOrderType, String completionEvanteName) {
        LogManager.log(String.format(Locale.US, "Creating download %s #%d task", compatibilityOrderType, orderId));

        DBRegisterTask downloadOrderTask = new DBRegisterTask(DBRegisterTask.Type.DownloadOrder);

        Map<String, Object> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("orderType", compatibilityOrderType);
        params.put("completionEventName", completionEvanteName);
        downloadOrderTask.params = JsonParser.toJson(params);

        downloadOrderTask.saveWithRelations();
    }

    /**
     * type must be non-null because its id is read while building the query.
     */
    public static List<DBRegisterTask> findForOrder(Long mobileId, Type type) {
        From criteria = new Select()
                .from(DBRegisterTask.class)
                .where("orderMobileId = ?", mobileId)
                .and("type = ?", type.getId());

        return criteria.execute();
    }
}
