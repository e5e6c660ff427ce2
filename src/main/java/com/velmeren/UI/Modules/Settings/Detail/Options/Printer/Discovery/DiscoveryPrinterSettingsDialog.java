/*
 * Shows the discoverable brands as a multiple-choice list. Each brand saved before is checked, or
 * every brand when nothing has been saved yet. Save stores the names of the checked rows as a
 * string set. The list rows, the saved names and DISCOVERABLE_TYPES share one order and use the
 * enum constant names.
 */
package com.velmeren.UI.Modules.Settings.Detail.Options.Printer.Discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The printer brands the printer search looks for. Saving, even with none checked, records the
 * choice, so the register stops asking (Printer.isRegisteredPrintTypes).
 */
public class DiscoveryPrinterSettingsDialog extends PopupFragment {

    /** Printer's key of the chosen brands (Printer.getRegisteredPrintTypes reads it). */
    private static final String DISCOVERY_PRINTER_TYPES_KEY = "DISCOVERY_PRINTER_TYPES_KEY";
    /**
     * Serves both as the tag the dialog is shown under and as the key of the duplicate check in
     * show.
     */
    private static final String TAG = DiscoveryPrinterSettingsDialog.class.getName();

    /** The brands a search can find. */
    static final Printer.Type[] DISCOVERABLE_TYPES = {Printer.Type.Epson, Printer.Type.Star, Printer.Type.Seiko, Printer.Type.ICR};

    /** Shows the dialog; null when it is already showing. */
    public static DiscoveryPrinterSettingsDialog show(FragmentManager fragmentManager) {
        // A second call while the dialog is showing returns null, so callers must allow for null.
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return null;
        }
        DiscoveryPrinterSettingsDialog dialog = new DiscoveryPrinterSettingsDialog();
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_discovery_printer_settings, container, false);
        final ListView listView = view.findViewById(R.id.list_view);
        Button saveButton = view.findViewById(R.id.save_button);

        // Stored choices are compared by enum name, so a renamed constant no longer matches a name
        // saved earlier.
        List<String> names = new ArrayList<>();
        for (Printer.Type type : DISCOVERABLE_TYPES) {
            names.add(type.name());
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice, names));
        // Null means no choice has been saved yet, as opposed to an empty set, where every brand
        // was unchecked.
        Set<String> registered = Printer.getRegisteredPrintTypes();
        for (int i = 0; i < names.size(); i++) {
            // Before any choice every brand is offered checked.
            listView.setItemChecked(i, registered == null || registered.contains(names.get(i)));
        }

        saveButton.setOnClickListener(v -> {
            // Row i stands for names.get(i), so the checked rows map straight to brand names.
            Set<String> types = new HashSet<>();
            for (int i = 0; i < names.size(); i++) {
                if (listView.isItemChecked(i)) {
                    types.add(names.get(i));
                }
            }
            // An empty set is still written, and that write is what records the choice.
            Settings.commitStringSet(DISCOVERY_PRINTER_TYPES_KEY, types);
            dismiss();
        });
        return view;
    }
}
