/*
 * Builds the check-in form for a walk-in customer: an optional provider picker, a main service
 * picker with extra service rows, and an optional status picker. The owner must set the visibility
 * flags and the customer before the view is made. onCreateView binds the views, and onViewCreated
 * fills the pickers from the database and from the customer's current values and builds the bar
 * title. The owner then calls validate and formToModel, in that order, to check the inputs and
 * write them back onto the same customer. Choosing a provider can require that provider's PIN.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EditCheckInFragment extends ICFragment implements Form.EventListener {
    /**
     * Caps the extra rows the user can add with the button; rows restored from stored services may
     * go past it.
     */
    private final int MAX_ADDITIONAL_SERVICES = 4;
    private OptionFormItem mServiceFormItem;
    private OptionFormItem mProviderFormItem;
    private OptionFormItem mStatusFormItem;
    private DBWalkInCustomer mWalkInCustomer;
    /**
     * Kept in the same order as the child views of mAdditionalServicesLayout, so one index
     * addresses both a row and its picker.
     */
    private List<OptionFormItem> mAdditionServiceFormItems = new ArrayList<>();
    private Form mForm;
    private View mAddServiceButton;
    private LinearLayout mAdditionalServicesLayout;
    private boolean mShowProviders = true;
    private boolean mShowServices = true;
    private boolean mShowStatus = false;
    private boolean mAskPinOnProviderSelect = false;
    private boolean mProviderMandatory = false;

    /**
     * Loaded only when services are shown; every extra row offers this same list.
     */
    private List<DBProductService> mServices;

    public EditCheckInFragment() {

    }

    public void setProvidersVisible(boolean visible) {
        mShowProviders = visible;
    }

    public void setServicesVisible(boolean visible) {
        mShowServices = visible;
    }

    public void setStatusVisible(boolean visible) {
        mShowStatus = visible;
    }

    public void setAskPinOnProviderSelect(boolean askPinOnProviderSelect) {
        mAskPinOnProviderSelect = askPinOnProviderSelect;
    }

    public void setProviderMandatory(boolean providerMandatory) {
        mProviderMandatory = providerMandatory;
    }

    public void setWalkInCustomer(DBWalkInCustomer walkInCustomer) {
        mWalkInCustomer = walkInCustomer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_check_in, container, false);

        mForm = rootView.findViewById(R.id.form);
        mProviderFormItem = rootView.findViewById(R.id.service_provider_item);
        mServiceFormItem = rootView.findViewById(R.id.service_item);
        mStatusFormItem = rootView.findViewById(R.id.service_status_item);
        mAdditionalServicesLayout = rootView.findViewById(R.id.additional_services_layout);
        mAddServiceButton = rootView.findViewById(R.id.add_service_button);

        // The empty-value setting is on exactly when the provider is optional.
        mProviderFormItem.setAlwaysShowEmptyValue(!mProviderMandatory);
        mAddServiceButton.setOnClickListener(mAddServiceClickListener);
        mForm.setListener(this);

        return rootView;
    }

    private View.OnClickListener mAddServiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            addAdditionalService(false);
        }
    };
    /**
     * pastCap skips the limit check for rows restored from the customer. The button path passes
     * false, so with four rows already present a click adds nothing.
     */
    private void addAdditionalService(boolean pastCap) {
        if (!pastCap && mAdditionalServicesLayout.getChildCount() >= MAX_ADDITIONAL_SERVICES) {
            return;
        }
        // The row is inflated against mForm for its layout parameters but attached to the
        // additional-services layout, and its picker is appended to the parallel list.
        final View serviceLayout = LayoutInflater.from(getActivity()).inflate(R.layout.item_addition_service, mForm, false);
        mAdditionalServicesLayout.addView(serviceLayout);
        View removeServiceButton = serviceLayout.findViewById(R.id.remove_addition_service);
        OptionFormItem additionalServiceFormItem = (OptionFormItem)serviceLayout.findViewById(R.id.additional_service_item);
        additionalServiceFormItem.setOptionsModels(mServices);
        mAdditionServiceFormItems.add(additionalServiceFormItem);

        removeServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is looked up at click time because earlier removals shift positions. A
                // row that is already gone yields -1, which removeService ignores.
                int indexToRemove = mAdditionalServicesLayout.indexOfChild(serviceLayout);
                removeService(indexToRemove);
            }
        });

        // At or past the cap the add button is hidden. removeService shows it again once a row is freed.
        if (mAdditionalServicesLayout.getChildCount() >= MAX_ADDITIONAL_SERVICES) {
            mAddServiceButton.setVisibility(View.GONE);
        }
    }

    private void removeService(int additionalServicePosition) {
        // Removes the view and its picker at the same index to keep the two lists aligned. For
        // example, with five restored rows, removing one leaves four, which is not below the cap,
        // so the button stays hidden until a second row is removed.
        if (additionalServicePosition < 0 || mAdditionalServicesLayout.getChildCount() - 1 < additionalServicePosition) {
            return;
        }
        mAdditionalServicesLayout.removeViewAt(additionalServicePosition);
        mAdditionServiceFormItems.remove(additionalServicePosition);

        if (mAdditionalServicesLayout.getChildCount() < MAX_ADDITIONAL_SERVICES) {
            mAddServiceButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The divider is set even when no customer is given; in that case the pickers are left
        // unfilled.
        mAdditionalServicesLayout.setDividerDrawable(ICAppearanceManager.drawableFromCurrentTheme(android.R.attr.listDivider));

        if (mWalkInCustomer == null) return;

        // Title parts build up in order. Provider and service shown gives Select service provider
        // and service, provider only gives Select service provider, and service only gives Select
        // service. A visible status replaces all of it with Edit check-in.
        String title = "Select";
        if (mShowProviders) {
            final List<DBEmployee> providers = DBEmployee.getSalesPersons();
            mProviderFormItem.setOptionsModels(providers);

            mProviderFormItem.setDropDownItemDrawListener(new OptionFormItem.DropDownItemDrawListener() {
                @Override
                public void onDropDownItemDraw(View drawView, int position) {
                    // Row 0 is left as drawn, and row p shows providers[p - 1]. It shows the name
                    // followed, when the employee is not available now, by the not-scheduled note
                    // in the text_title_light colour.
                    if (position == 0) return;

                    DBEmployee itemEmployee = providers.get(position - 1);

                    Date now = new Date();
                    String addition = itemEmployee.isAvailableAt(now) ? "" : LocalizationManager.getString(R.string.provider_not_scheduled);
                    String itemText = String.format("%s  <font color='%s'>%s</font>", itemEmployee.fullName, AppearanceManager.hexColorFromResource(R.color.text_title_light), addition);
                    TextView textView = drawView.findViewById(android.R.id.text1);
                    textView.setText(Html.fromHtml(itemText), TextView.BufferType.SPANNABLE);
                }
            });

            if (mWalkInCustomer.employeeId != null) {
                DBEmployee walkInEmployee = DBEmployee.findById(DBEmployee.class, mWalkInCustomer.employeeId);
                mProviderFormItem.setValue(walkInEmployee);
            }
            title += " service provider";
            if (mShowServices) {
                title += " and";
            }
        } else {
            mProviderFormItem.setHidden(true);
        }

        if (mShowServices) {
            // Only current services with a null rmptProductTypeId are offered, sorted by name.
            mServices = DBProductService.getCurrentServicesSelection()
                    .and("rmptProductTypeId is NULL")
                    .orderBy("name ASC")
                    .execute();
            mServiceFormItem.setOptionsModels(mServices);

            List<Integer> servicesIds = mWalkInCustomer.getServicesIds();
            // The first stored service fills the main picker and each later one gets its own extra
            // row, so three stored ids give the main value plus two rows.
            for(int i = 0; i < servicesIds.size(); ++i) {
                if (i == 0) {
                    DBProductService service = DBProductService.findById(DBProductService.class, servicesIds.get(i));
                    mServiceFormItem.setValue(service);
                } else {
                    showAdditionalService(servicesIds.get(i));
                }
            }
            title += " service";
        } else {
            mServiceFormItem.setHidden(true);
            // With services hidden the add button is hidden too, so the user cannot add rows while
            // mServices was never loaded.
            mAddServiceButton.setVisibility(View.GONE);
        }

        if (mShowStatus) {
            title = "Edit check-in";

            mStatusFormItem.setOptionsModels(DBWalkInCustomer.CheckInStatus.getStatusesListForDisplay());
            DBWalkInCustomer.CheckInStatus defaultStatus = DBWalkInCustomer.CheckInStatus.fromWalkInStatus(mWalkInCustomer.status);
            mStatusFormItem.setValue(defaultStatus);
        } else {
            mStatusFormItem.setHidden(true);
        }
        getNavigationItem().setTitle(title);
    }

    public void showAdditionalService(int additionalServiceId) {
        // Stored services get a row each, even past the cap, so saving the form keeps them all.
        addAdditionalService(true);
        DBProductService service = DBProductService.findById(DBProductService.class, additionalServiceId);
        // The row just added is the last in the list, so its picker is the one given the stored
        // service.
        OptionFormItem serviceFormItem = mAdditionServiceFormItems.get(mAdditionServiceFormItems.size() - 1);
        serviceFormItem.setValue(service);
    }

    public boolean validate() {
        // A provider is required only when it is mandatory and visible, and a service whenever its
        // picker is visible. Checking stops at the first failure, so only one item is marked at a
        // time.
        if (mProviderMandatory && !mProviderFormItem.isHidden() && mProviderFormItem.getValue() == null) {
            mProviderFormItem.showFailedValidationState();
            return false;
        }

        if (!mServiceFormItem.isHidden() && mServiceFormItem.getValue() == null) {
            mServiceFormItem.showFailedValidationState();
            return false;
        }

        return true;
    }

    public DBWalkInCustomer formToModel() {
        if (mShowProviders) {
            // A cleared picker stores null. If the customer has an appointment, its employee is
            // updated to match and the booking is saved without its relations.
            mWalkInCustomer.employeeId = getEntityValueId(mProviderFormItem);

            DBBooking booking = mWalkInCustomer.getAppointment();
            if (booking != null) {
                booking.setEmployee(mWalkInCustomer.getEmployee());
                booking.saveWithoutRelations();
            }
        }

        if (mShowServices) {
            // The list is rebuilt from scratch: the main service first, then the extra rows in
            // display order, skipping empty pickers. Removed rows are simply absent from the new
            // list.
            List<Integer> servicesIds = new ArrayList<>();
            Integer serviceId = getEntityValueId(mServiceFormItem);
            if (serviceId != null) {
                servicesIds.add(serviceId);
            }

            for (OptionFormItem additionalServiceFormItem : mAdditionServiceFormItems) {
                Integer id = getEntityValueId(additionalServiceFormItem);
                if (id != null) {
                    servicesIds.add(id);
                }
            }

            mWalkInCustomer.setServicesIds(servicesIds);
        }

        if (mShowStatus) {
            DBWalkInCustomer.CheckInStatus selectedValue = (DBWalkInCustomer.CheckInStatus)mStatusFormItem.getValue();

            // This reads the status before it is overwritten below: serviceStartDate is set only
            // when a checked-in customer leaves CheckedIn.
            if (mWalkInCustomer.status == DBWalkInCustomer.CheckInStatus.CheckedIn.getStatusId()
                    && selectedValue != DBWalkInCustomer.CheckInStatus.CheckedIn) {
                mWalkInCustomer.serviceStartDate = DateUtil.sqlNow();
            }

            mWalkInCustomer.status = selectedValue.getStatusId();
        }

        return mWalkInCustomer;
    }

    private Integer getEntityValueId(OptionFormItem optionFormItem) {
        // The picked value is read as a SyncableEntity; with no selection the method returns null
        // rather than an id.
        SyncableEntity item = (SyncableEntity)optionFormItem.getValue();
        return (item == null) ? null : item.id;
    }

    @Override
    public void onFormItemStartEditing(FormItem formItem) {

    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        // This only applies when PIN checks were requested. Any form item that reports a
        // DBEmployee value triggers the prompt for that employee.
        if (mAskPinOnProviderSelect) {
            if (newValue instanceof DBEmployee) {
                DBEmployee provider = (DBEmployee)newValue;

                // The same runnable fills both of the last two callback slots, so either outcome
                // clears the provider. The resulting null value is not a DBEmployee, so it cannot
                // trigger another prompt.
                Runnable failedAuthRunnable = new Runnable() {
                    @Override
                    public void run() {
                        EditCheckInFragment.this.mProviderFormItem.setValue(null);
                    }
                };

                PincodeDialog.authorizeAsEmployee(
                        provider,
                        R.string.enter_service_providers_password,
                        null,
                        failedAuthRunnable,
                        failedAuthRunnable);
            }
        }
    }
}
