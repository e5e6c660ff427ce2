/*
 * Settings page for the kitchen display server. It starts and stops the server, lists the devices
 * the server reports as connected, and edits display switches stored in DBKitchenDisplay. The list
 * adapter and the row click handler both rely on mConnectedDevices, and reloadData refills the
 * adapter from the server's list with duplicates removed. Start and stop broadcasts and reloadData
 * call invalidateView to redraw the button, the status and the connected-devices heading. Tapping
 * a row opens that device's settings page through the sub-page listener.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.util.List;

public class KitchenDevicesFragment extends BaseDeviceSettingsSubPage {

    private ListView mListView;
    private Button mControlServerButton;
    private TextViewFormItem mServerStatusItem;
    private TextViewFormItem mServerIpAddressItem;
    private SwitchFormItem mItemsGroupingItem;
    private SwitchFormItem mLiveUpdatesEnabledItem;
    private SwitchFormItem mBundleNameEnabledItem;
    private SwitchFormItem mTrackPerformanceReportsItem;
    private TextView mConnectedDevicesTitle;

    /**
     * Starts as the list returned by the server, without de-duplication; reloadData replaces it
     * with a distinct list.
     */
    private List<DBKitchenDisplayDevice> mConnectedDevices = KitchenDisplayServer.getInstance().getConnectedDevices();

    /**
     * Narrows the base listener so onSettingsSubPageSelected can be called; a listener of another
     * type fails here with a ClassCastException.
     */
    @Override
    public SettingsSubPageFragment.EventListener getListener() {
        return (SettingsSubPageFragment.EventListener)super.getListener();
    }

    /**
     * position is used directly on mConnectedDevices, so the adapter rows must stay in the same
     * order as that list. reloadData keeps this by adding the list to the adapter as it is.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hideKeyboard();

            DBKitchenDisplayDevice device = mConnectedDevices.get(position);

            // The page title depends on whether the current business is a food business; the
            // tapped device is passed on as the sub-page argument.
            getListener().onSettingsSubPageSelected(
                    SettingsSubPageType.PeripheralDevices,
                    KitchenDeviceSettingsFragment.class,
                    DBCompany.getCurrentBusinessType().isFoodBusiness() ? R.string.kitchen_device_settings : R.string.kitchen_device_settings_retail,
                    device);
        }
    };

    private BroadcastReceiver mKitchenDisplayServerDidStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    private BroadcastReceiver mKitchenDisplayServerDidStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    /**
     * Stopping reloads the device list right away. Starting leaves the redraw to the DID_START
     * receiver, which runs when that broadcast arrives.
     */
    private View.OnClickListener onControlServerButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (KitchenDisplayServer.getInstance().isRunning()) {
                KitchenDisplayServer.getInstance().stop();
                reloadData();
            } else {
                KitchenDisplayServer.getInstance().start();
            }
        }
    };

    /**
     * Both receivers follow the base class's observation flag, so server broadcasts refresh the
     * page only while it is observing.
     */
    @Override
    protected void observeBroadcasts(boolean startObservation) {
        super.observeBroadcasts(startObservation);

        BroadcastManager.observeBroadcast(startObservation, "KITCHEN_DISPLAY_SERVER_DID_START", mKitchenDisplayServerDidStartReceiver);
        BroadcastManager.observeBroadcast(startObservation, "KITCHEN_DISPLAY_SERVER_DID_STOP", mKitchenDisplayServerDidStopReceiver);
    }

    @Override
    public boolean isDoneButtonVisible() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_kitchen_devices, container, false);

        mListView = view.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mServerIpAddressItem = view.findViewById(R.id.server_ip_address);
        mItemsGroupingItem = view.findViewById(R.id.items_grouping_form_item);
        mLiveUpdatesEnabledItem = view.findViewById(R.id.enable_live_updates_form_item);
        mBundleNameEnabledItem = view.findViewById(R.id.items_bundle_name_form_item);
        mTrackPerformanceReportsItem = view.findViewById(R.id.track_performance_reports_form_item);

        mControlServerButton = view.findViewById(R.id.control_server_button);
        mServerStatusItem = view.findViewById(R.id.server_status);
        mConnectedDevicesTitle = view.findViewById(R.id.connected_devices_text_view);

        // The switches are filled once here from DBKitchenDisplay; invalidateView does not refresh
        // them.
        mServerIpAddressItem.setValue(NetworkHelper.getIPAddress(true));
        mItemsGroupingItem.setValue(DBKitchenDisplay.isItemGroupingEnabled());
        mLiveUpdatesEnabledItem.setValue(DBKitchenDisplay.isLiveStreamingEnabled());
        mBundleNameEnabledItem.setValue(DBKitchenDisplay.isBundleNameEnabled());
        mTrackPerformanceReportsItem.setValue(DBKitchenDisplay.isPerformanceTrackingReportsEnabled());

        mControlServerButton.setOnClickListener(onControlServerButtonClickListener);

        // The adapter is built on mConnectedDevices itself, so until the first reload the adapter
        // rows and that field are the same list.
        ArrayAdapter<DBKitchenDisplayDevice> adapter = new KitchenDevicesFragment.DevicesListAdapter(
                getActivity(),
                R.layout.item_settings_kitchen_device,
                mConnectedDevices
        );

        mListView.setAdapter(adapter);

        // A refresh button in the navigation bar reloads the connected devices on demand.
        MaterialGlyphButton rightButton = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_refreshbutton_style);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadData();
            }
        });

        getNavigationItem().setRightButton(rightButton);

        return view;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    /**
     * The button and status reuse the customer display strings. The heading above the list is
     * hidden when no device is connected.
     */
    @Override
    protected void invalidateView() {
        super.invalidateView();

        boolean isServerRunning = KitchenDisplayServer.getInstance().isRunning();

        int buttonTitle = isServerRunning ? R.string.customer_display_stop_server : R.string.customer_display_start_server;
        int statusTitle = isServerRunning ? R.string.customer_display_server_running : R.string.customer_display_server_stopped;

        mControlServerButton.setText(buttonTitle);
        mServerStatusItem.setValue(LocalizationManager.getString(statusTitle));

        mConnectedDevicesTitle.setVisibility(mConnectedDevices.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The new device list is read before the adapter is cleared, then added back, and the adapter
     * is notified so the ListView redraws. invalidateView runs last so the heading matches the new
     * count. Duplicates the server reports are dropped here.
     */
    private void reloadData() {
        mConnectedDevices = ListHelper.distinct(KitchenDisplayServer.getInstance().getConnectedDevices());

        // The cast relies on the adapter set in onCreateView being an ArrayAdapter of devices.
        ArrayAdapter<DBKitchenDisplayDevice> adapter = (ArrayAdapter<DBKitchenDisplayDevice>)mListView.getAdapter();

        adapter.clear();
        adapter.addAll(mConnectedDevices);
        adapter.notifyDataSetChanged();

        invalidateView();
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        super.onFormItemValueChanged(item, newValue);

        if (item == mItemsGroupingItem) {
            DBKitchenDisplay.setItemGroupingEnabled((boolean)newValue);
        }
        if (item == mLiveUpdatesEnabledItem) {
            DBKitchenDisplay.setLiveStreamingEnabled((boolean)newValue);
        }
        if (item == mBundleNameEnabledItem) {
            DBKitchenDisplay.setBundleNameEnabled((boolean)newValue);
        }
        if (item == mTrackPerformanceReportsItem) {
            DBKitchenDisplay.setPerformanceTrackingReportsEnabled((boolean)newValue);
        }
    }

    /**
     * Each row shows a device's extended name and a switch set from device.enabled.
     */
    private class DevicesListAdapter extends ArrayAdapter<DBKitchenDisplayDevice> {

        DevicesListAdapter(Context context, int resource, List<DBKitchenDisplayDevice> devices) {
            super(context, resource, devices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_settings_kitchen_device, parent, false);
            }

            final DBKitchenDisplayDevice device = getItem(position);
            // A null item returns the row without filling in its title or switch.
            if (device == null) {
                return convertView;
            }

            TextView titleTextView = convertView.findViewById(R.id.title_text_view);
            SwitchCompat switchControl = convertView.findViewById(R.id.switch_control);

            titleTextView.setText(device.getExtendedName());
            switchControl.setChecked(device.enabled);

            return convertView;
        }
    }
}
