/*
 * Looks up a Valutec gift card balance. checkBalance sends the trimmed code and the Valutec
 * payment type to a GiftCardOperationTask, then writes the formatted amount, or the error message,
 * into the result view. mTask also serves as a busy flag: taps are ignored while a request is
 * running, and both callbacks clear it. The title is set in the constructor, so the page has one
 * before any view is created.
 */
package com.velmeren.UI.Modules.Register.Subpages.Valutec;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The balance of a Valutec card, asked of the server by its code.
 */
public class ValutecRegisterSubpage extends RegisterSubPageFragment {

    private EditText mCodeEditText;
    private TextView mResultTextView;
    /**
     * Non-null only while a request is outstanding.
     */
    private GiftCardOperationTask mTask;

    public ValutecRegisterSubpage() {
        // The title resource is a glyph string that the tab displays.
        setTitleResId(com.velmeren.isskit.R.string.ic_card_giftcard);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_valutec_subpage, container, false);

        mCodeEditText = view.findViewById(R.id.code_edit_text);
        mResultTextView = view.findViewById(R.id.result_text_view);
        Button checkButton = view.findViewById(R.id.check_button);
        Button closeButton = view.findViewById(R.id.cancel_button);

        checkButton.setOnClickListener(v -> checkBalance());
        closeButton.setOnClickListener(v -> notifyListenerOnCloseEvent());
        return view;
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        // Guards a reset that comes before onCreateView. Both views are assigned together there,
        // so one check covers both.
        if (mCodeEditText != null) {
            mCodeEditText.setText("");
            mResultTextView.setText("");
        }
    }

    private void checkBalance() {
        String code = mCodeEditText.getText().toString().trim();
        // Ignores the tap when the code is empty after trimming, or when a request is already
        // running.
        if (TextUtils.isEmpty(code) || mTask != null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("type", WebPaymentTask.WebPaymentType.Valutec.getValue());

        // "Processing" stays visible until one of the callbacks replaces it.
        mResultTextView.setText(R.string.processing);
        mTask = new GiftCardOperationTask(params) {
            @Override
            protected void onReceivedValidJson(JSONObject result) {
                mTask = null;
                JSONObject data = result.optJSONObject("data");
                // A missing data object, or a missing or unparsable amount, shows as the formatted
                // value of 0.
                double amount = data != null ? data.optDouble("amount", 0) : 0;
                mResultTextView.setText(Money.formatCurrency(amount));
            }

            @Override
            protected void onError(Exception error) {
                mTask = null;
                // A null error, or an error without a message, leaves the result view empty.
                mResultTextView.setText(error != null ? error.getMessage() : null);
            }
        };
        mTask.execute();
    }
}
