/*
 * Fills a printable drawer-close summary form from one cash register and the current company, and
 * shows or hides rows according to the Z-report receipt designer settings. A register arrives
 * through setRegister. If the view does not exist yet, onCreateView applies it later; if it does,
 * setRegister applies it at once. Both paths run setupVisibility and then modelToForm, in that
 * order. modelToForm writes the totals, rebuilds the tender, sales and discount breakdown rows,
 * and writes the footer and company header. It records the rows it adds in mBreakdownRows so that
 * a later fill removes them first instead of stacking duplicates.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBReceiptDesignerSettings.ReceiptDesignerType;
import com.velmeren.DB.Models.DBReceiptDesignerSettings.ReceiptFieldType;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DrawerCloseSummaryFragment extends PrintableFormFragment {
    /**
     * Register whose totals are shown; it is null until setRegister is called, and onCreateView
     * skips the fill while it stays null.
     */
    private DBCashRegister mRegister;

    private TextView mCompanyNameTextView;
    private TextView mCompanyAddress1TextView;
    private TextView mCompanyAddress2TextView;
    private TextView mCompanyEmailTextView;
    private TextView mCompanyPhoneTextView;
    private TextView mPrintedOnTextView;

    private TextViewFormItem mOpenedDateItem;
    private TextViewFormItem mClosedDateItem;
    private TextViewFormItem mTransactionNumberItem;
    private TextViewFormItem mStartingCashItem;
    private TextViewFormItem mTotalCashSalesItem;
    private TextViewFormItem mCashReturnsItem;
    private TextViewFormItem mDropsItem;
    private TextViewFormItem mPayoutsItem;
    private TextViewFormItem mClosingAmount;
    private TextViewFormItem mShortItem;
    private TextViewFormItem mSalesItem;
    private TextViewFormItem mDiscountsItem;
    private TextViewFormItem mReturnsItem;
    private TextViewFormItem mNetSalesItem;
    private TextViewFormItem mGratuityItem;
    private TextViewFormItem mTaxItem;
    private TextViewFormItem mConvenienceFeeItem;
    private TextViewFormItem mTotalTenderedItem;
    private TextViewFormItem mAmountToBeLeftInDrawerItem;
    private TextViewFormItem mAmountToDepositItem;
    private TextViewFormItem mVoidsItem;
    private TextViewFormItem mGiftCardsSoldItem;
    private TextViewFormItem mSpecialDiscountsItem;

    private ViewGroup mLeftInDrawerContainer;
    private ViewGroup mTendersBreakdownContainer;
    private ViewGroup mSalesBreakdownContainer;
    private ViewGroup mDiscountsBreakdownContainer;

    /**
     * Titles read from the layout once in onCreateView; modelToForm appends counts to these
     * originals on each fill, so a refill gives "Voids (4)" rather than "Voids (3) (4)".
     */
    private String mVoidsTitle;
    private String mGiftCardsSoldTitle;
    private String mSpecialDiscountsTitle;

    /**
     * Rows that modelToForm builds for the breakdown containers; clearBreakdownRows detaches and
     * forgets them before each refill.
     */
    private final List<View> mBreakdownRows = new ArrayList<>();

    public DBCashRegister getRegister() {
        return mRegister;
    }

    /**
     * Stores the register and refills right away only when the view exists; otherwise onCreateView
     * applies the values when it runs.
     */
    public void setRegister(DBCashRegister register) {
        mRegister = register;

        if (getView() != null) {
            setupVisibility();
            modelToForm();
        }
    }

    /**
     * Printing uses the form that onCreateView set.
     */
    @Override
    protected View getPrintableView() {
        return getForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drawer_close_summary, container, false);
        setForm((Form)v.findViewById(R.id.form));

        mCompanyNameTextView = v.findViewById(R.id.company_name_text_view);
        mCompanyAddress1TextView = v.findViewById(R.id.company_address1_text_view);
        mCompanyAddress2TextView = v.findViewById(R.id.company_address2_text_view);
        mCompanyEmailTextView = v.findViewById(R.id.company_email_text_view);
        mCompanyPhoneTextView = v.findViewById(R.id.company_phone_text_view);

        mOpenedDateItem = v.findViewById(R.id.opened_date_item);
        mClosedDateItem = v.findViewById(R.id.closed_date_item);
        mTransactionNumberItem = v.findViewById(R.id.transaction_number_item);
        mStartingCashItem = v.findViewById(R.id.starting_cash_item);
        mTotalCashSalesItem = v.findViewById(R.id.total_cash_sales_item);
        mCashReturnsItem = v.findViewById(R.id.cash_returns_item);
        mDropsItem = v.findViewById(R.id.drops_item);
        mPayoutsItem = v.findViewById(R.id.payouts_item);
        mClosingAmount = v.findViewById(R.id.closing_amount_item);
        mShortItem = v.findViewById(R.id.short_item); //OVER
        mSalesItem = v.findViewById(R.id.sales_item);
        mDiscountsItem = v.findViewById(R.id.discounts_item);
        mReturnsItem = v.findViewById(R.id.returns_item);
        mVoidsItem = v.findViewById(R.id.voids_item);
        mSpecialDiscountsItem = v.findViewById(R.id.special_discounts_item);
        mGiftCardsSoldItem = v.findViewById(R.id.gift_cards_sold_item);
        // Read here, before modelToForm rewrites these titles, so the layout text stays available
        // as the base for the count suffix.
        mVoidsTitle = String.valueOf(mVoidsItem.getTitle());
        mGiftCardsSoldTitle = String.valueOf(mGiftCardsSoldItem.getTitle());
        mSpecialDiscountsTitle = String.valueOf(mSpecialDiscountsItem.getTitle());
        mNetSalesItem = v.findViewById(R.id.net_sales_item);
        mGratuityItem = v.findViewById(R.id.gratuity_item);
        mTaxItem = v.findViewById(R.id.tax_item);
        mConvenienceFeeItem = v.findViewById(R.id.convenience_fee_item);
        mTotalTenderedItem = v.findViewById(R.id.total_tendered_item);
        mAmountToBeLeftInDrawerItem = v.findViewById(R.id.amount_to_be_left_item);
        mAmountToDepositItem = v.findViewById(R.id.amount_to_deposit_item);

        mLeftInDrawerContainer = v.findViewById(R.id.left_in_drawer_container);
        mTendersBreakdownContainer = v.findViewById(R.id.tenders_breakdown_container);
        mSalesBreakdownContainer = v.findViewById(R.id.sales_breakdown_container);
        mDiscountsBreakdownContainer = v.findViewById(R.id.discounts_breakdown_container);

        mPrintedOnTextView = v.findViewById(R.id.printed_on_text_view);

        // The deposit amount, net sales and total tendered rows get the large bold style.
        makeItemBold(mAmountToDepositItem);
        makeItemBold(mNetSalesItem);
        makeItemBold(mTotalTenderedItem);

        getForm().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

        // Without a register the form keeps its layout values until setRegister supplies one.
        // Visibility rules from setupVisibility are applied here and in setRegister.
        if (mRegister == null) {
            return v;
        }

        setupVisibility();
        modelToForm();

        return v;
    }

    /**
     * Maps each view to a receipt field type, then sets the view VISIBLE when the Z-report
     * settings mark that field visible and GONE otherwise. Views left out of the map, such as
     * opened date, closed date, voids, gift cards and special discounts, keep the visibility they
     * already had. The map is only iterated, so insertion order has no effect.
     */
    private void setupVisibility() {
        Map<View, ReceiptFieldType> visibilityMap = new HashMap<>();
        visibilityMap.put(mTransactionNumberItem, ReceiptFieldType.NumberOfTransaction);
        visibilityMap.put(mStartingCashItem, ReceiptFieldType.OpeningBalance);
        visibilityMap.put(mTotalCashSalesItem, ReceiptFieldType.CashSales);
        visibilityMap.put(mCashReturnsItem, ReceiptFieldType.CashReturns);
        visibilityMap.put(mPayoutsItem, ReceiptFieldType.CashInPayouts);
        visibilityMap.put(mClosingAmount, ReceiptFieldType.ClosingAmount);
        visibilityMap.put(mShortItem, ReceiptFieldType.Short);
        visibilityMap.put(mDropsItem, ReceiptFieldType.CashInPayouts);
        visibilityMap.put(mAmountToBeLeftInDrawerItem, ReceiptFieldType.LeftInDrawer);
        visibilityMap.put(mAmountToDepositItem, ReceiptFieldType.AmountToDeposit);

        visibilityMap.put(mSalesItem, ReceiptFieldType.GrossSales);
        visibilityMap.put(mDiscountsItem, ReceiptFieldType.Discount);
        visibilityMap.put(mReturnsItem, ReceiptFieldType.GrossReturns);
        visibilityMap.put(mNetSalesItem, ReceiptFieldType.NetSales);
        visibilityMap.put(mGratuityItem, ReceiptFieldType.Tips);
        visibilityMap.put(mTaxItem, ReceiptFieldType.Tax);
        visibilityMap.put(mConvenienceFeeItem, ReceiptFieldType.ConvenienceFee);
        visibilityMap.put(mTotalTenderedItem, ReceiptFieldType.TotalTendered);

        // A tender breakdown container shown here can still be hidden by modelToForm when there
        // are no tenders, because modelToForm runs after this method.
        visibilityMap.put(mTendersBreakdownContainer, ReceiptFieldType.TenderBreakdown);

        for (Map.Entry<View, ReceiptFieldType> kvp : visibilityMap.entrySet()) {
            kvp.getKey().setVisibility(mSettings.isReportFieldVisible(kvp.getValue(),
                    ReceiptDesignerType.Z_REPORT) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the large text style to the title and value text views and then sets bold, so bold
     * is the last typeface set. Either view is skipped when the item does not provide it.
     */
    private void makeItemBold(TextViewFormItem item) {
        TextView titleView = item.getTitleTextView();
        if (titleView != null) {
            titleView.setTextAppearance(getActivity(), com.velmeren.isskit.R.style.TextLarge);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        TextView valueView = item.getValueTextView();
        if (valueView != null) {
            valueView.setTextAppearance(getActivity(), com.velmeren.isskit.R.style.TextLarge);
            valueView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    /**
     * Removes each tracked row from whichever parent holds it, skips rows that have no parent, and
     * then empties the list.
     */
    private void clearBreakdownRows() {
        for (View row : mBreakdownRows) {
            ViewGroup parent = (ViewGroup) row.getParent();
            if (parent != null) {
                parent.removeView(row);
            }
        }
        mBreakdownRows.clear();
    }

    /**
     * Writes the register's figures, breakdown rows, footer text and company header into the form,
     * and finally sets the print-mode visibility of the closed date and the left-in-drawer
     * section.
     */
    private void modelToForm() {
        if (getView() == null && getRegister() == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        DBCashRegister register = getRegister();

        // A register counts as closed once it has a close time; this decides who is named as
        // closer and whether the closed-date row can appear.
        boolean isRegisterClosed = register.closeDateTime != null;

        DBEmployee openedEmployee = register.getEmployee();
        // For an open register the current user is named as closer; for a closed one the recorded
        // close employee is named, or the opener when no close employee was recorded.
        DBEmployee closedEmployee = isRegisterClosed ? register.getCloseEmployee() : DBEmployee.getCurrentUser();

        if (isRegisterClosed && closedEmployee == null) {
            closedEmployee = openedEmployee;
        }

        String nowDate = DBCashRegister.getFormattedDate(new Date());

        String openDate = register.getFormattedOpenDate();
        String closeDate = register.getFormattedCloseDate();

        // Employees are formatted with %s, so the text shown comes from each employee object's
        // toString.
        mOpenedDateItem.setValue(String.format("%s\nby %s", openDate, openedEmployee));
        mClosedDateItem.setValue(String.format("%s\nby %s", closeDate, closedEmployee));

        mTransactionNumberItem.setValue(String.valueOf(register.getOrdersCount()));

        mStartingCashItem.setValue(Money.formatCurrency(register.startUpCash));

        mTotalCashSalesItem.setValue(Money.formatCurrency(register.getCashTendered()));
        // Cash returns, payouts, discounts and the returns subtotal are negated before formatting
        // so that deductions read as negative amounts; for example, cash returns of 12.50 are
        // formatted as -12.50.
        mCashReturnsItem.setValue(Money.formatCurrency(-register.getCashReturns().doubleValue()));
        mDropsItem.setValue(Money.formatCurrency(register.getDrops()));
        mPayoutsItem.setValue(Money.formatCurrency(-register.getPayouts().doubleValue()));
        mClosingAmount.setValue(Money.formatCurrency(register.drawerCount));
        mShortItem.setValue(Money.formatCurrency(register.cashError));
        // A cashError above zero gets the over title, so 5.00 reads as over; zero, or a negative
        // value such as -2.00, gets the short title.
        mShortItem.setTitle(LocalizationManager.getString(register.cashError > 0d ? R.string.cash_error_over : R.string.cash_error_short));
        mAmountToBeLeftInDrawerItem.setValue(Money.formatCurrency(register.amountLeftInDrawer));
        mAmountToDepositItem.setValue(Money.formatCurrency(register.amountToDeposit));

        mSalesItem.setValue(Money.formatCurrency(register.getSalesSubTotal()));
        mDiscountsItem.setValue(Money.formatCurrency(-register.getOrdersDiscount().doubleValue()));
        mReturnsItem.setValue(Money.formatCurrency(-register.getReturnsSubTotal().doubleValue()));
        mNetSalesItem.setValue(Money.formatCurrency(register.getNetSales()));
        mGratuityItem.setValue(Money.formatCurrency(register.getOrdersTips()));
        mTaxItem.setValue(Money.formatCurrency(register.getOrdersTax()));
        mConvenienceFeeItem.setValue(Money.formatCurrency(register.getConvenienceFee()));

        // The count is appended to the layout title, so "Voids" with 3 voids becomes "Voids (3)".
        // Locale.US keeps the digits plain.
        mVoidsItem.setTitle(String.format(Locale.US, "%s (%s)", mVoidsTitle, String.valueOf(register.getVoidsCount())));
        mVoidsItem.setValue(Money.formatCurrency(register.getVoidsAmount()));

        mGiftCardsSoldItem.setTitle(String.format(Locale.US, "%s (%s)", mGiftCardsSoldTitle, String.valueOf(register.getGiftCardsCount())));
        mGiftCardsSoldItem.setValue(Money.formatCurrency(register.getGiftCardsAmount()));

        mSpecialDiscountsItem.setTitle(String.format(Locale.US, "%s (%s)", mSpecialDiscountsTitle, String.valueOf(register.getSpecialDiscountsCount())));
        mSpecialDiscountsItem.setValue(Money.formatCurrency(register.getSpecialDiscountsAmount()));

        mTotalTenderedItem.setValue(Money.formatCurrency(register.getTotalTendered()));

        List<DBCashRegister.TendersBreakdownItem> tendersBreakdown = register.getTendersBreakdown();
        List<DBCashRegister.SalesBreakdownItem> salesBreakdown = register.getSalesBreakdown();
        List<DBCashRegister.DiscountsBreakdownItem> discountsBreakdown = register.getDiscountsBreakdown();

        // One layout params object, full width with height wrapping content, is shared by every
        // row added below.
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The tenders section is hidden when there are no tenders. Rows from an earlier fill are
        // removed first.
        clearBreakdownRows();
        if (tendersBreakdown.isEmpty()) {
            mTendersBreakdownContainer.setVisibility(View.GONE);
        }

        for (DBCashRegister.TendersBreakdownItem item : tendersBreakdown) {
            // Each row is an anonymous TextViewFormItem subclass that only swaps in the
            // drawer-summary row layout, and generateViewId gives each row its own id.
            TextViewFormItem textViewItem = new TextViewFormItem(getActivity(), null) {
                @Override
                protected int getLayoutResourceId() {
                    return R.layout.form_item_text_view_drawer_summary;
                }
            };
            textViewItem.setId(View.generateViewId());
            textViewItem.setTitle(TextUtils.isEmpty(item.customPaymentMethodName) ? item.paymentMethod : item.customPaymentMethodName);
            textViewItem.setValue(Money.formatCurrency(item.amount));
            // Inserting at childCount - 1 puts each row just before the container's last child.
            // That child stays last and the rows keep list order: with two children, the first row
            // goes to index 1 and the next to index 2.
            mTendersBreakdownContainer.addView(textViewItem, mTendersBreakdownContainer.getChildCount() - 1, itemParams);
            mBreakdownRows.add(textViewItem);
        }

        // The sales section stays if it has category rows, voids or gift cards sold. It is hidden
        // only when all three are absent.
        if (salesBreakdown.isEmpty() && register.getVoidsCount() == 0 && register.getGiftCardsCount() == 0) {
            mSalesBreakdownContainer.setVisibility(View.GONE);
        } else {
            mSalesBreakdownContainer.setVisibility(View.VISIBLE);
        }

        for (DBCashRegister.SalesBreakdownItem item : salesBreakdown) {
            TextViewFormItem textViewItem = new TextViewFormItem(getActivity(), null) {
                @Override
                protected int getLayoutResourceId() {
                    return R.layout.form_item_text_view_drawer_summary;
                }
            };
            textViewItem.setId(View.generateViewId());
            textViewItem.setTitle(item.categoryName);
            textViewItem.setValue(Money.formatCurrency(item.netAmount));

            mSalesBreakdownContainer.addView(textViewItem, mSalesBreakdownContainer.getChildCount() - 1, itemParams);
            mBreakdownRows.add(textViewItem);
        }

        // The discounts section stays when it has named discount rows or any special discounts,
        // and is hidden only when both are absent. Unlike the tenders section, sales and discounts
        // are set back to VISIBLE on a refill.
        if (discountsBreakdown.isEmpty() && register.getSpecialDiscountsCount() == 0) {
            mDiscountsBreakdownContainer.setVisibility(View.GONE);
        } else {
            mDiscountsBreakdownContainer.setVisibility(View.VISIBLE);
        }

        for (DBCashRegister.DiscountsBreakdownItem item : discountsBreakdown) {
            TextViewFormItem textViewItem = new TextViewFormItem(getActivity(), null) {
                @Override
                protected int getLayoutResourceId() {
                    return R.layout.form_item_text_view_drawer_summary;
                }
            };
            textViewItem.setId(View.generateViewId());
            textViewItem.setTitle(item.discountName);
            textViewItem.setValue(Money.formatCurrency(item.amount));

            mDiscountsBreakdownContainer.addView(textViewItem, mDiscountsBreakdownContainer.getChildCount() - 1, itemParams);
            mBreakdownRows.add(textViewItem);
        }

        // The prepared-on date is the close date when there is one, otherwise now. A printed-on
        // line is added only when a close date exists and its formatted text differs from now. A
        // register closed earlier and printed later shows both dates; when the two strings match,
        // only one line appears.
        String printedOnText = LocalizationManager.getString(R.string.prepared_on, closeDate != null ? closeDate : nowDate);
        if (closeDate != null && !closeDate.equals(nowDate)) {
            printedOnText += "\n\n" + LocalizationManager.getString(R.string.printed_on, nowDate);
        }
        String deviceName = register.getDeviceName();
        // The device name is appended only for a closed register that has a non-empty name.
        if (register.isClosed() && !TextUtils.isEmpty(deviceName)) {
            printedOnText += "\n\n" + deviceName;
        }
        mPrintedOnTextView.setText(printedOnText);

        // Without a current company, the header stays unfilled and the print-mode visibility below
        // is also skipped.
        if (company == null) return;

        DBStateProvince sp = company.getState();

        // Each address part carries its own separator and missing parts become empty. With no
        // city, abbreviation "XY" and zip "12345" the line reads "XY 12345"; with all three
        // present it reads "City, XY 12345".
        final String cityStr = company.city != null ? company.city + ", " : "";
        final String spStr = sp == null || sp.abbreviation == null ? "" : sp.abbreviation + " ";
        final String zipStr = company.zip != null ? company.zip : "";

        mCompanyNameTextView.setText(company.name);
        mCompanyAddress1TextView.setText(company.address);
        mCompanyAddress2TextView.setText(String.format("%s%s%s", cityStr, spStr, zipStr));
        mCompanyEmailTextView.setText(company.adminEmail);
        mCompanyPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));

        // In print mode the closed-date row appears only for a closed register and the
        // left-in-drawer section is shown; outside print mode both are hidden.
        final boolean isPrintOnly = isPrintMode();
        mClosedDateItem.setHidden(!isPrintOnly || !isRegisterClosed);
        mLeftInDrawerContainer.setVisibility(isPrintOnly ? View.VISIBLE : View.GONE);
    }
}
