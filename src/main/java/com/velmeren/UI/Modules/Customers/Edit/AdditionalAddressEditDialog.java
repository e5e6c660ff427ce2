/*
 * Shows a popup that edits one customer address object in place and hands the same object to the
 * listener on Save. Fields are filled from the address, and the country picker drives which states
 * can be chosen. An address suggestion can fill several fields at once. Save checks every field,
 * trims and writes the values back. It keeps the coordinates only while the saved address still
 * matches the last picked suggestion.
 */
package com.velmeren.UI.Modules.Customers.Edit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomerAddress;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.AddressAutocompleteFormItem;

/**
 * Edits one of a customer's additional addresses (shipping, delivery): its name and street, city,
 * zip, country and state (the states of the chosen country, as on the customer form). The name
 * and the first address line are required; the lengths follow the customer form's (address 64,
 * city 20).
 */
public class AdditionalAddressEditDialog extends PopupFragment {

    public interface EventListener {
        void onEditAddressDone(DBCustomerAddress model);
    }

    /**
     * Longest trimmed length each field may have; validate reports an error above these, e.g. an
     * 11-character zip fails against MAX_ZIP 10.
     */
    static final int MAX_NAME = 60, MAX_ADDRESS = 64, MAX_CITY = 20, MAX_ZIP = 10;

    private DBCustomerAddress mAddress;
    private EventListener mListener;

    /**
     * The dialog is built here with the address and the listener set as fields before it is shown;
     * onCreateView reads mAddress without a null check, so address must not be null.
     */
    public static void show(FragmentManager fragmentManager, DBCustomerAddress address, EventListener listener) {
        AdditionalAddressEditDialog dialog = new AdditionalAddressEditDialog();
        dialog.mAddress = address;
        dialog.mListener = listener;
        dialog.show(fragmentManager, AdditionalAddressEditDialog.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_additional_address, container, false);
        EditText name = view.findViewById(R.id.address_name_edit_text);
        AddressAutocompleteFormItem address1Item = view.findViewById(R.id.address1_item);
        EditText address1 = address1Item.getEditText();
        EditText address2 = view.findViewById(R.id.address2_edit_text);
        EditText city = view.findViewById(R.id.city_edit_text);
        EditText zip = view.findViewById(R.id.zip_edit_text);
        OptionFormItem country = view.findViewById(R.id.country_item);
        OptionFormItem state = view.findViewById(R.id.state_item);
        ((TextView) view.findViewById(R.id.address_title_text_view)).setText(
                mAddress.isSaved() ? R.string.customer_address_edit : R.string.customer_address_new);
        name.setText(mAddress.name);
        address1Item.setValue(mAddress.address1);
        // Seeds the autocomplete with a place made from the stored address, so an unchanged
        // address keeps its saved coordinates on Save.
        address1Item.setLastPlace(AddressAutocompleteFormItem.Place.build(mAddress));
        address2.setText(mAddress.address2);
        city.setText(mAddress.city);
        zip.setText(mAddress.zipPostal);
        // Both pickers open their option lists through this popup's child fragment manager.
        country.setFragmentManager(getChildFragmentManager());
        state.setFragmentManager(getChildFragmentManager());
        country.setOptionsModels(DBCountry.getCountries());
        // Choosing a country refills the states with its own (hidden when it has none).
        country.setListener(new FormItem.SimpleListener() {
            @Override
            public void onFormItemValueChanged(FormItem component, Object newValue) {
                state.setOptionsModels(DBStateProvince.getStatesWithCountry((DBCountry) newValue));
                state.setHidden(state.getOptionModels().isEmpty());
            }
        });
        // Setting the country through invalidateValueAndNotify fires the listener above, so the
        // state options are filled before the stored state is selected on the next line; the
        // reverse order would select a state before its options exist.
        country.invalidateValueAndNotify(mAddress.getCountry());
        state.setValue(mAddress.getState());
        // A picked suggestion fills the street, city, zip, country and state, as on the customer form.
        address1Item.setAddressAutocompleteListener(place -> {
            address1Item.setValue(place.address);
            city.setText(place.city);
            zip.setText(place.zip);
            // Same order as when the form is filled: the country first refills the states, then
            // the suggested state is selected among them.
            country.invalidateValueAndNotify(place.country);
            state.setValue(place.state);
        });

        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.save_button).setOnClickListener(v -> {
            // The non-short-circuit & runs every check, so each invalid field shows its error at
            // once; with && the checks would stop at the first failure.
            boolean valid = check(name, true, MAX_NAME) & check(address1, true, MAX_ADDRESS)
                    & check(address2, false, MAX_ADDRESS) & check(city, false, MAX_CITY) & check(zip, false, MAX_ZIP);
            if (!valid) return;
            // Values are written into the passed address itself, and only after every check
            // passed.
            mAddress.name = name.getText().toString().trim();
            mAddress.address1 = address1.getText().toString().trim();
            mAddress.address2 = address2.getText().toString().trim();
            mAddress.city = city.getText().toString().trim();
            mAddress.zipPostal = zip.getText().toString().trim();
            // An empty country or state choice stores a null id rather than failing the cast.
            mAddress.countryId = country.getValue() == null ? null : ((DBCountry) country.getValue()).id;
            mAddress.stateProvinceId = state.getValue() == null ? null : ((DBStateProvince) state.getValue()).id;
            // Coordinates are kept only while the address still matches the last picked place.
            AddressAutocompleteFormItem.Place place = address1Item.getLastPlaceIfSame(AddressAutocompleteFormItem.Place.build(mAddress));
            mAddress.latitude = place != null ? place.latitude : null;
            mAddress.longitude = place != null ? place.longitude : null;
            // The popup closes before the listener runs, and the listener receives the same object
            // that was passed to show.
            dismiss();
            if (mListener != null) {
                mListener.onEditAddressDone(mAddress);
            }
        });
        return view;
    }

    /**
     * Shows the field's error on the field itself, or clears it, and reports whether the field
     * passed.
     */
    private boolean check(EditText field, boolean required, int maxLength) {
        String error = validate(field.getText().toString(), required, maxLength);
        field.setError(error == null ? null : error);
        return error == null;
    }

    /** The error of a field's text, or null when it is fine. */
    String validate(String text, boolean required, int maxLength) {
        // Null text counts as empty and surrounding spaces are ignored, so "  " fails a required
        // field; the required check comes before the length check.
        String value = text == null ? "" : text.trim();
        if (required && TextUtils.isEmpty(value)) return getString(R.string.customer_field_required);
        if (value.length() > maxLength) return getString(R.string.customer_field_too_long, maxLength);
        return null;
    }
}
