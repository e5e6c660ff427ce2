/*
 * Downloads a versioned, paged list of entities. prepareEntities() puts the stored table version
 * into the params, and each page's inserted and updated arrays are turned into entities inside a
 * background DB transaction. The stored version is written only after the last page. By default,
 * pages are fetched one after another. When getParallelPageFetchLimit() exceeds 1 and the first
 * response reports several pages, the code prefetches a window of pages, buffers responses by page
 * number and processes them strictly in order. An error during parallel fetching cancels that
 * fetch and switches every later fetch in the session to serial.
 */
package com.velmeren.isskit.Synchronization;

import com.android.volley.Request;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardGetTask extends EntitiesSyncTask {

    /** Number of pages that may be requested or buffered at once; 1 means serial fetching. */
    protected int getParallelPageFetchLimit() {
        // Subclasses override this to enable parallel fetching; the value is floored at 1 where it
        // is used.
        return 1;
    }

    private JSONArray mInsertedObjectsReceived;
    private JSONArray mUpdatedObjectsReceived;
    protected Long mVersionOfDataReceived;
    /**
     * Pages are zero-based: a missing "page" reads as 0, and isLastPageProcessed() treats page n-1
     * of n as the last.
     */
    protected int mCurrentPageReceived;

    private List<? extends SyncableEntity> mProcessedEntities;
    private int mNumberOfPages;

    // Effective fetch limit, set when parallel fetching starts.
    private int mPageFetchLimit = 1;
    /**
     * Only the buffered response for this page may be processed; responses for later pages wait in
     * the buffer.
     */
    private int mNextPageToProcess;
    /**
     * Counts requests sent by topUpPageRequests(); the first response was not sent by it, so that
     * response is not counted.
     */
    private int mOutstandingPageRequests;
    private int mKnownNumberOfPages;
    // Whether pages are currently being fetched in parallel.
    private boolean mParallelFetchActive;
    // Serializes changes of the "page" param against reading the params for logging.
    private final Object mParamsLock = new Object();
    /**
     * Keyed by the page number inside each response, so a repeated page number overwrites the
     * earlier entry. The map's size counts against the fetch limit together with the requests in
     * flight.
     */
    private final Map<Integer, JSONObject> mBufferedPageResponses = new HashMap<>();
    // Set while a buffered page is being processed.
    private boolean mIsProcessingPage;
    // Highest page sent out; bounds the prefetch window so it never requests past the last page.
    private int mHighestRequestedPage;
    /**
     * Suppresses further error notifications after the first parallel failure, until execute()
     * clears it.
     */
    private boolean mParallelErrorReported;
    // Once any sync task hits a parallel failure within the session, every later fetch runs serially.
    private static volatile boolean sParallelDisabledForSession;

    public static boolean isParallelDisabledForSession() {
        return sParallelDisabledForSession;
    }

    protected List<? extends SyncableEntity> getProcessedEntities() { return mProcessedEntities; }
    private void setProcessedEntities(List<? extends SyncableEntity> processedEntities) { mProcessedEntities = processedEntities; }

    public StandardGetTask(int requestMethod, String apiName, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(requestMethod, apiName, params, entityClass);
    }

    public StandardGetTask(String apiName, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(apiName, params, entityClass);
    }

    @Override
    protected void prepareEntities() {
        Long version = DBTableVersion.getVersionForEntity(getEntityVersionClassKey());
        getParams().put("version", version);
    }

    protected String getEntityVersionClassKey() {
        return DBTableVersion.getEntityClassKey(getEntityClass());
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json)
            throws ParseException, InstantiationException, JSONException, IllegalAccessException {

        if (isArrayResponse()) {
            json = mapArrayToObjectResponse(json);
        }

        JSONObject data = (JSONObject) json.opt("data");
        if (data == null) throw new IllegalAccessException("No 'data' node in response");

        // Missing fields fall back to page 0 of 1 page, so an unpaged response is treated as a
        // single last page.
        mCurrentPageReceived = data.optInt("page");
        mNumberOfPages = data.optInt("numberOfPages", 1);
        // A missing "version" reads as 0.
        setVersionOfData(data.optLong("version"));
        mInsertedObjectsReceived = data.optJSONArray("inserted");
        mUpdatedObjectsReceived = data.optJSONArray("updated");

        // Both arrays are required, even when they are empty.
        if (mInsertedObjectsReceived == null) throw new IllegalAccessException("No 'inserted' node in response");
        if (mUpdatedObjectsReceived == null) throw new IllegalAccessException("No 'updated' node in response");

        logReceivedObjectsIfNeeded();

        List<? extends SyncableEntity> insertedEntities = processEntitiesFromArray(mInsertedObjectsReceived);
        List<? extends SyncableEntity> updatedEntities = processEntitiesFromArray(mUpdatedObjectsReceived);

        // Inserted entities come first, then updated ones, in one combined list.
        List<SyncableEntity> processedEntities = new ArrayList<>();
        processedEntities.addAll(insertedEntities);
        processedEntities.addAll(updatedEntities);
        setProcessedEntities(processedEntities);

        if (getObjectsReceivedCount() > 0) {
            onEntitiesProcessedInBackground();
        }

        // The version is stored only after the last page, so a download that stops partway leaves
        // the old version in place.
        if (isLastPageProcessed()) {
            updateRowVersion(mVersionOfDataReceived);
        }
    }

    protected boolean isArrayResponse() {
        return false;
    }

    /**
     * Wraps a top-level "data" array as the "inserted" array, with an empty "updated" array. The
     * result has no page, page count or version, so it reads as page 0 of 1 with version 0. A
     * "data" node that is not an array is returned unchanged.
     */
    private JSONObject mapArrayToObjectResponse(JSONObject json) throws JSONException {
        JSONArray data = json.optJSONArray("data");
        if (data == null) {
            return json;
        }

        final JSONObject realData = new JSONObject();
        realData.put("inserted", data);
        realData.put("updated", new JSONArray());
        json.put("data", realData);
        return json;
    }

    protected void setVersionOfData(Long versionOfData) {
        mVersionOfDataReceived = versionOfData;
    }

    protected void logReceivedObjectsIfNeeded() {
        // Logging happens only when the page carried objects.
        int objectsReceived = getObjectsReceivedCount();
        if (objectsReceived > 0) {
            String taskDescription;
            String paramsJson;
            String requestBody;
            synchronized (mParamsLock) {
                taskDescription = toString();
                paramsJson = getParamsJsonString();
                requestBody = getRequestBody();
            }
            LogManager.log("%s\nparams: %s\nrequest body: %s\ngot %s objects downloaded from server (%s)",
                    taskDescription, paramsJson, requestBody, getEntityClass(), objectsReceived);
        }
    }

    @Override
    public void execute() {
        // Cleared on each run, so errors from a retried task are reported again.
        mParallelErrorReported = false;
        super.execute();
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONObject data = json.optJSONObject("data");

        // The first response of a run chooses the mode. For example, with a limit of 4 and
        // "numberOfPages" 10 on page 0, parallel mode starts, page 0 is buffered, and pages 1 to 3
        // are requested.
        if (!mParallelFetchActive) {
            int numberOfPages = (isArrayResponse() || data == null)
                ? 1 : data.optInt("numberOfPages", 1);
            // After any parallel failure in the session, this falls back to a limit of 1, which
            // keeps the task serial.
            int fetchLimit = sParallelDisabledForSession
                ? 1 : Math.max(1, getParallelPageFetchLimit());

            if (fetchLimit > 1 && numberOfPages > 1) {
                mPageFetchLimit = fetchLimit;
                mParallelFetchActive = true;
                mKnownNumberOfPages = numberOfPages;
                // data is non-null here, because numberOfPages > 1 cannot come from a null data
                // node.
                mNextPageToProcess = data.optInt("page");
                mHighestRequestedPage = mNextPageToProcess;
            } else {
                // Single page, or parallel fetching unavailable: process serially.
                super.onReceivedValidJson(json);
                return;
            }
        } else if (mOutstandingPageRequests > 0) {
            mOutstandingPageRequests--;
        }

        // Reachable only in parallel mode; serial responses returned above.
        if (data == null) {
            notifyListenerOfError(new Exception("No 'data' node in paged response"));
            return;
        }

        mBufferedPageResponses.put(data.optInt("page"), json);
        pumpParallelFetch();
    }

    private void pumpParallelFetch() {
        // Requests are topped up before processing, so the window stays full while a page is being
        // processed.
        topUpPageRequests();
        processNextBufferedPage();

        // For example, if page 3 is returned where page 2 was expected and no requests remain in
        // flight, page 2 can never arrive.
        if (isParallelFetchStalled()) {
            notifyListenerOfError(new Exception(
                    "Paged sync stalled: awaited page " + mNextPageToProcess + " was never returned by the server"));
        }
    }

    /**
     * True when no progress is possible: parallel fetching is live, nothing is being processed,
     * no requests are in flight, and the page being awaited is not buffered.
     */
    private boolean isParallelFetchStalled() {
        return mParallelFetchActive
                && !mIsProcessingPage
                && mOutstandingPageRequests == 0
                && !mBufferedPageResponses.containsKey(mNextPageToProcess);
    }

    private void topUpPageRequests() {
        // Stops at the last page (known - 1) and keeps requests in flight plus buffered pages
        // below the limit.
        while (mHighestRequestedPage + 1 < mKnownNumberOfPages
                && mOutstandingPageRequests + mBufferedPageResponses.size() < mPageFetchLimit) {
            int nextPage = mHighestRequestedPage + 1;

            synchronized (mParamsLock) {
                getParams().put("page", nextPage);
            }

            Request apiRequest = createRequest();
            // A request that was not created ends the top-up without counting a page as requested.
            if (apiRequest == null) return;

            // Tagged with this task, the same object that resetParallelFetchState() passes to
            // cancelRequests().
            apiRequest.setTag(this);
            mHighestRequestedPage = nextPage;
            mOutstandingPageRequests++;
            enqueueRequest(apiRequest);
        }
    }

    private void processNextBufferedPage() {
        // One page is processed at a time; onReceivedJsonDidProcess() clears the flag.
        if (mIsProcessingPage) return;

        JSONObject pageJson = mBufferedPageResponses.remove(mNextPageToProcess);
        if (pageJson == null) return;

        mIsProcessingPage = true;
        super.onReceivedValidJson(pageJson);
    }

    private void resetParallelFetchState() {
        // mHighestRequestedPage and mKnownNumberOfPages are left as they are; both are set again
        // if parallel fetching restarts on a later first response.
        cancelRequests(this);
        mBufferedPageResponses.clear();
        mOutstandingPageRequests = 0;
        mParallelFetchActive = false;
        mIsProcessingPage = false;

        // The outstanding requests were cancelled; the next attempt must start at the unprocessed page.
        synchronized (mParamsLock) {
            getParams().put("page", mNextPageToProcess);
        }
    }

    @Override
    protected void notifyListenerOfError(Exception error) {
        // After the first parallel error has been reported, later errors in the same run are
        // dropped, including those from requests still completing.
        if (mParallelErrorReported) return;

        if (mParallelFetchActive) {
            // Report the error only once; later fetches in this session run serially,
            // and outstanding requests and buffered pages are dropped.
            mParallelErrorReported = true;
            sParallelDisabledForSession = true;
            resetParallelFetchState();
        }

        super.notifyListenerOfError(error);
    }

    @Override
    public void stop() {
        if (mParallelFetchActive) {
            // Cancel requests, discard buffered pages and keep the next page to fetch.
            resetParallelFetchState();
        }
        super.stop();
    }

    @Override
    protected void onReceivedJsonDidProcess(JSONObject json) {
        if (isInterrupted()) {
            // Stopped: do not advance to the next page.
            return;
        }
        if (getState() == WebTask.TaskState.FAILED) {
            // A failed task is run again only if isResumed() is true; otherwise handling stops
            // here.
            if (isResumed()) {
                reset();
                execute();
            }
            return;
        }
        if (mParallelFetchActive) {
            mIsProcessingPage = false;
            // Advance to the next page only after this one is processed.
            mNextPageToProcess = mCurrentPageReceived + 1;
            mKnownNumberOfPages = mNumberOfPages;

            if (isLastPageProcessed()) {
                // Drop anything still buffered or in flight before finalizing.
                resetParallelFetchState();
                finalizeTask();
            } else {
                // Unlike requestNextPage(), this reports the total as taken from the latest
                // processed page.
                notifyListenerOfPageDidChanged(mNextPageToProcess, mKnownNumberOfPages);
                pumpParallelFetch();
            }
            return;
        }
        if (isLastPageProcessed()) {
            finalizeTask();
        } else {
            requestNextPage();
        }
    }

    protected void requestNextPage() {
        // For example, after page 0 of 3 is done, page 1 is requested and (1, 3) is reported.
        int nextPage = mCurrentPageReceived + 1;
        getParams().put("page", nextPage);

        notifyListenerOfPageDidChanged(nextPage, mNumberOfPages);

        performHttpRequest();
    }

    protected boolean isLastPageProcessed() {
        // With 3 pages, the check is false after pages 0 and 1 and true after page 2 (2 + 1 >= 3).
        return mCurrentPageReceived + 1 >= mNumberOfPages;
    }

    /**
     * Counts only the most recently received page, and gives 0 before any response.
     */
    public int getObjectsReceivedCount() {
        int count = 0;
        if (mInsertedObjectsReceived != null) {
            count+= mInsertedObjectsReceived.length();
        }
        if (mUpdatedObjectsReceived != null) {
            count+= mUpdatedObjectsReceived.length();
        }
        return count;
    }

    protected void updateRowVersion(Long versionOfData) {
        DBTableVersion.setVersionForEntity(getEntityVersionClassKey(), versionOfData);
    }
}
