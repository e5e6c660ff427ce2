/*
 * Hosts the login, sign-up and sign-up help screens in one full-screen dialog that a back press or
 * outside touch cannot dismiss, switching between them through a single NavigationFragment placed
 * in the root container. setState is the only switch: it picks or builds the page fragment, resets
 * the navigation stack to show it, and shows the back button everywhere except LOGIN. The child
 * fragments report back through the three EventListener interfaces this class implements. Sign-up
 * and help events change the state locally, while company events go to the outer EventListener set
 * by setListener. While broadcasts are observed, a sync failure stops the SyncManager.
 */
package com.velmeren.UI.Login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class LoginDialogFragment extends ICDialogFragment implements
        LoginFragment.EventListener,
        SignUpFragment.EventListener,
        SignUpHelpFragment.EventListener
{
    public static final String TAG = "LOGIN_DIALOG_TAG";

    /**
     * Callbacks to the dialog's owner; each one receives this dialog instance.
     */
    public interface EventListener {
        void onLoginSuccess(LoginDialogFragment dialog);
        void onCompanySelected(LoginDialogFragment dialog);
        void onCompanyListCancel(LoginDialogFragment dialog);
    }
    private EventListener mListener;
    
    private LoginFragment mLoginFragment;
    private SignUpFragment mSignUpFragment;
    private SignUpHelpFragment mHelpFragment;

    private Button mBackButton;

    private final BroadcastReceiver mSyncDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncManager.getInstance().stop();
        }
    };
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * Initial state handed to each LoginFragment that getLoginFragment builds; changing it affects
     * only fragments built afterwards.
     */
    private LoginFragment.State mLoginFragmentInitialState = LoginFragment.State.DEFAULT;

    /**
     * Declaration order matters: the back button moves to the constant with the previous ordinal.
     */
    enum State {
        LOGIN,
        SIGNUP,
        HELP
    }
    public State state = State.LOGIN;

    public LoginDialogFragment() {
        setCancelable(false);
    }

    public LoginFragment getLoginFragment() {
        // A new LoginFragment is built on every call, unlike the cached sign-up and help
        // fragments, so each return to LOGIN starts from the current initial state. The navigation
        // bar is shown only when that state is COMPANY_LIST.
        mLoginFragment = new LoginFragment();
        LoginFragment.State initialState = getLoginFragmentInitialState();
        mLoginFragment.setListener(this);
        mLoginFragment.setInitialState(initialState);
        mLoginFragment.setNavigationBarVisible(initialState == LoginFragment.State.COMPANY_LIST);
        return mLoginFragment;
    }

    private LoginFragment.State getLoginFragmentInitialState() {
        return mLoginFragmentInitialState;
    }

    public void setLoginFragmentInitialState(LoginFragment.State loginFragmentInitialState) {
        mLoginFragmentInitialState = loginFragmentInitialState;
    }

    public SignUpFragment getSignUpFragment() {
        if (mSignUpFragment == null) {
            mSignUpFragment = new SignUpFragment();
        }
        mSignUpFragment.setListener(this);
        return mSignUpFragment;
    }

    public SignUpHelpFragment getHelpFragment() {
        if (mHelpFragment == null) {
            mHelpFragment = new SignUpHelpFragment();
        }
        mHelpFragment.setListener(this);
        return mHelpFragment;
    }

    /**
     * Must run after onCreateView has assigned mBackButton. Exactly one of the three branches runs
     * for a non-null state.
     */
    public void setState(State state) {
        this.state = state;

        if (state == State.LOGIN)
            goToPage(getLoginFragment());

        if (state == State.SIGNUP)
            goToPage(getSignUpFragment());

        if (state == State.HELP)
            goToPage(getHelpFragment());

        mBackButton.setVisibility(state == State.LOGIN ? View.INVISIBLE : View.VISIBLE);
    }

    private void goToPage(ICFragment fragment) {
        // Pops back to the root and then pushes the new page, both without animation, so the page
        // switch appears immediately. The same NavigationFragment is then put into rootContainer
        // again.
        mNavigationFragment.popToRootFragmentAnimated(false);
        mNavigationFragment.pushFragmentAnimated(fragment, false);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.rootContainer, mNavigationFragment)
                .commit();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, com.velmeren.isskit.R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_dialog,
                                     container, false);

        final LoginDialogFragment fragment = this;
        mBackButton = view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is visible only in SIGNUP and HELP, so a click steps SIGNUP back to
                // LOGIN and HELP back to SIGNUP.
                fragment.setState(State.values()[fragment.state.ordinal() - 1]);
            }
        });

        // Every newly created view starts on the login page.
        setState(State.LOGIN);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Stretches the dialog window to fill the screen in both directions; getDialog is null
            // when the fragment is not shown as a dialog.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        super.observeBroadcasts(shouldObserve);
        // The same flag registers or unregisters the SYNC_TASK_DID_FAIL receiver together with the
        // base class observers.
        BroadcastManager.observeBroadcast(shouldObserve, "SYNC_TASK_DID_FAIL", mSyncDidFailReceiver);
    }

    public void setListener(EventListener listener) {
        try {
            mListener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }

    @Override
    public void onCompanySelected(Integer companyId) {
        if (mListener != null) {
            mListener.onCompanySelected(this);
        }
    }

    @Override
    public void onCompanyActivated(Integer companyId) {
        // The owner receives the activation of a company as a successful login.
        if (mListener != null) {
            mListener.onLoginSuccess(this);
        }
    }

    @Override
    public void onCompanyListCancel() {
        if (mListener != null) {
            mListener.onCompanyListCancel(this);
        }
    }

    @Override
    public void onSignUpButtonPressed() {
        setState(State.SIGNUP);
    }

    @Override
    public void onSubmitButtonPressed() {
        setState(State.HELP);
    }

    @Override
    public void onSignUpCompleted() {
        setState(State.LOGIN);
    }
}
