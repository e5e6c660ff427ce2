/*
 * A financial input row tied to one employee, with a checkbox beside it. setEmployee uses the
 * employee's id as the view id and tag, and shows the full name as the title. setChecked changes
 * the box without firing the stored listener, while user taps do fire it.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialCheckBox;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;

public class EmployeeTipFormItem extends FinancialFormItem {
    DBEmployee employee;
    MaterialCheckBox checkBox;
    MaterialCheckBox.OnCheckedChangeListener checkedChangeListener;

    public EmployeeTipFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void instanceInitialize(AttributeSet attributeSet) {
        super.instanceInitialize(attributeSet);

        checkBox = findViewById(R.id.check_box);
        // Attaches whatever listener is stored at this point.
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_employee_tip_input;
    }

    public void setEmployee(DBEmployee employee) {
        this.employee = employee;
        // A null employee is stored but leaves the previous id, tag and title in place.
        if (this.employee != null) {
            setId(employee.id);
            setTag(employee.id);
            setTitle(this.employee.fullName);
        }
    }

    public DBEmployee getEmployee() {
        return employee;
    }

    public void setChecked(boolean isChecked) {
        if (checkBox != null) {
            // The listener is detached while the state is set from code, so it does not fire, and
            // is then reattached.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(isChecked);
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    public void setCheckBoxVisible(boolean visible){
        // INVISIBLE keeps the checkbox's space in the layout, unlike GONE.
        checkBox.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
    }

    public boolean isChecked() {
        // Returns false before the checkbox has been looked up.
        return checkBox != null && checkBox.isChecked();
    }

    public void setOnCheckedChangedListener(MaterialCheckBox.OnCheckedChangeListener checkListener){
        this.checkedChangeListener = checkListener;
        // Needs the checkbox to exist, so call it after instanceInitialize.
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
    }
}
