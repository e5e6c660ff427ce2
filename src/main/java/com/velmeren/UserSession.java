/*
 * Keeps the device's login session as a lazily created singleton, with all of its state held in
 * Settings, apart from a cached decrypted session key. A session counts as open whenever a session
 * key is stored, so open, forceOpen and close work by writing or clearing that key and
 * broadcasting an event. Current user and company IDs live beside it, and a company change clears
 * company-scoped caches and may reconnect the company database. Server-side user switches are
 * queued as sync tasks through the nested sync manager, which reports the result with broadcasts.
 */
package com.velmeren;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Update.UpdateHelper;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.Syncronization.Specific.SwitchUserSessionTask;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Webservice.WebTask;

public class UserSession {
    public static final String CURRENT_USER_ID_KEY = "currentUserIdKey";
    public static final String USER_DID_SWITCH_ON_DEVICE_EVENT = "USER_DID_SWITCH_ON_DEVICE_EVENT";
    public static final String USER_DID_SWITCH_ON_SERVER_EVENT = "USER_DID_SWITCH_ON_SERVER_EVENT";
    public static final String USER_SWITCH_ON_SERVER_FAILED_EVENT = "USER_SWITCH_ON_SERVER_FAILED_EVENT";

    public static final String CURRENT_COMPANY_ID_KEY = "currentCompanyIdKey";
    public static final String COMPANY_WILL_SWITCH_EVENT = "COMPANY_WILL_SWITCH_EVENT";
    public static final String COMPANY_DID_SWITCH_EVENT = "COMPANY_DID_SWITCH_EVENT";

    public static final String SESSION_OPEN_EVENT = "SESSION_OPEN_EVENT";
    public static final String SESSION_RESTORED_EVENT = "SESSION_RESTORED_EVENT";
    public static final String SESSION_CLOSE_EVENT = "SESSION_CLOSE_EVENT";

    private static final String CURRENT_USER_ON_SERVER_KEY = "CURRENT_USER_ON_SERVER_KEY";

    public static final String LOG_OUT_REQUEST = "LOG_OUT_REQUEST";
    public static final String SIGN_OUT_REQUEST = "SIGN_OUT_REQUEST";

    public static final String FORCE_LOGOUT_REQUESTED = "FORCE_LOGOUT_REQUESTED";
    public static final String EXTRA_FORCE_LOGOUT_ACCOUNT_LOCKED = "EXTRA_FORCE_LOGOUT_NOTIFY_USER";
    public static final String APP_UPDATE_REQUESTED = "APP_UPDATE_REQUESTED";

    public static final String SESSION_KEY = "sessionKey";
    public static final String IS_RESELLER_LOGGED = "IS_RESELLER_LOGGED";

    private static UserSession sInstance = null;

    /**
     * Cache filled by getClearSessionKey and reset to null by setSessionKey, so the next read
     * decrypts the newly stored key.
     */
    private String mDecryptedSessionKey = null;
    /**
     * Created once per UserSession, so every switchUserOnServer call feeds the same queue and the
     * same latest-requested user ID.
     */
    private SessionSwitchSyncManager mSessionSwitchSyncManager = new SessionSwitchSyncManager();

    private UserSession() {
    }

    public static class FailedToConnectToCompanyDBException extends Exception {
    }

    //region General Session Info

    public String getSessionKey() {
        // The encrypted entry is read first, and the plain entry is only a fallback; once copied
        // over, the plain entry is removed, so the migration runs at most once per stored key.
        String sessionKey = Settings.getStringEncrypted(SESSION_KEY, null);
        if (TextUtils.isEmpty(sessionKey)) {
            // Migrate a key left in plain storage into encrypted storage
            sessionKey = Settings.getString(SESSION_KEY, null);
            if (!TextUtils.isEmpty(sessionKey)) {
                Settings.putStringEncrypted(SESSION_KEY, sessionKey);
                Settings.removeKey(SESSION_KEY);
            } else {
                return null;
            }
        }
        return sessionKey;
    }

    public String getClearSessionKey() {
        // An empty cache is treated as a miss, so the stored key is read again and decrypted on
        // every call until a non-empty result is cached.
        if (!TextUtils.isEmpty(mDecryptedSessionKey)) {
            return mDecryptedSessionKey;
        }

        mDecryptedSessionKey = getSessionKey();

        if (!TextUtils.isEmpty(mDecryptedSessionKey)) {
            String encryptionKey = "YOUR_SESSION_KEY_ENCRYPTION_KEY";
            try {
                // The stored value is Base64 text that is AES-256 decrypted here; the result is
                // cached for later calls.
                mDecryptedSessionKey = CryptographyManager.aes256DecryptFromBase64(mDecryptedSessionKey, encryptionKey);
            } catch (Exception e) {
                LogManager.log(e);
            }
        }
        return mDecryptedSessionKey;
    }

    private void setSessionKey(String sessionKey) {
        Settings.putStringEncrypted(SESSION_KEY, sessionKey);
        // Clearing the cache here keeps getClearSessionKey from returning the key of an earlier
        // session.
        mDecryptedSessionKey = null;
    }

    public boolean isResellerLogin() {
        return Settings.getBool(IS_RESELLER_LOGGED);
    }

    public void setIsResellerLogin(boolean isResellerLogin) {
        Settings.putBool(IS_RESELLER_LOGGED, isResellerLogin);
    }

    public int getCurrentUserId() {
        return Settings.getInt(CURRENT_USER_ID_KEY);
    }

    public void setCurrentUserId(Integer userId) {
        // Unboxing the Integer means a null userId throws NullPointerException; an unchanged ID
        // returns early, so no event is sent.
        if (userId == getCurrentUserId()) {
            return;
        }

        // A different device user invalidates the recorded server-side user, which is reset to 0
        // until a switch on the server succeeds.
        setCurrentUserOnServer(0);

        Settings.putInt(CURRENT_USER_ID_KEY, userId);

        BroadcastManager.sendBroadcast(new Intent(USER_DID_SWITCH_ON_DEVICE_EVENT));

        LogManager.log("Current user id switched to %s", userId);
    }

    public int getCurrentCompanyId() {
        return Settings.getInt(CURRENT_COMPANY_ID_KEY);
    }

    public void setCurrentCompanyId(Integer companyId) {
        // Same early return as for users; an unchanged company keeps its caches.
        if (companyId == getCurrentCompanyId()) {
            return;
        }

        // Company, partner and customer caches belong to the old company, so they are cleared
        // before the new ID is stored.
        DBCompany.clearCurrentCompanyCache();
        DBPartner.clearCurrentPartnerCache();
        DBCustomer.clearCache();

        Settings.putInt(CURRENT_COMPANY_ID_KEY, companyId);

        LogManager.log("Current company id switched to %d", companyId);
    }

    public void setCurrentCompanyIdAndSwitchDatabase(Integer companyId) throws FailedToConnectToCompanyDBException {
        // The ID is stored before connecting, so a MigrationFailedException leaves the new ID
        // saved and only the exception type changes.
        setCurrentCompanyId(companyId);
        try {
            switchToCompany(companyId);
        } catch (DBManager.MigrationFailedException exc) {
            throw new FailedToConnectToCompanyDBException();
        }
    }

    public static synchronized UserSession getInstance() {
        if (sInstance == null) {
            sInstance = new UserSession();
        }
        return sInstance;
    }

    /**
     * Throws if a session key is already stored; forceOpen skips this check and overwrites it.
     */
    public void open(String sessionKey) throws IllegalStateException {
        if (isOpened()) {
            throw new IllegalStateException(LocalizationManager.getString(R.string.session_is_already_opened));
        }

        forceOpen(sessionKey);
    }

    public void forceOpen(String sessionKey) {
        setSessionKey(sessionKey);
        BroadcastManager.sendBroadcast(new Intent(SESSION_OPEN_EVENT));
    }

    public void close() {
        if (!isOpened()) {
            throw new IllegalStateException(LocalizationManager.getString(R.string.session_is_already_closed));
        }

        // A reseller login also resets the stored table version for employees, so employee data is
        // fetched again later.
        if (isResellerLogin()) {
            setIsResellerLogin(false);

            DBTableVersion.resetVersionForEntity(DBEmployee.class);
        }

        // Clearing the key comes first, so isOpened is already false while the company and user
        // are reset.
        setSessionKey(null);

        try {
            // Company 0 is the system database; a failed switch is only logged, so close still
            // finishes.
            setCurrentCompanyIdAndSwitchDatabase(0);
        } catch (FailedToConnectToCompanyDBException e) {
            LogManager.log("Failed to switch to system DB: %s", e.getMessage());
        }

        // This also resets the server user to 0 and broadcasts USER_DID_SWITCH_ON_DEVICE_EVENT if
        // the user was not already 0.
        setCurrentUserId(0);

        cleanUpSettings();

        // Posting to the main looper delivers SESSION_CLOSE_EVENT on the main thread after this
        // method has returned and every reset step has run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                BroadcastManager.sendBroadcast(new Intent(SESSION_CLOSE_EVENT));
            }
        });
    }

    private void cleanUpSettings() {
        Settings.removeKey("BACKOFFICE_TIMEZONE");
        Settings.removeKey("BACKOFFICE_TIME_SYNCED");
    }

    public boolean isOpened() {
        return getSessionKey() != null;
    }

    /**
     * Returns true only when a session key exists, both stored IDs are non-zero and the company
     * database connects; for example company 12 with user 0 returns false without touching the
     * database.
     */
    public boolean restore() {
        if (!isOpened()) {
            return false;
        }

        int companyId = getCurrentCompanyId();
        int userId = getCurrentUserId();
        if (companyId == 0 || userId == 0) {
            return false;
        }

        LogManager.log("Restoring current user session for CID: %s", companyId);

        try {
            switchToCompany(companyId);
        } catch (DBManager.MigrationFailedException e) {
            return false;
        }

        return true;
    }

    //endregion


    //region Company

    private void switchToCompany(Integer companyId) throws DBManager.MigrationFailedException {
        // When DBManager reports that no switch is needed, only SESSION_RESTORED_EVENT is sent and
        // company settings are not saved again.
        if (!DBManager.shouldSwitchCompanyDB(companyId)) {
            BroadcastManager.sendBroadcast(new Intent(SESSION_RESTORED_EVENT));
            return;
        }

        // The will-switch event goes out on the main thread before the connection changes, and the
        // did-switch event follows a successful connect; a failed migration throws before it.
        BroadcastManager.sendBroadcastOnMainThread(new Intent(COMPANY_WILL_SWITCH_EVENT));
        DBManager.connectToCompanyDB(companyId);
        BroadcastManager.sendBroadcast(new Intent(COMPANY_DID_SWITCH_EVENT));

        UpdateHelper.saveCompanySettings();

        LogManager.log("Current company id switched to %s", companyId);
    }

    //endregion

    //region Server user

    public void setCurrentUserOnServer(int userId) {
        Settings.putInt(CURRENT_USER_ON_SERVER_KEY, userId);
    }

    public int getCurrentUserOnServer() {
        return Settings.getInt(CURRENT_USER_ON_SERVER_KEY, 0);
    }

    public void switchUserOnServer(int shiftUserId) {
        mSessionSwitchSyncManager.addSwitchTask(new SwitchUserSessionTask(shiftUserId));
    }

    static class SessionSwitchSyncManager extends ICSyncManager {

        /**
         * Latest user requested for a server switch; each new task overwrites it, so older queued
         * requests become stale.
         */
        int mUserId;

        int getUserId() {
            return mUserId;
        }

        void setUserId(int userId) {
            mUserId = userId;
        }

        void addSwitchTask(SwitchUserSessionTask task) {
            setUserId(task.getUserId());
            // A paused manager is stopped before the new scenario is added.
            if (getState() == SyncManager.State.PAUSED) {
                stop();
            }
            ICSyncScenario scenario = new ICSyncScenario();
            scenario.addTask(task);
            addSyncScenario(scenario);
        }

        @Override
        protected void continueAfterTask(WebTask task) {
            // Only SwitchUserSessionTask instances are queued here, so the cast holds for tasks
            // added through addSwitchTask.
            SwitchUserSessionTask switchTask = (SwitchUserSessionTask) task;
            int userId = getUserId();
            // A finished task for a stale user is followed by a forward walk through the current
            // scenario; for example, with user 8 requested after finishing user 5, tasks for 6 are
            // skipped and the run continues from the next task for 8.
            if (switchTask.getUserId() != userId) {
                // Skip queued tasks for users that are no longer requested
                SwitchUserSessionTask nextTask = null;
                do {
                    nextTask = (SwitchUserSessionTask) getCurrentScenario().getNextRequestAfter(switchTask);
                    if (nextTask != null) {
                        if (nextTask.getUserId() == userId) {
                            super.continueFromTask(nextTask);
                            break;
                        }
                        switchTask = nextTask;
                    }
                } while (nextTask != null);

            } else {
                // Only a task for the latest requested user ends the sync and broadcasts its ID as
                // USER_DID_SWITCH_ON_SERVER_EVENT.
                finalizeSync();
                Intent event = new Intent(USER_DID_SWITCH_ON_SERVER_EVENT);
                event.putExtra(CURRENT_USER_ID_KEY, switchTask.getUserId());
                BroadcastManager.sendBroadcast(event);
            }
        }

        @Override
        public void onTaskFailed(WebTask task, Exception exception) {
            // Base failure handling runs before the failure event that carries the failed task's
            // user ID.
            super.onTaskFailed(task, exception);
            SwitchUserSessionTask switchTask = (SwitchUserSessionTask) task;
            Intent event = new Intent(USER_SWITCH_ON_SERVER_FAILED_EVENT);
            event.putExtra(CURRENT_USER_ID_KEY, switchTask.getUserId());
            BroadcastManager.sendBroadcast(event);
        }
    }

    //endregion
}
