/*
 * Collects an order's shipping changes in RequestData and turns them into request parameters only
 * when the body is built. Setters called on the RequestData after the task is created, but before
 * the body is built, therefore still reach the server. The completion hears success with a null
 * value, or the error.
 */
package com.velmeren.Syncronization.Specific.Shipping;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.sql.Date;
import java.util.HashMap;

/**
 * Sends a change of an order's shipping (status, date, delivery provider or employee, notes,
 * estimated time in seconds) to the server (POST pos/order/shipping); the completion, when
 * given, hears the outcome. The local order is changed by the caller.
 */
public class UpdateShippingDetailsTask extends AuthenticatedJsonTask {

    /** The changes of one order; fields left null are not changed. */
    public static class RequestData {
        /**
         * The order supplies the two ids the request identifies it by: its server id and its
         * mobile id.
         */
        private final DBOrder mOrder;
        private Integer mShippingStatusId;
        /**
         * java.sql.Date is a subclass of java.util.Date, so the send formatter can format it
         * directly.
         */
        private Date mShippingDate;
        private Integer mDeliveryProviderId;
        private Integer mDeliveryEmployeeId;
        private String mNotes;
        private Integer mEstimatedTime;

        public RequestData(DBOrder order) {
            mOrder = order;
        }

        public DBOrder getOrder() {
            return mOrder;
        }

        public Integer getShippingStatusId() {
            return mShippingStatusId;
        }

        public void setShippingStatusId(Integer shippingStatusId) {
            mShippingStatusId = shippingStatusId;
        }

        public Date getShippingDate() {
            return mShippingDate;
        }

        public void setShippingDate(Date shippingDate) {
            mShippingDate = shippingDate;
        }

        public Integer getDeliveryProviderId() {
            return mDeliveryProviderId;
        }

        public void setDeliveryProviderId(Integer deliveryProviderId) {
            mDeliveryProviderId = deliveryProviderId;
        }

        public Integer getDeliveryEmployeeId() {
            return mDeliveryEmployeeId;
        }

        public void setDeliveryEmployeeId(Integer deliveryEmployeeId) {
            mDeliveryEmployeeId = deliveryEmployeeId;
        }

        public String getNotes() {
            return mNotes;
        }

        public void setNotes(String notes) {
            mNotes = notes;
        }

        public Integer getEstimatedTime() {
            return mEstimatedTime;
        }

        public void setEstimatedTime(Integer estimatedTime) {
            mEstimatedTime = estimatedTime;
        }
    }

    private final RequestData mRequestData;
    private final Callback<?> mCompletion;

    public UpdateShippingDetailsTask(RequestData requestData, Callback<?> completion) {
        // The params start empty; every key is filled in getRequestBody.
        super(Method.POST, "pos/order/shipping", new HashMap<String, Object>());
        mRequestData = requestData;
        mCompletion = completion;
    }

    @Override
    protected String getRequestBody() {
        // The params are filled here rather than in the constructor, so the request reflects
        // RequestData as it stands when the body is built. Every key is written each time,
        // including null values.
        getParams().put("orderId", mRequestData.getOrder().id);
        getParams().put("orderMobileId", mRequestData.getOrder().mobileId);
        getParams().put("shippingStatusId", mRequestData.getShippingStatusId());
        // An unset date is sent as null. Otherwise it is sent as text in the send formatter's
        // format.
        getParams().put("shippingDate", mRequestData.getShippingDate() != null
                ? SyncableEntity.getSendDateFormatter().format(mRequestData.getShippingDate()) : null);
        getParams().put("deliveryProviderId", mRequestData.getDeliveryProviderId());
        getParams().put("deliveryEmployeeId", mRequestData.getDeliveryEmployeeId());
        getParams().put("notes", mRequestData.getNotes());
        getParams().put("estimatedTime", mRequestData.getEstimatedTime());
        // super serializes the params filled in just above into the body.
        return super.getRequestBody();
    }

    @Override
    protected void notifyListenerOfFinish() {
        super.notifyListenerOfFinish();
        if (mCompletion != null) {
            // Callback<?> has no value type to deliver, so success carries null.
            mCompletion.onSuccess(null);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception e) {
        super.notifyListenerOfError(e);
        if (mCompletion != null) {
            mCompletion.onError(e);
        }
    }
}
