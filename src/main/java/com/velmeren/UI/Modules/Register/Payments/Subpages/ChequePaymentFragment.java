/*
 * Cheque payment page that requires a cheque number, takes an optional driver licence number, and
 * stores both as JSON in the payment's external transaction data for the full payment amount.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChequePaymentFragment
        extends BaseProcessingPaymentFragment
{
    private EditText mCheckNumberEditText;
    private EditText mLicenceNumberEditText;

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cheque_payment;
    }

    @Override
    protected void performAdditionalSetup(View view) {
        super.performAdditionalSetup(view);

        mCheckNumberEditText  = view.findViewById(R.id.check_number);
        mLicenceNumberEditText = view.findViewById(R.id.driver_licence_number);

        // Tips are prompted for on this screen itself.
        promptForTipsOnCurrentScreen();
    }

    @Override
    public boolean validate() {
        // The number is trimmed first, so whitespace alone fails validation; the licence number is
        // not checked.
        String checkNumber = mCheckNumberEditText.getText().toString().trim();
        return !TextUtils.isEmpty(checkNumber);
    }

    @Override
    protected void showFailedValidationState() {
        mCheckNumberEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
    }

    @Override
    public void processPayment() {
        String checkNumber = mCheckNumberEditText.getText().toString().trim();
        String licenceNumber = mLicenceNumberEditText.getText().toString().trim();

        DBPayment payment = preparePayment(getFullPaymentAmount());
        Map<String, Object> checkTransactionData = new HashMap<>();
        checkTransactionData.put("checkNumber", checkNumber);
        checkTransactionData.put("driverLicenseNumber", licenceNumber);
        // For example, cheque "1021" and an empty licence give a JSON object with checkNumber
        // "1021" and driverLicenseNumber "", and the key order follows the HashMap.
        payment.externalTransactionData = new JSONObject(checkTransactionData).toString();

        onPaymentPrepared(payment);
    }
}
