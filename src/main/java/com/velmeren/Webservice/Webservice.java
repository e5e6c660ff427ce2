package com.velmeren.Webservice;

import android.content.Context;
import android.text.TextUtils;

import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Webservice.NetworkingManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.util.Locale;

/**
 * The app's server: the API and back-office addresses of the current end point and the session
 * key sent with every call. The end point is the domain kept in the END_POINT_DOMAIN_KEY setting
 * (a host, optionally with a port); the API lives under "/api" of it and the back office under
 * "/backoffice/" (or at the END_POINT_BACKOFFICE_KEY domain when that is set). A local host (an
 * IP address or "localhost") is called over http, any other over https.
 */
public class Webservice extends ActivityManagerBase {

    /** The end point when no domain is set: this machine. */
    public static final String DEFAULT_END_POINT_NAME = "localhost";

    /** The domain of the maps services (address suggestions, distances, routes) when no MAPS_END_POINT_DOMAIN_KEY is set: Google's. */
    public static final String DEFAULT_MAPS_END_POINT_NAME = "maps.googleapis.com";

    public static class EndPoint {
        private final String mDomain;
        private final String mBackOfficeDomain;

        public EndPoint(String domain, String backOfficeDomain) {
            mDomain = domain;
            mBackOfficeDomain = backOfficeDomain;
        }

        public String getDomain() {
            return mDomain;
        }

        private static String scheme(String domain) {
            String host = domain.split(":")[0].toLowerCase(Locale.US);
            boolean isLocal = host.equals("localhost") || host.matches("[0-9.]+");
            return isLocal ? "http" : "https";
        }

        public String getDisplayEndPointUrl() {
            return String.format("%s://%s", scheme(mDomain), mDomain);
        }

        public String getApiUrl() {
            return getDisplayEndPointUrl() + "/api";
        }

        public String getBackOfficeUrl() {
            if (!TextUtils.isEmpty(mBackOfficeDomain)) {
                return String.format("%s://%s/", scheme(mBackOfficeDomain), mBackOfficeDomain);
            }
            return getDisplayEndPointUrl() + "/backoffice/";
        }
    }

    /** The kit's networking manager of the app: the base URL and session key of this web service. */
    private static class AppNetworkingManager extends NetworkingManager {
        @Override
        public String getBaseUrl() {
            return sInstance.getBaseUrl();
        }

        @Override
        public String getSessionKey() {
            return Webservice.getSessionKey();
        }
    }

    private static final Webservice sInstance = new Webservice();

    private EndPoint mEndPoint = getEndPoint(null, null);

    public static Webservice getInstance() {
        return sInstance;
    }

    /**
     * Installs the instance (on the current activity, else the application) with the end point of
     * the stored setting, and the request rules of NetworkCommunicationSetup.
     */
    public static void setup() {
        Context context = getActivity() != null ? getActivity() : ActivityManagerBase.getApplicationContext();
        NetworkingManager.setup(context, new AppNetworkingManager());
        sInstance.setEndPointName(Settings.getString("END_POINT_DOMAIN_KEY", DEFAULT_END_POINT_NAME),
                Settings.getString("END_POINT_BACKOFFICE_KEY", null));
        WebTask.setGlobalSetup(new NetworkCommunicationSetup());
    }

    /** The end point of a domain; an empty domain, or a name that is no host name, gives the default one. */
    public EndPoint getEndPoint(String domain) {
        return getEndPoint(domain, null);
    }

    private static EndPoint getEndPoint(String domain, String backOfficeDomain) {
        String name = domain != null ? domain.trim() : "";
        if (name.isEmpty() || !name.matches("[A-Za-z0-9.\\-]+(:[0-9]+)?")) {
            name = DEFAULT_END_POINT_NAME;
        }
        String backOffice = backOfficeDomain != null ? backOfficeDomain.trim() : null;
        return new EndPoint(name, backOffice);
    }

    public void setEndPointName(String domain, String backOfficeDomain) {
        mEndPoint = getEndPoint(domain, backOfficeDomain);
    }

    public EndPoint getCurrentEndPoint() {
        return mEndPoint;
    }

    public static String getSessionKey() {
        return UserSession.getInstance().getClearSessionKey();
    }

    public String getBaseUrl() {
        return mEndPoint.getApiUrl();
    }

    public String getUploadFileUrl() {
        return getBaseUrl() + "/v1/common/file/upload";
    }

    public String getBackOfficeUrl() {
        return mEndPoint.getBackOfficeUrl();
    }

    public String getSignInURL() {
        return getBackOfficeUrl() + "account/signin?sessionId=" + getSessionKey();
    }

    public String getSupportURL() {
        return getBackOfficeUrl() + "support";
    }

    public String getReferUrl() {
        return getBackOfficeUrl() + "refer";
    }

    public String getReleaseNotesUrl() {
        return getBackOfficeUrl() + "releasenotes";
    }

    public String getPrivacyPolicyUrl() {
        return getBackOfficeUrl() + "privacy";
    }

    public String getTermsOfUseUrl() {
        return getBackOfficeUrl() + "terms";
    }

    public String getSelfCheckoutHelpUrl() {
        return getBackOfficeUrl() + "help/selfcheckout";
    }

    public String getPAXSetupManualUrl() {
        return getBackOfficeUrl() + "help/paxsetup";
    }

    public String getProductEditURL() {
        return getBackOfficeUrl() + "catalog/product/edit?sessionId=" + getSessionKey();
    }

    public String getAddProductSkuUrl() {
        return getBackOfficeUrl() + "catalog/product/addsku?sessionId=" + getSessionKey();
    }
}
