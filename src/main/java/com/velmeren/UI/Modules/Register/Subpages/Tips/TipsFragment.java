/*
 * Edits how one order's tip is split among employees. rebuildForm creates a check-box item for
 * each employee whose role is eligible under the current tip settings. modelToForm loads the
 * order's existing tips, or pre-checks the salespeople when there are none. distributeTips splits
 * the amount chosen in TipsView evenly across the checked items, and formToModel writes the
 * checked items back to the order as a new DBTip list. Items are matched to employees by view id,
 * and an employee data change broadcast rebuilds and reloads the form.
 */
package com.velmeren.UI.Modules.Register.Subpages.Tips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.Tips.TipsView;
import com.velmeren.UI.Shared.Controls.MaterialCheckBox;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.Specific.EmployeeTipFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class TipsFragment extends FormFragment {

    private DBOrder mOrder;
    private Form mForm;
    private TipsView mTipsView;
    /**
     * Holds the items in form order. It is cleared and refilled on every rebuild, and the other
     * methods iterate over it.
     */
    private final List<EmployeeTipFormItem> mNumberInputFormItems = new ArrayList<>();

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setOrder(DBOrder order) {
        this.mOrder = order;

        // modelToForm exits while there is no view yet, which is why onViewCreated calls it again.
        modelToForm();
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);

        BroadcastManager.observeBroadcast(enable, SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
                mEmployeeDataDidChangeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tips, container, false);

        mForm = (Form)view.findViewById(R.id.form);
        mTipsView = (TipsView)view.findViewById(R.id.tipsView);

        mTipsView.setListener(new TipsView.EventListener() {
            @Override
            public void onTipAmountSelected(double tip) {
                distributeTips(tip);
            }

            @Override
            public void onBackButtonClick() {

            }
        });
        mTipsView.setFragmentManager(getChildFragmentManager());

        // The form items have to exist before onViewCreated runs modelToForm, since it looks the
        // items up by id.
        rebuildForm(mForm);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        modelToForm();
    }

    /*
    *    Tips distribution
     */
    private void distributeTips(double tipAmount) {
        // Every item is reset to zero, including unchecked ones, so unchecking an employee clears
        // that employee's share.
        ArrayList<EmployeeTipFormItem> checkedItems = new ArrayList<>();
        for (EmployeeTipFormItem item : mNumberInputFormItems) {
            if (item.isChecked()) {
                checkedItems.add(item);
            }
            item.invalidateValue(0.0);
        }

        int checkedEmployeeCount = checkedItems.size();
        // A zero amount or no checked employee leaves every value at zero.
        if (tipAmount == 0.0 || checkedEmployeeCount == 0) {
            return;
        }

        // If each checked employee would get less than a cent, the whole amount goes to the first
        // one. For example, 0.02 among 3 employees gives 0.02 to the first and 0 to the rest.
        if (tipAmount < checkedEmployeeCount * 0.01) {
            checkedItems.get(0).invalidateValue(tipAmount);
            return;
        }

        double totalDistributedTipAmount = 0.0;
        for (EmployeeTipFormItem item : checkedItems) {
            // Each share is rounded to cents. For example, 10.00 among 3 employees gives 3.33
            // each, a total of 9.99; the check below then adds the remaining 0.01 to the last
            // item, making it 3.34.
            double itemTipAmount = Money.roundToCents(tipAmount / checkedEmployeeCount);
            totalDistributedTipAmount += itemTipAmount;
            item.invalidateValue(itemTipAmount);
        }
        // Any rounding difference, positive or negative, goes onto the last checked item so the
        // shares add back up to tipAmount.
        if (totalDistributedTipAmount != tipAmount) {
            EmployeeTipFormItem lastItem = checkedItems.get(checkedEmployeeCount - 1);
            lastItem.invalidateValue(lastItem.getValue() + (tipAmount - totalDistributedTipAmount));
        }
    }

    /**
     * Form processing
     */
    private void rebuildForm(Form form) {
        // Does nothing until onCreateView has set mForm.
        if (mForm == null) {
            return;
        }

        mForm.removeAllViews();
        mNumberInputFormItems.clear();
        // Without a current company, the form stays empty after the clear above.
        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.standard_form_item_height));

        // Builds a role bitmask: tips enabled for items (true) add service employees, and tips
        // enabled for the other case (false) add register employees.
        int employeeRole = 0;
        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
        if (tipSettings.enabledForItem(true)) {
            employeeRole |= DBEmployee.EmployeeRole.ServiceEmployee.getBitMask();
        }
        if (tipSettings.enabledForItem(false)) {
            employeeRole |= DBEmployee.EmployeeRole.RegisterEmployee.getBitMask();
        }

        List<DBEmployee> employees = DBEmployee.getEmployeesByRole(employeeRole);
        for (DBEmployee employee : employees) {
            EmployeeTipFormItem employeeTipFormItem = new EmployeeTipFormItem(getActivity(), null);
            employeeTipFormItem.setEmployee(employee);
            employeeTipFormItem.setOnCheckedChangedListener(new MaterialCheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(MaterialCheckBox checkBox, boolean isChecked) {
                    // Any change to a check box splits the amount currently shown in the tips view
                    // again.
                    distributeTips(mTipsView.getTipAmount());
                }
            });
            employeeTipFormItem.setFragmentManager(getFragmentManager());
            form.addView(employeeTipFormItem, params);
            mNumberInputFormItems.add(employeeTipFormItem);
        }

        form.invalidateItems();
    }

    private void modelToForm() {
        final DBOrder order = getOrder();
        if (order == null || getView() == null) return;

        // The base amount is the total to pay minus the tip already on the order, so the existing
        // tip is not counted in it.
        TipsInfo tipsInfo = new TipsInfo(order.getTipEligibleSubTotal(), order.getTotalToPay() - order.getTipAmount());
        mTipsView.setTipsInfo(tipsInfo);
        // When the order total is negative, the tip picker and the check boxes are hidden.
        mTipsView.setVisibility(order.total < 0.0 ? View.GONE : View.VISIBLE);

        // Clears the previous values and checks before the order's state is applied.
        for (EmployeeTipFormItem item : mNumberInputFormItems) {
            item.invalidateValue(0.0);
            item.setChecked(false);
            item.setCheckBoxVisible(order.total >= 0.0);
        }

        List<DBTip> tips = order.getTips();
        for (DBTip tip : tips) {
            if (tip.employeeId == null) continue;

            // Looks the item up by view id, the same id that formToModel stores as the tip's
            // employeeId. Tips for employees who are not in the form are skipped.
            View view = getView().findViewById(tip.employeeId);
            if (!(view instanceof EmployeeTipFormItem)) {
                continue;
            }

            EmployeeTipFormItem item = (EmployeeTipFormItem)view;
            item.invalidateValue(tip.amount);
            item.setChecked(true);
        }
        // Existing tips take priority; salespeople are pre-checked only for orders that have no
        // tips yet.
        if (!tips.isEmpty()) {
            return;
        }

        boolean isService = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service;
        for (DBOrderItem orderItem : order.getItems()) {
            DBEmployee employee = orderItem.getSalesPerson();
            // Skips refunded items and items without a salesperson; in service businesses it also
            // skips items that are not services.
            if (employee == null || orderItem.isRefund() || (isService && !orderItem.isService)) {
                continue;
            }

            View view = getView().findViewById(employee.id);
            if (!(view instanceof EmployeeTipFormItem)) {
                continue;
            }

            EmployeeTipFormItem item = (EmployeeTipFormItem)view;
            // The item is checked but its amount stays at zero until an amount is selected and
            // distributed.
            item.setChecked(true);
        }
    }

    public void formToModel() {
        DBOrder order = getOrder();
        if (order == null) return;

        ArrayList<DBTip> tips = new ArrayList<>();
        for (EmployeeTipFormItem item : mNumberInputFormItems) {
            if (!item.isChecked()) continue;

            // A null value from an item becomes a 0.0 tip.
            Double amount = item.getValue();
            DBTip tip = new DBTip(order, amount != null ? amount : 0.0);
            tip.employeeId = item.getId();
            tips.add(tip);
        }

        // Replaces the order's whole tip list, so employees who are not checked end up with no
        // tip.
        order.setTips(tips);
    }

    private final BroadcastReceiver mEmployeeDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilding clears all items, so modelToForm has to reload the order's values
            // afterwards.
            rebuildForm(mForm);
            modelToForm();
        }
    };
}
