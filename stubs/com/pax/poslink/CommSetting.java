// Stand-in for PAX's POSLink SDK (com.pax.poslink), which no registry serves: how to reach the terminal.
package com.pax.poslink;

public class CommSetting {
    public static final String TCP = "TCP";
    public static final String BT = "BT";
    public static final String USB = "USB";
    public static final String AIDL = "AIDL";

    private String mType = TCP;
    private String mDestIP = "";
    private String mDestPort = "10009";
    private String mTimeOut = "60000";

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getDestIP() {
        return mDestIP;
    }

    public void setDestIP(String destIP) {
        mDestIP = destIP;
    }

    public String getDestPort() {
        return mDestPort;
    }

    public void setDestPort(String destPort) {
        mDestPort = destPort;
    }

    public void setTimeOut(String timeOut) {
        mTimeOut = timeOut;
    }
}
