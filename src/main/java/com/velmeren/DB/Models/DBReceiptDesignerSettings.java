/*
 * Stores the receipt and report designer's per-field rows: for each receipt type and field,
 * whether it shows, its grouping and its order. The enums map the stored integer ids to receipt
 * types, field types and barcode styles. getReceiptDesignerSettings loads a type's rows once and
 * keeps them in a static map shared by every caller until resetCache clears it. The instance
 * helpers decode a row's fieldTypeId and state through those enums.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBReceiptDesignerSettings", id = "_id")
public class DBReceiptDesignerSettings extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer receiptTypeId;

    @Column
    public Integer fieldTypeId;

    /**
     * 0 hides the field. For the order barcode field, 1 or 2 also picks barcode or QR code.
     */
    @Column
    public int state;

    @Column
    public int groupId;

    @Column
    public Integer displayOrder;

    /**
     * The receipts and reports the designer lays out; receiptTypeId holds the id.
     */
    public enum ReceiptDesignerType {
        RECEIPT(1),
        Z_REPORT(2),
        SHIFT_REPORT(3),
        APPOINTMENT(4);

        private final int id;

        ReceiptDesignerType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The fields a designer row shows or hides; fieldTypeId holds the id.
     */
    public enum ReceiptFieldType {
        /**
         * These ids are what fieldTypeId stores, and fromId matches on them. Each id must stay
         * unique and unchanged for stored rows to decode to the same field.
         */
        AmountToDeposit(1),
        BlockTime(2),
        CashInPayouts(3),
        CashReturns(4),
        CashSales(5),
        Cashier(6),
        CashierView(7),
        ClosingAmount(8),
        Commissions(9),
        CompanyAddress(10),
        CompanyEmail(11),
        CompanyLogo(12),
        CompanyName(13),
        CompanyPhone(14),
        ConvenienceFee(15),
        CustomerAddress(16),
        CustomerEmail(17),
        CustomerName(18),
        CustomerPhone(19),
        Discount(20),
        EstimatedEarnings(21),
        FooterImage(22),
        FooterText(23),
        GrossReturns(24),
        GrossSales(25),
        ItemAttribute(26),
        ItemDiscount(27),
        ItemGiftCardCode(28),
        ItemGiftCardEmail(29),
        ItemGiftCardName(30),
        ItemName(31),
        ItemNotes(32),
        ItemSalesPerson(33),
        ItemSalesPersonView(34),
        ItemSerialNumber(35),
        ItemShippingOption(36),
        ItemSku(37),
        ItemTax(38),
        LeftInDrawer(39),
        NetSales(40),
        NumberOfTransaction(41),
        OpeningBalance(42),
        OrderBarcode(43),
        OrderDate(44),
        OrderNotes(45),
        OrderNumber(46),
        Products(47),
        Service(48),
        ShippingInfo(49),
        Short(50),
        ShowAge(51),
        ShowCapacity(52),
        ShowCustomerName(53),
        ShowDuration(54),
        ShowParentName(55),
        ShowPetBreedWeight(56),
        ShowServiceName(57),
        ShowServiceProvider(58),
        ShowStartEndTime(59),
        Tax(60),
        TenderBreakdown(61),
        Tips(62),
        TipsDebt(63),
        TotalTendered(64),
        TotalTime(65),
        TotalWage(66),
        ShowAlertForBookingAlerts(67),
        ShowAlertForExpiredFields(68),
        ShowCustomerIcons(69),
        ShowFirstAppointmentIcon(70),
        ShowMembershipStatus(71),
        ShowStatusIconsVertically(72),
        ShowUnsubscribedIcon(73);

        private final int id;

        ReceiptFieldType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear search over the values. A null or unknown id (for example 74) gives null, so
         * callers of getFieldType must handle null.
         */
        public static ReceiptFieldType fromId(Integer id) {
            if (id != null) {
                for (ReceiptFieldType type : values()) {
                    if (type.id == id) return type;
                }
            }
            return null;
        }
    }

    /**
     * How the order barcode field prints, by its state.
     */
    public enum BarcodeState {
        Barcode(1),
        Qrcode(2);

        /**
         * Compared with a row's state in getBarcodeState.
         */
        private final int state;

        BarcodeState(int state) {
            this.state = state;
        }
    }

    /**
     * One list per designer type, shared by all callers; every read and write holds this map's
     * lock.
     */
    private static final Map<ReceiptDesignerType, List<DBReceiptDesignerSettings>> sSettingsCache = new HashMap<>();

    /**
     * Must run after designer rows change, otherwise getReceiptDesignerSettings keeps returning
     * the old lists.
     */
    public static void resetCache() {
        synchronized (sSettingsCache) {
            sSettingsCache.clear();
        }
    }

    /**
     * The designer rows of the receipt or report, in display order; cached until resetCache.
     */
    public static List<DBReceiptDesignerSettings> getReceiptDesignerSettings(ReceiptDesignerType designerType) {
        synchronized (sSettingsCache) {
            List<DBReceiptDesignerSettings> settings = sSettingsCache.get(designerType);
            // Only a missing entry triggers the query, so each type hits the database once until
            // the next resetCache.
            if (settings == null) {
                settings = new Select().from(DBReceiptDesignerSettings.class)
                        .where("isDeleted = 0")
                        .and("receiptTypeId = ?", designerType.getId())
                        .orderBy("displayOrder")
                        .execute();
                sSettingsCache.put(designerType, settings);
            }
            // The cached list itself is returned, so anything a caller changes in it is seen by
            // every later caller.
            return settings;
        }
    }

    public ReceiptFieldType getFieldType() {
        return ReceiptFieldType.fromId(fieldTypeId);
    }

    /**
     * Hidden fields have state 0.
     */
    public boolean isVisible() {
        return state != 0;
    }

    /**
     * State 1 gives Barcode and 2 gives Qrcode; 0 (hidden) or any other value gives null.
     */
    public BarcodeState getBarcodeState() {
        for (BarcodeState barcodeState : BarcodeState.values()) {
            if (barcodeState.state == state) return barcodeState;
        }
        return null;
    }
}
