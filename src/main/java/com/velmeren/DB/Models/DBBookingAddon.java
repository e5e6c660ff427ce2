/*
 * Stores one add-on product attached to a booking as a syncable row. It links the add-on to its
 * booking, order, order item and provider by both server id and mobile id, so links hold before
 * the server assigns ids. Product, employee and booking lookups go through SyncableEntity finders,
 * and the booking is cached after its first load. Duration comes from the employee-service
 * pairing. Audit and booking-log entries are written through DBAuditLog and DBBookingLog, and
 * audit rows are re-keyed once a permanent id arrives.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.AlwaysLog;
import com.velmeren.isskit.DB.IgnoreServerValue;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FranposEntityType;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.List;

@Table(name = "DBBookingAddon", id = "_id")
public class DBBookingAddon extends SyncableEntity {

    public static final  String BOOKING_ADDONS_DID_DOWNLOAD     = "BOOKING_ADDONS_DID_DOWNLOAD";

    @Column
    public Integer bookingId;

    @Column
    public Long bookingMobileId;

    @AlwaysLog
    @Column
    public Integer productId;

    @AlwaysLog
    @Column
    public Double price;

    @Column
    public Integer orderItemId;

    @Column
    @IgnoreServerValue
    public Long orderItemMId;

    @Column
    public Integer orderId;

    @Column
    @IgnoreServerValue
    public Long orderMId;

    @Column
    public Integer providerId; // employee

    @Column
    public Date createdDate;

    @Column
    public Date modifiedDate;

    @Column
    public String modifiedBy;

    @Column
    public Integer statusId;

    /**
     * Mobile id of the add-on this one was copied from; only the copy constructor sets it, and it
     * is null otherwise.
     */
    private Long mOriginalBookingAddonMId;

    /**
     * Cached booking, filled by setBooking or lazily by getBooking; the copy constructor clears it
     * so a copy resolves its own booking.
     */
    private DBBooking mBooking;

    public DBBookingAddon() {
        this.createdDate = DateUtil.sqlNow();
    }

    /**
     * Copies every column except id and mobileId, so the copy is saved as a new row. The source's
     * mobileId goes into mOriginalBookingAddonMId, and createdDate is taken from the source rather
     * than the current time.
     */
    public DBBookingAddon(DBBookingAddon origin) {
        this.bookingId = origin.bookingId;
        this.bookingMobileId = origin.bookingMobileId;
        this.productId = origin.productId;
        this.price = origin.price;

        this.orderItemId = origin.orderItemId;
        this.orderItemMId = origin.orderItemMId;
        this.orderId = origin.orderId;
        this.orderMId = origin.orderMId;

        this.providerId = origin.providerId;
        this.createdDate = origin.createdDate;
        this.modifiedDate = origin.modifiedDate;
        this.modifiedBy = origin.modifiedBy;

        this.mOriginalBookingAddonMId = origin.mobileId;
        this.statusId = origin.statusId;
        this.mBooking = null;
    }

    /**
     * Passing null clears both order ids; otherwise the server id and mobile id are set together
     * so either can be used to find the order.
     */
    public void setOrder(DBOrder order) {
        this.orderId = (order == null) ? null : order.id;
        this.orderMId = (order != null) ? order.mobileId : null;
    }

    public void setOrderItem(DBOrderItem orderItem) {
        this.orderItemMId = (orderItem == null) ? null : orderItem.mobileId;
        this.orderItemId = (orderItem != null) ? orderItem.id : null;
    }

    public Long getOriginalBookingAddonMId() {
        return mOriginalBookingAddonMId;
    }

    public DBProductService getProductService() {
        return (this.productId == null) ? null : SyncableEntity.findById(DBProductService.class, this.productId);
    }

    @Override
    public String toString() {
        return String.format("%s:price:%s:status:%s:product:%s:provider:%s", super.toString(), this.price, this.statusId, this.productId, this.providerId);
    }

    /**
     * The booking must be non-null. Both ids and the cached object are replaced at once, so
     * getBooking returns it without a query.
     */
    public void setBooking(DBBooking booking) {
        this.bookingId = booking.id;
        this.bookingMobileId = booking.mobileId;
        this.mBooking = booking;
    }

    /**
     * Prefers the server id and falls back to the mobile id when the server id is not valid.
     * Returns null if neither resolves, and a null result is not cached, so the next call queries
     * again.
     */
    public DBBooking getBooking() {
        if (this.mBooking == null) {
            if (isValidEntityId(bookingId)) {
                this.mBooking = SyncableEntity.findById(DBBooking.class, this.bookingId);
            } else if (isValidEntityId(bookingMobileId)) {
                this.mBooking = SyncableEntity.findByMobileId(DBBooking.class, this.bookingMobileId);
            }
        }
        return this.mBooking;
    }

    public DBEmployee getEmployee() {
        if (this.providerId == null) {
            return null;
        }

        return SyncableEntity.findById(DBEmployee.class, this.providerId);
    }

    /**
     * Uses the add-on's own provider, or the booking's employee when no provider is set. Returns
     * that employee's service time for this product, or 0 when no pairing or time is found.
     */
    public Integer getDuration() {
        DBEmployee employee = getEmployee();
        if (employee == null) {
            DBBooking booking = this.getBooking();
            if (booking != null) {
                employee = booking.getEmployee();
            }
        }

        DBProductService productService = this.getProductService();
        DBEmployeeService employeeService = DBEmployeeService.findBy(productService, employee);
        return (employeeService != null && employeeService.serviceTime != null)
                ? employeeService.serviceTime
                : 0;
    }

    public double getPrice() {
        return this.price == null ? 0 : this.price;
    }

    public List<DBAuditLog> getAuditLogs() {
        From sql = new Select().from(DBAuditLog.class).where("isDeleted = 0");
        sql.and("entityMId = ?", this.mobileId);
        sql.and("entityType = ?", FranposEntityType.BookingAddon.id);
        return sql.execute();
    }

    /**
     * Audit logs are found by mobile id, so they can still be matched here; each one's entityId is
     * set to the new server id and saved.
     */
    @Override
    protected void onPermanentIdAssigned(Integer id) {
        super.onPermanentIdAssigned(id);

        for (DBAuditLog auditLog : getAuditLogs()) {
            auditLog.entityId = String.valueOf(id);
            auditLog.saveWithoutRelations();
        }
    }

    @Override
    public String getLogEntityId() {
        return String.valueOf(id);
    }

    @Override
    public Long getLogEntityMId() {
        return mobileId;
    }

    @Override
    public Long getLogParentEntityMId() {
        return bookingMobileId;
    }

    /**
     * String.valueOf turns an unset bookingId into the text "null".
     */
    @Override
    public String getLogParentEntityId() {
        return String.valueOf(bookingId);
    }

    @Override
    public FranposEntityType getEntityType() {
        return FranposEntityType.BookingAddon;
    }

    @Override
    public FranposEntityType getParentEntityType() {
        return FranposEntityType.Bookings;
    }

    @Override
    protected void logChanges() {
        DBAuditLog.createAuditLog(DBBookingAddon.class, this);
    }

    /**
     * Adds a booking log marking the add-on when bookingStatus is non-null and unmarking it when
     * bookingStatus is null. Nothing is written if there is no current user, no booking or no
     * product for productId.
     */
    public void createStatusChangeLog(DBBooking booking, DBBooking.BookingStatus bookingStatus){
        DBEmployee currentUser = DBEmployee.getCurrentUser();
        if (currentUser == null || booking == null) {
            return;
        }
        DBProductService addon = this.getProductService();
        if (addon == null) {
            return;
        }

        int resId = (bookingStatus != null)
                ? R.string.boarding_log_addon_marked
                : R.string.boarding_log_addon_unmarked;

        DBBookingLog bookingLog = new DBBookingLog(DBBookingLog.Type.Addon);
        bookingLog.setModifiedBy(currentUser);
        bookingLog.setNote(LocalizationManager.getString(resId, addon.name));
        bookingLog.setBooking(booking);
        bookingLog.markAsUpdated();
        bookingLog.saveWithRelations();
    }
}
