package com.velmeren.DB.Models;

import static org.junit.Assert.assertEquals;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.DBManager;
import com.velmeren.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OrderTotalsTest {

    @Before
    public void setUp() {
        DBManager.connectToCompanyDB(21);
        UserSession.getInstance().setCurrentCompanyId(21);
        DBCompany company = new DBCompany();
        company.id = 21;
        company.saveWithoutRelations();
        DBTaxCategory category = new DBTaxCategory();
        category.id = 1;
        category.saveWithoutRelations();
        DBTax tax = new DBTax();
        tax.id = 1; tax.name = "VAT"; tax.rate = 8; tax.isTaxPercentage = true; tax.taxCategoryId = 1;
        tax.saveWithoutRelations();
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    private static DBProductService product(int id, String name, double price) {
        DBProductService p = new DBProductService();
        p.id = id; p.name = name; p.price = price; p.taxCategoryId = 1;
        p.saveWithoutRelations();
        return p;
    }

    @Test
    public void scratch() throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        DBOrderItem a = order.addProductService(product(1, "A", 10.99), true);
        a.quantity = 2; a.onItemChanged(); order.onOrderChanged();
        order.addProductService(product(2, "B", 4.50), true);
        DBDiscount d = new DBDiscount();
        d.id = 1; d.discountName = "10%"; d.amount = 10; d.amountType = DBDiscount.AmountType.Percentage.getValue();
        d.saveWithoutRelations();
        order.applyDiscounts(Collections.singletonList(d));
        System.out.println("SUB " + order.getSubTotalExclTax() + " DISC " + order.getDiscount() + " TAX " + order.getTaxAmount() + " TOTAL " + order.getTotal());
    }
}
