package com.velmeren.isskit.Synchronization;

import android.os.Handler;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.android.volley.Request;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.NetworkingManager;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server call of a sync scenario, sent within the user's session (SessionKey header). A valid
 * reply is processed on a background operation inside one database transaction, then
 * onReceivedJsonDidProcess runs on the main thread and, by default, finishes the task.
 * A task stopped while its background operation runs is interrupted: the operation's result is
 * held until the task is executed again (resumed).
 */
public class SyncTask extends ICJsonTask {

    /** The HTTP method constants (Method.GET, Method.POST...) for the subclasses. */
    public interface Method extends Request.Method {
    }

    public interface TaskRunnable {
        void run() throws Exception;
    }

    /** Decides, when the task is executed, whether it does its work; a disabled task just finishes. */
    public interface Enabler {
        boolean isEnabled();
    }

    public static final String SESSION_KEY_HEADER = "SessionKey";

    protected static boolean sIsDebugBuild = false;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Class<? extends SyncableEntity> mEntityClass;

    private final List<Enabler> mEnablers = new ArrayList<>();

    private BackgroundOperation mActiveBackgroundTask;
    private boolean mIsInterrupted;
    private boolean mIsResumed;

    public SyncTask(int requestMethod, String apiName, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(requestMethod, apiName, params);
        mEntityClass = entityClass;
    }

    public SyncTask(String apiName, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        this(Request.Method.GET, apiName, params, entityClass);
    }

    public Class<? extends SyncableEntity> getEntityClass() {
        return mEntityClass;
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = new HashMap<>(super.getRequestHeaders());
        String sessionKey = NetworkingManager.getInstance().getSessionKey();
        if (!TextUtils.isEmpty(sessionKey)) {
            headers.put(SESSION_KEY_HEADER, sessionKey);
        }
        return headers;
    }

    public void addEnabler(Enabler enabler) {
        mEnablers.add(enabler);
    }

    @Override
    public void execute() {
        for (Enabler enabler : mEnablers) {
            if (!enabler.isEnabled()) {
                notifyListenerOfStart();
                notifyListenerOfFinish();
                return;
            }
        }
        super.execute();
    }

    //region Background operations

    protected BackgroundOperation getActiveBackgroundTask() {
        return mActiveBackgroundTask;
    }

    protected void startBackgroundTask(BackgroundOperation operation) {
        mActiveBackgroundTask = operation;
        mIsInterrupted = false;
        operation.start();
    }

    /** Called on the main thread when the operation's work is done; passes the result on unless interrupted. */
    void onBackgroundOperationDone(BackgroundOperation operation) {
        if (operation != mActiveBackgroundTask || mIsInterrupted) {
            return;
        }
        mActiveBackgroundTask = null;
        operation.deliverResult();
    }

    public boolean isInterrupted() {
        return mIsInterrupted;
    }

    public boolean isResumed() {
        return mIsResumed;
    }

    /** Lets the held background operation deliver its result (now, if it is already done). */
    protected void resume() {
        mIsResumed = true;
        mIsInterrupted = false;
        notifyListenerOfStart();
        BackgroundOperation operation = mActiveBackgroundTask;
        if (operation != null && operation.isDone()) {
            onBackgroundOperationDone(operation);
        }
    }

    protected void reset() {
        mActiveBackgroundTask = null;
        mIsInterrupted = false;
        mIsResumed = false;
    }

    @Override
    public void stop() {
        mIsInterrupted = true;
        super.stop();
    }

    //endregion

    //region Processing

    @Override
    protected void onReceivedValidJson(final JSONObject json) {
        startBackgroundTask(new BackgroundOperation(this, "ProcessJsonOperation", new TaskRunnable() {
            @Override
            public void run() throws Exception {
                BroadcastManager.setSyncTransactionOpen(true);
                try {
                    ActiveAndroid.beginTransaction();
                    try {
                        processJsonInBackgroundDbTransaction(json);
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                } finally {
                    BroadcastManager.setSyncTransactionOpen(false);
                }
            }
        }, new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                onReceivedJsonDidProcess(json);
            }

            @Override
            public void onError(Exception e) {
                notifyListenerOfError(e);
            }
        }));
    }

    /** Stores what the reply holds; runs on a background thread inside a database transaction. */
    protected void processJsonInBackgroundDbTransaction(JSONObject json)
            throws ParseException, InstantiationException, JSONException, IllegalAccessException {
    }

    protected List<? extends SyncableEntity> processEntitiesFromArray(JSONArray objects)
            throws JSONException, IllegalAccessException, ParseException, InstantiationException {
        return processEntitiesFromArray(getEntityClass(), objects);
    }

    protected void onReceivedJsonDidProcess(JSONObject json) {
        if (isInterrupted()) {
            return;
        }
        finalizeTask();
    }

    protected void finalizeTask() {
        notifyListenerOfFinish();
    }

    protected void notifyListenerOfPageDidChanged(int page, int pageCount) {
        if (getListener() != null) {
            getListener().onTaskDataPageChanged(this, page, pageCount);
        }
    }

    static void runOnMainThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    //endregion
}
