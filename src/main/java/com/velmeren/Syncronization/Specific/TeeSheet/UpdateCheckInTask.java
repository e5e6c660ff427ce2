/*
 * Sends a list of tee-time check-in updates to the server as a JSON body and reports success or
 * failure to one optional listener. The request object is serialized only when getRequestBody is
 * called, so changes made to it before the send are included. Any valid JSON reply counts as
 * success, and its content is ignored. An error reports false with the exception's message.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;

import org.json.JSONObject;

public class UpdateCheckInTask extends AuthenticatedJsonTask {

    private static final String mResourceUrl = "teesheet/checkin/update";

    public interface UpdateCheckInCompletionListener {
        void onUpdateCheckInCompleted(boolean success, String errorMessage);
    }

    private UpdateCheckInCompletionListener mListener;
    private UpdateCheckInRequest mRequest;

    public UpdateCheckInTask(UpdateCheckInRequest request, UpdateCheckInCompletionListener listener) {
        // Method 1 goes to the base task, and the params map is null because the body comes from
        // getRequestBody instead.
        super(1, mResourceUrl, null);
        mRequest = request;
        mListener = listener;
    }

    @Override
    protected String getRequestBody() {
        return JsonParser.toJson(mRequest);
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListeners(false, error.getMessage());
    }

    @Override
    protected void onReceivedValidJson(JSONObject jsonObject) {
        // The reply's content is not examined; arriving as valid JSON is enough to report success.
        notifyCompletionListeners(true, null);
    }

    private void notifyCompletionListeners(boolean success, String errorMessage) {
        if(mListener != null) {
            mListener.onUpdateCheckInCompleted(success, errorMessage);
        }
    }

    public static class UpdateCheckInRequest {
        public ArrayList<UpdateCheckInEntry> customers;
    }

    public static class UpdateCheckInEntry {
        public int teeTimeId;
        public double cartFee;
        public double greenFee;
    }
}
