/*
 * Checks the sign-up fields, posts them to the "signup" resource with the password AES-encrypted
 * and Base64-encoded, and covers the request with a progress dialog. Success dismisses the dialog
 * and notifies the listener; failure dismisses it and shows the error message.
 */
package com.velmeren.UI.Login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.HashMap;
import java.util.Map;

/**
 * The sign-up page of LoginDialogFragment: sends a request for a new account to the server; once
 * it is accepted the dialog moves on to the help page.
 */
public class SignUpFragment extends ICFragment {
    private static final String PASSWORD_HASH_KEY = "YOUR_PASSWORD_ENCRYPTION_KEY";
    private static final String SIGN_UP_RESOURCE = "signup";
    /**
     * Compared with the untrimmed password, so "abc12" (5 characters) is refused and "abc123" (6)
     * passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * The host's onSubmitButtonPressed runs only after the server accepts the request, not when
     * the button is tapped.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onSubmitButtonPressed();
    }

    private EditText mEmailEditText;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mPhoneEditText;
    private EditText mCompanyNameEditText;
    private EditText mPasswordEditText;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        mEmailEditText = view.findViewById(R.id.emailEditText);
        mFirstNameEditText = view.findViewById(R.id.firstNameEditText);
        mLastNameEditText = view.findViewById(R.id.lastNameEditText);
        mPhoneEditText = view.findViewById(R.id.phoneEditText);
        mCompanyNameEditText = view.findViewById(R.id.companyNameEditText);
        mPasswordEditText = view.findViewById(R.id.passwordEditText);
        view.findViewById(R.id.submitButton).setOnClickListener(v -> submit());
        return view;
    }

    /**
     * Trims surrounding whitespace, so a company name made only of spaces counts as empty.
     */
    private static String textOf(EditText editText) {
        return editText.getText().toString().trim();
    }

    private void submit() {
        String email = textOf(mEmailEditText);
        // Read untrimmed, unlike the other fields, so spaces at either end count toward the
        // minimum length and are encrypted with the rest.
        String password = mPasswordEditText.getText().toString();
        // Email, company name, then password: the first failure marks its field and returns, so at
        // most one error shows per tap. First name, last name and phone are optional and may be
        // sent as empty strings.
        if (!new EmailValidator().validate(email)) {
            mEmailEditText.setError(getString(R.string.email_format_incorrect));
            return;
        }
        if (TextUtils.isEmpty(textOf(mCompanyNameEditText))) {
            mCompanyNameEditText.setError(getString(R.string.field_is_required));
            return;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            mPasswordEditText.setError(getString(R.string.password_input_is_too_short));
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("firstName", textOf(mFirstNameEditText));
        params.put("lastName", textOf(mLastNameEditText));
        params.put("phone", textOf(mPhoneEditText));
        params.put("companyName", textOf(mCompanyNameEditText));
        params.put("password", CryptographyManager.aes256EncryptToBase64(password, PASSWORD_HASH_KEY));

        // 1 is the POST request method
        ICJsonTask task = new ICJsonTask(1, SIGN_UP_RESOURCE, params) {
            @Override
            protected Exception validateRestrictions() {
                // A sign-up request is sent before any session exists.
                return null;
            }

            @Override
            protected void notifyListenerOfFinish() {
                // Both outcomes dismiss the dialog shown before execute. On success the listener
                // is told, if one is still attached.
                super.notifyListenerOfFinish();
                ICProgressDialog.dismiss();
                if (SignUpFragment.this.getListener() != null) {
                    SignUpFragment.this.getListener().onSubmitButtonPressed();
                }
            }

            @Override
            protected void notifyListenerOfError(Exception error) {
                super.notifyListenerOfError(error);
                ICProgressDialog.dismiss();
                ICAlertDialog.error(error.getMessage());
            }
        };
        // Shown before execute so the dialog is already up when either callback dismisses it.
        ICProgressDialog.show(R.string.loading, R.string.sending_sign_up_request);
        task.execute();
    }
}
