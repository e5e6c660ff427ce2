/*
 * A walk-in queue entry for the current company, synced like other entities and linked to a
 * customer, an optional booking, an order and an order item by pairs of server and mobile ids. A
 * new entry starts checked in at the current time, and its status then moves through the
 * CheckInStatus ids. The static helpers find entries by customer, booking or order, and then
 * soft-delete them, send them back to the queue when they leave an order, or mark held ones done
 * when an order resumes. The queue and order changes go through saveAndNotifyChanges so a
 * data-changed broadcast goes out, but the deletions do not. getWaitTime turns the walk-in's
 * average service time into a wait for the queue and for each waiting entry.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Intents.IntentBuilder;
import android.util.Pair;
import java.util.Locale;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBWalkInCustomer", id = "_id")
public class DBWalkInCustomer extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Date checkInDate;

    @Column
    public String customerData;

    /**
     * customerId and customerMId identify the customer by server id and mobile id, and the queries
     * below match on either one.
     */
    @Column
    public Integer customerId;

    @Column
    public Long customerMId;

    /**
     * These fields are copied by setCustomer when it is called, so later edits to the customer do
     * not change them.
     */
    @Column
    public String walkInCustomerName;

    @Column
    public String walkInCustomerCellPhone;

    /**
     * The full name of the customer's parent customer, or null when there is no parent.
     */
    @Column
    public String parentCustomerName;

    /**
     * Set by setAppointment from the booking's employee, and loaded by getEmployee.
     */
    @Column
    public Integer employeeId;

    @Column
    public Integer employeePreference;

    @Column
    public boolean isCheckIn;

    /**
     * The order's mobile and server ids, set together by setOrder and cleared by returnToQueue.
     */
    @Column
    public Long orderMId;

    @Column
    public Integer orderId;

    @Column
    public Integer orderItemId;

    @Column
    public Long orderItemMId;

    @Column
    public Long appointmentMId;

    /**
     * Null while the entry is open; the delete and order-removal queries only touch rows where it
     * is null.
     */
    @Column
    public Date checkedOutDateTime;

    /**
     * When this is set, returnToQueue puts the entry back as InService instead of CheckedIn.
     */
    @Column
    public Date serviceStartDate;

    @Column
    public boolean inService;

    @Column
    public Integer serviceId;

    /**
     * Comma-separated service ids, e.g. "3,7", handled by getServicesIds and setServicesIds.
     */
    @Column
    public String servicesIds;

    /**
     * A CheckInStatus id from 0 to 3, read with fromWalkInStatus, which maps a null or unknown id
     * to CheckedIn.
     */
    @Column
    public Integer status;

    @Column
    public String groupId;

    @Column
    public Integer deletedByEmployeeId;

    /**
     * Where a check-in stands in the walk-in queue; the id is stored in status.
     */
    public enum CheckInStatus {
        /**
         * Saved rows hold these ids, so renumbering them would change what existing rows mean.
         */
        CheckedIn(0, "Checked in"),
        InService(1, "In service"),
        OnHold(2, "On hold"),
        Done(3, "Done");

        private final int statusId;
        private final String title;

        CheckInStatus(int statusId, String title) {
            this.statusId = statusId;
            this.title = title;
        }

        public int getStatusId() {
            return statusId;
        }

        /**
         * CheckedIn for a null or unknown id.
         */
        public static CheckInStatus fromWalkInStatus(Integer statusId) {
            // Example: 2 gives OnHold, while 7 or null gives CheckedIn.
            if (statusId != null) {
                for (CheckInStatus status : values()) {
                    if (status.statusId == statusId) return status;
                }
            }
            return CheckedIn;
        }

        /**
         * The statuses a user may pick when editing a check-in.
         */
        public static List<CheckInStatus> getStatusesListForDisplay() {
            // OnHold is left out of the choices, and a new ArrayList is returned so callers can
            // add or remove items.
            return new ArrayList<>(Arrays.asList(CheckedIn, InService, Done));
        }

        @Override
        public String toString() {
            // Printing or displaying the value shows the title, e.g. "On hold", rather than the
            // constant name.
            return title;
        }
    }

    public DBWalkInCustomer() {
        super();
        // Each new entry defaults to the session's current company, the current time as its
        // check-in time, and CheckedIn status; callers change these after construction.
        companyId = UserSession.getInstance().getCurrentCompanyId();
        checkInDate = DateUtil.sqlNow();
        isCheckIn = true;
        status = CheckInStatus.CheckedIn.getStatusId();
    }

    public void setCustomer(DBCustomer customer) {
        // A null customer clears every customer field, including the parent's name.
        customerId = customer == null ? null : customer.id;
        customerMId = customer == null ? null : customer.mobileId;
        walkInCustomerName = customer == null ? null : customer.getFullName();
        walkInCustomerCellPhone = customer == null ? null : customer.cellPhone;
        DBCustomer parent = customer == null ? null : customer.getParentCustomer();
        parentCustomerName = parent == null ? null : parent.getFullName();
    }

    public void setAppointment(DBBooking booking) {
        appointmentMId = booking == null ? null : booking.mobileId;
        // The employee is only overwritten when the booking names one, so a null booking, or one
        // without an employee, keeps the employee already set.
        if (booking != null && booking.employeeId != null) {
            employeeId = booking.employeeId;
        }
    }

    public DBBooking getAppointment() {
        return appointmentMId == null ? null : findByMobileId(DBBooking.class, appointmentMId);
    }

    public DBEmployee getEmployee() {
        // Only ids that isValidEntityId accepts are looked up; any other id gives null.
        return isValidEntityId(employeeId) ? findById(DBEmployee.class, employeeId) : null;
    }

    public void setOrder(DBOrder order) {
        orderMId = order == null ? null : order.mobileId;
        orderId = order == null ? null : order.id;
    }

    public void setOrderItem(DBOrderItem orderItem) {
        orderItemMId = orderItem == null ? null : orderItem.mobileId;
        orderItemId = orderItem == null ? null : orderItem.id;
    }

    /**
     * The ids in servicesIds (comma-separated), in order.
     */
    public List<Integer> getServicesIds() {
        List<Integer> ids = new ArrayList<>();
        // Null or empty text gives an empty list.
        if (TextUtils.isEmpty(servicesIds)) {
            return ids;
        }
        // Each part is trimmed, and parts that fail to parse are dropped: "3, x,7" gives [3, 7].
        for (String serviceIdText : servicesIds.split(",")) {
            try {
                ids.add(Integer.parseInt(serviceIdText.trim()));
            } catch (NumberFormatException ignored) {
                // a malformed id is skipped
            }
        }
        return ids;
    }

    public void setServicesIds(List<Integer> ids) {
        // A null or empty list stores null rather than an empty string, and [3, 7] stores "3,7".
        servicesIds = ids == null || ids.isEmpty() ? null : TextUtils.join(",", ids);
    }

    public List<DBProductService> getServices() {
        List<DBProductService> services = new ArrayList<>();
        for (Integer serviceId : getServicesIds()) {
            // Ids whose service is not found are left out, so the result can be shorter than
            // getServicesIds.
            DBProductService service = findById(DBProductService.class, serviceId);
            if (service != null) {
                services.add(service);
            }
        }
        return services;
    }

    public boolean hasCustomerAnswers() {
        // An unsaved entry (null id) has no answers; answers are looked up in the Walkin group,
        // keyed by the id as text.
        return id != null && DBQuestionnaireAnswer.answersExist(DBQuestionnaireQuestion.Group.Walkin, String.valueOf(id));
    }

    /**
     * Saves the check-in and tells the walk-in screens that check-ins changed.
     */
    public void saveAndNotifyChanges() {
        // The entry is saved before the broadcast, so receivers that query the table see the new
        // state.
        saveWithoutRelations();
        IntentBuilder.dataDidChange(DBWalkInCustomer.class).broadcast();
    }

    /**
     * An SQL condition matching the customer's check-ins by id or mobile id.
     */
    public static String getCustomerIdSelection(DBCustomer customer) {
        // Locale.US keeps the digits ASCII in any device locale. A null id or mobile id becomes
        // -1, so id null and mobile id 42 give (customerId = -1 OR customerMId = 42). The customer
        // must not be null.
        return String.format(Locale.US, "(customerId = %d OR customerMId = %d)",
                customer.id == null ? -1 : customer.id,
                customer.mobileId == null ? -1L : customer.mobileId);
    }

    /**
     * The check-in linked to the booking (its first part), or null.
     */
    public static DBWalkInCustomer findWithAppointment(DBBooking booking) {
        // A booking without a mobile id gives null, because check-ins hold only appointmentMId.
        if (booking == null || booking.mobileId == null) {
            return null;
        }
        return new Select().from(DBWalkInCustomer.class)
                .where("isDeleted = 0")
                .and("appointmentMId = ?", booking.mobileId)
                .executeSingle();
    }

    /**
     * Deletes the customer's open check-ins (not checked out), and those of the appointment when
     * given; returns them, saved.
     */
    public static List<DBWalkInCustomer> deleteCustomerCheckIns(DBCustomer customer, Long appointmentMId) {
        // Only entries not yet checked out are deleted; checked-out entries stay as they are.
        From query = new Select().from(DBWalkInCustomer.class)
                .where("isDeleted = 0")
                .and("checkedOutDateTime IS NULL");
        // Null ids become -1 so the bound arguments are never null; the customer itself must not
        // be null.
        Integer customerId = customer.id == null ? -1 : customer.id;
        Long customerMId = customer.mobileId == null ? -1L : customer.mobileId;
        // With an appointment given, entries linked to it are deleted even when they name a
        // different customer.
        if (appointmentMId != null) {
            query.and("(customerId = ? OR customerMId = ? OR appointmentMId = ?)", customerId, customerMId, appointmentMId);
        } else {
            query.and("(customerId = ? OR customerMId = ?)", customerId, customerMId);
        }
        List<DBWalkInCustomer> checkIns = query.execute();
        for (DBWalkInCustomer checkIn : checkIns) {
            // Each row is marked deleted and saved rather than removed, so it stays in the table;
            // no data-changed broadcast is sent here.
            checkIn.markAsDeleted();
            checkIn.saveWithoutRelations();
        }
        return checkIns;
    }

    /**
     * Puts the order's open check-ins back in the queue: detached from the order, in service if
     * the service had started, else checked in.
     */
    public static void removeCheckInFromOrder(DBOrder order) {
        // An order with no mobile id is left alone, because the query matches entries by orderMId
        // only.
        if (order.mobileId == null) {
            return;
        }
        List<DBWalkInCustomer> checkIns = new Select().from(DBWalkInCustomer.class)
                .where("isDeleted = 0")
                .and("checkedOutDateTime IS NULL")
                .and("orderMId = ?", order.mobileId)
                .execute();
        for (DBWalkInCustomer checkIn : checkIns) {
            checkIn.returnToQueue();
        }
    }

    /**
     * As removeCheckInFromOrder(order), for the check-ins of the removed item's customer whose
     * services include the item's service (any, when productServiceId is null).
     */
    public static void removeCheckInFromOrder(Long orderMId, Integer customerId, Long customerMobileId, Integer productServiceId) {
        if (orderMId == null) {
            return;
        }
        // The customer condition keeps other customers' entries on the same order in place; a null
        // id becomes -1.
        List<DBWalkInCustomer> checkIns = new Select().from(DBWalkInCustomer.class)
                .where("isDeleted = 0")
                .and("checkedOutDateTime IS NULL")
                .and("orderMId = ?", orderMId)
                .and("(customerId = ? OR customerMId = ?)", customerId == null ? -1 : customerId, customerMobileId == null ? -1L : customerMobileId)
                .execute();
        for (DBWalkInCustomer checkIn : checkIns) {
            // Example: an entry with services "3,7" goes back for service 7 but stays for service
            // 5.
            if (productServiceId == null || checkIn.getServicesIds().contains(productServiceId)) {
                checkIn.returnToQueue();
            }
        }
    }

    private void returnToQueue() {
        // Both order links are cleared, so later orderMId queries no longer find the entry.
        setOrder(null);
        setOrderItem(null);
        // Example: an entry whose service had started becomes InService (1), and one whose service
        // never started becomes CheckedIn (0).
        status = (serviceStartDate != null ? CheckInStatus.InService : CheckInStatus.CheckedIn).getStatusId();
        markAsUpdated();
        saveAndNotifyChanges();
    }

    /**
     * A resumed order takes its held check-ins back to checkout (Done).
     */
    public static void resumeWalkInCustomerForOrder(DBOrder order) {
        if (order.mobileId == null) {
            return;
        }
        // Only OnHold entries of the order change; unlike the removal queries, this one does not
        // exclude checked-out entries.
        List<DBWalkInCustomer> checkIns = new Select().from(DBWalkInCustomer.class)
                .where("isDeleted = 0")
                .and("orderMId = ?", order.mobileId)
                .and("status = ?", CheckInStatus.OnHold.getStatusId())
                .execute();
        for (DBWalkInCustomer checkIn : checkIns) {
            checkIn.status = CheckInStatus.Done.getStatusId();
            checkIn.markAsUpdated();
            checkIn.saveAndNotifyChanges();
        }
    }

    /**
     * The wait of the queue and of each waiting check-in, in milliseconds: check-ins still
     * checked in wait, by check-in time, the walk-in's average service time for each one ahead
     * of them. Both are null when no average service time is set.
     */
    public static Pair<Long, Map<DBWalkInCustomer, Long>> getWaitTime(List<DBWalkInCustomer> checkIns) {
        DBWalkIn walkIn = DBWalkIn.currentWalkIn();
        // Missing walk-in settings for the company, a missing average time, or a null list each
        // give a pair of nulls.
        if (walkIn == null || walkIn.averageServiceTime == null || checkIns == null) {
            return new Pair<>(null, null);
        }
        // The average is in minutes, so 15 gives 900,000 ms.
        long serviceMillis = walkIn.averageServiceTime * 60_000L;
        List<DBWalkInCustomer> waiting = new ArrayList<>();
        for (DBWalkInCustomer checkIn : checkIns) {
            // Entries with a null or unknown status read as CheckedIn, so they wait too;
            // InService, OnHold and Done entries do not.
            if (!checkIn.isDeleted && CheckInStatus.fromWalkInStatus(checkIn.status) == CheckInStatus.CheckedIn) {
                waiting.add(checkIn);
            }
        }
        // The earliest check-in comes first; a null check-in date sorts as 0, before any later
        // date.
        Collections.sort(waiting, (a, b) -> Long.compare(
                a.checkInDate == null ? 0 : a.checkInDate.getTime(),
                b.checkInDate == null ? 0 : b.checkInDate.getTime()));
        Map<DBWalkInCustomer, Long> waitTimes = new HashMap<>();
        // Each entry waits one service time for every entry ahead of it: with 15 minutes and three
        // waiting, the waits are 0, 900,000 and 1,800,000 ms, and the queue wait is 2,700,000 ms.
        for (int i = 0; i < waiting.size(); i++) {
            waitTimes.put(waiting.get(i), i * serviceMillis);
        }
        return new Pair<>(waiting.size() * serviceMillis, waitTimes);
    }
}
