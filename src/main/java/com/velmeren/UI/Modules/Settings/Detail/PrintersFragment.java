/*
 * Lists the printers that DeviceManager reports on a settings page. Tapping a row opens a
 * per-printer settings sub-page, and a long press deletes a printer that was added by hand.
 * Discovery can start from swipe-to-refresh, from the overflow menu, from a discovery-started
 * broadcast, or when the view is created while a discovery is already running. Each of these paths
 * ends in invalidateView, which rebuilds the adapter, sets the refresh spinner and picks the
 * empty-list message. Printers found during discovery also reload the list through the discovery
 * listener. mMenuButton is set only in onCreateView, so its presence marks that the view exists.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Devices.Printer.PrinterDiscoveryHandler;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.Options.Printer.Discovery.DiscoveryPrinterSettingsDialog;
import com.velmeren.UI.Modules.Settings.Detail.Options.Printer.PrinterMenuPopUp;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PrinterSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.SystemPrinterSettingsFragment;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class PrintersFragment extends SettingsSubPageFragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListView mListView;
    /**
     * Position of the last row that opened a sub-page; -1 means none, so any tap opens one. Every
     * reload resets it to -1.
     */
    private int mSelectedItemPosition = -1;

    /**
     * Backing list of the adapter and the list that tap positions index into; each reload replaces
     * it with a new list from DeviceManager instead of clearing it.
     */
    private ArrayList<Printer> mConnectedPrinters = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mMessageTextView;
    private Button mSelectBrandsButton;

    private MaterialGlyphButton mMenuButton;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Repeated taps on the row that is already open are ignored. Tapping row 2 twice opens
            // its page once, but after a reload resets the position, tapping row 2 opens it again.
            if (getListener() != null && mSelectedItemPosition != position) {
                mSelectedItemPosition = position;

                final Printer selectedPrinter = mConnectedPrinters.get(position);
                // System printers get their own settings page; every other type uses the generic
                // printer page.
                Class<? extends SettingsSubPageFragment> printerSettingsSubpageClass = PrinterSettingsFragment.class;
                if (selectedPrinter.getType() == Printer.Type.System) {
                    printerSettingsSubpageClass = SystemPrinterSettingsFragment.class;
                }
                getListener().onSettingsSubPageSelected(
                        SettingsSubPageType.PeripheralDevices,
                        printerSettingsSubpageClass,
                        R.string.printer_properties,
                        selectedPrinter);
            }
        }
    };

    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final Printer selectedPrinter = mConnectedPrinters.get(position);
            // Only printers with a stored manual-entry key can be deleted; returning false leaves
            // the long press unconsumed for all other rows.
            String manuallyAddedPrinterKey = DeviceManager.getManuallyAddedPrinterKey(selectedPrinter);
            if (!Settings.hasKey(manuallyAddedPrinterKey)) {
                return false;
            }

            ICAlertDialog.confirm(
                    R.string.app_general_please_confirm, R.string.printer_delete,
                    R.string.app_general_cancel, R.string.app_general_delete,
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only from the confirming button; the list is rebuilt afterwards
                            // so the deleted row disappears.
                            DeviceManager.removeManuallyAddedPrinter(selectedPrinter);
                            invalidateView();
                        }
                    });
            return true;
        }
    };

    private PrinterDiscoveryHandler.DiscoveryListener mPrinterDiscoveryHandler = new PrinterDiscoveryHandler.DiscoveryListener() {
        @Override
        public void onPrintersFound(Printer.Type printerType, List<Printer> printersFound) {
            reloadPrintersList();
        }

        @Override
        public void onDiscoveryFinished(PrinterDiscoveryHandler handler) {
            invalidateView();
        }
    };

    /**
     * Any printer connection change rebuilds the whole list, so the enabled switch and the default
     * icon in each row are bound again.
     */
    private BroadcastReceiver mPrinterBroadcastReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            invalidateView();
        }
    };

    private BroadcastReceiver mPrintersDiscoveryReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // Joins a discovery started elsewhere only while it is still running, so a broadcast
            // that arrives after that discovery has finished is ignored.
            if (DeviceManager.isPrinterDiscoveryInProgress()) {
                onRefresh();
            }
        }
    };

    @Override
    protected void observeBroadcasts(boolean isObserving) {
        BroadcastManager.observeBroadcast(isObserving, "PRINTER_CONNECTION_STATUS_CHANGED", mPrinterBroadcastReceiver);
        BroadcastManager.observeBroadcast(isObserving, "PRINTERS_DISCOVERY_STARTED", mPrintersDiscoveryReceiver);
    }

    private class PrintersListAdapter extends ArrayAdapter<Printer> {
        PrintersListAdapter(Context context, int resourceId, ArrayList<Printer> printers) {
            super(context, resourceId, printers);
        }

        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one; otherwise inflates the row
            // layout without attaching it, because the ListView adds the row itself.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.item_settings_printer, parent, false);
            }
            Printer printer = getItem(position);

            // A null item leaves the row as it was inflated or as it was last bound.
            if (printer == null) {
                return convertView;
            }

            TextView defaultPrinterTextView = convertView.findViewById(R.id.defaultPrinterIcon);
            TextView printerTypeTextView = convertView.findViewById(R.id.printerTypeIcon);
            TextView titleTextView = convertView.findViewById(R.id.titleTextView);
            TextView locationTextView = convertView.findViewById(R.id.locationTextView);
            SwitchCompat switchView = (SwitchCompat) convertView.findViewById(R.id.switchControl);

            printerTypeTextView.setText(printer.getInterfaceType().getIcon());
            titleTextView.setText(printer.getNameWithLocation());
            locationTextView.setText(printer.getDisplayAddress());
            switchView.setChecked(printer.isEnabled());

            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
            // rows.
            defaultPrinterTextView.setVisibility(printer.isDefaultPrinter() ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }
    }

    private void reloadPrintersList() {
        // A new adapter is created on every reload instead of notifying the old one. It is set
        // only while the fragment is attached to an activity, because its rows inflate through
        // getActivity().
        mConnectedPrinters = DeviceManager.getConnectedPrinters();
        mSelectedItemPosition = -1;
        if (getActivity() != null) {
            ArrayAdapter<Printer> adapter = new PrintersListAdapter(getActivity(), R.layout.item_settings_printer, mConnectedPrinters);
            mListView.setAdapter(adapter);
        }
    }

    @Override
    public boolean isDoneButtonVisible() {
        // Hides the Done button for this page.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_peripheral_devices_printers, container, false);

        mMessageTextView = view.findViewById(R.id.message_view);

        mSelectBrandsButton = view.findViewById(R.id.select_brands_button);
        mSelectBrandsButton.setOnClickListener(v -> DiscoveryPrinterSettingsDialog.show(getChildFragmentManager()));

        mListView = view.findViewById(R.id.listView);
        // The message view is shown whenever the adapter is empty; invalidateView sets its text.
        mListView.setEmptyView(mMessageTextView);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The button is built in code and placed in the navigation bar; onRefresh checks that it
        // exists.
        mMenuButton = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_actionbutton_style);
        mMenuButton.setIcon(com.velmeren.isskit.R.string.ic_more_vert);
        mMenuButton.setOnClickListener(this::showMenu);
        getNavigationItem().setRightButton(mMenuButton);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the current list first, then joins a discovery that is already running so the
        // spinner and the searching message appear.
        reloadPrintersList();
        if (DeviceManager.isPrinterDiscoveryInProgress()) {
            onRefresh();
        }
    }

    /**
     * Replaces the base permission check with a full refresh of the list. It returns early when
     * there is no view yet, so receivers and listeners that fire before or after the view exists
     * do nothing.
     */
    protected void invalidateView() {
        View rootView = getView();

        if (rootView == null) {
            return;
        }

        reloadPrintersList();

        boolean searchInProgress = DeviceManager.isPrinterDiscoveryInProgress();
        mSwipeRefreshLayout.setRefreshing(searchInProgress);

        String emptyText;
        // Message priority: searching first; then the empty-result text when
        // Printer.canSearchAnyPrinter() is true; otherwise a hint that no printer kinds are
        // selected for search.
        if (searchInProgress) {
            emptyText = rootView.getContext().getString(R.string.searching_for_printers);
        } else if (Printer.canSearchAnyPrinter()) {
            emptyText = rootView.getContext().getString(R.string.empty_printers);
        } else {
            emptyText = rootView.getContext().getString(R.string.not_selected_printers_for_search);
        }
        mMessageTextView.setText(emptyText);

        // While a discovery is running, mPrinterDiscoveryHandler is passed to
        // startPrintersDiscovery again. The resume path reaches the discovery only through this
        // call.
        if (searchInProgress) {
            DeviceManager.startPrintersDiscovery(mPrinterDiscoveryHandler);
        }
    }

    @Override
    public void onRefresh() {
        // mMenuButton is set only in onCreateView, so a broadcast or a menu call that arrives
        // before the view exists does nothing.
        if (mMenuButton == null) {
            return;
        }

        // Discovery starts first so that invalidateView then reads the in-progress state and shows
        // the spinner and the searching message.
        DeviceManager.startPrintersDiscovery(mPrinterDiscoveryHandler);
        invalidateView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the spinner animation while the page is hidden; on resume, invalidateView sets it
        // again from the actual discovery state.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        // super.onResume already calls invalidateView once; the listener below runs it again after
        // the next layout pass.
        super.onResume();

        View view = getView();
        if (view == null) {
            return;
        }

        ViewTreeObserver vto = view.getViewTreeObserver();
        if (!vto.isAlive()) {
            return;
        }

        // One-shot listener: it removes itself on its first call, so invalidateView runs once
        // after layout on each resume.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View rootView = getView();
                if (rootView == null) {
                    return;
                }

                // The observer is fetched again because the one captured at registration may no
                // longer be alive.
                ViewTreeObserver vto = rootView.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.removeOnGlobalLayoutListener(this);
                }

                invalidateView();
            }
        });
    }

    private void showMenu(View view) {
        PrinterMenuPopUp menu = new PrinterMenuPopUp(getActivity());
        menu.setListener(createMenuListener());
        // A y offset of minus the button height lifts the popup so its top lines up with the
        // button's top instead of its bottom.
        menu.showAsDropDown(mMenuButton, 0, -mMenuButton.getHeight());
    }

    private PrinterMenuPopUp.Listener createMenuListener() {
        return new PrinterMenuPopUp.Listener() {
            @Override
            public void onDiscoveryPrinters() {
                onRefresh();
            }

            @Override
            public void onStopDiscoveryPrinters() {
                // The view is not refreshed here; the spinner changes only the next time
                // invalidateView runs, for example from onDiscoveryFinished.
                DeviceManager.stopPrintersDiscovery();
            }

            @Override
            public void onAddPrinterManually() {
                showAddPrinterManuallyDialog();
            }

            @Override
            public void onSettings() {
                showDiscoverySettings();
            }
        };
    }

    private void showAddPrinterManuallyDialog() {
        // The field starts with the value of ICDevice.getIpAddress() and uses URI-style text
        // input.
        ICAlertDialog.prompt(
                LocalizationManager.getString(R.string.enter_franpos_printer_ip_address),
                ICDevice.getIpAddress(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                (value, which) -> {
                    // A null value closes the dialog without adding anything.
                    if (value == null) {
                        return;
                    }
                    // The entered text is passed as typed, and the list is rebuilt so the new
                    // printer appears.
                    DeviceManager.addFranposPrinter(value);
                    invalidateView();
                });
    }

    private void showDiscoverySettings() {
        DiscoveryPrinterSettingsDialog.show(getChildFragmentManager());
    }
}
