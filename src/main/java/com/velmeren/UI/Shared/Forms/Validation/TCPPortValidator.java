package com.velmeren.UI.Shared.Forms.Validation;

/**
 * Passes a whole TCP port number from 1 to 65535.
 */
public class TCPPortValidator implements Validator<Number> {

    @Override
    public boolean validate(Number value) {
        if (value == null) {
            return false;
        }
        double port = value.doubleValue();
        return port == Math.rint(port) && port >= 1 && port <= 65535;
    }
}
