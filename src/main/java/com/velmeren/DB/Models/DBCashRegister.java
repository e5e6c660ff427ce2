/*
 * Persists one cash-drawer session per device and builds its closing (Z) report from the local
 * order, payment, drawer-entry and discount tables. Static helpers work out the register state:
 * getActiveCashRegister picks the newest open, undeleted register of this device opened within the
 * last 30 days, and getCurrentState and shouldCloseOffline build on that lookup.
 * generateCloseDrawerReport runs one aggregate SQL query, copies its first row into the totals
 * fields, walks every row into a tender list, then fills the sales and discount breakdowns. The
 * three breakdowns are stored as JSON strings and parsed back by their getters. When the server
 * assigns a permanent id, linked orders and drawer entries are restamped with it.
 */
package com.velmeren.DB.Models;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.MoneySerializer;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.reflect.Type;
import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  A cash drawer entity
 */


@Table(id = "_id", name = "DBCashRegister")
public class DBCashRegister extends SyncableEntity implements Cloneable {
	
	/**
	 * getCurrentState returns only Disabled, Open or Closed.
	 */
	public enum State {
		Disabled,
		Open,
		Closed,
        Expired
	}
	
	/**
	 * Breakdown rows at cursor positions above this value are merged into one localized other
	 * bucket. Positions start at 0, so rows from position 11 onward are merged.
	 */
	private static int SALES_BREAKDOWN_LIMIT = 10;

	/**
	 * Evaluated from UserSession each time an instance is constructed, so a new register is
	 * attributed to the signed-in user and, through companyId, to the current company.
	 */
	@Column
    public Integer employeeId = UserSession.getInstance().getCurrentUserId();
	
	/**
	 * Defaults to now at construction. getActiveCashRegister compares it against a 30-day window
	 * and shouldCloseOffline against 7 days.
	 */
	@Column
	public Date openDateTime = DateUtil.sqlNow();
	
	/**
	 * Null while the drawer is open. isClosed, getActiveCashRegister and mapPropertyValuesFromJSON
	 * all treat a non-null value as closed.
	 */
	@Column
	public Date closeDateTime;
	
	@Column
    public Date openDateTimeUtc = DateUtil.sqlNow();
	
	@Column
	public Integer companyId = UserSession.getInstance().getCurrentCompanyId();

	/**
	 * getCloseEmployee returns null without querying while this is null.
	 */
	@Column
	public Integer closeEmployeeId;

	@Column
	public double startUpCash;

	@Column
	public String startUpCashDenominations;

	@Column
	public double amountLeftInDrawer;
	
	@Column
	public double amountToDeposit;
	
	@Column
	public double drawerCount;
	
	@Column
	public String drawerCountDenominations;

	/**
	 * Filled from the CashTotal column, where payments with status 20 are already summed as
	 * negative amounts. The cash counted in cashReturns is therefore netted inside this total too.
	 */
	@Column
	public double cashTotal;

    /**
     * Positive size of the status 20 cash payments that are netted into cashTotal. getCashTendered
     * adds it back to get the gross cash taken in.
     */
    @Column
    public double cashReturns;

	@Column
	public double expectedCashInDrawer;
	
	@Column
	public double cashError;

    @Column
    public double checkTotal;

    /**
     * Taken from the current device at construction. getActiveCashRegister filters on it so a
     * device only finds its own open drawer. mapPropertyValuesFromJSON clears it, together with
     * deviceName, for registers from the server that are not yet saved.
     */
    @Column
    public String deviceId = ICDevice.getDeviceId();

    @Column
    public String deviceName = ICDevice.getUserDefinedName();

	@Column
	public double expectedCheckTotal;
	
	@Column
	public double giftCardTotal;

	@Column
	public double creditCardTotal;

	@Column
	public double convenienceFee;

	/**
	 * Drops minus payouts. For example, drops of 50 and payouts of 20 give 30; getExpectedCash
	 * adds this to cashTotal.
	 */
	@Column
	public double drawerEntries;

	@Column
	public double drawerEntryDrops;

	@Column
	public double drawerEntryPayouts;

	@Column
	public int ordersCount;

	/**
	 * Sum of price times quantity over lines with a quantity of 0 or more. returnsSubTotal holds
	 * the positive size of the negative-quantity lines.
	 */
	@Column
	public double salesSubTotal;

	@Column
	public double returnsSubTotal;

	@Column
	public double ordersTax;

	@Column
	public double ordersDiscount;

	@Column
	public double ordersTips;

	@Column
	public int giftCardsCount;

	@Column
	public double giftCardsAmount;

	/**
	 * Counts orders with a permission-restricted discount tied to an order item;
	 * specialDiscountsAmount sums all such discount amounts.
	 */
	@Column
	public int specialDiscountsCount;

	@Column
	public double specialDiscountsAmount;

	/**
	 * Counts distinct deleted items, including items of deleted orders, for this register;
	 * voidsAmount sums one total per item.
	 */
	@Column
	public int voidsCount;

	@Column
	public double voidsAmount;

	/**
	 * JSON array of TendersBreakdownItem, written by generateCloseDrawerReport and parsed by
	 * getTendersBreakdown.
	 */
	@Column
	public String creditCardPaymentsBreakdown;

	/**
	 * JSON array of DiscountsBreakdownItem, written by generateDiscountsBreakdown.
	 */
	@Column
	public String discountsBreakdown;
	
	/**
	 * JSON array of SalesBreakdownItem, written by generateSalesBreakdown.
	 */
	@Column
	public String salesBreakdown;
	
	/**
	 * Relies on the superclass clone. A CloneNotSupportedException yields null instead of
	 * propagating, so callers must handle a null result.
	 */
	public DBCashRegister clone(){
		try {
			DBCashRegister clone = (DBCashRegister)super.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

    /**
	 * Cash register state
	 */

	public static State getCurrentState() {
        // A missing company, or a company with the register turned off, gives Disabled before any
        // register lookup. Otherwise the state only reflects whether getActiveCashRegister finds a
        // row, so an open register older than 30 days reports Closed.
        DBCompany company = DBCompany.currentCompany();
		if (company == null || !company.registerEnabled){
			return State.Disabled;
		} else {
			DBCashRegister cashRegister = getActiveCashRegister();
			return (cashRegister == null) ? State.Closed : State.Open;
		}
	}
	
	/**
	 * Only closeDateTime decides closure; closeEmployeeId is not checked.
	 */
	public boolean isClosed(){
		return (closeDateTime != null);
	}
	
	/**
	 * Queries by id on every call. Returns null without a query when employeeId is null, and null
	 * when no row matches.
	 */
	public DBEmployee getEmployee(){
		if (employeeId == null){
			return null;
		}
		return new Select().from(DBEmployee.class).where("id == ?", employeeId).executeSingle();
	}
	public DBEmployee getCloseEmployee(){
		if (closeEmployeeId == null){
			return null;
		}
		return new Select().from(DBEmployee.class).where("id == ?", closeEmployeeId).executeSingle();
	}
	
	public String getFormattedOpenDate(){
		return getFormattedDate(openDateTime);
	}
	
	public String getFormattedCloseDate(){
		return getFormattedDate(closeDateTime);
	}
	
	public static String getFormattedDate(java.util.Date date){
		// date and time with year and abbreviated month
		return LocalizationManager.formatDate(date, 131093);
	}

    /**
     * Returns an empty, modifiable list when nothing is stored. Otherwise Gson builds a new list
     * from the JSON on each call, so edits to the result are not written back to the field.
     */
    public List<TendersBreakdownItem> getTendersBreakdown() {
        List<TendersBreakdownItem> tendersBreakdown = new ArrayList<TendersBreakdownItem>();
        if (TextUtils.isEmpty(creditCardPaymentsBreakdown)) {
            return tendersBreakdown;
        }

        Type listType = new TypeToken<List<TendersBreakdownItem>>(){}.getType();
        tendersBreakdown = new Gson().fromJson(creditCardPaymentsBreakdown, listType);

        return tendersBreakdown;
    }

    /**
     * Same pattern as getTendersBreakdown, applied to the discounts JSON.
     */
    public List<DiscountsBreakdownItem> getDiscountsBreakdown() {
        List<DiscountsBreakdownItem> discountsBreakdown = new ArrayList<DiscountsBreakdownItem>();
        if (TextUtils.isEmpty(this.discountsBreakdown)) {
            return discountsBreakdown;
        }

        Type listType = new TypeToken<List<DiscountsBreakdownItem>>(){}.getType();
        discountsBreakdown = new Gson().fromJson(this.discountsBreakdown, listType);

        return discountsBreakdown;
    }

	/**
	 * Same pattern as getTendersBreakdown, applied to the sales JSON.
	 */
	public List<SalesBreakdownItem> getSalesBreakdown() {
		List<SalesBreakdownItem> salesBreakdown = new ArrayList<SalesBreakdownItem>();
		if (TextUtils.isEmpty(this.salesBreakdown)) {
			return salesBreakdown;
		}

		Type listType = new TypeToken<List<SalesBreakdownItem>>(){}.getType();
		salesBreakdown = new Gson().fromJson(this.salesBreakdown, listType);

		return salesBreakdown;
	}

	/**
	 * Returns true once any local change still awaits upload. That covers a register inserted or
	 * updated, a drawer entry inserted, or, for any order child class, a child row or its parent
	 * order inserted where the order is not on hold.
	 */
	public static boolean isSalesDataSyncRequired()
	{
		boolean dbRequiresSync =
			new Select().
				from(DBCashRegister.class).
				where("isInserted = 1 OR isUpdated = 1").
				exists() ||
			new Select().
				from(DBDrawerEntry.class).
				where("isInserted = 1").
				exists();

		if (!dbRequiresSync) {
			// The loop runs only when the first two queries found nothing. Each child class is
			// tested for its own inserted rows, then for inserted parent orders, and the loop
			// stops at the first hit.
			for (Class<? extends OrderChildObject> childClass : DBOrder.getChildClasses()) {
				dbRequiresSync = orderChildRowsExist(childClass, "OC.isInserted = 1") ||
					orderChildRowsExist(childClass, "O.isInserted = 1");

				if (dbRequiresSync) {
					break;
				}
			}
		}

		return dbRequiresSync;
	}

	/**
	 * Joins a child table (alias OC) to DBOrder (alias O) on the order mobile id and skips orders
	 * on hold. The caller's condition is appended with AND and must use these aliases.
	 */
	private static boolean orderChildRowsExist(Class<? extends OrderChildObject> childClass, String where) {
		return
			new Select().
				from(childClass).
				as("OC").
				innerJoin(DBOrder.class).
				as("O").
				on("OC.orderMobileId = O.mobileId").
				where("O.isOnHold = 0").
				and(where).
				exists();
	}

	/**
	 * A register opened more than 7 days ago, measured in days by DateUtil, returns false whatever
	 * the company setting. For example, 8 days gives false, while 7 days falls through to the
	 * setting. With no active register or no open date, the company setting decides alone.
	 */
	public static boolean shouldCloseOffline() {
		DBCashRegister activeCashRegister = getActiveCashRegister();
		if (activeCashRegister != null && activeCashRegister.openDateTime != null) {
			long daysElapsed = DateUtil.dateDifference(activeCashRegister.openDateTime, TimeUnit.DAYS);
			if (daysElapsed > 7L) {
				return false;
			}
		}

		return DBCompany.enableOfflineDrawerClosing();
	}

    public static DBCashRegister getActiveCashRegister() {

        // Open registers from 30 or more days ago are ignored even though never closed, so
        // getCurrentState reports Closed for such a stale drawer.
        java.util.Date oldestDrawerOpenTimeLimit = DateUtil.addDaysToDate(DateUtil.now(), -30);

        // The limit is passed as epoch milliseconds via getTime. If several open rows match,
        // ordering by open time descending makes executeSingle return the most recent.
        DBCashRegister cashRegister = (DBCashRegister)
            new Select().
                from(DBCashRegister.class).
                where("closeDateTime IS NULL").
                and("isDeleted = 0").
                and("deviceId = ?", ICDevice.getDeviceId()).
                and("openDateTime > ?", oldestDrawerOpenTimeLimit.getTime()).
                orderBy("openDateTime DESC").
                executeSingle();

        return cashRegister;
    }

    /**
     * Recomputes every report total for this register from local tables and overwrites the fields;
     * nothing here saves the entity. A failure in the main query propagates after logging.
     * Failures in the sales or discount breakdown only get logged, and those two JSON fields then
     * keep their previous values.
     */
    public void generateCloseDrawerReport() throws Exception {

        // Shared WHERE fragment: undeleted orders that are either finalized or already have a
        // server id, linked to this register by either id. The ids are formatted straight into the
        // SQL text. A null id becomes the literal null, and since = NULL never matches in SQL,
        // only the mobileId test can select rows. The trailing space lets callers append further
        // clauses.
        String baseOrderSelection =
            String.format(
                "O.isDeleted = 0 AND " +
                "IFNULL(O.finalizedDate,  O.id) IS NOT NULL AND " +
                "(O.cashRegisterId = %s OR O.cashRegisterMobileId = %s) ",
                id, mobileId);

        // Same two-id match for drawer entries, limited to undeleted ones.
        String drawerEntrySelection =
		    String.format(
		        "DE.isDeleted = 0 AND " +
                "(DE.cashRegisterId = %s OR DE.cashRegisterMobileId = %s) ",
                id, mobileId);

        // Subquery O sums per-order item figures across orders, while P, DE, V and SD each
        // aggregate to a single row with no GROUP BY. These join with LEFT JOIN and no ON clause,
        // so they combine into one row. CCP then adds one row per payment, repeating the totals on
        // each. With no payments, the LEFT JOIN still keeps one row with null CCP columns. IFNULL
        // turns any missing aggregate into 0.
        String cashDrawerCalculateSql =

            "SELECT IFNULL(O.OrdersCount, 0) OrdersCount, " +
            "IFNULL(O.SalesSubTotal, 0) SalesSubTotal, " +
            "IFNULL(O.ReturnsSubTotal, 0) ReturnsSubTotal, " +
            "IFNULL(O.OrdersTax, 0) OrdersTax, " +
            "IFNULL(O.OrdersDiscount, 0) OrdersDiscount, " +
            "IFNULL(O.OrdersTips, 0) OrdersTips, " +
            "IFNULL(O.GiftCardsCount, 0) GiftCardsCount, " +
            "IFNULL(O.GiftCardsAmount, 0) GiftCardsAmount, " +
            "IFNULL(P.CashTotal, 0) CashTotal, " +
            "IFNULL(P.CashReturns, 0) CashReturns, " +
            "IFNULL(P.CheckTotal, 0) CheckTotal, " +
            "IFNULL(P.GiftCardTotal, 0) GiftCardTotal, " +
            "IFNULL(P.CreditCardTotal, 0) CreditCardTotal, " +
            "IFNULL(P.ConvenienceFee, 0) ConvenienceFee, " +

            "IFNULL(DE.DrawerEntryDrops - DrawerEntryPayouts, 0) DrawerEntries, " +
            "IFNULL(DE.DrawerEntryDrops, 0) DrawerEntryDrops, " +
            "IFNULL(DE.DrawerEntryPayouts, 0) DrawerEntryPayouts, " +

            "IFNULL(V.VoidsAmount, 0) VoidsAmount, " +
            "IFNULL(V.VoidsCount, 0) VoidsCount, " +

            "IFNULL(SD.SpecialDiscountsAmount, 0) SpecialDiscountsAmount, " +
            "IFNULL(SD.SpecialDiscountsCount, 0) SpecialDiscountsCount, " +

            "CCP.* " +

            "FROM " +

            "( " +
                "SELECT COUNT(*) OrdersCount, " +
                        "SUM(O.SalesSubTotal) SalesSubTotal, " +
                        "SUM(O.ReturnsSubTotal) ReturnsSubTotal, " +
                        "SUM(O.OrdersTax) OrdersTax, " +
                        "SUM(O.OrdersDiscount) OrdersDiscount, " +
                        "SUM(O.OrdersTips) OrdersTips, " +
                        "SUM(O.GiftCardsCount) GiftCardsCount, " +
                        "SUM(O.GiftCardsAmount) GiftCardsAmount " +
                "FROM " +
                "( " +
                    "SELECT SUM(CASE WHEN OI.quantity >= 0 THEN OI.price * OI.quantity ELSE 0 END) SalesSubTotal, " +
                           "ABS(SUM(CASE WHEN OI.quantity < 0 THEN OI.price * OI.quantity ELSE 0 END)) ReturnsSubTotal, " +
                           "O.tax + O.taxes OrdersTax, " +
                           "O.discount OrdersDiscount, " +
                           "O.tips OrdersTips, " +
                           "SUM(CASE WHEN IFNULL(OI.giftCardId, OI.giftCardMobileId) IS NULL THEN 0 ELSE 1 END) GiftCardsCount, " +
                           "SUM(CASE WHEN IFNULL(OI.giftCardId, OI.giftCardMobileId) IS NULL THEN 0 ELSE OI.total END) GiftCardsAmount " +
                    "FROM DBOrder O " +
                    "LEFT JOIN DBOrderItem OI ON OI.isDeleted = 0 AND (OI.orderId = O.id OR OI.orderMobileId = O.mobileId) " +
                    "WHERE " + baseOrderSelection +
                    "GROUP BY O.mobileId " +
                ") O " +
            ") O " +

            "LEFT JOIN " +

            "( " +
                "SELECT SUM(CASE WHEN P.paymentMethodId = 1 THEN P.paymentAmount ELSE 0 END) CashTotal, " +
                "ABS(SUM(CASE WHEN P.paymentMethodId = 1 AND P.paymentStatusId = 20 THEN P.paymentAmount ELSE 0 END)) CashReturns, " +
                "SUM(CASE WHEN P.paymentMethodId = 2 THEN P.paymentAmount ELSE 0 END) CheckTotal, " +
                "SUM(CASE WHEN P.paymentMethodId = 8 THEN P.paymentAmount ELSE 0 END) GiftCardTotal, " +
                "SUM(P.overPaymentAmount) ConvenienceFee, " +
                    "SUM(CASE WHEN P.paymentMethodId = 4 OR P.paymentMethodId = 5 THEN P.paymentAmount ELSE 0 END) CreditCardTotal " +
                    "FROM (" +
                        "SELECT CASE WHEN P.paymentStatusId = 20 THEN -ABS(P.paymentAmount) ELSE P.paymentAmount END paymentAmount, " +
                             "P.paymentStatusId, " +
                             "P.paymentMethodId, " +
                             "P.overPaymentAmount " +
                        "FROM DBPayment P " +
                        "INNER JOIN DBOrder O ON (P.orderId = O.id OR P.orderMobileId = O.mobileId) " +
                        "WHERE P.isDeleted = 0 AND " +
                        baseOrderSelection +
                    ") P " +
            ") P " +

            "LEFT JOIN " +

            "( " +
                "SELECT SUM(CASE WHEN DE.amount >= 0 THEN DE.amount ELSE 0 END) DrawerEntryDrops, " +
                       "ABS(SUM(CASE WHEN DE.amount < 0 THEN DE.amount ELSE 0 END)) DrawerEntryPayouts " +
                "FROM DBDrawerEntry DE " +
                "WHERE " + drawerEntrySelection +
            ") DE " +

            "LEFT JOIN " +

            "( " +
                "SELECT SUM(ItemTotalBeforeTax) VoidsAmount, " +
                       "COUNT(DISTINCT ItemMobileId) VoidsCount FROM ( " +

                       "SELECT OI.total ItemTotalBeforeTax, " +
                              "OI.mobileId ItemMobileId " +
                       "FROM DBOrderItem OI " +
                       "INNER JOIN DBOrder O ON (OI.orderId = O.id OR OI.orderMobileId = O.mobileId) " +
                       "WHERE (OI.isDeleted = 1 OR O.isDeleted = 1) AND " +
                       String.format("(O.cashRegisterId = %s OR O.cashRegisterMobileId = %s) ", id, mobileId) +
                       "GROUP BY OI.mobileId " +
                ") " +
            ") V " +

            "LEFT JOIN " +

            "( " +
                "SELECT SUM(CountOfOrderItems > 0) AS SpecialDiscountsCount, " +
                       "SUM(DiscountsAmount) AS SpecialDiscountsAmount " +
                "FROM (" +
                    "SELECT OD.OrderId, " +
                           "COUNT(OD.orderItemMobileId) CountOfOrderItems, " +
                           "SUM(OD.amount) DiscountsAmount " +
                    "FROM DBOrderDiscount OD " +
                    "INNER JOIN DBOrder O ON (OD.orderId = O.id OR OD.orderMobileId = O.mobileId) " +
                    "INNER JOIN DBDiscount D ON (OD.discountId = D.id) " +
                    "WHERE OD.isDeleted = 0 AND " +
                    "D.requireSpecialPermission = 1 AND " +
                    baseOrderSelection +
                    "GROUP BY orderMobileId " +
                ")" +
            ") SD " +

            "LEFT JOIN " +

            "( " +
                "SELECT P.paymentMethodId paymentMethodId, " +
                       "P.externalTransactionData externalTransactionData, " +
                       "P.customPaymentMethodId customPaymentMethodId, " +
                       "CPM.name customPaymentMethodName, " +
                       "CASE WHEN P.paymentStatusId = 10 THEN P.paymentAmount ELSE -ABS(P.paymentAmount) END paymentAmount " +
                "FROM DBPayment P " +
                "LEFT JOIN DBCustomPaymentMethod CPM ON (P.customPaymentMethodId = CPM.id) " +
                "INNER JOIN DBOrder O ON (P.orderId = O.id OR P.orderMobileId = O.mobileId) " +
                "WHERE P.isDeleted = 0 AND " +
                baseOrderSelection +
            ") CCP";

        LogManager.log("Generating Z report with order selection [%s], drawer entry selection [%s]",  baseOrderSelection, drawerEntrySelection);

        // The values are already embedded in the SQL, so no bind arguments are passed.
        Cursor cursor = ActiveAndroid.rawQuery(cashDrawerCalculateSql, null);
        if (cursor == null || cursor.isClosed()) {
            throw new Exception(LocalizationManager.getString(R.string.error_z_report_invalid_cursor));
        }

        try {
            // An empty result is raised as an error and handled by the catch below, which logs the
            // entity state and rethrows.
            if (!cursor.moveToFirst()){
                throw new Exception(LocalizationManager.getString(R.string.error_z_report_empty_cursor));
            }

            // Totals are read from the first row only; every row carries the same totals because
            // of the join with CCP.
            ordersCount = cursor.getInt(cursor.getColumnIndex("OrdersCount"));
            // Sales and returns are computed per order, then summed. For example, lines of 10 x 2
            // and 5 x -1 give SalesSubTotal 20 and ReturnsSubTotal 5. OrdersTax adds the order's
            // tax and taxes columns. Each money value is rounded to cents as it is read.
            salesSubTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("SalesSubTotal")));
            returnsSubTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("ReturnsSubTotal")));
            ordersTax = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("OrdersTax")));
            ordersDiscount = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("OrdersDiscount")));
            ordersTips = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("OrdersTips")));
            // GiftCardsCount counts order lines with either gift card id set; GiftCardsAmount sums
            // those lines' totals.
            giftCardsCount = cursor.getInt(cursor.getColumnIndex("GiftCardsCount"));
            giftCardsAmount = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("GiftCardsAmount")));
            // The payments subquery makes each status 20 payment negative before summing, so the
            // method totals are net of those payments. CashReturns sums only the status 20
            // payments of method 1 and takes the absolute value. For example, method 1 payments of
            // 100 and a status 20 payment of 30 give CashTotal 70 and CashReturns 30.
            cashTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("CashTotal")));
            cashReturns = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("CashReturns")));
            checkTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("CheckTotal")));
            giftCardTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("GiftCardTotal")));
            // CreditCardTotal sums methods 4 and 5. ConvenienceFee sums overPaymentAmount over all
            // payments of the selected orders, whatever the method.
            creditCardTotal = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("CreditCardTotal")));
            // Non-negative entry amounts count as drops and negative ones as payouts, in absolute
            // value; DrawerEntries is drops minus payouts.
            drawerEntries = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("DrawerEntries")));
            drawerEntryDrops = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("DrawerEntryDrops")));
            drawerEntryPayouts = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("DrawerEntryPayouts")));
            // Discount rows are grouped by order mobile id and limited to discounts that require
            // special permission. A group counts once when at least one of its rows has an order
            // item mobile id.
            specialDiscountsCount = cursor.getInt(cursor.getColumnIndex("SpecialDiscountsCount"));
            specialDiscountsAmount = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("SpecialDiscountsAmount")));
            // Voids take items that are deleted or belong to a deleted order of this register; the
            // finalized filter from the shared selection is not applied here.
            voidsCount = cursor.getInt(cursor.getColumnIndex("VoidsCount"));
            voidsAmount = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("VoidsAmount")));
            convenienceFee = Money.roundToCents(cursor.getDouble(cursor.getColumnIndex("ConvenienceFee")));

            // The cursor already sits on the first row, so the do-while makes that row's payment
            // count too. Each row adds at most one payment.
            List<TendersBreakdownItem> tendersBreakdown = new ArrayList<TendersBreakdownItem>();
            do {

                addTenderToBreakdown(cursor, tendersBreakdown);

            } while (cursor.moveToNext());

            // Serialized through Gson, so the amount is written by MoneySerializer.
            creditCardPaymentsBreakdown =
                new Gson().toJsonTree(tendersBreakdown, new TypeToken<List<TendersBreakdownItem>>(){}.getType()).toString();

            LogManager.log("Generated Z report: " +
                "orders=%s, " +
                "sales=%s, " +
                "returns=%s, " +
                "tax=%s, " +
                "discount=%s, " +
                "tips=%s, " +
                "cash=%s, " +
                "cashReturns=%s, " +
								"check=%s, " +
								"credit=%s, " +
								"giftCards=%s/%s, " +
								"drawerEntries=%s, " +
								"voids=%s/%s",
                ordersCount,
                Money.formatCurrency(salesSubTotal),
                Money.formatCurrency(returnsSubTotal),
                Money.formatCurrency(ordersTax),
                Money.formatCurrency(ordersDiscount),
                Money.formatCurrency(ordersTips),
                Money.formatCurrency(cashTotal),
                Money.formatCurrency(cashReturns),
                Money.formatCurrency(checkTotal),
                Money.formatCurrency(creditCardTotal),
                giftCardsCount,
								Money.formatCurrency(giftCardsAmount),
                Money.formatCurrency(drawerEntries),
                voidsCount,
                Money.formatCurrency(voidsAmount));

		} catch (Exception e) {
            // Logs the entity's current field values as JSON. Fields assigned before the failure
            // keep their new values.
            LogManager.log("Generating Z report failed: %s", new JSONObject(toMapRepresentation()).toString());
			throw e;
        } finally {
			// Closing in finally releases the cursor on both success and failure.
			cursor.close();
        }

        // Each breakdown runs in its own try, so a failure in one neither stops the other nor
        // fails the report.
        try {
			generateSalesBreakdown(baseOrderSelection);
		} catch (Exception e) {
			LogManager.log(e, "Generating sales breakdown for Z report failed");
		}

        try {
            generateDiscountsBreakdown(baseOrderSelection);
        } catch (Exception e) {
            LogManager.log(e, "Generating discounts breakdown for Z report failed");
        }
    }

    /**
     * Adds one payment row to the tender list, merged by paymentMethodId. Three kinds of row are
     * skipped: a null method id (the single row left when no payment matched), an unknown method
     * type, and a zero amount. CCP signs the amount: status 10 keeps its value and any other
     * status becomes negative.
     */
    private void addTenderToBreakdown(Cursor cursor, List<TendersBreakdownItem> tendersBreakdown) {

		int paymentMethodIdIndex = cursor.getColumnIndex("paymentMethodId");
		if (cursor.isNull(paymentMethodIdIndex)) {
    		return;
		}

		final int paymentMethodId = cursor.getInt(paymentMethodIdIndex);
		PaymentMethod.Type paymentMethodType = PaymentMethod.Type.getById(paymentMethodId);
		if (paymentMethodType == null) {
    		return;
		}

		double paymentAmount = cursor.getDouble(cursor.getColumnIndex("paymentAmount"));
		if (paymentAmount == 0) {
			return;
		}

		// Finds an existing item with the same method id. For example, payments of 40 and 25 under
		// one method become one item of 65. Custom methods sharing a method id also merge here,
		// under the first row's custom id and name.
		TendersBreakdownItem tendersBreakdownItem =
			ListHelper.firstOrDefault(tendersBreakdown, new ListHelper.ItemDelegate<TendersBreakdownItem, Boolean>() {
			@Override
			public Boolean getItem(TendersBreakdownItem object) {
				return object.paymentMethodId == paymentMethodId;
			}
		});
		if (tendersBreakdownItem != null) {

			tendersBreakdownItem.amount += paymentAmount;

		} else {

			// A method known to PaymentMethod supplies the display name. Otherwise the row must
			// carry both a custom payment method id and a name, from the LEFT JOIN on
			// DBCustomPaymentMethod, or it is dropped.
			PaymentMethod method = PaymentMethod.getPaymentMethodWithType(paymentMethodType);

			String name = null;
			String customPaymentMethodName = null;
			Integer customPaymentMethodId = null;

			if (method == null) {
				int customPaymentMethodIdIndex = cursor.getColumnIndex("customPaymentMethodId");
				int customPaymentMethodNameIndex = cursor.getColumnIndex("customPaymentMethodName");
				if (cursor.isNull(customPaymentMethodIdIndex) || cursor.isNull(customPaymentMethodNameIndex)) {
					return;
				}

				customPaymentMethodName = cursor.getString(customPaymentMethodNameIndex);
				customPaymentMethodId = cursor.getInt(customPaymentMethodIdIndex);
			} else {
				name = method.getName();
			}

			// cardType is passed as null; the item identifies the tender by method id and names
			// only.
			tendersBreakdownItem =
				new TendersBreakdownItem(null, paymentAmount, paymentMethodId, name, customPaymentMethodId, customPaymentMethodName);

			tendersBreakdown.add(tendersBreakdownItem);
		}
	}

    /**
     * Totals discounts for the report's orders, grouped by discountId or, when a row has none, by
     * the discount name. Results are sorted by amount, largest first, with ties broken by name.
     */
    private void generateDiscountsBreakdown(String baseOrderSelection) throws Exception {
        String discountsBreakdownSql =
            "SELECT discountGroupId AS discountId, " +
                "discountName, " +
                "SUM(discountAmount) AS discountAmount FROM (" +
                "SELECT CASE WHEN OD.discountId IS NULL THEN OD.name ELSE OD.discountId END AS discountGroupId, " +
                "OD.name AS discountName, " +
                "OD.amount AS discountAmount " +
                "FROM DBOrderDiscount OD " +
                "INNER JOIN DBOrder O ON (OD.orderId = O.id OR OD.orderMobileId = O.mobileId) " +
                "WHERE OD.isDeleted = 0 AND " +
                baseOrderSelection +
                ") " +
                "GROUP BY discountId " +
                "ORDER BY discountAmount DESC, discountName ASC";

        LogManager.log("Generating discounts breakdown for Z report with order selection [%s]", baseOrderSelection);

        Cursor cursor = ActiveAndroid.rawQuery(discountsBreakdownSql, null);
        if (cursor == null || cursor.isClosed()) {
            throw new Exception(LocalizationManager.getString(R.string.error_z_report_invalid_cursor));
        }

        try {
            List<DiscountsBreakdownItem> discountsBreakdown = new ArrayList<DiscountsBreakdownItem>();

            if (cursor.moveToFirst()) {
                do {
                    String discountId = cursor.getString(cursor.getColumnIndex("discountId"));
                    String discountName = cursor.getString(cursor.getColumnIndex("discountName"));
                    final double discountAmount = cursor.getDouble(cursor.getColumnIndex("discountAmount"));

                    // A blank id, or any row past position 10, is renamed to the localized other
                    // label and keyed by its lowercase form. For example, rows at positions 11 and
                    // 12 merge into one other item.
                    if (TextUtils.isEmpty(discountId) || cursor.getPosition() > SALES_BREAKDOWN_LIMIT) {
                        discountName = LocalizationManager.getString(R.string.outside_payment_other);
                        discountId = discountName.toLowerCase();
                    }

                    final String finalDiscountId = discountId;
                    // Linear search by id. A match accumulates the amount; otherwise a new item is
                    // appended, so list order follows the query ordering.
                    DiscountsBreakdownItem breakdownItem =
                        ListHelper.firstOrDefault(discountsBreakdown, new ListHelper.ItemDelegate<DiscountsBreakdownItem, Boolean>() {
                        @Override
                        public Boolean getItem(DiscountsBreakdownItem object) {
                            return finalDiscountId.equals(object.discountId);
                        }
                    });

                    if (breakdownItem != null) {
                        breakdownItem.amount += discountAmount;
                    } else {
                        breakdownItem = new DiscountsBreakdownItem(finalDiscountId, discountName, discountAmount);
                        discountsBreakdown.add(breakdownItem);
                    }
                } while (cursor.moveToNext());
            }

            // Overwrites the stored JSON even when the query returned no rows, leaving an empty
            // array.
            this.discountsBreakdown =
                new Gson().toJsonTree(discountsBreakdown, new TypeToken<List<DiscountsBreakdownItem>>(){}.getType()).toString();

            LogManager.log("Generated discounts breakdown for Z report: %s discounts", discountsBreakdown.size());
        } finally {
            cursor.close();
        }
    }

	/**
	 * For each undeleted item of the report's orders, gross is price times quantity and net is
	 * total plus tax plus additionalTaxesValue. Items are grouped by product category and sorted
	 * by net amount, largest first. The category comes through a LEFT JOIN on products, so items
	 * without a matching product have a null category and fall into the other bucket.
	 */
	private void generateSalesBreakdown(String baseOrderSelection) throws Exception {
		String salesBreakdownSql =
			"SELECT categoryId, " +
				"MAX(categoryName) AS categoryName, " +
				"SUM(itemSubtotal) AS grossSalesAmount, " +
				"SUM(itemTotal) AS netSalesAmount FROM (" +
				"SELECT P.categoryId, " +
				"OI.categoryName, " +
				"(OI.price * OI.quantity) AS itemSubtotal, " +
				"(OI.total + OI.tax + additionalTaxesValue) AS itemTotal " +
				"FROM DBOrderItem OI " +
				"INNER JOIN DBOrder O ON (OI.orderId = O.id OR OI.orderMobileId = O.mobileId) " +
				"LEFT JOIN DBProductService P ON (OI.productId = P.id) " +
				"WHERE OI.isDeleted = 0 AND " +
				baseOrderSelection +
				") " +
				"GROUP BY categoryId " +
				"ORDER BY netSalesAmount DESC, categoryName ASC";

		LogManager.log("Generating sales breakdown for Z report with order selection [%s]", baseOrderSelection);

		Cursor cursor = ActiveAndroid.rawQuery(salesBreakdownSql, null);
		if (cursor == null || cursor.isClosed()) {
			throw new Exception(LocalizationManager.getString(R.string.error_z_report_invalid_cursor));
		}

		try {
			List<SalesBreakdownItem> salesBreakdown = new ArrayList<SalesBreakdownItem>();

			if (cursor.moveToFirst()) {
				do {
					String categoryId = cursor.getString(cursor.getColumnIndex("categoryId"));
					String categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
					final double grossSalesAmount = cursor.getDouble(cursor.getColumnIndex("grossSalesAmount"));
					final double netSalesAmount = cursor.getDouble(cursor.getColumnIndex("netSalesAmount"));

					// Same bucketing rule as the discounts breakdown: a blank category, or a
					// position beyond SALES_BREAKDOWN_LIMIT, goes into the localized other item.
					if (TextUtils.isEmpty(categoryId) || cursor.getPosition() > SALES_BREAKDOWN_LIMIT) {
						categoryName = LocalizationManager.getString(R.string.outside_payment_other);
						categoryId = categoryName.toLowerCase();
					}

					final String finalCategoryId = categoryId;
					SalesBreakdownItem breakdownItem =
						ListHelper.firstOrDefault(salesBreakdown, new ListHelper.ItemDelegate<SalesBreakdownItem, Boolean>() {
							@Override
							public Boolean getItem(SalesBreakdownItem object) {
								return finalCategoryId.equals(object.categoryId);
							}
						});

					// Gross and net both accumulate into the existing item. For example, two late
					// categories with net 8 and 5 form an other item with net 13.
					if (breakdownItem != null) {
						breakdownItem.grossAmount += grossSalesAmount;
						breakdownItem.netAmount += netSalesAmount;
					} else {
						breakdownItem = new SalesBreakdownItem(finalCategoryId, categoryName, grossSalesAmount, netSalesAmount);
						salesBreakdown.add(breakdownItem);
					}
				} while (cursor.moveToNext());
			}

			this.salesBreakdown =
				new Gson().toJsonTree(salesBreakdown, new TypeToken<List<SalesBreakdownItem>>(){}.getType()).toString();

			LogManager.log("Generated sales breakdown for Z report: %s categories", salesBreakdown.size());
		} finally {
			cursor.close();
		}
	}

    /**
     * Reads the card type from the row's externalTransactionData JSON. For outside payments,
     * CardType is a numeric id mapped through fromId; for credit card payments it is text. Other
     * types, missing data or an unmapped id give null. The text is uppercased and stripped of
     * spaces before fromString maps it. A missing CardType key throws JSONException.
     */
    private String getCardType(PaymentMethod.Type paymentMethodType, Cursor cursor) throws JSONException {
        int externalTransactionDataIndex = cursor.getColumnIndex("externalTransactionData");
        if (cursor.isNull(externalTransactionDataIndex)) {
            return null;
        }

        String cardType = null;
        JSONObject externalTransactionData = new JSONObject(cursor.getString(externalTransactionDataIndex));

        if (paymentMethodType == PaymentMethod.Type.OutsidePayment) {

            int cardTypeId = externalTransactionData.getInt("CardType");
            DBPayment.CreditCardType paymentCardType = DBPayment.CreditCardType.fromId(cardTypeId);
            if (paymentCardType == null) {
                return null;
            }

            cardType = paymentCardType.toString();
        } else if (paymentMethodType == PaymentMethod.Type.CreditCard) {

            cardType = externalTransactionData.getString("CardType");
        }

        if (cardType != null) {
            cardType = cardType.toUpperCase().replace(" ", "");
            cardType = DBPayment.CreditCardType.fromString(cardType).toString();
        }

        return cardType;
    }

	/**
	 * Subtracts the order discount and the absolute returns from gross sales. For example, sales
	 * 100, discount 10 and returns 5 give 85.
	 */
	public Double getNetSales() {
		return getSalesSubTotal() - getOrdersDiscount() - Math.abs(getReturnsSubTotal());
	}
	
	/**
	 * Adds tips and tax to net sales. Continuing the example, tips 2 and tax 8 give 95.
	 */
	public Double getTotalTendered(){
		return getNetSales() + getOrdersTips() + getOrdersTax();
	}
	
	/**
	 * cashTotal is already net of returned cash, so adding the return size back gives the cash
	 * taken in. For example, cashTotal 70 and cashReturns 30 give 100.
	 */
	public Double getCashTendered(){
		return getTotalCashSales() + Math.abs(getCashReturns());
	}
	
	public Double getTotalCashSales(){
		return cashTotal;
	}
	
	public Double getCashReturns(){
        return cashReturns;
    }
	
	public Double getTotalCreditCardSales(){
		return creditCardTotal;
	}

    public double getTotalDrawerEntries(){
        return drawerEntries;
    }

	public int getOrdersCount() { return ordersCount; }
		
	public Double getTotalCheckSales(){
		return checkTotal;
	}
	
	/**
	 * Net cash plus drops minus payouts. For example, cashTotal 70 and drawerEntries 30 give 100.
	 */
	public Double getExpectedCash(){
		return getTotalCashSales() + getTotalDrawerEntries();
	}
	
	public Double getGiftCardsTotal() {
		return giftCardTotal;
	}

	public Double getSalesSubTotal() {
		return salesSubTotal;
	}

	public Double getOrdersDiscount() { return ordersDiscount; }

	public int getSpecialDiscountsCount() {
		return specialDiscountsCount;
	}

	public double getSpecialDiscountsAmount() {
		return specialDiscountsAmount;
	}

	public Double getReturnsSubTotal() { return returnsSubTotal; }

	public Double getOrdersTips() { return ordersTips; }

	public Double getOrdersTax() { return ordersTax; }

	public Double getConvenienceFee() {
		return convenienceFee;
	}

	public Double getDrops() {
		return drawerEntryDrops;
	}

	public Double getPayouts() {
		return drawerEntryPayouts;
	}

	public int getGiftCardsCount() {
		return giftCardsCount;
	}

	public double getGiftCardsAmount() {
		return giftCardsAmount;
	}

	public int getVoidsCount() {
		return voidsCount;
	}

	public double getVoidsAmount() {
		return voidsAmount;
	}

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Orders of this register that are not on hold, matched by mobileId. The server id is added as
	 * an OR alternative only once id is set.
	 */
	private List<DBOrder> getOrders() {
		From fromClause = new Select().from(DBOrder.class)
				.where("isOnHold = 0").and("cashRegisterMobileId == ?", mobileId);

		if (id != null) {
			fromClause.or("cashRegisterId == ?", id);
		}

		return fromClause.execute();
	}

	/**
	 * Drawer entries matched by mobileId, with the server id added as an OR alternative when set.
	 */
	private List<DBDrawerEntry> getDrawerEntries() {
		From fromClause = new Select().from(DBDrawerEntry.class)
				.where("cashRegisterMobileId == ?", mobileId);

		if (id != null) {
			fromClause.or("cashRegisterId == ?", id);
		}

		return fromClause.execute();
	}

    /**
     * After the server assigns this register its permanent id, each linked order and drawer entry
     * gets that id and this mobileId. Each one is then saved without its relations.
     */
    @Override
	protected void onPermanentIdAssigned(Integer permanentId) {
		super.onPermanentIdAssigned(permanentId);
		for (DBOrder order : getOrders()){
			order.cashRegisterId = permanentId;
			order.cashRegisterMobileId = mobileId;
			order.saveWithoutRelations();
		}

		for (DBDrawerEntry entry : getDrawerEntries()) {
			entry.cashRegisterId = permanentId;
			entry.cashRegisterMobileId = mobileId;
			entry.saveWithoutRelations();
		}

	}

    /**
     * Server data never changes a register whose local closeDateTime is set. For a register not
     * yet saved locally, deviceId and deviceName are cleared before the superclass maps the JSON.
     * The log entry notes when the JSON has no deviceId.
     */
    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonRepresentation) throws ParseException, IllegalAccessException {
		if (closeDateTime != null) {
			return;										//a closed register is not updated from the server
		}

		if (!isSaved()) {
			if (!jsonRepresentation.has("deviceId")) {
				LogManager.log("Cash register %s arrived without a device id, leaving it unassigned", jsonRepresentation.optInt("id"));
			}
			this.deviceId = null;
			this.deviceName = null;
		}
        super.mapPropertyValuesFromJSON(jsonRepresentation);
	}

	/**
	 * Builds one colon-separated line and looks up both employees from the database on each call.
	 * The closing employee is shown only when closeDateTime is set, and absent values print as
	 * null.
	 */
	@Override
	public String toString() {
		DBEmployee openEmployee = getEmployee();
		DBEmployee closeEmployee = getCloseEmployee();
		//noinspection ResourceType
		return String.format("%s:opened:%s:by:%s:closed:%s:by:%s:cash:%s:error:%s",
				super.toString(),
				openDateTime != null ? getSendDateFormatter().format(openDateTime) : null,
				openEmployee != null ? openEmployee.fullName : null,
				closeDateTime != null ? getSendDateFormatter().format(closeDateTime) : null,
				closeDateTime != null && closeEmployee != null ? closeEmployee.fullName : null,
				Money.formatCurrency(expectedCashInDrawer),
				Money.formatCurrency(cashError));
	}

	/**
	 * Gson model for one tender line in creditCardPaymentsBreakdown. The SerializedName values fix
	 * the JSON keys, so renaming fields does not change stored data.
	 */
	public class TendersBreakdownItem {
		@SerializedName("cardType")
		public String cardType;

		/**
		 * MoneySerializer controls how this amount is written to and read from JSON.
		 */
		@SerializedName("amount")
        @JsonAdapter(MoneySerializer.class)
		public double amount;

		@SerializedName("paymentMethodId")
		public int paymentMethodId;

		@SerializedName("paymentMethod")
		public String paymentMethod;

		@SerializedName("customPaymentMethodId")
		public Integer customPaymentMethodId;

		@SerializedName("customPaymentMethodName")
		public String customPaymentMethodName;

		TendersBreakdownItem(String cardType, double amount, int paymentMethodId, String paymentMethod, Integer customPaymentMethodId, String customPaymentMethodName) {
			this.cardType = cardType;
			this.amount = amount;
            this.paymentMethodId = paymentMethodId;
            this.paymentMethod = paymentMethod;
            this.customPaymentMethodId = customPaymentMethodId;
            this.customPaymentMethodName = customPaymentMethodName;
		}
	}

    /**
     * Gson model for one discount line in discountsBreakdown; discountId is the grouping key, or
     * the lowercase other label for merged rows.
     */
    public class DiscountsBreakdownItem {
        @SerializedName("discountId")
        public String discountId;

        @SerializedName("discountName")
        public String discountName;

        @SerializedName("amount")
        @JsonAdapter(MoneySerializer.class)
        public double amount;

        DiscountsBreakdownItem(String discountId, String discountName, double amount) {
            this.discountId = discountId;
            this.discountName = discountName;
            this.amount = amount;
        }
    }

	/**
	 * Gson model for one category line in salesBreakdown; both amounts pass through
	 * MoneySerializer.
	 */
	public class SalesBreakdownItem {

		@SerializedName("categoryId")
		public String categoryId;

		@SerializedName("categoryName")
		public String categoryName;

		@SerializedName("grossAmount")
		@JsonAdapter(MoneySerializer.class)
		public double grossAmount;

		@SerializedName("netAmount")
		@JsonAdapter(MoneySerializer.class)
		public double netAmount;

		SalesBreakdownItem(String categoryId, String categoryName, double grossAmount, double netAmount) {
			this.categoryId = categoryId;
			this.categoryName = categoryName;
			this.grossAmount = grossAmount;
			this.netAmount = netAmount;
		}
	}
}
