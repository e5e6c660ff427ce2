/*
 * Presents a customer's edit form, either pushed onto a navigation stack or, on a narrow tablet
 * pane, as a popup dialog, and drives saving it. createNewCustomer and showEditFormForCustomer
 * check permissions and build a CustomerEditFragment whose Cancel and Done buttons call back into
 * this helper. Done runs validation, then possibly a manager pincode check for a lead-source
 * change, a duplicate check for new customers, or an account-number update task, before
 * saveCustomer persists the record, broadcasts the change and notifies the listener. Cancel goes
 * through showSaveFormDialog, which discards, saves or keeps editing.
 */
package com.velmeren.UI.Modules.Register.Subpages.Customer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Customer.CustomerUpdateAccountNumberTask;
import com.velmeren.UI.Modules.Customers.Edit.CustomerDuplicateWarningDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Objects;

public class CustomerEditFormHelper {
    /**
     * Receives the saved customer; it is called from saveCustomer and from the sub-contact and
     * popup dialogs' own done events.
     */
    public interface EditCustomerDoneListener {
        void onCustomerEditDone(DBCustomer customer);
    }

    private EditCustomerDoneListener mEditCustomerDoneListener;
    /**
     * Used only when opening the sub-contact dialog after a save; when null, the navigation
     * fragment's child fragment manager is used instead.
     */
    private FragmentManager mFragmentManager = null;

    public FragmentManager getFragmentManager() { return mFragmentManager; }
    public void setFragmentManager(FragmentManager fragmentManager) { mFragmentManager = fragmentManager; }

    private final NavigationFragment mNavigationFragment;

    /**
     * Run after the edit fragment is popped without saving, both when the form is clean and when
     * the user picks discard.
     */
    private Runnable mOnEditCanceledAction;

    /**
     * If set this model form type will be used to display form fields, otherwise model's type will be used
     */
    private Integer mModelFormType;

    public CustomerEditFormHelper(NavigationFragment navigationFragment) {
        mNavigationFragment = navigationFragment;
    }
    public CustomerEditFormHelper(NavigationFragment navigationFragment, EditCustomerDoneListener listener) {
        mNavigationFragment = navigationFragment;
        setEditCustomerDoneListener(listener);
    }

    public void setEditCustomerDoneListener(EditCustomerDoneListener listener) { mEditCustomerDoneListener = listener; }
    public void setOnEditCanceledAction(Runnable onEditCanceledAction) { mOnEditCanceledAction = onEditCanceledAction; }
    public void setModelFormType(Integer modelFormType) { mModelFormType = modelFormType; }

    /**
     * When false, the edit fragment gets no Cancel/Done buttons or title and its navigation item
     * is hidden, so saving must be triggered elsewhere.
     */
    private boolean mShowNavigationButtons = true;
    public void setShowNavigationButtons(boolean show) { mShowNavigationButtons = show; }

    public void createNewCustomer(Context context) {
        createNewCustomer(context, null);
    }
    /**
     * Requires permission 14. A non-empty phone number is prefilled as the cell phone. On a tablet
     * whose fragment view is narrower than half the screen, the form opens as a CustomerEditDialog
     * with form type 0; for example 900 px against a 2000 px screen gives 900 < 1000, so a popup
     * is shown. Otherwise, or if the fragment has no view yet, the form is pushed as a new
     * customer.
     */
    public void createNewCustomer(Context context, String phoneNumber) {
        if (!DBEmployee.hasPermissionForCurrentUser(14)) {
            ICAlertDialog.toastError(R.string.check_access_add_customer);
            return;
        }

        final DBCustomer newCustomer = DBCustomer.createNew();
        if (!TextUtils.isEmpty(phoneNumber)) {
            newCustomer.setCellPhone(phoneNumber);
        }

        boolean showAsPopup = false;

        if (mNavigationFragment.getView() != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int fragmentWidth = mNavigationFragment.getView().getWidth();

            if (ICDevice.isTablet() && (fragmentWidth < screenWidth * 0.5)) {
                showAsPopup = true;
            }
        }

        if (showAsPopup) {
            CustomerEditDialog.show(newCustomer, mNavigationFragment.getChildFragmentManager(), 0, new CustomerEditDialog.EventListener() {
                @Override
                public void onCustomerEditDone(DBCustomer customer) {
                    if (mEditCustomerDoneListener != null) {
                        mEditCustomerDoneListener.onCustomerEditDone(customer);
                    }
                }
            });
        } else {
            showEditFormForCustomer(context, newCustomer, null, true);
        }
    }

    /**
     * Treats an unsaved customer as new, which skips the edit permission check in the overload
     * below.
     */
    public void showEditFormForCustomer(Context context, final DBCustomer customer, DBFormFieldSettings.CustomerFormField fieldToFocus) {
        showEditFormForCustomer(context, customer, fieldToFocus, !customer.isSaved());
    }
    /**
     * Refuses a null customer, an edit of an existing customer without permission 17, and opening
     * a second form while a CustomerEditFragment is already on top of the stack.
     */
    public void showEditFormForCustomer(Context context, final DBCustomer customer, DBFormFieldSettings.CustomerFormField fieldToFocus, boolean isNewCustomer) {
        if (customer == null) {
            ICAlertDialog.toastError("Customer is null");
            return;
        }
        if (!isNewCustomer && !DBEmployee.hasPermissionForCurrentUser(17)) {
            ICAlertDialog.toastError(R.string.check_access_edit_customer);
            return;
        }
        if (mNavigationFragment.getTopFragment() instanceof CustomerEditFragment) {
            ICAlertDialog.toastError(R.string.customer_edit_in_progress);
            return;
        }

        final CustomerEditFragment customerEditFragment = new CustomerEditFragment();
        customerEditFragment.setFieldToFocus(fieldToFocus);
        customerEditFragment.setCustomer(customer);
        // The fragment keeps a reference back to this helper so it can reach showSaveFormDialog
        // and the save flow.
        customerEditFragment.setEditFormHelper(this);

        if (mShowNavigationButtons) {
            FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(context, null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);

            FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(context, null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSaveFormDialog(customerEditFragment);
                }
            });

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCustomerEditDonePressed(customerEditFragment, isNewCustomer);
                }
            });

            String title = LocalizationManager.getString(isNewCustomer ? R.string.customer_new_customer : R.string.customer_edit_customer);
            // Form type 3 is the sub-contact form
            if(mModelFormType != null && 3 == mModelFormType){
                title = DBFormFieldSettings.getSubContactsTitle(isNewCustomer);
            }
            customerEditFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
            customerEditFragment.getNavigationItem().setTitle(title);
            customerEditFragment.getNavigationItem().setLeftButton(cancelButton);
            customerEditFragment.getNavigationItem().setRightButton(doneButton);
        }

        customerEditFragment.getNavigationItem().setVisible(mShowNavigationButtons);

        // Only overrides the fragment's form type when one was set; otherwise the fragment uses
        // the customer's own type.
        if(mModelFormType != null){
            customerEditFragment.setModelFormType(mModelFormType);
        }

        mNavigationFragment.pushFragmentAnimated(customerEditFragment, false);
    }

    /**
     * Done flow. New customers go straight to validation. For existing ones, the lead source is
     * compared by group name, and two nulls count as unchanged while one null counts as changed. A
     * changed lead source first needs a manager pincode for permission 399, and the flow stops if
     * that is not granted. After validation passes, the form is copied into a customer and saved
     * through saveCustomer.
     */
    private void onCustomerEditDonePressed(final CustomerEditFragment customerEditFragment, final boolean isNewCustomer) {
        final Runnable onValidationSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                customerEditFragment.validate(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        final DBCustomer customer = customerEditFragment.formToModel();

                        final DBCustomer oldCustomer = customerEditFragment.getOldCustomer();

                        // Every successful path ends here, which pops the edit fragment; a failing
                        // branch leaves the form open for correction.
                        final Runnable finalAction = () -> saveCustomer(customer);

                        // If new customer is being created, check for potential duplicates and display duplicate dialog
                        if (isNewCustomer) {
                            // New customers skip the account-number update; the warning dialog
                            // decides whether finalAction runs.
                            CustomerDuplicateWarningDialog.showIfHasDuplicate(customer, finalAction, mNavigationFragment.getChildFragmentManager());
                            return;
                        }

                        if (customer.hasParent()) {
                            // Saving subcontact
                            finalAction.run();
                            return;
                        }

                        DBCompany company = DBCompany.currentCompany();
                        // The account number is only updated when deposits or house accounts are
                        // enabled, the old record had a cell phone, and the full name or cell
                        // phone changed. Either change sends both old and new values of both
                        // fields to the task.
                        boolean isDepositEnabled = company != null && (company.isEnableDeposit() || company.houseAccountEnabled);

                        boolean nameChanged = !Objects.equals(customer.getFullName(), oldCustomer.getFullName());
                        boolean phoneNumberChanged = !Objects.equals(customer.cellPhone, oldCustomer.cellPhone);

                        if (isDepositEnabled && !TextUtils.isEmpty(oldCustomer.cellPhone) && (phoneNumberChanged || nameChanged)) {
                            final ProgressDialog progressDialog = ICProgressDialog.loading();
                            new CustomerUpdateAccountNumberTask(
                                    customer.id,
                                    oldCustomer.getFullName(),
                                    customer.getFullName(),
                                    oldCustomer.cellPhone,
                                    customer.cellPhone,
                                    (task, success, message) -> {
                                        // On failure the error message is shown and the customer
                                        // is not saved, so the user stays in the form.
                                        progressDialog.cancel();
                                        if (success) {
                                            finalAction.run();
                                        } else {
                                            ICAlertDialog.error(message);
                                        }
                                    }).execute();
                        } else {
                            // No account number update needed, finishing edit
                            finalAction.run();
                        }
                    }
                });
            }
        };

        if (isNewCustomer) {
            onValidationSuccessRunnable.run();
            return;
        }

        //Check for changing lead source
        DBCustomer customer = customerEditFragment.getCustomer();
        DBGroup currentLeadSourceGroup = customer.getLeadSource();
        DBGroup newLeadSourceGroup = customerEditFragment.getSelectedLeadSource();

        boolean leadSourceNotChanged = (currentLeadSourceGroup == null && newLeadSourceGroup == null) ||
        ((currentLeadSourceGroup != null && newLeadSourceGroup != null) && currentLeadSourceGroup.name.equals(newLeadSourceGroup.name));

        if (leadSourceNotChanged) {
            onValidationSuccessRunnable.run();
            return;
        }

        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 399, R.string.enter_managers_pincode_to_change_lead_source, R.string.user_has_no_permissions_to_change_lead_source, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee manager) {
                onValidationSuccessRunnable.run();
            }
        }, customerEditFragment.getFragmentManager());
    }

    /**
     * Pops the edit form before persisting. isNewCustomer is read before saveWithoutRelations, so
     * it reflects whether the record existed before this save. When the company requires another
     * contact, a newly created top-level customer immediately gets a sub-contact dialog with form
     * type 3, whose done event also reaches the listener. The listener is then notified for the
     * main customer as well.
     */
    private void saveCustomer(final DBCustomer customer) {
        mNavigationFragment.popFragmentAnimated(false);

        DBCompany company = DBCompany.currentCompany();
        boolean promptForSubContact = (company != null && company.requireOtherContact);
        boolean isNewCustomer = !customer.isSaved();

        DBCustomer parent = customer.getParentCustomer();
        if (parent != null) {
            customer.setParentCustomer(parent);
        }

        customer.markAsUpdated();
        customer.saveWithoutRelations();

        // Tells observers of customer data to refresh after the save.
        IntentBuilder.dataDidChange(DBCustomer.class).broadcast();

        // The NEW_CUSTOMER_CREATED broadcast carries the mobileId and is sent whenever the
        // listener is a CustomerEditDialog, for edits as well as new records.
        if (mEditCustomerDoneListener instanceof CustomerEditDialog) {
            Intent intent = new Intent("NEW_CUSTOMER_CREATED");
            intent.putExtra("mobileId", customer.mobileId);
            BroadcastManager.sendBroadcast(intent);
        }

        if (isNewCustomer && promptForSubContact && !customer.hasParent()) {
            DBCustomer newContact = DBCustomer.createNew();
            newContact.setParentCustomer(customer);
            FragmentManager fragmentManager = getFragmentManager();
            if(fragmentManager == null){
                fragmentManager = mNavigationFragment.getChildFragmentManager();
            }
            CustomerEditDialog.show(
                    newContact,
                    fragmentManager,
                    3,
                    new CustomerEditDialog.EventListener() {
                @Override
                public void onCustomerEditDone(DBCustomer customer) {
                    if (mEditCustomerDoneListener != null) {
                        mEditCustomerDoneListener.onCustomerEditDone(customer);
                    }
                }
            });
        }

        if (mEditCustomerDoneListener != null) {
            mEditCustomerDoneListener.onCustomerEditDone(customer);
        }
    }

    /**
     * A clean form is closed at once and the cancel action runs. A dirty form, or a fragment
     * without a form, gets a three-way prompt: discard pops and runs the cancel action, save runs
     * the Done flow with newness taken from the saved state, and cancel does nothing.
     */
    public void showSaveFormDialog(final CustomerEditFragment customerEditFragment) {
        Form customerForm = customerEditFragment.getForm();
        if (customerForm != null) {
            customerForm.clearFocus();
            if (!customerForm.isDirty()) {
                mNavigationFragment.popFragmentAnimated(false);
                if(mOnEditCanceledAction != null){
                    mOnEditCanceledAction.run();
                }

                return;
            }
        }

        ICAlertDialog.confirm(null, LocalizationManager.getString(R.string.save_unsaved),
                R.string.app_general_discard,
                R.string.save,
                R.string.cancel,
                //discard
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNavigationFragment.popFragmentAnimated(false);
                        if(mOnEditCanceledAction != null){
                            mOnEditCanceledAction.run();
                        }
                    }
                },
                //save
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCustomerEditDonePressed(customerEditFragment, !customerEditFragment.getCustomer().isSaved());
                    }
                },
                //cancel -> null
                null);
    }


    /**
     * Null-safe helpers for form items that may be absent from the current form layout; a null
     * item is ignored.
     */
    public static <T> void setItemValue(FormItem<T> formItem, T value) {
        if (formItem == null) return;

        formItem.setValue(value);
    }

    /**
     * The cast is unchecked, so a type mismatch surfaces only where the caller assigns the result.
     */
    public static <T> T getItemValue(FormItem<?> formItem) {
        if (formItem == null) return null;

        return (T) formItem.getValue();
    }

    /**
     * Replaces all existing validators with the single given one.
     */
    public static <T> void setItemValidator(FormItem<T> formItem, Validator<T> validator) {
        if (formItem == null) return;

        formItem.resetValidators();
        formItem.addValidator(validator);
    }
}
