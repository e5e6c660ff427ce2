package com.velmeren.UI.Shared.Forms;

import android.os.Bundle;
import android.view.View;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * Base of the pages built on a Form: it listens to the form's item events (the on* methods below,
 * which subclasses override) and validates the form. The form is the one given to setForm or,
 * when none was given or it is not in the current view, the view with id R.id.form; once the
 * view exists the first visible item takes the focus unless shouldSetFocusOnForm says no.
 */
public class FormFragment extends ICFragment implements Form.EventListener {

    private Form mForm;

    public Form getForm() {
        return mForm;
    }

    public void setForm(Form form) {
        if (mForm != null && mForm != form) {
            mForm.setListener(null);
        }
        mForm = form;
        if (form != null) {
            form.setListener(this);
        }
    }

    /**
     * @return true (the default) to focus the first visible form item when the view is created
     */
    protected boolean shouldSetFocusOnForm() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A form left from an earlier view of this fragment gives way to the one in the new view.
        if (mForm == null || mForm.getRootView() != view.getRootView()) {
            View formView = view.findViewById(R.id.form);
            if (formView instanceof Form) {
                setForm((Form) formView);
            }
        }
        if (mForm != null && shouldSetFocusOnForm()) {
            mForm.setFocus(getActivity());
        }
    }

    public boolean validateItemValues() {
        return validateItemValues(true);
    }

    /**
     * Validates every visible item of the form; a page without a form is valid.
     *
     * @param showFailedValidationState mark the items that fail
     */
    public boolean validateItemValues(boolean showFailedValidationState) {
        return mForm == null || mForm.validateItemValues(showFailedValidationState);
    }

    @Override
    public void onFormItemStartEditing(FormItem item) {
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
    }

    public void onFormItemEndEditing(FormItem item) {
    }

    public void onFormItemVisibilityChanged(FormItem item, boolean visible) {
    }
}
