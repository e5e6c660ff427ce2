/*
 * Form for one drawer entry: an amount, a cash-in or cash-out choice, and a reason that is either
 * picked from cash drawer message templates or typed as free text. onCreateView binds the items,
 * adds validators and calls resetForm, which reloads the templates and decides which reason
 * control is visible. Picking a stored template fills the hidden reason text from the template
 * content, parsed with the current order's customer. Picking the empty custom entry shows the text
 * field for typing instead. The container reads the values through the getters and calls resetForm
 * after saving.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Entry;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.Arrays;
import java.util.List;

public class DrawerEntryFragment extends FormFragment {

    private FinancialFormItem mAmountItem;
    private TextInputFormItem mCloseReasonFormItem;
    private SegmentedControlFormItem mCashInOutItem;
    private OptionFormItem mReasonsOptionItem;
    private DBOrder mOrder;

    public String getCloseReason(){
        return mCloseReasonFormItem.getValue();
    }

    public  Double getAmount(){
        return mAmountItem.getValue();
    }

    /**
     * Cast from the segmented control, which onCreateView fills only with EntryOption values.
     */
    public DBDrawerEntry.EntryOption getOption(){
        return (DBDrawerEntry.EntryOption) mCashInOutItem.getValue();
    }

    public void resetForm(){
        mCloseReasonFormItem.setValue("");
        mAmountItem.setValue(0);
        // Selects the first tab, which resets the cash in/out choice.
        mCashInOutItem.getTabLayout().getTabAt(0).select();

        // An empty custom template is always appended, so the picker has at least one entry; with
        // two stored templates it offers three.
        List<DBMessageTemplates> templates = DBMessageTemplates.getAll(DBMessageTemplates.Type.CashDrawer);
        boolean isEmptyTemplates = templates.isEmpty();
        templates.add(DBMessageTemplates.createEmptyCustomTemplate());

        mReasonsOptionItem.setOptionsModels(templates);
        mReasonsOptionItem.setValue(null);

        // With no stored templates only the free-text field is shown; otherwise the picker is
        // shown and the text field stays hidden until the custom entry is picked.
        mReasonsOptionItem.setVisibility(isEmptyTemplates ? View.GONE : View.VISIBLE);
        mCloseReasonFormItem.setVisibility(isEmptyTemplates ? View.VISIBLE : View.GONE);
    }

    public void setNoSale() {
        // Only the text and the amount change; the cash in/out choice and the picker keep their
        // values.
        mCloseReasonFormItem.setValue(getResources().getString(R.string.no_sale));
        mAmountItem.setValue(0);
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_entry, container, false);
        mAmountItem = view.findViewById(R.id.amount_form_item);
        mCloseReasonFormItem = view.findViewById(R.id.close_reason_form_item);
        mCashInOutItem = view.findViewById(R.id.segmented_control_item);
        mReasonsOptionItem = view.findViewById(R.id.reasons_option_item);

        mAmountItem.setFragmentManager(getFragmentManager());
        // Together with the non-zero validator below, this rejects negative and zero amounts, so
        // the direction of the entry comes only from the cash in/out control.
        mAmountItem.addValidator(new NumberValidator(0.0, Double.MAX_VALUE));

        mCashInOutItem.setOptionsModels(Arrays.asList(DBDrawerEntry.EntryOption.values()));
        mCashInOutItem.setValue(DBDrawerEntry.EntryOption.CashIn);

        mAmountItem.addValidator(new NonZeroValidator());
        mCloseReasonFormItem.addValidator(new NonEmptyObjectValidator());
        mReasonsOptionItem.addValidator(new NonEmptyObjectValidator());

        // resetForm needs every item bound above, and it also sets the first visibility of the two
        // reason controls.
        resetForm();

        return view;
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        // Only changes in the picker are handled here.
        if (formItem == mReasonsOptionItem) {
            DBMessageTemplates template = (DBMessageTemplates) mReasonsOptionItem.getValue();
            onSelectedReason(template);
        }
    }

    private void onSelectedReason(DBMessageTemplates template) {
        // Clearing the selection also empties and hides the free-text reason.
        if (template == null) {
            mCloseReasonFormItem.setValue("");
            mCloseReasonFormItem.setVisibility(View.GONE);
            mReasonsOptionItem.setValue(null);
            return;
        }

        // Without an order, the template parser is given a null customer.
        DBCustomer customer = mOrder != null ? mOrder.getCustomer() : null;
        // A template without a valid id, such as the empty custom one added in resetForm, counts
        // as custom.
        boolean isCustomTemplate = !SyncableEntity.isValidEntityId(template.id);

        // A custom template leaves the text empty for the user to type; a stored one fills it from
        // its content and keeps the field hidden.
        String text = "";
        if (!isCustomTemplate) {
            text = DBBookingStatusAttributes.parseNotificationText(customer, template.content);
        }
        mCloseReasonFormItem.setValue(text);

        int visibility = isCustomTemplate ? View.VISIBLE : View.GONE;
        mCloseReasonFormItem.setVisibility(visibility);
        if (isCustomTemplate) {
            mCloseReasonFormItem.focusAndShowKeyboard();
        }
    }
}
