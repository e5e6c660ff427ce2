/*
 * Shows a borderless dialog, 600 dp wide and full height, that hosts a navigation container whose
 * first page is the Bluetooth device list. The cancel button in that page's bar dismisses the
 * dialog, and the refresh button restarts discovery. When the list reports a tapped device, the
 * dialog hands it to the callback set through setOnDeviceSelectedCallback and closes. If no
 * callback was set, a tap does nothing.
 */
package com.velmeren.UI.Shared.Components.Bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class BluetoothDevicesDialog extends ICDialogFragment implements BluetoothDevicesFragment.EventListener {
    private NavigationFragment navigationFragment;
    private BluetoothDevicesFragment mBluetoothDevicesFragment;
    private Callback mOnDeviceSelectedCallback;
    private TextView mTextView;
    private TextView mTitleTextView;
    private ImageView mImageView;
    private TextView mVersionTextView;

    public void setOnDeviceSelectedCallback(Callback onDeviceSelectedCallback) {
        mOnDeviceSelectedCallback = onDeviceSelectedCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is removed on the newly created dialog, before any content is added,
        // because Android rejects requestFeature once content exists.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        float density = metrics.density;
        // Converts 600 dp to pixels; for example, a density of 2.0 gives 1200 px. This runs in
        // onStart so the dialog window already exists when it is resized.
        int width = (int)(600 * density);
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
        View view = inflater.inflate(R.layout.fragment_navigation_container, container, false);

        // Each call to onCreateView builds new navigation and list fragments, and the list
        // fragment reports selections back to this dialog through setListener.
        this.navigationFragment = new NavigationFragment();
        mBluetoothDevicesFragment = new BluetoothDevicesFragment();
        mBluetoothDevicesFragment.setListener(this);

        FontRobotoMediumGlyphButton cancelBtn = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        cancelBtn.setOnClickListener(v -> { this.dismiss(); });

        MaterialGlyphButton refreshBtn = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_refreshbutton_style);
        refreshBtn.setOnClickListener(v -> {
            mBluetoothDevicesFragment.startDiscoveryIfPossible();
        });

        String title = LocalizationManager.getString(R.string.choose_bluetooth_device);
        mBluetoothDevicesFragment.getNavigationItem().setTitle(title);
        mBluetoothDevicesFragment.getNavigationItem().setLeftButton(cancelBtn);
        mBluetoothDevicesFragment.getNavigationItem().setRightButton(refreshBtn);

        // The list fragment is pushed before the navigation fragment is placed in the container by
        // the transaction below.
        navigationFragment.pushFragmentAnimated(mBluetoothDevicesFragment, false);

        // The child fragment manager ties the navigation fragment to this dialog, inside the
        // navigation_container view of the inflated layout.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, navigationFragment)
                .commit();

        return view;
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        // The callback runs before the dismiss call. Without a callback the dialog stays open.
        if (mOnDeviceSelectedCallback != null) {
            mOnDeviceSelectedCallback.onSuccess(device);
            dismiss();
        }
    }
}
