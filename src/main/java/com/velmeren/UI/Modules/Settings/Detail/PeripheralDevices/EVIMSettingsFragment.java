/*
 * Settings page for the EVIM link. It edits the EVIM server address and port, the local POS HTTP
 * server port, an outlet code and the ETN API endpoint, all stored through EZLinksSyncManager.
 * onCreateView fills the fields from stored values and attaches validators, and onSave validates,
 * persists and restarts the HTTP server. The test button runs onSave first, then calls
 * EZLinksSyncManager.showETN and holds the page in the WAIT state until the callback arrives; that
 * state locks the inputs and shows a progress bar.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.IPv4AddressValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.TCPPortValidator;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

public class EVIMSettingsFragment extends BaseDeviceSettingsSubPage {

    private TextInputFormItem mEvimIpAddressItem;
    private NumberInputFormItem mEvimPortNumberItem;

    private NumberInputFormItem mPOSHttpServerPortNumberItem;

    private TextInputFormItem mOutletCodeTextItem;

    private TextInputFormItem mEtnApiEndPointTextItem;

    private Button mTestConnectionButton;

    private ProgressBar mProgressBar;

    /**
     * DEFAULT allows editing and testing; WAIT marks a connection test in progress.
     */
    private enum State {
        DEFAULT,
        WAIT
    }

    private State mState = State.DEFAULT;

    public State getState() {
        return mState;
    }

    /**
     * Returns early when the state is unchanged. Otherwise every input, the test button and the
     * progress bar are set from the new state, so WAIT followed by DEFAULT leaves the page
     * editable again.
     */
    public void setState(State value) {
        if (value == mState) {
            return;
        }

        mState = value;

        final boolean defaultState = (mState == State.DEFAULT),
                      wait = (mState == State.WAIT);

        mEvimIpAddressItem.setInEditableState(defaultState);
        mEvimPortNumberItem.setInEditableState(defaultState);

        mPOSHttpServerPortNumberItem.setInEditableState(defaultState);

        mOutletCodeTextItem.setInEditableState(defaultState);
        mEtnApiEndPointTextItem.setInEditableState(defaultState);

        mTestConnectionButton.setEnabled(defaultState);

        mProgressBar.setVisibility(wait ? View.VISIBLE : View.GONE);
    }

    /**
     * A test only runs with valid, saved values: if onSave fails validation, nothing is sent. The
     * stored EVIM session id is cleared before showETN is called.
     */
    private View.OnClickListener onTestButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!onSave()) {
                return;
            }

            setState(State.WAIT);

            EZLinksSyncManager.setEvimSessionId(null);

            EZLinksSyncManager.showETN(new Callback() {
                // Both callbacks return to DEFAULT before showing their alert, so the fields are
                // usable again whatever the outcome.
                @Override
                public void onSuccess(Object obj) {
                    setState(State.DEFAULT);
                    ICAlertDialog.success(R.string.communication_succeeded);
                }

                @Override
                public void onError(Exception e) {
                    setState(State.DEFAULT);

                    // The alert reads as the localized failure text followed by ": " and the
                    // exception message, or the localized text alone when no exception is given.
                    String message = LocalizationManager.getString(R.string.failed_to_communicate_with_evim);

                    if (e != null) {
                        message += ": " + e.getMessage();
                    }

                    ICAlertDialog.error(message);
                }
            });
        }
    };

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_evim_settings, container, false);

        mEvimIpAddressItem = view.findViewById(R.id.ipAddressItem);
        mEvimPortNumberItem = view.findViewById(R.id.portNumberItem);

        mPOSHttpServerPortNumberItem = view.findViewById(R.id.posPortNumberItem);

        mOutletCodeTextItem = view.findViewById(R.id.outletCodeTextItem);
        mEtnApiEndPointTextItem = view.findViewById(R.id.etnApiUrlTextItem);

        mTestConnectionButton = view.findViewById(R.id.testConnectionButton);

        mProgressBar = view.findViewById(R.id.progressBar);

        mEvimIpAddressItem.setValue(NetworkHelper.getIPAddress(true));
        // These validators run in validateItemValues from onSave: IPv4AddressValidator on the EVIM
        // address, TCPPortValidator on both ports, and a non-empty check on the ETN endpoint. The
        // outlet code has no validator, so it may be saved empty.
        mEvimIpAddressItem.addValidator(new IPv4AddressValidator());

        mEvimPortNumberItem.addValidator(new TCPPortValidator());
        mEvimPortNumberItem.setFragmentManager(getFragmentManager());

        mPOSHttpServerPortNumberItem.addValidator(new TCPPortValidator());
        mPOSHttpServerPortNumberItem.setFragmentManager(getFragmentManager());

        mTestConnectionButton.setOnClickListener(onTestButtonClickListener);

        mEvimIpAddressItem.setValue(EZLinksSyncManager.getEvimServerIp());
        mEvimPortNumberItem.setValue(EZLinksSyncManager.getEvimServerPort());

        mPOSHttpServerPortNumberItem.setValue(EZLinksSyncManager.getPosServerPort());

        mOutletCodeTextItem.setValue(EZLinksSyncManager.getOutletCode());
        mEtnApiEndPointTextItem.setValue(EZLinksSyncManager.getEtnApiEndPoint());

        mEtnApiEndPointTextItem.addValidator(new NonEmptyStringValidator());
        // Sets the URI keyboard variation for the endpoint field.
        mEtnApiEndPointTextItem.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

        mOutletCodeTextItem.setHint(LocalizationManager.getString(R.string.evim_outlet_item_hint));
        mEtnApiEndPointTextItem.setHint("api.ezlinks.com");

        return view;
    }

    /**
     * Returns false without persisting anything if any field fails validation. On success all five
     * values are stored and the HTTP server is then restarted, so every successful connection test
     * also restarts it.
     */
    @Override
    protected boolean onSave() {
        if (!validateItemValues()) {
            return false;
        }

        EZLinksSyncManager.setEvimServerIp(mEvimIpAddressItem.getValue());
        EZLinksSyncManager.setEvimServerPort(mEvimPortNumberItem.getValue().intValue());

        EZLinksSyncManager.setPosServerPort(mPOSHttpServerPortNumberItem.getValue().intValue());

        EZLinksSyncManager.setOutletCode(mOutletCodeTextItem.getValue());
        EZLinksSyncManager.setEtnApiEndPoint(mEtnApiEndPointTextItem.getValue());

        EZLinksSyncManager.restartHttpServer();

        return true;
    }
}
