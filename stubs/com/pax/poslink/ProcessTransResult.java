// Stand-in for PAX's POSLink SDK (com.pax.poslink): whether the terminal could be reached.
package com.pax.poslink;

public class ProcessTransResult {
    public enum ProcessTransResultCode { OK, TimeOut, ERROR }

    public ProcessTransResultCode Code = ProcessTransResultCode.OK;
    public String Msg = "";
}
