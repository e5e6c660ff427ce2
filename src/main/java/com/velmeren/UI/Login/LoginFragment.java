/*
 * Drives sign-in and the choice of location. login checks the fields, encrypts the password and
 * posts the credentials with the device id and name. On success, onLoggedIn opens the session, and
 * loadCompanyList runs the locations sync, after which showCompanyList puts a CompanyListFragment
 * into the container. Picking a location calls onCompanySelected, which notifies the listener,
 * stores the end point for that location, switches the database and then reports the location as
 * activated.
 */
package com.velmeren.UI.Login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Shared.Components.CompanyListFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The login page of LoginDialogFragment: e-mail and password are sent to session/login, the
 * session is opened for the returned employee, the locations are downloaded, and the location the
 * user picks becomes the current company. COMPANY_LIST starts at the location list of an open
 * session (location switch).
 */
public class LoginFragment extends ICFragment implements CompanyListFragment.EventListener {
    /**
     * The key that the password is encrypted with before it goes into the login params.
     */
    private static final String PASSWORD_HASH_KEY = "YOUR_PASSWORD_ENCRYPTION_KEY";
    private static final String LOGIN_RESOURCE = "session/login";

    /**
     * DEFAULT opens on the login form; COMPANY_LIST loads the locations at once and shows a cancel
     * button for leaving the list.
     */
    public enum State {
        DEFAULT,
        COMPANY_LIST
    }

    public interface EventListener extends ICFragment.EventListener {
        /**
         * onCompanySelected fires before the database switch, and onCompanyActivated only after
         * the switch succeeds, so a failed switch leaves the listener with a selection but no
         * activation.
         */
        void onCompanySelected(Integer companyId);
        void onCompanyActivated(Integer companyId);
        void onCompanyListCancel();
        void onSignUpButtonPressed();
    }

    /**
     * This is read in onCreateView and in the sync callbacks, so setInitialState has to be called
     * before the view is created to take effect.
     */
    private State mInitialState = State.DEFAULT;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private View mLoginForm;
    private View mCompanyListContainer;
    private Button mCancelCompanyListButton;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public void setInitialState(State initialState) {
        mInitialState = initialState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mLoginForm = view.findViewById(R.id.loginForm);
        mEmailEditText = view.findViewById(R.id.emailEditText);
        mPasswordEditText = view.findViewById(R.id.passwordEditText);
        mCompanyListContainer = view.findViewById(R.id.companyListContainer);
        mCancelCompanyListButton = view.findViewById(R.id.cancelButton);

        view.findViewById(R.id.loginButton).setOnClickListener(v -> login());
        view.findViewById(R.id.signUpButton).setOnClickListener(v -> {
            if (getListener() != null) {
                getListener().onSignUpButtonPressed();
            }
        });
        mCancelCompanyListButton.setOnClickListener(v -> {
            if (getListener() != null) {
                getListener().onCompanyListCancel();
            }
        });

        // A location switch starts with an open session, so the list loads without a login step.
        if (mInitialState == State.COMPANY_LIST) {
            loadCompanyList();
        } else {
            showLoginForm();
        }
        return view;
    }

    private void showLoginForm() {
        mLoginForm.setVisibility(View.VISIBLE);
        mCompanyListContainer.setVisibility(View.GONE);
        mCancelCompanyListButton.setVisibility(View.GONE);
    }

    private void login() {
        // Only the e-mail is trimmed; the password is kept exactly as typed, spaces included.
        String email = mEmailEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            ICAlertDialog.error(R.string.enter_email_and_password);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        // The password goes out only in its AES-256, Base64-encoded form.
        params.put("password", CryptographyManager.aes256EncryptToBase64(password, PASSWORD_HASH_KEY));
        params.put("udid", ICDevice.getDeviceId());
        params.put("deviceName", ICDevice.getDeviceName());

        // 1 is the POST request method
        ICJsonTask task = new ICJsonTask(1, LOGIN_RESOURCE, params) {
            @Override
            protected Exception validateRestrictions() {
                // No session exists yet, so the restrictions of authenticated calls do not apply.
                return null;
            }

            @Override
            protected void notifyListenerOfFinish() {
                super.notifyListenerOfFinish();
                ICProgressDialog.dismiss();
                // The progress dialog is dismissed first, because onLoggedIn goes on to show the
                // locations loading dialog; a reply without a data node reaches it as null.
                onLoggedIn(getResponse().optJSONObject(NODE_DATA));
            }

            @Override
            protected void notifyListenerOfError(Exception error) {
                super.notifyListenerOfError(error);
                ICProgressDialog.dismiss();
                // On an error, the user stays on the form with the typed values still in place.
                ICAlertDialog.error(error.getMessage());
            }
        };
        // The dialog is shown before execute, so it stays up for the whole request; each callback
        // dismisses it.
        ICProgressDialog.show(R.string.loading, R.string.logging_in);
        task.execute();
    }

    private void onLoggedIn(JSONObject data) {
        // A finished login without data does nothing: no session is opened and the form stays
        // visible.
        if (data == null) {
            return;
        }
        LogManager.log("Logged in as employee %s", data.optInt("employeeId"));

        UserSession session = UserSession.getInstance();
        // These session calls must come before loadCompanyList, so that the location sync runs
        // under the new session and user.
        session.forceOpen(data.optString(UserSession.SESSION_KEY));
        session.setIsResellerLogin(data.optBoolean("isReseller"));
        session.setCurrentUserId(data.optInt("employeeId"));

        loadCompanyList();
    }

    /**
     * Downloads the locations and the user's location map into the current database, then lists
     * the locations the user may open.
     */
    private void loadCompanyList() {
        ICProgressDialog.show(R.string.loading, R.string.loading_locations);
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.locationsGetScenario(new Callback<WebTask>() {
            @Override
            public void onSuccess(WebTask task) {
                ICProgressDialog.dismiss();
                showCompanyList();
            }

            @Override
            public void onError(Exception e) {
                ICProgressDialog.dismiss();
                ICAlertDialog.error(e.getMessage());
                // In the COMPANY_LIST state, a failed load does not fall back to the login form,
                // since the session is already open.
                if (mInitialState == State.DEFAULT) {
                    showLoginForm();
                }
            }
        }));
    }

    private void showCompanyList() {
        // The sync callback may arrive after the fragment is detached, when
        // getChildFragmentManager would throw, so nothing is shown in that case.
        if (!isAdded()) {
            return;
        }
        mLoginForm.setVisibility(View.GONE);
        mCompanyListContainer.setVisibility(View.VISIBLE);
        mCancelCompanyListButton.setVisibility(mInitialState == State.COMPANY_LIST ? View.VISIBLE : View.GONE);

        CompanyListFragment companyListFragment = new CompanyListFragment();
        // A selection in the list comes back through onCompanySelected below.
        companyListFragment.setListener(this);
        // commitAllowingStateLoss lets the list appear even when the callback comes after the
        // activity saved its state, at the cost of the transaction possibly being lost on restore.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.companyListContainer, companyListFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCompanySelected(DBCompany company) {
        // The id also forms the per-location settings key; for example, id 12 gives
        // "12_END_POINT_DOMAIN_KEY".
        Integer companyId = company.id;
        EventListener listener = getListener();
        if (listener != null) {
            listener.onCompanySelected(companyId);
        }

        // The end point setting is kept per location: the location opens on the end point the
        // login used.
        Settings.putString(companyId + "_END_POINT_DOMAIN_KEY", Webservice.getInstance().getCurrentEndPoint().getDomain());
        try {
            UserSession.getInstance().setCurrentCompanyIdAndSwitchDatabase(companyId);
        } catch (UserSession.FailedToConnectToCompanyDBException e) {
            LogManager.log(e);
            ICAlertDialog.error(LocalizationManager.getString(R.string.failed_to_connect_to_company_db));
            // The end point setting written above stays in place even when the database switch
            // fails.
            return;
        }

        if (listener != null) {
            listener.onCompanyActivated(companyId);
        }
    }
}
