package com.velmeren.Devices.Scales;

/**
 * A weighing scale on the register. The vendor is stored in settings by its id
 * ("SCALE_VENDOR_TYPE"): keep the ids as they are.
 */
public class Scale {

    public enum VendorType {
        None(0),
        Cas(1),
        Toledo(2);

        private final int mVendorTypeId;

        VendorType(int vendorTypeId) {
            mVendorTypeId = vendorTypeId;
        }

        public int getVendorTypeId() {
            return mVendorTypeId;
        }
    }
}
