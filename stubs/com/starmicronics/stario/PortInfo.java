// Stand-in for Star Micronics' StarIO SDK (com.starmicronics.stario): a port found by searchPrinter.
package com.starmicronics.stario;

/**
 * Holds a found port's name, model, MAC and USB serial exactly as constructed.
 */
public class PortInfo {
    private final String portName;
    private final String modelName;
    private final String macAddress;
    private final String usbSerialNumber;

    public PortInfo(String portName, String modelName, String macAddress, String usbSerialNumber) {
        this.portName = portName;
        this.modelName = modelName;
        this.macAddress = macAddress;
        this.usbSerialNumber = usbSerialNumber;
    }

    public String getPortName() {
        return portName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getUSBSerialNumber() {
        return usbSerialNumber;
    }
}
