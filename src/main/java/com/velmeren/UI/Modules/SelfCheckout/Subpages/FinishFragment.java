/*
 * Builds the kiosk's closing page and turns its buttons into calls on the host's listener: send
 * the receipt by e-mail or text, print the order, or close. init must hand in the self-checkout
 * settings and the order before the view is built, because onCreateView reads the thank-you title
 * and text from the settings at that point. E-mail and phone input is checked or cleaned here, so
 * the listener only receives an address matching the platform's e-mail pattern or a non-empty
 * number.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The kiosk's last page: the thank-you text, and the receipt by e-mail, by text message or
 * printed; Close starts the next customer.
 */
public class FinishFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onCloseButtonPressed();

        void onEmailButtonPressedWithEmail(String email);

        void onPhoneButtonPressedWithPhone(String phone);

        void onOrderPrintButtonPressed();
    }

    /**
     * When null, the title and text keep whatever the layout holds.
     */
    private DBSelfCheckout mSelfCheckout;
    private DBOrder mOrder;

    public void init(DBSelfCheckout selfCheckout, DBOrder order) {
        mSelfCheckout = selfCheckout;
        mOrder = order;
    }

    /**
     * Lets subclasses reach the order passed to init.
     */
    protected DBOrder getOrder() {
        return mOrder;
    }

    @Override
    public EventListener getListener() {
        // The listener set on this page must implement this EventListener, or the cast throws.
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_finish, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        TextView contentTextView = view.findViewById(R.id.content_text_view);
        final EditText emailEditText = view.findViewById(R.id.email_edit_text);
        final EditText phoneEditText = view.findViewById(R.id.phone_edit_text);
        Button emailButton = view.findViewById(R.id.email_button);
        Button phoneButton = view.findViewById(R.id.phone_button);
        Button printButton = view.findViewById(R.id.print_button);
        Button closeButton = view.findViewById(R.id.close_button);

        if (mSelfCheckout != null) {
            titleTextView.setText(mSelfCheckout.thankYouPageTitle);
            contentTextView.setText(mSelfCheckout.thankYouPageContent);
        }

        emailButton.setOnClickListener(v -> {
            String email = emailEditText.getText().toString().trim();
            // The trimmed text must match Android's e-mail pattern; an empty field fails too.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                ICAlertDialog.toastError(R.string.self_checkout_invalid_email);
                return;
            }
            hideKeyboard();
            if (getListener() != null) {
                getListener().onEmailButtonPressedWithEmail(email);
            }
            // The sent message shows once the listener has been called, and shows even when no
            // listener is set.
            ICAlertDialog.toastMessage(R.string.customer_display_receipt_has_been_sent);
        });
        phoneButton.setOnClickListener(v -> {
            // Everything but digits and plus signs is dropped, so (555) 123-4567 becomes
            // 5551234567.
            String phone = phoneEditText.getText().toString().replaceAll("[^0-9+]", "");
            // A field holding only spaces, dashes or letters cleans to empty and is refused.
            if (TextUtils.isEmpty(phone)) {
                ICAlertDialog.toastError(R.string.self_checkout_invalid_phone);
                return;
            }
            hideKeyboard();
            if (getListener() != null) {
                getListener().onPhoneButtonPressedWithPhone(phone);
            }
            ICAlertDialog.toastMessage(R.string.customer_display_receipt_has_been_sent);
        });
        printButton.setOnClickListener(v -> {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed();
            }
        });
        closeButton.setOnClickListener(v -> {
            if (getListener() != null) {
                getListener().onCloseButtonPressed();
            }
        });
        return view;
    }
}
