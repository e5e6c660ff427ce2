/*
 * Shows one employee's shift summary (sales, commissions, tips, worked time and estimated payout)
 * in a printable form, with a company header and the reported date range. Views are bound in
 * onCreateView, and row visibility comes from the shift-report receipt designer settings.
 * modelToForm fills the form once both the view and a ShiftReportInfo exist, so setShiftReportInfo
 * may be called before or after view creation. The tip-off button posts the unpaid tips for the
 * date filter's range through TipOffTask and calls the listener's onTipOff on success. The range
 * text and the tip-off button depend on the date filter being set when the form is filled.
 */
package com.velmeren.UI.Modules.Register.Subpages.ShiftReport;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ShiftReportInfoTask;
import com.velmeren.Syncronization.Specific.TipOffTask;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ShiftReportFragment extends PrintableFormFragment {
    /**
     * getListener casts the inherited listener to this type, so any listener set on this fragment
     * must implement it.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onTipOff();
    }

    private static final int DATE_FORMATTING_FLAGS = 131093;

    private TextView mCompanyNameTextView;
    private TextView mCompanyAddress1TextView;
    private TextView mCompanyAddress2TextView;
    private TextView mCompanyEmailTextView;
    private TextView mCompanyPhoneTextView;
    private TextViewFormItem mEmployeeNameItem;
    private TextViewFormItem mTransactionNumberItem;
    private TextViewFormItem mProductSalesItem;
    private TextViewFormItem mServicesSalesItem;
    private TextViewFormItem mCommissionsItem;
    private TextViewFormItem mTipsItem;
    private TextViewFormItem mTipsDebtItem;
    private TextViewFormItem mTotalTimeItem;
    private TextViewFormItem mTotalWageItem;
    private TextViewFormItem mPayoutItem;
    private TextView mPrintedOnTextView;
    private TextView mReportDateRangeTextView;
    private Button mTipOffButton;

    /**
     * Supplies the range shown in the header and sent with a tip-off; while it is null, no range
     * text is set and the tip-off button is not shown.
     */
    private DateFilterFragment.DateFilter mDateFilter;

    public void setDateFilter(DateFilterFragment.DateFilter dateFilter) {
        this.mDateFilter = dateFilter;
    }

    private ShiftReportInfoTask.ShiftReportInfo mShiftReportInfo;

    public ShiftReportInfoTask.ShiftReportInfo getShiftReportInfo() {
        return mShiftReportInfo;
    }

    /**
     * Fills the form at once if the view already exists; otherwise onCreateView does it.
     */
    public void setShiftReportInfo(ShiftReportInfoTask.ShiftReportInfo shiftReportInfo) {
        mShiftReportInfo = shiftReportInfo;
        modelToForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_x_report, container, false);
        setForm((Form) view.findViewById(R.id.form));
        mCompanyNameTextView = (TextView) view.findViewById(R.id.company_name_text_view);
        mCompanyAddress1TextView = (TextView) view.findViewById(R.id.company_address1_text_view);
        mCompanyAddress2TextView = (TextView) view.findViewById(R.id.company_address2_text_view);
        mCompanyEmailTextView = (TextView) view.findViewById(R.id.company_email_text_view);
        mCompanyPhoneTextView = (TextView) view.findViewById(R.id.company_phone_text_view);
        mEmployeeNameItem = (TextViewFormItem) view.findViewById(R.id.employee_name_text_item);
        mTransactionNumberItem = (TextViewFormItem) view.findViewById(R.id.transaction_number_item);
        mProductSalesItem = (TextViewFormItem) view.findViewById(R.id.products_sales_item);
        mServicesSalesItem = (TextViewFormItem) view.findViewById(R.id.services_sales_item);
        mCommissionsItem = (TextViewFormItem) view.findViewById(R.id.commissions_item);
        mTipsItem = (TextViewFormItem) view.findViewById(R.id.tips_item);
        mTipsDebtItem = (TextViewFormItem) view.findViewById(R.id.tips_debt_item);
        mTotalTimeItem = (TextViewFormItem) view.findViewById(R.id.total_time_item);
        mTotalWageItem = (TextViewFormItem) view.findViewById(R.id.total_wage_item);
        mPayoutItem = (TextViewFormItem) view.findViewById(R.id.payout_item);
        mPrintedOnTextView = (TextView) view.findViewById(R.id.printed_on_text_view);
        mReportDateRangeTextView = (TextView) view.findViewById(R.id.report_date_range_text_view);
        mTipOffButton = (Button) view.findViewById(R.id.tip_off_button);

        if (mEmployeeNameItem.getTitleTextView() != null) {
            mEmployeeNameItem.getValueTextView().setTextAppearance(getActivity(), com.velmeren.isskit.R.style.TextLarge);
            mEmployeeNameItem.getValueTextView().setTypeface(Typeface.DEFAULT_BOLD);
        }

        // The payout row gets a large bold title and value to set it apart from the other rows.
        if (mPayoutItem.getValueTextView() != null) {
            mPayoutItem.getValueTextView().setTextAppearance(getActivity(), com.velmeren.isskit.R.style.TextLarge);
            mPayoutItem.getValueTextView().setTypeface(Typeface.DEFAULT_BOLD);

            mPayoutItem.getTitleTextView().setTextAppearance(getActivity(), com.velmeren.isskit.R.style.TextLarge);
            mPayoutItem.getTitleTextView().setTypeface(Typeface.DEFAULT_BOLD);
        }

        getForm().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

        // Visibility is applied before filling, so the permission check in modelToForm has the
        // last word for the product and service rows.
        setupVisibility();
        modelToForm();

        return view;
    }

    private void setupVisibility() {
        // Each row is paired with its receipt field type and shown only when the inherited
        // settings mark that field visible for SHIFT_REPORT; GONE means hidden rows take no space
        // in the form or the printout.
        Map<View, DBReceiptDesignerSettings.ReceiptFieldType> visMap = new HashMap<>();
        visMap.put(mProductSalesItem, DBReceiptDesignerSettings.ReceiptFieldType.Products);
        visMap.put(mServicesSalesItem, DBReceiptDesignerSettings.ReceiptFieldType.Service);
        visMap.put(mCommissionsItem, DBReceiptDesignerSettings.ReceiptFieldType.Commissions);
        visMap.put(mTipsItem, DBReceiptDesignerSettings.ReceiptFieldType.Tips);
        visMap.put(mTipsDebtItem, DBReceiptDesignerSettings.ReceiptFieldType.TipsDebt);
        visMap.put(mTotalTimeItem, DBReceiptDesignerSettings.ReceiptFieldType.TotalTime);
        visMap.put(mTotalWageItem, DBReceiptDesignerSettings.ReceiptFieldType.TotalWage);
        visMap.put(mPayoutItem, DBReceiptDesignerSettings.ReceiptFieldType.EstimatedEarnings);

        for (Map.Entry<View, DBReceiptDesignerSettings.ReceiptFieldType> entrySrt : visMap.entrySet()) {
            entrySrt.getKey().setVisibility(mSettings.isReportFieldVisible(entrySrt.getValue(), DBReceiptDesignerSettings.ReceiptDesignerType.SHIFT_REPORT) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks the server to record tipOffAmount as paid out for this employee over the current date
     * filter range; does nothing without report info or a date filter.
     */
    private void tipOff(double tipOffAmount) {
        final ShiftReportInfoTask.ShiftReportInfo shiftReportInfo = this.getShiftReportInfo();

        if (shiftReportInfo == null || mDateFilter == null) return;

        int employeeId = shiftReportInfo.employee.id;

        Pair<Date, Date> dateRange = mDateFilter.getDateRange();

        Map<String, Object> params = TipOffTask.prepareParams(employeeId, tipOffAmount, dateRange.first, dateRange.second);

        // The button is hidden while the request runs and shown again only on failure; after
        // success it stays hidden until the form is filled again.
        mTipOffButton.setVisibility(View.GONE);
        final ProgressDialog loading = ICProgressDialog.loading();

        TipOffTask tipOffTask = new TipOffTask(params);
        tipOffTask.setListener(new WebTask.WebTaskListener() {
            @Override
            public void onTaskStarted(WebTask task) {

            }

            @Override
            public void onTaskProgressChanged(WebTask task, float progress) {

            }

            @Override
            public void onTaskDataPageChanged(WebTask task, int page, int pagesCount) {

            }

            @Override
            public void onTaskFinished(WebTask task) {
                loading.dismiss();

                if (getListener() != null) {
                    getListener().onTipOff();
                }
            }

            @Override
            public void onTaskFailed(WebTask task, Exception error) {
                // Restores the button so the user can retry, then logs and shows the error
                // message.
                mTipOffButton.setVisibility(View.VISIBLE);
                loading.dismiss();

                LogManager.log(error.getMessage());
                ICAlertDialog.error(error.getMessage());
            }
        });
        tipOffTask.execute();
    }

    @Override
    protected View getPrintableView() {
        return getForm();
    }

    private void modelToForm() {
        // Returns until both the view and the report info exist; onCreateView and
        // setShiftReportInfo both call this, so whichever comes last fills the form.
        if (getForm() == null || this.getShiftReportInfo() == null) return;

        DBCompany company = DBCompany.currentCompany();
        final ShiftReportInfoTask.ShiftReportInfo shiftReportInfo = this.getShiftReportInfo();

        DBEmployee employee = shiftReportInfo.employee;

        String printedOn = LocalizationManager.formatDate(new Date(), DATE_FORMATTING_FLAGS);

        int transactionsCount = shiftReportInfo.transactionsNumber;
        double productSales = shiftReportInfo.productsTotal;
        double servicesSales = shiftReportInfo.servicesTotal;
        double commissions = shiftReportInfo.commissions;
        double tips = shiftReportInfo.tips;
        int workingTimeMinutes = shiftReportInfo.workingMinutes;
        double workingPay = shiftReportInfo.workingPay;

        // Tips not yet paid out: tips 50.00 minus tipOffAmount 20.00 gives 30.00. This value, not
        // total tips, goes into the payout and the tip-off button.
        final double tipsDebt = Money.subtract(tips, shiftReportInfo.tipOffAmount);

        // Minutes are split into whole hours and a remainder, so 135 becomes "2 h 15 m"; under an
        // hour only minutes show, so 45 gives "45 m".
        int hours = workingTimeMinutes / 60;
        int minutes = workingTimeMinutes % 60;

        String totalTimeStr = hours > 0
            ? String.format(Locale.US, "%d h %d m", hours, minutes)
            : String.format(Locale.US, "%d m", minutes);

        String formattedTipsDebt = Money.formatCurrency(tipsDebt);

        // Estimated payout is commissions plus unpaid tips plus wage; with commissions 10, tips
        // debt 30 and wage 100 it is 140. Product and service sales are not added.
        double estimatedEarnings = commissions + tipsDebt + workingPay;

        mEmployeeNameItem.setValue(employee.fullName);
        mTransactionNumberItem.setValue(String.valueOf(transactionsCount));

        // Product and service sales are shown only with this permission, overriding the
        // designer-setting visibility applied earlier.
        boolean hasProductAccess = DBEmployee.hasPermissionForCurrentUser(387);

        if (hasProductAccess) {
            mProductSalesItem.setValue(Money.formatCurrency(productSales));
            mServicesSalesItem.setValue(Money.formatCurrency(servicesSales));
            mProductSalesItem.setVisibility(View.VISIBLE);
            mServicesSalesItem.setVisibility(View.VISIBLE);
        } else {
            mProductSalesItem.setVisibility(View.GONE);
            mServicesSalesItem.setVisibility(View.GONE);
        }

        mCommissionsItem.setValue(Money.formatCurrency(commissions));
        mTipsItem.setValue(Money.formatCurrency(tips));
        mTipsDebtItem.setValue(formattedTipsDebt);
        mTotalTimeItem.setValue(totalTimeStr);
        mTotalWageItem.setValue(Money.formatCurrency(workingPay));
        mPayoutItem.setValue(Money.formatCurrency(estimatedEarnings));

        mPrintedOnTextView.setText(LocalizationManager.getString(R.string.printed_on, printedOn));

        // Without a date filter, the range text keeps whatever it showed before.
        if (mDateFilter != null) {
            Pair<Date, Date> dateRange = mDateFilter.getDateRange();

            String startDate = LocalizationManager.formatDate(dateRange.first, DATE_FORMATTING_FLAGS);
            String endDate = LocalizationManager.formatDate(dateRange.second, DATE_FORMATTING_FLAGS);
            mReportDateRangeTextView.setText(LocalizationManager.getString(R.string.shift_report_date_range, startDate, endDate));
        }

        // With no current company, the header is not filled, and the tip-off button's visibility,
        // text and click handler are left as they were.
        if (company == null) return;

        // City gets a trailing comma and space; state abbreviation and zip are separated by a
        // space.
        String city = company.city != null ? company.city + ", " : "";
        DBStateProvince state = company.getState();
        String stateAbbr = (state != null && state.abbreviation != null) ? state.abbreviation : "";
        // The space before the zip is added only when a state abbreviation precedes it: city
        // "Town", state "ST" and zip "12345" give "Town, ST 12345", and without a state the result
        // is "Town, 12345".
        String zipCode = company.zip != null ? (stateAbbr.isEmpty() ? "" : " ") + company.zip : "";

        mCompanyNameTextView.setText(company.name);
        mCompanyAddress1TextView.setText(company.address);
        mCompanyAddress2TextView.setText(String.format("%s%s%s", city, stateAbbr, zipCode));
        mCompanyEmailTextView.setText(company.adminEmail);
        mCompanyPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));

        // The button shows only when a date filter exists and some tips remain unpaid; a zero or
        // negative debt hides it.
        mTipOffButton.setVisibility(mDateFilter != null && tipsDebt > 0 ? View.VISIBLE : View.GONE);
        mTipOffButton.setText(LocalizationManager.getString(R.string.shift_report_tip_off, formattedTipsDebt));

        // The handler captures the tipsDebt from this fill, the same value formatted into the
        // button text, so a click sends the amount the button displays.
        mTipOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipOff(tipsDebt);
            }
        });
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }
}
