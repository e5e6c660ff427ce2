/*
 * Lists nearby unpaired Bluetooth devices found by a discovery scan and passes the tapped one to
 * its listener. startDiscoveryIfPossible first stops any running scan and unregisters the
 * receiver, then checks or requests permission. startDiscovery then checks the adapter, starts the
 * scan, registers the receiver, clears the list and switches to SEARCH. The receiver adds devices
 * to mDeviceList, which TaskAdapter reads directly, and a finished scan switches back to DEFAULT.
 * Each failure stores an error string id before switching to ERROR, which shows that text. onPause
 * and observeBroadcasts(false) stop discovery.
 */
package com.velmeren.UI.Shared.Components.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.Helpers.Permission.BluetoothPermissionHelper;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDevicesFragment extends ICFragment {
    /**
     * DEFAULT shows the discovery hint, SEARCH also shows the progress bar, and ERROR shows the
     * text stored by setLastError.
     */
    private enum State {
        DEFAULT,
        SEARCH,
        ERROR
    }

    public interface EventListener extends ICFragment.EventListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    SwitchFormItem mBluetoothFormItem;

    private ListView mListView;

    private TextView mStatusTextView;

    ProgressBar mProgressBar;

    private EventListener mListener;
    /**
     * Holds only BluetoothDevice objects; the adapter and the click listener cast its items back.
     * The receiver, adapter and click handler all share it.
     */
    private List<Object> mDeviceList = new ArrayList<>();
    private State mState = State.DEFAULT;
    /**
     * Must be set before setState(ERROR), because setState reads it to choose the status text.
     */
    private int mLastErrorResId;

    private BluetoothAdapter mBtAdapter;

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        // A repeated state is skipped, except ERROR, so a new error message replaces an older one.
        // Without a view, nothing changes and the new state is not recorded.
        if((state == mState && state != State.ERROR) || this.getView() == null)
            return;

        mState = state;

        boolean searching = mState == State.SEARCH;
        boolean hasError = mState == State.ERROR;
        mBluetoothFormItem.setVisibility(View.GONE);
        // In ERROR the status shows the last error string; in DEFAULT and SEARCH it shows the
        // discovery hint.
        mStatusTextView.setText(hasError ?getLastErrorResId() : R.string.bluetooth_discovery_hint);
        mProgressBar.setVisibility(searching ? View.VISIBLE : View.GONE);
    }

    private void invalidateView() {
        if(mListView == null) { return; }

        mListView.invalidateViews();
    }

    @Override
    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_devices, container, false);

        mBluetoothFormItem = (SwitchFormItem) view.findViewById(R.id.bluetoothFormItem);
        mListView = (ListView)view.findViewById(R.id.listView);
        mStatusTextView = (TextView) view.findViewById(R.id.statusTextView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        TaskAdapter adapter = new TaskAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(mItemClickListener);

        return view;
    }

    @Override
    protected void observeBroadcasts(boolean start) {
        if(start) {
            startDiscoveryIfPossible();
        } else {
            stopDiscovery();
        }
    }

    // region - Discovery

    public void startDiscoveryIfPossible() {
        // Stopping first means a refresh always starts with the receiver unregistered and any
        // earlier scan cancelled.
        stopDiscovery();

        if (BluetoothPermissionHelper.INSTANCE.hasPermission()) {
            startDiscovery();
            return;
        }

        // If permission is granted, discovery starts; if it is refused, the fragment enters ERROR
        // with the permission message.
        BluetoothPermissionHelper.INSTANCE.requestPermission(
                new Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        startDiscovery();
                    }

                    @Override
                    public void onError(Exception e) {
                        setLastError(R.string.bluetooth_permission_error);
                        setState(BluetoothDevicesFragment.State.ERROR);
                    }
                }
        );
    }

    private void startDiscovery() {
        // A null adapter means the device has no Bluetooth; a disabled adapter is reported with
        // the same message.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBtAdapter == null || !mBtAdapter.isEnabled()) {
            setLastError(R.string.bluetooth_absent_or_disabled);
            setState(State.ERROR);
            return;
        }

        // A scan that is already running is cancelled first, and a failed cancel is reported as an
        // error instead of starting another scan.
        if(mBtAdapter.isDiscovering() && !mBtAdapter.cancelDiscovery()) {
            setLastError(R.string.bluetooth_failed_to_cancel_discovery);
            setState(State.ERROR);
            return;
        }

        if(!mBtAdapter.startDiscovery()) {
            setLastError(R.string.bluetooth_failed_to_start_discovery);
            setState(State.ERROR);
            return;
        }

        // The receiver is registered only after the scan starts, so a failed start leaves nothing
        // registered. DISCOVERY_STARTED is in the filter, but onReceive ignores it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);

        getActivity().registerReceiver(mBtReceiver, filter);
        // The list is cleared only when a scan starts, so after a failure the earlier results stay
        // on screen.
        mDeviceList.clear();
        setState(State.SEARCH);
        invalidateView();
    }

    public int getLastErrorResId() {
        return mLastErrorResId;
    }

    private void setLastError(int resId) {
        mLastErrorResId = resId;
    }

    private void stopDiscovery() {
        // Catching the exception lets stopDiscovery be called at any time, including before any
        // scan or twice in a row.
        try {
            getActivity().unregisterReceiver(mBtReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }

        // cancelDiscovery needs the Bluetooth permission, so without it the adapter is left alone
        // and only the receiver is removed.
        if (!BluetoothPermissionHelper.INSTANCE.hasPermission()) {
            return;
        }

        if(mBtAdapter != null && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }

    private final BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Hides the progress bar; the receiver stays registered until stopDiscovery runs.
                setState(State.DEFAULT);
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action) || BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Paired devices are never listed.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) { return; }

                // A device reported again, such as after a name change, stays in the list once,
                // and the redraw below shows its new name.
                if (!mDeviceList.contains(device)) {
                    mDeviceList.add(device);
                }

                invalidateView();
            }
        }
    };
    // endregion

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows from the current list; discovery itself is not restarted here.
        invalidateView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the receiver and cancels the scan so no results arrive while the fragment is
        // paused.
        stopDiscovery();
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions outside the list are logged and ignored instead of throwing.
            if (position < 0 || position >= mDeviceList.size()) {
                LogManager.log("Wrong bluetooth device position (%d)", position);
                return;
            }

            BluetoothDevice device = (BluetoothDevice) mDeviceList.get(position);
            EventListener listener = getListener();
            if(listener != null) {
                listener.onDeviceSelected(device);
            }
        }
    };

    /**
     * Reads mDeviceList live, so added devices appear once invalidateView redraws the list.
     */
    private class TaskAdapter extends BaseAdapter {
        private class ViewHolder {
            final TextView nameTextView;
            final TextView macTextView;

            private ViewHolder(View rootView) {
                nameTextView = (TextView) rootView.findViewById(R.id.nameTextView);
                macTextView = (TextView) rootView.findViewById(R.id.macTextView);
            }
        }

        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            return (BluetoothDevice) mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the row position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only new rows are inflated, and each gets a ViewHolder
            // tag, so the getTag cast below always succeeds.
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            BluetoothDevice bluetoothDevice = getItem(position);
            if (bluetoothDevice != null) {
                ViewHolder holder = (ViewHolder) convertView.getTag();

                String deviceName = bluetoothDevice.getName();
                // A null or empty name is shown as a fixed placeholder, and the hardware address
                // always goes on the second line.
                holder.nameTextView.setText(TextUtils.isEmpty(deviceName) ? "<bluetooth device>" : deviceName);
                holder.macTextView.setText(bluetoothDevice.getAddress());
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        private View inflateViews(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bluetooth_device, parent, false);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);

            return view;
        }
    }
}
