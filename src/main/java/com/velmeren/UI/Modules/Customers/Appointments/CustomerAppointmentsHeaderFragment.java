/*
 * Shows a segmented control for choosing a CustomerAppointmentsFragment section, plus a print
 * button that can be hidden, and reports both to its EventListener. Each time the view is created,
 * the header selects UPCOMING and reports it at once, so the list gets a starting section. After
 * that, control changes go through setSectionType, which reports a section only when it actually
 * changes. The print button's visibility follows mIsPrintingEnabled, which may be set before or
 * after the view exists.
 */
package com.velmeren.UI.Modules.Customers.Appointments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Appointments.CustomerAppointmentsFragment.SectionType;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Arrays;

public class CustomerAppointmentsHeaderFragment extends FormFragment {
    private SectionType mSectionType;

    private Button mPrintButton;

    private boolean mIsPrintingEnabled = false;

    /**
     * Can be called before the view exists; invalidateView skips in that case and onViewCreated
     * applies the stored flag later.
     */
    public void enablePrinting(boolean isEnabled) {
        mIsPrintingEnabled = isEnabled;
        invalidateView();
    }
    private SegmentedControlFormItem mAppointmentsStatusItem;

    public interface EventListener extends ICFragment.EventListener {
        void onAppointmentStatusSelected(SectionType statusType);
        void onPrint();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointments_header, container, false);

        // Reset on every view creation, so a recreated header always starts on UPCOMING and
        // reports it again.
        mSectionType = SectionType.UPCOMING;
        mPrintButton = (Button) view.findViewById(R.id.print_button);

        mAppointmentsStatusItem = (SegmentedControlFormItem) view.findViewById(R.id.appointments_status_item);
        mAppointmentsStatusItem.setListener(appointmentStatusListener);
        // The options are the enum constants themselves, which is why the value-change callback
        // can cast newValue to SectionType.
        mAppointmentsStatusItem.setOptionsModels(Arrays.asList(SectionType.values()));
        mAppointmentsStatusItem.setValue(mSectionType);

        mPrintButton.setOnClickListener(v -> {
            if (getListener() != null) {
                getListener().onPrint();
            }
        });

        // Sends the initial section during view creation, before any user choice, so the list does
        // not stay unfiltered.
        if (getListener() != null) {
            getListener().onAppointmentStatusSelected(mSectionType);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    private void invalidateView() {
        // The view may not have been created yet
        if (getView() == null) {
            return;
        }

        mPrintButton.setVisibility(mIsPrintingEnabled ? View.VISIBLE : View.GONE);
    }


    private final FormItem.EventListener appointmentStatusListener = new FormItem.EventListener() {
        @Override public void onFormItemStartEditing(FormItem item) {}
        // Only value changes matter; the other callbacks are deliberately empty.
        @Override public void onFormItemValueChanged(FormItem item, Object newValue) {
            setSectionType((SectionType) newValue);
        }
        @Override public void onFormItemVisibilityChanged(FormItem item, boolean visible) {}
        @Override public void onFormItemEndEditing(FormItem item) {}
    };

    /**
     * Returns the current section.
     */
    public SectionType getDeviceRole() {
        return mSectionType;
    }

    /**
     * Null and unchanged values are ignored, so the list does not reload twice for the same
     * section. A direct call reports the new section but does not move the segmented control.
     */
    public void setSectionType(SectionType status) {
        if (mSectionType == status || status == null) {
            return;
        }
        mSectionType = status;
        if (getListener() != null) {
            getListener().onAppointmentStatusSelected(mSectionType);
        }
    }
}
