package com.velmeren.UI.Login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The page shown once a sign-up request is sent: tells what happens next and leads back to the
 * login page.
 */
public class SignUpHelpFragment extends ICFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onSignUpCompleted();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up_help, container, false);
        view.findViewById(R.id.doneButton).setOnClickListener(v -> {
            if (getListener() != null) {
                getListener().onSignUpCompleted();
            }
        });
        return view;
    }
}
