/*
 * WebTask is an abstract base for one HTTP call run through Volley, with listener callbacks, a
 * state field and a retry counter. execute checks process-wide restrictions from GlobalSetup,
 * increments the retry count, reports start, then asks the subclass's createRequest for a Volley
 * Request and adds it to one of two shared static queues with the task's timeout. stop cancels
 * that request, reports finish, drops the listener and ends abort-event observation. Volley
 * failures can be turned into NetworkError through getDetailedError, which maps host-resolution
 * and connection failures to a localized message.
 */
package com.velmeren.isskit.Webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkRequest;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

abstract public class WebTask implements Serializable {
    /**
     * Of these hooks, this class itself calls only validateRestrictions, once per execute and only
     * when a setup has been installed.
     */
    public interface GlobalSetup {
        Map<String, String> getHeaders();

        void onOfflineModeChanged(boolean isOffline);

        Exception validateRestrictions();
    }

    public interface WebTaskListener {
        void onTaskStarted(WebTask task);

        void onTaskFinished(WebTask task);

        void onTaskProgressChanged(WebTask task, float percentage);

        void onTaskFailed(WebTask task, Exception e);

        void onTaskDataPageChanged(WebTask task, int page, int pageSize);
    }

    /**
     * Broadcast action that aborts observing tasks; while it is null or empty, observeEvents(true)
     * does nothing.
     */
    private static String sAbortEvent = null;

    private static GlobalSetup sGlobalSetup = null;

    public static void setAbortEvent(String event) {
        sAbortEvent = event;
    }

    public static GlobalSetup getGlobalSetup() {
        return sGlobalSetup;
    }

    public static void setGlobalSetup(GlobalSetup setup) {
        sGlobalSetup = setup;
    }

    /**
     * Resolved once when the class initializes, so the text stays fixed for the life of the
     * process.
     */
    private static final String INTERNET_UNAVAILABLE_ERROR = LocalizationManager.getString(R.string.network_unavailable);

    /**
     * Two independent queues, each with four worker threads and no response cache; a task picks
     * one with setUsesBackgroundSyncQueue, so background sync work runs on threads separate from
     * foreground requests.
     */
    private static final RequestQueue sForegroundQueue = startedQueue(4);
    private static final RequestQueue sBackgroundSyncQueue = startedQueue(4);

    private static RequestQueue startedQueue(int threadPoolSize) {
        BasicNetwork network = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(new NoCache(), network, threadPoolSize);
        // The queue is started here so requests added later are dispatched without further setup.
        queue.start();
        return queue;
    }

    // #### Public static constants

    public static final int DEFAULT_TIMEOUT_MS = 120_000;

    public static final int INTERMEDIATE_TIMEOUT_MS = 30_000;

    public static final int SHORT_TIMEOUT_MS = 15_000;

    public static final int RETRY_LIMIT = 5;

    private static final AtomicInteger sInstanceCounter = new AtomicInteger();

    private boolean mIsEventObservationActive = false;
    private String mObservedAbortEvent = null;
    /**
     * Unique per instance thanks to the atomic counter; toString shows it so tasks of the same
     * class can be told apart in logs.
     */
    private final int mInstanceId = sInstanceCounter.incrementAndGet();

    private int mTimeOut = DEFAULT_TIMEOUT_MS;

    protected int method = Request.Method.GET;
    private Exception mError;
    private Map<String, Object> params = new HashMap<>();
    private WebTaskListener mListener;

    /** Incremented on every execute(); reset to -1 by stop(). */
    private int mRetriesCount = -1;

    // #### State

    public int getRetriesCount() {
        // Starting at -1, it reads 0 after the first execute and 2 after the third.
        return mRetriesCount;
    }

    public enum TaskState {
        DEFAULT, IN_PROGRESS, FINISHED, FAILED
    }

    /**
     * Set only by the notify methods: IN_PROGRESS on start, FINISHED on finish (stop included) and
     * FAILED on any error; DEFAULT until then.
     */
    TaskState mState = TaskState.DEFAULT;

    public boolean allowToSkip() {
        return true;
    }

    protected Object getRequestBody() {
        return null;
    }

    protected Map<String, String> getRequestHeaders() {
        return NetworkingManager.getInstance().getDefaultHeaders();
    }

    public TaskState getState() {
        return mState;
    }

    private void setState(TaskState state) {
        mState = state;
    }

    /**
     * Returns the last exception captured by the onError method
     */
    public Exception getError() {
        return mError;
    }

    /**
     * Helper method which starts listening to the "Abort" event.
     * When "Abort" occurs, {@link WebTask#stop()} gets called.
     *
     * @param observe true, when observation should be started
     */
    protected synchronized void observeEvents(boolean observe) {
        // Starting is ignored when no abort event is configured.
        if (observe && TextUtils.isEmpty(sAbortEvent)) {
            return;
        }
        // Repeated calls with the same flag return early, so the receiver is registered at most
        // once.
        if (mIsEventObservationActive == observe) {
            return;
        }
        mIsEventObservationActive = observe;
        if (observe) {
            // The event name is captured at start, so stopping unregisters the same action even if
            // setAbortEvent changed it meanwhile.
            mObservedAbortEvent = sAbortEvent;
        }
        BroadcastManager.observeBroadcasts(observe, mAbortEventReceiver, mObservedAbortEvent);
    }

    private BroadcastReceiver mAbortEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.log("Aborting %s %s due to %s", WebTask.this.getClass().getSimpleName(), WebTask.this, intent.getAction());
            // stop ends with observeEvents(false), so the receiver unregisters itself after
            // aborting.
            stop();
        }
    };

    public int getTimeout() {
        return mTimeOut;
    }

    public void setTimeOut(int timeOut) {
        this.mTimeOut = timeOut;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        // Stores the map as given; the two-argument constructor copies instead, and null here
        // makes getParams return null.
        this.params = params;
    }

    public WebTaskListener getListener() {
        return mListener;
    }

    public void setListener(WebTaskListener listener) {
        mListener = listener;
    }

    public String getMethodName() {
        switch (getMethod()) {
            case Request.Method.GET:     return "GET";
            case Request.Method.POST:    return "POST";
            case Request.Method.PUT:     return "PUT";
            case Request.Method.DELETE:  return "DELETE";
            case Request.Method.HEAD:    return "HEAD";
            case Request.Method.OPTIONS: return "OPTIONS";
            case Request.Method.TRACE:   return "TRACE";
            case Request.Method.PATCH:   return "PATCH";
        }

        // Any method code not listed above, such as a custom value set by a subclass, falls
        // through to here.
        return "UNKNOWN";
    }

    /**
     * Volley's Request.Method const, such as GET/POST/PUT.
     */
    public int getMethod() {
        return method;
    }

    public String getUrl() { return null; }

    public String getResource() { return null; }

    public WebTask() {
        method = Request.Method.GET;
    }

    /**
     * The map is copied, so later changes to the caller's map do not reach the task; null keeps
     * the empty map.
     */
    public WebTask(int method, Map<String, Object> params) {
        this(method);
        if(params != null) {
            this.params = new HashMap<>(params);
        }
    }

    public WebTask(int method) {
        this.method = method;
    }

    @Override
    public String toString() {
        // With getUrl not overridden, this gives for example "FooTask GET request to null [#3]".
        return String.format("%s %s request to %s [#%d]", getClass().getSimpleName(), getMethodName(), getUrl(), mInstanceId);
    }

    public void execute() {
        // The restriction check comes before the counter increment, so a rejected call is not
        // counted, sets FAILED and sends nothing.
        Exception e = validateRestrictions();
        if (e != null) {
            notifyListenerOfError(e);
            return;
        }

        ++mRetriesCount;
        notifyListenerOfStart();
        performHttpRequest();
    }

    protected Exception validateRestrictions() {
        GlobalSetup sGlobalSetup = getGlobalSetup();
        if (sGlobalSetup == null) {
            return null;
        }

        return sGlobalSetup.validateRestrictions();
    }

    public void stop() {
        // notifyListenerOfFinish must run before setListener(null), or the listener would never
        // hear of the stop.
        mRetriesCount = -1;
        cancelHttpRequest();
        notifyListenerOfFinish();
        setListener(null);
        observeEvents(false);
    }

    private Request mRequest;

    protected void performHttpRequest() {
        // Kept so cancelHttpRequest can reach the latest request; a null result sends nothing and
        // reports no error, leaving the state IN_PROGRESS.
        mRequest = createRequest();
        if (mRequest == null) {
            return;
        }

        enqueueRequest(mRequest);
    }

    private boolean mUsesBackgroundSyncQueue;

    public void setUsesBackgroundSyncQueue(boolean value) {
        mUsesBackgroundSyncQueue = value;
    }

    private RequestQueue getQueue() {
        // Read on each call, so cancelRequests reaches only the queue selected at the time it
        // runs.
        return mUsesBackgroundSyncQueue ? sBackgroundSyncQueue : sForegroundQueue;
    }

    protected void enqueueRequest(Request request) {
        // No Volley-level retries; retries are counted by this task (see mRetriesCount)
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(getTimeout(), 0, 1f);
        // With zero retries the backoff multiplier has no effect; getTimeout() bounds the single
        // attempt.
        request.setRetryPolicy(retryPolicy);
        getQueue().add(request);
    }

    protected void cancelRequests(Object tag) {
        getQueue().cancelAll(tag);
    }

    protected Request createRequest() {
        // Reached from execute after the start callback, so a subclass that does not override this
        // throws with the state already IN_PROGRESS.
        throw new RuntimeException("Override createRequest method and return the Request of needed type");
    }

    protected void cancelHttpRequest() {
        // Does nothing when no request has been created yet.
        if(mRequest != null) {
            mRequest.cancel();
        }
    }

    protected void notifyListenerOfStart() {
        setState(TaskState.IN_PROGRESS);
        if(getListener() != null) {
            getListener().onTaskStarted(this);
        }
    }

    protected void notifyListenerOfFinish() {
        setState(TaskState.FINISHED);
        if(getListener() != null) {
            getListener().onTaskFinished(this);
        }
    }

    protected void notifyListenerOfProgress(float percentage) {
        if(getListener() != null) {
            getListener().onTaskProgressChanged(this, percentage);
        }
    }

    protected void notifyListenerOfError(Exception e) {
        setState(TaskState.FAILED);
        e.printStackTrace();
        // onError runs before the listener, so getError already returns this exception inside
        // onTaskFailed; an override that skips super leaves getError unchanged.
        onError(e);
        if(getListener() != null) {
            getListener().onTaskFailed(this, e);
        }
    }

    protected void onError(Exception e) {
        mError = e;
    }

    protected Exception getDetailedError(VolleyError error) {
        String msg = error.getMessage();
        // A non-empty message wins: it is mapped through interpretedErrorMessage and the
        // NetworkError carries no response.
        if (msg != null && msg.length() > 0) {
            msg = interpretedErrorMessage(msg);
            return new NetworkError(msg);
        }

        NetworkResponse response = error.networkResponse;
        // For example status 404 with body nf gives Status code: 404, data: "nf"; the body is
        // decoded with the platform default charset.
        if (response != null)
            msg = String.format(Locale.US, "Status code: %d, data: \"%s\"", response.statusCode, new String(response.data));
        else
            msg = error.getClass().getSimpleName();

        return new NetworkError(msg, response);
    }

    protected String interpretedErrorMessage(String errorMessage) {
        String msg = errorMessage;
        String lower = errorMessage.toLowerCase();

        // Case-insensitive substring match; a message containing "Unable to resolve host" becomes
        // the localized network-unavailable text, others pass through unchanged.
        if (lower.contains("unable to resolve host") || lower.contains("failed to connect")) {
            msg = INTERNET_UNAVAILABLE_ERROR;
        }

        return msg;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // region Helpers
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public static class NetworkError extends VolleyError {
        private NetworkRequest mRequest;
        private NetworkResponse mResponse;

        public NetworkRequest getRequest() {
            return mRequest;
        }

        public void setRequest(NetworkRequest request) {
            mRequest = request;
        }

        public NetworkResponse getResponse() {
            return mResponse;
        }

        public void setResponse(NetworkResponse response) {
            mResponse = response;
        }

        public NetworkError(String message) {
            super(message);
        }

        public NetworkError(String message, NetworkResponse response) {
            super(message);
            mResponse = response;
        }
    }

    // #endregion
}
