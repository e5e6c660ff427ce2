package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBEmployeeService", id = "_id")
public class DBEmployeeService extends SyncableEntity {
    @Column
    public Integer employeeId;

    @Column
    public Integer productId;

    @Column
    public Integer companyId;

    @Column
    public Double price;

    @Column
    public Double memberPrice;

    @Column
    public Integer serviceTime;

    @Column
    public Integer processTime;

    @Column
    public Integer finishTime;

    @Column
    public boolean isEnabled;

    @Column
    public boolean isCommissionPercentage;

    @Column
    public Double commissionValue;

    /**
     * The enabled link between the service and the employee, or null.
     */
    public static DBEmployeeService findBy(DBProductService productService, DBEmployee employee) {
        if (productService == null || employee == null || productService.id == null || employee.id == null) {
            return null;
        }
        return new Select().from(DBEmployeeService.class)
                .where("productId = ?", productService.id)
                .and("employeeId = ?", employee.id)
                .and("isDeleted = 0")
                .and("isEnabled = 1")
                .executeSingle();
    }

    public static boolean isValidMemberPrice(Double memberPrice) {
        return memberPrice != null && memberPrice >= 0;
    }

    public DBProductService getProductService() {
        return productId == null ? null : findById(DBProductService.class, productId);
    }

    /**
     * The employee's own price, else the service's price, else 0.
     */
    public double getPrice() {
        if (price != null) {
            return price;
        }
        DBProductService productService = getProductService();
        return productService != null && productService.price != null ? productService.price : 0;
    }

    /**
     * The employee's service time in minutes as text; empty when not set.
     */
    public String getDuration() {
        return serviceTime == null ? "" : serviceTime.toString();
    }

    /**
     * True when the service has a processing or finishing time beside its service time.
     */
    public boolean hasExtendedTime() {
        return (processTime != null && processTime > 0) || (finishTime != null && finishTime > 0);
    }
}
