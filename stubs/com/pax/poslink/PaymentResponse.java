// Stand-in for PAX's POSLink SDK (com.pax.poslink): the terminal's answer; "000000" is approved.
package com.pax.poslink;

public class PaymentResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String ApprovedAmount = "";
    public String RefNum = "";
    public String AuthCode = "";
    public String BogusAccountNum = "";
    public String CardType = "";
    public String Timestamp = "";
}
