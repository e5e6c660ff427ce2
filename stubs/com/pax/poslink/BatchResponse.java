// Stand-in for PAX's POSLink SDK (com.pax.poslink): the batch close answer; "000000" is closed.
package com.pax.poslink;

public class BatchResponse {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String CreditCount = "";
    public String CreditAmount = "";
}
