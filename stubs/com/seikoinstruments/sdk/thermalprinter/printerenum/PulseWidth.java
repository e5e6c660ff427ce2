// Stand-in for Seiko Instruments' thermal printer SDK (com.seikoinstruments.sdk.thermalprinter), which no registry serves.
package com.seikoinstruments.sdk.thermalprinter.printerenum;

public enum PulseWidth {
    ON_OFF_TIME_100
}
