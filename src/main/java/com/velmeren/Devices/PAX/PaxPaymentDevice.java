package com.velmeren.Devices.PAX;

import android.content.Context;

import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;

/**
 * Payment device backed by a PAX terminal.
 */
public class PaxPaymentDevice extends PaymentDevice {
    private PaxDeviceController mPaxDeviceController;

    public PaxPaymentDevice(Context context, String merchantId, String merchantPassword, boolean gratuitySupported) throws PaymentDeviceController.ActivationFailedException {
        super(context, merchantId, merchantPassword, gratuitySupported);
    }

    @Override
    protected PaymentDeviceController getDeviceController() {
        // Created on first use: the base constructor already asks for it, so the field has no
        // initializer that would drop that controller afterwards.
        if (mPaxDeviceController == null) {
            mPaxDeviceController = new PaxDeviceController();
        }
        return mPaxDeviceController;
    }
}
