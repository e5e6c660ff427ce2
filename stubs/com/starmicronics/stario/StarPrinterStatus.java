// Stand-in for Star Micronics' StarIO SDK (com.starmicronics.stario): the stand-in printer is
// always online, closed, with paper and no error.
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline = false;
    public boolean coverOpen = false;
    public boolean receiptPaperEmpty = false;
    public boolean cutterError = false;
    public boolean unrecoverableError = false;
    public boolean paperPresent = false;
}
