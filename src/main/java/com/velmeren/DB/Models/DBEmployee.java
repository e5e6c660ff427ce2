package com.velmeren.DB.Models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.NotifyValueChanged;
import com.velmeren.isskit.Helpers.DateUtil;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An employee of the company. Employees share the contact columns of DBCustomer and add the
 * store access, role, permission and time clock columns the "employees" resource fills.
 */
@Table(name = "DBEmployee", id = "_id")
public class DBEmployee extends DBCustomer {

    /**
     * Roles are bits of employeeRoleId; an employee may hold several.
     */
    public enum EmployeeRole {
        RegisterEmployee(1),
        ServiceProvider(2),
        ProductSalesPerson(4),
        ServiceSalesPerson(8),
        MembershipSalesPerson(16),
        ServiceEmployee(2 | 8),
        All(1 | 2 | 4 | 8 | 16);

        private final int bitMask;

        EmployeeRole(int bitMask) {
            this.bitMask = bitMask;
        }

        public int getBitMask() {
            return bitMask;
        }
    }

    public enum TimeClockStatus {
        ClockedOut,
        ClockedIn,
        OnBreak
    }

    @Column
    public boolean hasAccessToStore;

    @Column
    @NotifyValueChanged
    public Integer accessPermissionId;

    @Column
    public Integer employeeRoleId;

    /** Comma-separated ids of the time clock departments the employee may clock in to. */
    @Column
    public String timeClockTypeIds;

    @Column
    public boolean receiveDeliveryOrders;

    @Column
    public String fingerprintData;

    @Column
    public boolean isFingerprintDataChanged;

    private static DBEmployee sCurrentUser;
    private static List<DBEmployee> sSalesPersons;
    private static final Map<String, Boolean> sPermissionsCache = new ConcurrentHashMap<>();

    /** The employee's name: reports print employees through their string form (DrawerCloseSummaryFragment). */
    @Override
    public String toString() {
        return fullName;
    }

    /**
     * The employee whose id UserSession holds; null when no one is signed in or the row is not
     * downloaded yet. Cached until clearCurrentUserCache or a change of the session's user.
     */
    public static DBEmployee getCurrentUser() {
        int userId = UserSession.getInstance().getCurrentUserId();
        if (userId == 0) {
            return null;
        }
        DBEmployee user = sCurrentUser;
        if (user == null || user.id == null || user.id != userId) {
            user = findById(DBEmployee.class, userId);
            sCurrentUser = user;
        }
        return user;
    }

    public static void clearCurrentUserCache() {
        sCurrentUser = null;
    }

    public static void clearPermissionsCache() {
        sPermissionsCache.clear();
    }

    public static void clearSalesPersonsCache() {
        sSalesPersons = null;
    }

    /**
     * An employee of this store with this PIN, or null. A blank PIN matches no one.
     */
    public static DBEmployee findEmployeeByPin(String pinCode) {
        if (TextUtils.isEmpty(pinCode)) {
            return null;
        }
        return new Select()
                .from(DBEmployee.class)
                .where("pinCode = ?", pinCode)
                .and("isDeleted = 0")
                .and("hasAccessToStore = 1")
                .executeSingle();
    }

    /**
     * True when the employee's access permission grants the rule. Results are cached under
     * "accessPermissionId_ruleId" until clearPermissionsCache.
     */
    public boolean hasPermission(int ruleId) {
        if (accessPermissionId == null) return false;
        String cacheKey = String.format("%s_%s", accessPermissionId, ruleId);
        Boolean result = sPermissionsCache.get(cacheKey);
        if (result == null) {
            result = DBAccessPermissionRulesMaps.hasPermission(accessPermissionId, ruleId);
            sPermissionsCache.put(cacheKey, result);
        }
        return result;
    }

    /**
     * False when no one is signed in.
     */
    public static boolean hasPermissionForCurrentUser(int ruleId) {
        DBEmployee currentUser = getCurrentUser();
        return currentUser != null && currentUser.hasPermission(ruleId);
    }

    /**
     * True when the current user's access permission has any rule map downloaded.
     */
    public static boolean hasMappedPermissionsForCurrentUser() {
        DBEmployee currentUser = getCurrentUser();
        if (currentUser == null || currentUser.accessPermissionId == null) {
            return false;
        }
        return new Select().from(DBAccessPermissionRulesMaps.class)
                .where(DBAccessPermissionRulesMaps.COLUMN_NAME_ACCESS_PERMISSION_ID + " = ?", currentUser.accessPermissionId)
                .and("isDeleted = 0")
                .exists();
    }

    public boolean hasRole(int roleBitMask) {
        return employeeRoleId != null && (employeeRoleId & roleBitMask) != 0;
    }

    /**
     * True when the employee holds any of the sales person roles.
     */
    public boolean isSalesPerson() {
        return hasRole(EmployeeRole.ProductSalesPerson.getBitMask()
                | EmployeeRole.ServiceSalesPerson.getBitMask()
                | EmployeeRole.MembershipSalesPerson.getBitMask());
    }

    /**
     * Employees of this store holding any of the roles in the mask.
     */
    public static List<DBEmployee> getEmployeesByRole(int roleBitMask) {
        return new Select()
                .from(DBEmployee.class)
                .where("isDeleted = 0")
                .and("hasAccessToStore = 1")
                .and("(IFNULL(employeeRoleId, 0) & ?) != 0", roleBitMask)
                .orderBy("displayOrder, fullName")
                .execute();
    }

    /**
     * Employees of this store that are not archived, by display order and name; cached until
     * clearSalesPersonsCache.
     */
    public static List<DBEmployee> getSalesPersons() {
        List<DBEmployee> salesPersons = sSalesPersons;
        if (salesPersons == null) {
            salesPersons = new Select()
                    .from(DBEmployee.class)
                    .where("isDeleted = 0")
                    .and("hasAccessToStore = 1")
                    .and("isArchived = 0")
                    .orderBy("displayOrder, fullName")
                    .execute();
            sSalesPersons = salesPersons;
        }
        return new ArrayList<>(salesPersons);
    }

    /**
     * The sales persons, narrowed to the department's employees when one is given, to those
     * scheduled between the dates when filterByDate, and to those with enabled services when
     * withServicesOnly.
     */
    public static List<DBEmployee> getSalesPersons(Date minDate, Date maxDate, DBBookingGroups department, boolean filterByDate, boolean withServicesOnly) {
        List<DBEmployee> result = new ArrayList<>();
        for (DBEmployee employee : getSalesPersons()) {
            if (withServicesOnly && !employee.hasServices()) continue;
            if (department != null && !DBBookingGroupEmployeeMap.isEmployeeInGroup(department, employee)) continue;
            if (filterByDate && !employee.hasScheduleBetween(minDate, maxDate)) continue;
            result.add(employee);
        }
        return result;
    }

    public static List<DBEmployee> getSalesPersonsWithServices() {
        List<DBEmployee> result = new ArrayList<>();
        for (DBEmployee employee : getSalesPersons()) {
            if (employee.hasServices()) {
                result.add(employee);
            }
        }
        return result;
    }

    /**
     * All sales persons for a user with permission 83 (see other employees' bookings), else only
     * the current user.
     */
    public static List<DBEmployee> getSalesPersonsForCurrentUser() {
        DBEmployee currentUser = getCurrentUser();
        if (currentUser == null || currentUser.hasPermission(83)) {
            return getSalesPersons();
        }
        List<DBEmployee> result = new ArrayList<>();
        for (DBEmployee employee : getSalesPersons()) {
            if (employee.id != null && employee.id.equals(currentUser.id)) {
                result.add(employee);
            }
        }
        return result;
    }

    /**
     * The employees chosen in the settings (PROVIDERS_FOR_AUTO_PRINT_SLIP), in sales person order.
     */
    public static List<DBEmployee> getSavedProvidersForAutoPrintSlip() {
        List<Integer> ids = Settings.getList(Settings.PROVIDERS_FOR_AUTO_PRINT_SLIP, Integer.class);
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<DBEmployee> result = new ArrayList<>();
        for (DBEmployee employee : getSalesPersons()) {
            if (employee.id != null && ids.contains(employee.id)) {
                result.add(employee);
            }
        }
        return result;
    }

    private boolean hasServices() {
        if (id == null) return false;
        return new Select().from(DBEmployeeService.class)
                .where("employeeId = ?", id)
                .and("isDeleted = 0")
                .and("isEnabled = 1")
                .exists();
    }

    private boolean hasScheduleBetween(Date minDate, Date maxDate) {
        if (id == null || minDate == null || maxDate == null) return false;
        return new Select().from(DBEmployeeSchedule.class)
                .where("employeeId = ?", id)
                .and("isDeleted = 0")
                .and("start < ?", maxDate.getTime())
                .and("end > ?", minDate.getTime())
                .exists();
    }

    /**
     * True when a schedule of the employee covers the moment.
     */
    public boolean isAvailableAt(Date date) {
        if (id == null || date == null) return false;
        return new Select().from(DBEmployeeSchedule.class)
                .where("employeeId = ?", id)
                .and("isDeleted = 0")
                .and("start <= ?", date.getTime())
                .and("end > ?", date.getTime())
                .exists();
    }

    /**
     * The departments listed in timeClockTypeIds that exist and are not deleted.
     */
    public List<DBTimeClockDepartment> getDepartments() {
        List<DBTimeClockDepartment> departments = new ArrayList<>();
        if (TextUtils.isEmpty(timeClockTypeIds)) {
            return departments;
        }
        for (String typeId : timeClockTypeIds.split(",")) {
            String trimmed = typeId.trim();
            if (trimmed.isEmpty()) continue;
            try {
                DBTimeClockDepartment department = findById(DBTimeClockDepartment.class, Integer.parseInt(trimmed));
                if (department != null && !department.isDeleted) {
                    departments.add(department);
                }
            } catch (NumberFormatException ignored) {
                // a malformed id is skipped
            }
        }
        return departments;
    }

    public DBTimeClock getCurrentTimeClock() {
        return DBTimeClock.getLatestTimeInForEmployee(id);
    }

    /**
     * ClockedOut without an open time clock entry; OnBreak when the open entry is a break.
     */
    public TimeClockStatus getTimeClockStatus() {
        DBTimeClock timeClock = getCurrentTimeClock();
        if (timeClock == null || !timeClock.isOpened()) {
            return TimeClockStatus.ClockedOut;
        }
        return timeClock.isBreak() ? TimeClockStatus.OnBreak : TimeClockStatus.ClockedIn;
    }

    /**
     * True while working; an employee on a break is not clocked in.
     */
    public boolean isClockedIn() {
        return getTimeClockStatus() == TimeClockStatus.ClockedIn;
    }

    public DBEmployeeGoal getSalesGoalForToday() {
        if (id == null) return null;
        return new Select().from(DBEmployeeGoal.class)
                .where("employeeId = ?", id)
                .and("isDeleted = 0")
                .and("date >= ?", DateUtil.beginningOfDay().getTime())
                .and("date <= ?", DateUtil.endOfDay().getTime())
                .executeSingle();
    }

    /**
     * The total of today's finalized orders sold by this employee.
     */
    public double getGrossSalesTotalForToday() {
        String sql = "SELECT IFNULL(SUM(total), 0) FROM DBOrder WHERE isDeleted = 0 AND salesPersonId = ?"
                + " AND finalizedDate >= ? AND finalizedDate <= ?";
        String[] args = {String.valueOf(id), String.valueOf(DateUtil.beginningOfDay().getTime()),
                String.valueOf(DateUtil.endOfDay().getTime())};
        try (Cursor cursor = ActiveAndroid.rawQuery(sql, args)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        }
    }
}
