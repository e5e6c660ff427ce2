// Stand-in for Seiko Instruments' thermal printer SDK (com.seikoinstruments.sdk.thermalprinter), which no registry serves.
package com.seikoinstruments.sdk.thermalprinter.printerenum;

public enum DrawerNum {
    DRAWER_1, DRAWER_2
}
