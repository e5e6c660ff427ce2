// Stand-in for PAX's POSLink SDK (com.pax.poslink): no terminal is reached. A terminal at a set
// address (or one the app runs on, AIDL) approves every sale, return and void for the amount
// asked, with a new reference number and auth code and a masked test card; a batch close
// reports the sales it approved since the last one; INIT answers with the serial number of the
// system property "pax.serial.number" (default PAX0000001). A test can make the next transaction decline
// with declineNextTransaction(message). A TCP terminal without an address cannot be reached.
// joinTheNetwork() puts the terminal on this machine's own address (as NetworkHelper.getIPAddress(true)
// reports it) at the POSLink port 10009, where the app's network scan and search by serial number
// find it; the test helper ServerStandIn switches it on with the server stand-in. It accepts each connection
// the app's probe opens and closes it (the requests themselves are answered here, in process).
package com.pax.poslink;

import android.content.Context;

import com.velmeren.isskit.Helpers.NetworkHelper;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class PosLink {
    private static final AtomicInteger sRefNum = new AtomicInteger(1000);
    private static String sDeclineMessage;
    private static int sBatchCount;
    private static long sBatchAmount;

    public PaymentRequest PaymentRequest;
    public PaymentResponse PaymentResponse;
    public BatchRequest BatchRequest;
    public BatchResponse BatchResponse;
    public ManageRequest ManageRequest;
    public ManageResponse ManageResponse;

    private CommSetting mCommSetting = new CommSetting();

    public PosLink(Context context) {
    }

    public void SetCommSetting(CommSetting commSetting) {
        mCommSetting = commSetting;
    }

    public static synchronized void declineNextTransaction(String message) {
        sDeclineMessage = message;
    }

    /** Listens on this machine's own address, port 10009, until closed; where another run's terminal holds the port, that one answers. */
    public static Closeable joinTheNetwork() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress(NetworkHelper.getIPAddress(true), 10009));
        } catch (BindException taken) {
            server.close();
            return () -> { };
        }
        Thread terminal = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket probe = server.accept()) {
                    // the app's probe only connects
                } catch (IOException closed) {
                    // closed
                }
            }
        }, "PAX terminal");
        terminal.setDaemon(true);
        terminal.start();
        return server;
    }

    public ProcessTransResult ProcessTrans() {
        ProcessTransResult result = new ProcessTransResult();
        if (CommSetting.TCP.equals(mCommSetting.getType()) && (mCommSetting.getDestIP() == null || mCommSetting.getDestIP().isEmpty())) {
            result.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            result.Msg = "CONNECT ERROR";
            return result;
        }
        if (PaymentRequest != null) {
            PaymentResponse = process(PaymentRequest);
            PaymentRequest = null;
        } else if (ManageRequest != null) {
            ManageResponse = new ManageResponse();
            ManageResponse.ResultCode = "000000";
            ManageResponse.ResultTxt = "OK";
            ManageResponse.SN = System.getProperty("pax.serial.number", "PAX0000001");
            ManageResponse.ModelName = "A920";
            ManageRequest = null;
        } else if (BatchRequest != null) {
            BatchResponse = new BatchResponse();
            synchronized (PosLink.class) {
                BatchResponse.ResultCode = "000000";
                BatchResponse.ResultTxt = "OK";
                BatchResponse.CreditCount = String.valueOf(sBatchCount);
                BatchResponse.CreditAmount = String.valueOf(sBatchAmount);
                sBatchCount = 0;
                sBatchAmount = 0;
            }
            BatchRequest = null;
        }
        return result;
    }

    private static synchronized PaymentResponse process(PaymentRequest request) {
        PaymentResponse response = new PaymentResponse();
        if (sDeclineMessage != null) {
            response.ResultCode = "000100";
            response.ResultTxt = sDeclineMessage;
            sDeclineMessage = null;
            return response;
        }
        long amount = Long.parseLong(request.Amount.isEmpty() ? "0" : request.Amount);
        response.ResultCode = "000000";
        response.ResultTxt = "APPROVED";
        response.ApprovedAmount = String.valueOf(amount);
        response.RefNum = String.valueOf(sRefNum.incrementAndGet());
        response.AuthCode = String.format(Locale.US, "%06d", sRefNum.get() % 1000000);
        response.BogusAccountNum = "4111";
        response.CardType = "VISA";
        response.Timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        long signed = request.TransType == 2 ? amount : -amount;
        sBatchCount++;
        sBatchAmount += signed;
        return response;
    }
}
