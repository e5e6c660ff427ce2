// Stand-in for PAX's POSLink SDK (com.pax.poslink): the INIT answer with the terminal's serial number.
package com.pax.poslink;

public class ManageResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String SN = "";
    public String ModelName = "";
}
