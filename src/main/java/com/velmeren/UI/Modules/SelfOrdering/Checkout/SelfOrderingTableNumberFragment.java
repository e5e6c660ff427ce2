/*
 * Asks the customer for an order reference, such as a table number, before checkout completes. The
 * prompt text and keyboard type come from the current DBCompany, falling back to the layout's
 * prompt and digits-only input when no company or prompt text is set. The next button, the Enter
 * key and the keyboard's Done action all lead to onReferenceEntered. That method shakes the field
 * on empty input, or reports the uppercased reference once and then detaches the listener. The
 * listener is also handed to the embedded SelfOrderingSubPage.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Extensions.ViewsKt;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SelfOrderingTableNumberFragment extends ICFragment {
    public interface EventListener extends SelfOrderingSubPage.EventListener {
        void onOrderReferenceEntered(String orderReference);
    }

    private final SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();

    private ClearableEditText mOrderReferenceEditText;

    /**
     * Returns an empty string before the view exists, which onReferenceEntered treats as no input.
     * Text is uppercased, so "a12" is reported as "A12".
     */
    public String getOrderReference() {
        if (mOrderReferenceEditText == null) return "";
        return mOrderReferenceEditText.getText().toString().toUpperCase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_table_number, container, false);
        mSubPage.init(view);

        mOrderReferenceEditText = (ClearableEditText) view.findViewById(R.id.order_reference_text_view);

        TextView promptTextView = (TextView) view.findViewById(R.id.order_reference_prompt_text_view);
        final DBCompany company = DBCompany.currentCompany();
        final String customPromptText = company != null ? company.getOrderReferencePromptText() : null;

        if (promptTextView != null && !TextUtils.isEmpty(customPromptText)) {
            promptTextView.setText(customPromptText);
        }

        // A missing company counts as digits-only; only a company whose
        // isOrderReferencePromptDigitsOnly is false gets the text keyboard.
        boolean digitsOnly = company == null || company.isOrderReferencePromptDigitsOnly();
        mOrderReferenceEditText.setInputType(digitsOnly ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);

        View nextButton = view.findViewById(R.id.next_button);
        if (nextButton != null) {
            nextButton.setOnClickListener(v -> onReferenceEntered());
        }
        // No key action is checked, so both the press and the release of Enter call
        // onReferenceEntered. After a successful entry the listener is null, so the second call
        // reports nothing.
        mOrderReferenceEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    onReferenceEntered();
                    return true;
                }
                return false;
            }
        });
        mOrderReferenceEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true for every action consumes all editor actions, but only Done
                // submits the reference.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onReferenceEntered();
                }
                return true;
            }
        });

        return view;
    }

    private void onReferenceEntered() {
        final String orderRef = getOrderReference();

        // Empty input is rejected with a shake, and the listener is not called.
        if (TextUtils.isEmpty(orderRef)) {
            mOrderReferenceEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            return;
        }

        hideKeyboard();
        if (getListener() != null) {
            getListener().onOrderReferenceEntered(orderRef);
            // Clearing the listener after reporting means later taps, keys or Done actions find no
            // listener and send nothing. The null also reaches the sub-page through setListener.
            setListener(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus and the keyboard are requested only once the view exists, so the user can type
        // straight away.
        ViewsKt.focusAndShowKeyboard(mOrderReferenceEditText);
    }

    @Override
    public void setListener(ICFragment.EventListener listener) {
        super.setListener(listener);
        // The cast throws unless the listener also implements SelfOrderingSubPage.EventListener;
        // the null passed after submission passes through.
        mSubPage.setListener((SelfOrderingSubPage.EventListener) listener);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }
}
