/*
 * Collects a customer's phone number for loyalty during self-ordering checkout, formatting it as
 * it is typed. After each edit, the text goes to DBOrderSmsReceipt.checkPhone, and a non-null
 * result clears the field, hides the keyboard and is passed to the listener. A cancel button
 * reports onLoyaltyCanceled instead. The listener is shared with the embedded SelfOrderingSubPage,
 * so it must implement both listener interfaces.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SelfOrderingLoyaltyFragment extends ICFragment {
    public interface EventListener extends SelfOrderingSubPage.EventListener {
        void onPhoneNumberEntered(String phone);
        void onLoyaltyCanceled();
    }

    private SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();
    private ClearableEditText mPhoneEditText;

    /**
     * The subclass keeps the stock as-you-type formatting by calling super first, then checks the
     * formatted text on every change.
     */
    private PhoneNumberFormattingTextWatcher mPhoneNumberFormattingTextWatcher = new PhoneNumberFormattingTextWatcher() {
        @Override
        public synchronized void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            setPhoneNumberEntered(s.toString());
        }
    };

    private void setPhoneNumberEntered(String phoneNumberEntered) {
        // checkPhone signals an incomplete or unacceptable number by returning null, so partial
        // input just keeps the user typing.
        final String phoneNumber = DBOrderSmsReceipt.checkPhone(phoneNumberEntered);

        if (phoneNumber == null) {
            return;
        }

        // Clearing the field changes its text, so the watcher runs again with the emptied field.
        mPhoneEditText.getText().clear();
        hideKeyboard();
        if (getListener() != null) {
            getListener().onPhoneNumberEntered(phoneNumber);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_loyalty, container, false);

        // Sub-page wiring comes before the fragment's own controls so its shared views are bound
        // from the same inflated layout.
        mSubPage.init(view);

        View cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onLoyaltyCanceled();
                }
            }
        });

        mPhoneEditText = (ClearableEditText) view.findViewById(R.id.phone_edit_text);
        mPhoneEditText.addTextChangedListener(mPhoneNumberFormattingTextWatcher);

        return view;
    }

    @Override
    public void setListener(ICFragment.EventListener listener) {
        super.setListener(listener);
        // The cast throws unless the listener also implements SelfOrderingSubPage.EventListener; a
        // null listener passes through.
        mSubPage.setListener((SelfOrderingSubPage.EventListener) listener);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }
}
