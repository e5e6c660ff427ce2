/*
 * Holds the app's networking singleton, a subclass that supplies the base URL and session key. It
 * also sets up shared connection state. setup must run first: it installs a TLS socket factory for
 * all HttpsURLConnection use and registers a default-network callback that broadcasts when the
 * connection comes or goes. verifyCerts checks certificate chains against a trust store that is
 * built lazily on a background thread. That store is read from a saved keystore file when one
 * exists. Otherwise it is made by downloading CA certificates, checking each against the system
 * trust store, and saving the result for later runs. getDefaultHeaders merges GlobalSetup headers
 * with platform and version headers.
 */
package com.velmeren.isskit.Webservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class NetworkingManager extends ActivityManagerBase {
    public static final String INET_CONNECTION_STATUS_DID_CHANGE = "INET_CONNECTION_STATUS_DID_CHANGE";
    public static final String INET_CONNECTION_AVAILABLE_KEY = "INET_CONNECTION_AVAILABLE_KEY";

    /**
     * Each call to setup replaces this instance.
     */
    private static NetworkingManager sInstance;
    private static TLSSocketFactory sSocketFactory;
    /**
     * volatile lets other threads see the factory once the background thread publishes it. The
     * lock makes only one thread build it at a time.
     */
    private static volatile TrustManagerFactory sTrustManagerFactory;
    private static final Object sTrustManagerFactoryLock = new Object();

    private static ConnectivityManager sConnectivityManager;

    public static NetworkingManager getInstance() {
        return sInstance;
    }

    public static void setup(Context context, NetworkingManager networkingInstance) {
        ActivityManagerBase.setup(context);
        sInstance = networkingInstance;

        // The factory is set only once. If its constructor throws, the error is logged, the field
        // stays null, and the next setup tries again.
        if (sSocketFactory == null) {
            try {
                sSocketFactory = new TLSSocketFactory();
                HttpsURLConnection.setDefaultSSLSocketFactory(sSocketFactory);
            } catch (Exception ex) {
                LogManager.log(ex);
            }
        }

        try {
            ConnectivityManager previousConnectivityManager = sConnectivityManager;
            // getApplicationContext depends on the ActivityManagerBase.setup call above, so that
            // call must come first.
            sConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // The default network's coming and going is told (INET_CONNECTION_STATUS_DID_CHANGE) once per ConnectivityManager.
            if (sConnectivityManager != previousConnectivityManager) {
                sConnectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Listeners read INET_CONNECTION_AVAILABLE_KEY: true when a default
                        // network becomes available, false when it is lost.
                        BroadcastManager.sendBroadcast(new Intent(INET_CONNECTION_STATUS_DID_CHANGE).putExtra(INET_CONNECTION_AVAILABLE_KEY, true));
                    }

                    @Override
                    public void onLost(Network network) {
                        BroadcastManager.sendBroadcast(new Intent(INET_CONNECTION_STATUS_DID_CHANGE).putExtra(INET_CONNECTION_AVAILABLE_KEY, false));
                    }
                });
            }
        } catch(Exception ex) {
            LogManager.log(ex, "ConnectivityManager unavailable!");
        }
    }

    public static boolean isDefaultNetworkAvailable() {
        // With no ConnectivityManager, the network is assumed to be available rather than reported
        // as down.
        if (sConnectivityManager == null) return true;

        NetworkInfo info = sConnectivityManager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    /**
     * The chain is accepted by the first X509TrustManager that passes it with auth type "RSA", and
     * fails only if none do. The callback runs on the caller's thread when the factory already
     * exists, and on the background creation thread otherwise.
     */
    public static void verifyCerts(final X509Certificate[] certificates, final Callback<Void> callback) {
        final Runnable checkCertsRunnable = new Runnable() {
            public void run() {
                for (TrustManager trustManager : sTrustManagerFactory.getTrustManagers()) {
                    if (!(trustManager instanceof X509TrustManager)) {
                        continue;
                    }
                    try {
                        ((X509TrustManager)trustManager).checkServerTrusted(certificates, "RSA");
                        callback.onSuccess(null);
                        return;
                    } catch (Exception ignored) { }
                }
                callback.onError(new Exception("Could not verify certs."));
            }
        };

        if (sTrustManagerFactory != null) {
            checkCertsRunnable.run();
        } else {
            createTrustManagerFactory(new Callback<Void>() {
                @Override
                public void onSuccess(Void response) {
                    checkCertsRunnable.run();
                }

                @Override
                public void onError(Exception ex) {
                    callback.onError(ex);
                }
            });
        }
    }

    public abstract String getBaseUrl();
    public abstract String getSessionKey();

    /**
     * The fixed Platform, AppVersion and BuildNumber values are put after the GlobalSetup headers,
     * so they override any GlobalSetup header with the same name.
     */
    public Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();

        WebTask.GlobalSetup globalSetup = WebTask.getGlobalSetup();

        if (globalSetup != null) {
            headers.putAll(globalSetup.getHeaders());
        }

        headers.put("Platform", "Android");
        headers.put("AppVersion", LocalizationManager.getAppVersion());
        headers.put("BuildNumber", String.valueOf(LocalizationManager.getAppBuild()));

        return headers;
    }

    private static void createTrustManagerFactory(final Callback<Void> callback) {
        new Thread(new Runnable() {
            public void run() {
                // The lock is held for the whole build. A second caller waits, then finds the
                // factory set by the check below and succeeds at once.
                synchronized (sTrustManagerFactoryLock) {
                try {
                    if (sTrustManagerFactory != null) {
                        callback.onSuccess(null);
                        return;
                    }
                    String keyStoreFileName = "ssl_certs.jks";
                    String password = null;
                    KeyStore keyStore = AssetManager.loadKeyStore(keyStoreFileName, password);
                    // A keystore saved by an earlier run is used first, which skips the downloads.
                    if (keyStore != null) {
                        sTrustManagerFactory = getTrustManagerFactory(keyStore);
                        callback.onSuccess(null);
                        return;
                    }
                    // load(null, null) sets up an empty keystore of the default type to receive
                    // the downloaded certificates.
                    keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, null);
                    List<String> certList = Arrays.asList("http://crt.comodoca.com/COMODORSADomainValidationSecureServerCA.crt",
                            "http://crt.sectigo.com/SectigoRSADomainValidationSecureServerCA.crt");
                    // Each certificate must chain to a system CA before it is added, and it is
                    // stored under its URL's host. Any failure sends the whole build to onError.
                    // Nothing is saved and the factory stays null, so the next verifyCerts tries
                    // again.
                    for (String certPath : certList) {
                        URL url = new URL(certPath);
                        Certificate cert = downloadCert(url);
                        verifyIssuedBySystemCa(cert);
                        keyStore.setCertificateEntry(url.getHost(), cert);
                    }
                    AssetManager.writeToFile(keyStore, keyStoreFileName, password);
                    // A factory built from this keystore trusts only its entries, so verifyCerts
                    // checks chains against these CA certificates rather than the full system
                    // store.
                    sTrustManagerFactory = getTrustManagerFactory(keyStore);
                    callback.onSuccess(null);
                } catch (Exception ex) {
                    callback.onError(ex);
                }
                }
            }
        }).start();
    }

    private static TrustManagerFactory getTrustManagerFactory(KeyStore keyStore) throws Exception {
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        return tmf;
    }

    private static void verifyIssuedBySystemCa(Certificate cert) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory use the system's default trust store.
        tmf.init((KeyStore) null);
        for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                ((X509TrustManager) trustManager).checkServerTrusted(new X509Certificate[]{(X509Certificate) cert}, "RSA");
                return;
            }
        }
        // This is reached only when the system gives no X509TrustManager at all.
        throw new Exception("Could not verify downloaded cert.");
    }

    private static Certificate downloadCert(URL certUrl) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = certUrl.openStream();
        Certificate cert;
        try {
            cert = cf.generateCertificate(caInput);
        } finally {
            // The stream is closed even when the certificate cannot be parsed.
            caInput.close();
        }
        return cert;
    }
}
