/*
 * Validates this device with the server by posting the current DBDeviceInfo as JSON. Each run
 * first clears the stored back-office time zone and time-sync flag, then refills them from the
 * reply and passes any update information to UpdateHelper. On finish it tells
 * NetworkCommunicationSetup, then the listener, and, outside the display-only configuration,
 * broadcasts DEVICE_VALIDATED with the company time values. On error, the display configuration is
 * treated as a finish. Other configurations may broadcast an app update or a logout request,
 * depending on the response status.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Update.UpdateHelper;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ValidateDeviceTask extends AuthenticatedJsonTask {

    public static final String MESSAGE_KEY = "MESSAGE_KEY";

    public static final String UPDATE_INFO_KEY = "updateInfo";
    public static final String UPDATE_FILE_NAME_KEY = "fileName";
    public static final String UPDATE_URL_KEY = "url";
    public static final String VERSION_NAME_KEY = "versionName";

    public static final String COMPANY_TIME_ZONE_ID_KEY = "companyTimeZone";
    public static final String COMPANY_TIME_KEY = "companyTime";

    public static final String DEVICE_VALIDATED = "DEVICE_VALIDATED";

    private static final String mResourceUrl = "v1/common/device/validate";

    private String mCompanyTimeZoneID;
    private String mCompanyTime;

    public ValidateDeviceTask() {
        super(1, mResourceUrl, null);
    }

    @Override
    public boolean allowToSkip() {
        // The task may be skipped whenever the app runs in the display configuration.
        return Settings.isDisplayAppConfig();
    }

    @Override
    protected String getRequestBody() {
        DBDeviceInfo deviceInfo = DBDeviceInfo.getCurrent();
        return JsonParser.toJson(deviceInfo);
    }

    @Override
    public void execute() {
        // Cleared first so values from an earlier run do not survive a reply that lacks them.
        Settings.removeKey("BACKOFFICE_TIMEZONE");
        Settings.removeKey("BACKOFFICE_TIME_SYNCED");

        super.execute();
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        logServerResponse();

        final JSONObject data = json.optJSONObject("data");
        if (data != null) {
            // Kept in fields for the DEVICE_VALIDATED broadcast; an empty string leaves the
            // cleared setting unset.
            mCompanyTimeZoneID = data.optString(COMPANY_TIME_ZONE_ID_KEY);
            mCompanyTime = data.optString(COMPANY_TIME_KEY);

            if (!TextUtils.isEmpty(mCompanyTimeZoneID)) {
                Settings.putString("BACKOFFICE_TIMEZONE", mCompanyTimeZoneID);
            }
            if (!TextUtils.isEmpty(mCompanyTime)) {
                // Stored as true when the company time does not differ from the device clock.
                Settings.putBool("BACKOFFICE_TIME_SYNCED", !LocalizationManager.isTimeDiffersFromDevice(mCompanyTime));
            }

            processUpdateInfo(data);
        }

        super.onReceivedValidJson(json);
    }

    @Override
    protected void notifyListenerOfFinish() {
        // The device is marked validated before the listener runs.
        NetworkCommunicationSetup.onDeviceValidated();
        super.notifyListenerOfFinish();

        // Skipped for the display configuration, unless it is also the customer display
        // configuration.
        if (Settings.isDisplayAppConfig() && !Settings.isCustomerDisplayAppConfig())
            return;

        Intent intent = new Intent(DEVICE_VALIDATED);
        intent.putExtra(COMPANY_TIME_ZONE_ID_KEY, mCompanyTimeZoneID);
        intent.putExtra(COMPANY_TIME_KEY, mCompanyTime);

        BroadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void notifyListenerOfError(Exception exception) {
        if (Settings.isDisplayAppConfig()) {
            // Calls the base finish directly, so the display configuration reports success without
            // onDeviceValidated and without the DEVICE_VALIDATED broadcast.
            super.notifyListenerOfFinish();
            return;
        }

        super.notifyListenerOfError(exception);

        if (!ICDevice.isPosTerminal() && getResponseStatus() == ICJsonTask.ResponseStatus.ForcedUpdate) {
            JSONObject response = getResponse();
            if (response != null) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    // A data node without updateInfo ends here with no update broadcast; a missing
                    // response or data node still leads to the broadcast below.
                    if (!processUpdateInfo(data))
                        return;
                }
            }

            Intent intent = new Intent("APP_UPDATE_REQUESTED");
            intent.putExtra(MESSAGE_KEY, exception.getMessage());
            BroadcastManager.sendBroadcast(intent);
        }
        if (getResponseStatus() == ICJsonTask.ResponseStatus.ValidationError) {
            BroadcastManager.sendBroadcast(new Intent("FORCE_LOGOUT_REQUESTED"));
        }
    }

    private boolean processUpdateInfo(JSONObject data) {
        JSONObject appInformation = data.optJSONObject(UPDATE_INFO_KEY);
        if (null == appInformation) {
            return false;
        }

        // Stays -1 when the URL is empty or holds no digits.
        int buildNumber = -1;
        String updateFileName = appInformation.optString(UPDATE_FILE_NAME_KEY);
        String updateUrl = appInformation.optString(UPDATE_URL_KEY);
        String versionName = appInformation.optString(VERSION_NAME_KEY);
        if (!TextUtils.isEmpty(updateUrl)) {
            // The first run of digits in the URL is taken as the build number
            Pattern pattern = Pattern.compile("\\d+");
            Matcher matcher = pattern.matcher(updateUrl);
            // For example, a URL path files/45/app-3.apk gives 45; a digit run beyond the int
            // range would make parseInt throw.
            if (matcher.find()) {
                String buildNumberStr = matcher.group();
                buildNumber = Integer.parseInt(buildNumberStr);
            }
            // Every occurrence of register in the URL and the file name becomes register7, so
            // register.apk turns into register7.apk.
            if (Settings.isRegister7AppConfig() && !updateUrl.contains("register7")) {
                updateUrl = updateUrl.replace("register", "register7");
                updateFileName = updateFileName.replace("register", "register7");
            }
        }

        UpdateHelper.notifyAboutNewVersionStatus(buildNumber, versionName, updateFileName, updateUrl);
        return true;
    }

    @Override
    protected Exception validateRestrictions() {
        return null;
    }
}
