/*
 * Sets up a company database with the employee, customer, access permission map, time clock and
 * version tables. It seeds rows through the employee and permission helpers and exercises
 * DBEmployee's static lookups and instance checks against them. The signed-in user is whatever id
 * UserSession currently holds. tearDown resets that id to 0 so the next test starts with no one
 * signed in, and setUp clears both employee caches so no user or permission set carries over from
 * an earlier test.
 */
package com.velmeren.DB.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.velmeren.DB.DateTypeSerializer;
import com.velmeren.DB.JSONObjectTypeSerializer;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Date;

/**
 * The employee rules the PIN lock, the module list and the time clock rest on: the signed-in
 * user, permission checks through the access permission maps, the PIN lookup, roles and the
 * clock-in state.
 */
@RunWith(RobolectricTestRunner.class)
public class EmployeeRulesTest {

    @Before
    public void setUp() {
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName("iConnect_12_v32.db")
                .addModelClasses(DBTableVersion.class, DBCustomer.class, DBEmployee.class, DBAccessPermissionRulesMaps.class,
                        DBTimeClock.class, DBTimeClockDepartment.class)
                .addTypeSerializer(DateTypeSerializer.class).addTypeSerializer(JSONObjectTypeSerializer.class)
                .create(), false);
        DBEmployee.clearCurrentUserCache();
        DBEmployee.clearPermissionsCache();
    }

    @After
    public void tearDown() {
        UserSession.getInstance().setCurrentUserId(0);
        ActiveAndroid.dispose();
    }

    /**
     * Builds and saves one employee whose roles argument goes straight into employeeRoleId as a
     * bit mask. clearModifiedState runs before the save, and a null PIN or access permission id
     * leaves that column empty.
     */
    private static DBEmployee employee(int id, String pin, Integer accessPermissionId, boolean hasAccessToStore, int roles) {
        DBEmployee employee = new DBEmployee();
        employee.id = id;
        employee.fullName = "Employee " + id;
        employee.pinCode = pin;
        employee.accessPermissionId = accessPermissionId;
        employee.hasAccessToStore = hasAccessToStore;
        employee.employeeRoleId = roles;
        employee.clearModifiedState();
        employee.saveWithoutRelations();
        return employee;
    }

    /**
     * Saves one row linking an access permission to a rule id. With allow set to false, the rule
     * is mapped but denied, which the checks treat differently from a rule with no row at all.
     */
    private static void permission(int accessPermissionId, int ruleId, boolean allow) {
        DBAccessPermissionRulesMaps map = new DBAccessPermissionRulesMaps();
        map.accessPermissionId = accessPermissionId;
        map.accessPermissionRuleId = ruleId;
        map.allowAccess = allow;
        map.saveWithoutRelations();
    }

    @Test
    public void theCurrentUserHasOnlyThePermissionsItsAccessPermissionAllows() {
        employee(1, "1111", 10, true, 0);   // manager
        employee(2, "2222", 20, true, 0);   // cashier
        permission(10, 68, true);
        permission(10, 407, true);
        permission(20, 68, true);
        permission(20, 407, false);

        // With the session id still 0 from tearDown, there is no current user, and a rule that
        // both access permissions allow is still refused.
        assertNull("no one signed in", DBEmployee.getCurrentUser());
        assertFalse(DBEmployee.hasPermissionForCurrentUser(68));

        // Employee 2 has access permission 20. For this user, rule 68 is allowed, rule 407 has a
        // row that denies it, and rule 386 has no row, so only the first check passes.
        UserSession.getInstance().setCurrentUserId(2);
        assertEquals(Integer.valueOf(2), DBEmployee.getCurrentUser().id);
        assertTrue(DBEmployee.hasPermissionForCurrentUser(68));
        assertFalse("denied map", DBEmployee.hasPermissionForCurrentUser(407));
        assertFalse("unmapped rule", DBEmployee.hasPermissionForCurrentUser(386));
        assertTrue(DBEmployee.hasMappedPermissionsForCurrentUser());

        UserSession.getInstance().setCurrentUserId(1);
        // Changing only the session id makes the next lookup return employee 1 and its access
        // permission 10, which allows rule 407.
        assertEquals("a user switch is seen without clearing caches", Integer.valueOf(1), DBEmployee.getCurrentUser().id);
        assertTrue(DBEmployee.hasPermissionForCurrentUser(407));
    }

    @Test
    public void aPinFindsOnlyAnEmployeeWithAccessToTheStore() {
        employee(1, "1234", 10, true, 0);
        employee(2, "5678", 10, false, 0);
        // The deleted flag is set after the helper's save, so the row has to be saved a second
        // time to store it.
        DBEmployee deleted = employee(3, "9999", 10, true, 0);
        deleted.isDeleted = true;
        deleted.saveWithoutRelations();

        // A PIN matches only an employee that has store access and is not deleted. An unknown PIN
        // and an empty string both return null.
        assertEquals(Integer.valueOf(1), DBEmployee.findEmployeeByPin("1234").id);
        assertNull("no access to this store", DBEmployee.findEmployeeByPin("5678"));
        assertNull("deleted", DBEmployee.findEmployeeByPin("9999"));
        assertNull(DBEmployee.findEmployeeByPin("0000"));
        assertNull(DBEmployee.findEmployeeByPin(""));
    }

    @Test
    public void rolesAreBitsOfTheRoleId() {
        employee(1, null, null, true, DBEmployee.EmployeeRole.RegisterEmployee.getBitMask());
        employee(2, null, null, true, DBEmployee.EmployeeRole.ServiceProvider.getBitMask());
        employee(3, null, null, false, DBEmployee.EmployeeRole.ServiceProvider.getBitMask());

        // Employees 2 and 3 carry the same ServiceProvider mask and differ only in store access.
        // Even so, the ServiceEmployee query counts one of them, and All counts two of the three
        // employees.
        assertEquals(1, DBEmployee.getEmployeesByRole(DBEmployee.EmployeeRole.ServiceEmployee.getBitMask()).size());
        assertEquals(2, DBEmployee.getEmployeesByRole(DBEmployee.EmployeeRole.All.getBitMask()).size());
        // Employee 2 holds only the ServiceProvider mask, yet it passes a hasRole check for the
        // ServiceEmployee mask.
        assertTrue(DBEmployee.findById(DBEmployee.class, 2).hasRole(DBEmployee.EmployeeRole.ServiceEmployee.getBitMask()));
        assertFalse(DBEmployee.findById(DBEmployee.class, 1).isSalesPerson());
    }

    @Test
    public void aBreakIsAnOpenEntryOfABreakDepartmentAndIsNotClockedIn() {
        DBEmployee employee = employee(1, null, null, true, 0);
        DBTimeClockDepartment lunch = new DBTimeClockDepartment();
        lunch.id = 5;
        lunch.type = 2;
        lunch.saveWithoutRelations();
        // The id list is comma-separated with a space after the comma, and only department 5
        // exists, so id 6 is dropped from the result.
        employee.timeClockTypeIds = "5, 6";
        assertEquals("unknown ids are skipped", 1, employee.getDepartments().size());

        // With no time clock rows at all, the employee counts as clocked out.
        assertSame(DBEmployee.TimeClockStatus.ClockedOut, employee.getTimeClockStatus());

        DBTimeClock shift = new DBTimeClock();
        shift.employeeId = 1;
        // The shift started a minute earlier and has no time out, which makes it the employee's
        // open entry.
        shift.timeIn = new Date(DateUtil.now().getTime() - 60_000);
        shift.saveWithoutRelations();
        assertTrue(employee.isClockedIn());

        shift.timeOut = DateUtil.sqlNow();
        shift.saveWithoutRelations();
        // After the shift is closed, the only open entry is one for department 5, whose type is 2.
        // That entry sets neither a time in nor a time out, and the status becomes OnBreak while
        // isClockedIn turns false.
        DBTimeClock onBreak = new DBTimeClock();
        onBreak.employeeId = 1;
        onBreak.timeClockTypeId = 5;
        onBreak.saveWithoutRelations();
        assertSame(DBEmployee.TimeClockStatus.OnBreak, employee.getTimeClockStatus());
        assertFalse(employee.isClockedIn());
    }
}
