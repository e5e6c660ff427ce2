/*
 * Payment device that hands all transaction work to a SumupDeviceController, never prints
 * receipts, and reports its availability from SumUpManager.
 */
package com.velmeren.Devices.SumUp;

import android.content.Context;

import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;

public class SumupPaymentDevice extends PaymentDevice {
    private SumupDeviceController mSumupDeviceController = null;

    public SumupPaymentDevice(Context context, String merchantId, String merchantPassword, boolean gratuitySupported) throws PaymentDeviceController.ActivationFailedException {
        super(context, merchantId, merchantPassword, gratuitySupported);
    }

    @Override
    protected PaymentDeviceController getDeviceController() {
        if (mSumupDeviceController == null) {
            mSumupDeviceController = new SumupDeviceController();
        }
        return mSumupDeviceController;
    }

    @Override
    public boolean canPrintReceipts() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return SumUpManager.isDeviceAvailable();
    }
}
