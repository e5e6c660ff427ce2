package com.velmeren.Devices;

import java.util.HashMap;

/**
 * A cash machine (bill acceptor, bill and coin dispensers) on a self-checkout kiosk: the state it
 * reports and the service commands the settings page sends it.
 */
public class BillsMachine {

    public enum MachineCommand {
        UpdateLowBinStatus,
        ResetMachineStatus,
        ClearCashBoxTotal
    }

    // What was paid out, by denomination: count of each bill and coin.
    public static class DispenseResult {
        public HashMap<String, Integer> bills = new HashMap<>();
        public HashMap<String, Integer> coins = new HashMap<>();
    }

    // Null values are states the machine did not report.
    public static class MachineConfiguration {
        public Boolean billAcceptorConnected;
        public Boolean billAcceptorCashBoxAttached;
        public Boolean billAcceptorDeviceFailure;
        public Boolean billAcceptorDeviceJammed;
        public Boolean billAcceptorEnableAcceptance;
        public Boolean billAcceptorCashBoxFull;
        public Double billAcceptorCashBoxTotal;
        public String billAcceptorSerialNumber;

        public Boolean billDispenserConnected;
        public Boolean billDispenserIsSensorAlarm;
        public Boolean billDispenserIsInconsistencyDetected;
        public Boolean billDispenserIsCassetteNotReady;
        public Boolean billDispenserIsPaperJam;
        public Boolean billDispenserIsDeviceNotReady;
        public Boolean billDispenserCassette1Empty;
        public Boolean billDispenserCassette2Empty;

        public Boolean coinDispenserConnected;
        public Boolean coinDispenserLowCoinStatus;
        public Boolean coinDispenserMachineError;
        public Boolean coinDispenserSensorActiveStatus;
    }
}
