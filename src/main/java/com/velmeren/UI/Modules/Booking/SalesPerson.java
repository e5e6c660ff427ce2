package com.velmeren.UI.Modules.Booking;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;

/**
 * A provider option of a service picker: the employee, shown with how long the service takes
 * them when they have their own time for it.
 */
public class SalesPerson {
    private final DBEmployee mEmployee;
    private final DBProductService mService;

    public SalesPerson(DBEmployee employee, DBProductService service) {
        mEmployee = employee;
        mService = service;
    }

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    @Override
    public String toString() {
        String name = mEmployee.getFullName();
        DBEmployeeService employeeService = mService == null ? null : DBEmployeeService.findBy(mService, mEmployee);
        String duration = employeeService == null ? "" : employeeService.getDuration();
        return TextUtils.isEmpty(duration) ? name : String.format("%s (%s min)", name, duration);
    }
}
