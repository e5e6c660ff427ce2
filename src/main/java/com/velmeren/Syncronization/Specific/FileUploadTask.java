/*
 * Uploads one file as a multipart POST. The work runs in an AsyncTask on a static single-thread
 * executor, so uploads from all instances run one at a time. The WebTask wrapper only starts and
 * cancels the inner task. The inner task opens the file, writes the part headers, streams the file
 * in chunks of at most 2048 bytes with a 50 ms pause after each, and writes the closing boundary.
 * It then reads a JSON reply whose isSuccess flag decides the outcome. doInBackground returns an
 * Exception, or null on success. onPostExecute and onCancelled turn that into an error or a finish
 * on the wrapper, and progress percentages are forwarded as chunks are written.
 */
package com.velmeren.Syncronization.Specific;

import android.os.AsyncTask;
import android.util.Log;

import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.WebTask;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FileUploadTask extends WebTask {

    private static final String TAG = "UPLOADER";
    private static final int MAX_BUFFER_SIZE = 2048;
    private static final String REQUEST_METHOD = "POST";
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final String boundary = "*****";
    /**
     * Static, so all FileUploadTask instances share this one worker thread and queue behind each
     * other.
     */
    private static final ExecutorService sSerialExecutor = Executors.newSingleThreadExecutor();

    /**
     * An AsyncTask can execute only once, so a second performHttpRequest on the same instance
     * throws IllegalStateException.
     */
    private FileUploadAsyncTask mFileUploadAsyncTask;

    public FileUploadTask(String filePath, String uploadUrl) {
        mFileUploadAsyncTask = new FileUploadAsyncTask();
        mFileUploadAsyncTask.setFilePath(filePath);
        mFileUploadAsyncTask.setUrlString(uploadUrl);
        mFileUploadAsyncTask.setFileUploadTask(this);
    }

    @Override
    protected void performHttpRequest() {
        // onPreExecute runs on the calling thread before the work is queued. That is where the
        // file and its length are read.
        mFileUploadAsyncTask.executeOnExecutor(sSerialExecutor, new String[0]);
    }

    @Override
    public void stop() {
        // cancel(true) interrupts the worker. An interrupt during the pause between chunks ends
        // the upload, and onCancelled runs instead of onPostExecute.
        mFileUploadAsyncTask.cancel(true);
    }


    /***
     * Task which performs file uploading in the background thread
     */

    private static class FileUploadAsyncTask extends AsyncTask<String, Long, Exception> {

        private String mFilePath;
        private String mUrlString;
        private File mFileToSend;
        private long mFileLength;
        private FileUploadTask mFileUploadTask;

        /**
         * Grows chunk by chunk and is reset in onPreExecute.
         */
        private float mProgressPercentage = 0;

        @Override
        protected void onPreExecute() {
            mFileToSend = new File(getFilePath());
            // File.length returns 0 for a missing file. The open below then fails, and
            // onProgressUpdate ignores a zero length.
            mFileLength = mFileToSend.length();
            mProgressPercentage = 0;
        }

        @Override
        protected Exception doInBackground(String... params) {

            if (mFileToSend == null) {
                return new Exception("No file to send");
            }

            FileInputStream fileInputStream;
            try {
                // A missing or unreadable file fails here, before any connection is opened.
                fileInputStream = new FileInputStream(mFileToSend);
            } catch (FileNotFoundException e) {
                return new Exception("Failed to create a file input stream", e);
            }

            HttpURLConnection httpUrlConnection;
            try {
                URL url = new URL(getUrlString());
                httpUrlConnection = (HttpURLConnection) url.openConnection();
            } catch (Exception e) {
                closeQuietly(fileInputStream);
                return new Exception("Failed to create http connection from the url: " + getUrlString(), e);
            }

            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            // Only the connection phase is bounded by the wrapper's timeout.
            httpUrlConnection.setConnectTimeout(mFileUploadTask.getTimeout());

            try {
                httpUrlConnection.setRequestMethod(REQUEST_METHOD);
            } catch (ProtocolException e) {
                closeQuietly(fileInputStream);
                return new Exception("Failed to set request method", e);
            }

            // The session key is read at upload time on the worker thread, not when the task is
            // created.
            String sessionKey = UserSession.getInstance().getSessionKey();
            httpUrlConnection.setRequestProperty("SessionKey", sessionKey);
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream outputStream = null;
            try {
                outputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
                // The part opens with "--" and the boundary. After the disposition line, an empty
                // line separates the part headers from the file bytes.
                outputStream.writeBytes(TWO_HYPHENS + boundary + LINE_END);
                outputStream.writeBytes("Content-Disposition: post-data; name=uploadedfile;filename="
                        + mFileToSend.getName() + LINE_END);
                outputStream.writeBytes(LINE_END);
            } catch (IOException e) {
                closeQuietly(fileInputStream, outputStream);
                return new Exception("Failed to get and setup an output stream", e);
            }

            Log.v(TAG, "Headers are written");

            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;

            // create a buffer of maximum size
            buffer = new byte[MAX_BUFFER_SIZE];
            try {
                // read file and write it into form...
                while (true) {
                    bytesAvailable = fileInputStream.available();
                    // The chunk size is min(available, 2048). For a 5000-byte file the chunks are
                    // 2048, 2048 and 904. The next read returns -1 and the loop stops.
                    bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    if (bytesRead <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                    // Each chunk's byte count is passed to onProgressUpdate on the main thread.
                    publishProgress((long) bytesRead);
                    try {
                        // Each chunk adds 50 ms, so three chunks spend at least 150 ms sleeping.
                        // This sleep is also where a cancel interrupt surfaces.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        closeQuietly(fileInputStream, outputStream);
                        return new Exception("File uploading has been stopped", e);
                    }
                }
            } catch (IOException e) {
                closeQuietly(fileInputStream, outputStream);
                return new Exception("Failed to send the next portion of data to the server", e);
            }


            // send multipart form data necessary after file data...
            try {
                outputStream.writeBytes(LINE_END);
                // The closing delimiter is the boundary with "--" on both sides, after the line
                // break that ends the file bytes.
                outputStream.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
            } catch (IOException e) {
                closeQuietly(fileInputStream, outputStream);
                return new Exception("Failed to send the ending of data to the server", e);
            }

            Log.v(TAG, "File is written");

            // close streams
            try {
                // The request body must be complete and closed before the response is read below.
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                closeQuietly(fileInputStream, outputStream);
                return new Exception("Failed to close streams", e);
            }

            // Responses from the server (code and message)
            try {
                StringBuilder responseString = new StringBuilder();
                String responseLine;
                // For HTTP error statuses getInputStream throws. The catch below reports that as a
                // response failure.
                BufferedReader responseReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));

                while ((responseLine = responseReader.readLine()) != null) {
                    responseString.append(responseLine);
                }
                responseReader.close();

                Log.e(TAG, "Response: " + responseString);

                JSONObject jsonResponse = new JSONObject(responseString.toString());
                // optBoolean returns false when the key is absent, so a reply without isSuccess
                // counts as a failure.
                boolean isSuccess = jsonResponse.optBoolean("isSuccess");

                if (!isSuccess) {
                    String message = jsonResponse.optString("message");
                    // optString returns an empty string when message is absent, so the fallback
                    // text is used.
                    if (message.length() == 0) {
                        message = "Unknown server error";
                    }

                    return new Exception("From server: " + message);
                }
            } catch (Exception e) {
                return new Exception("Failed to get a response after the uploading", e);
            }

            // Null signals success to onPostExecute.
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            // Avoids dividing by zero when the length is 0.
            if (mFileLength == 0) return;

            // Adds this chunk's share of the file. For a 5000-byte file, a 2048-byte chunk adds
            // 40.96.
            mProgressPercentage += progress[0].floatValue() / mFileLength * 100;
            Log.v(TAG, String.format("%.2f%%", mProgressPercentage));
            mFileUploadTask.notifyListenerOfProgress(mProgressPercentage);
        }

        @Override
        protected void onCancelled(Exception e) {
            // The result can be null if the task was cancelled before doInBackground returned. A
            // localized "canceled" exception is reported instead.
            mFileUploadTask.notifyListenerOfError(e != null ?
                    e : new Exception(LocalizationManager.getString(R.string.canceled)));
        }

        @Override
        protected void onPostExecute(Exception e) {
            // A non-null result means failure. Only a null result reaches notifyListenerOfFinish.
            if(e != null) {
                mFileUploadTask.notifyListenerOfError(e);
                return;
            }

            mFileUploadTask.notifyListenerOfFinish();
        }

        String getUrlString() {
            return mUrlString;
        }

        void setUrlString(String urlString) {
            mUrlString = urlString;
        }

        String getFilePath() {
            return mFilePath;
        }

        void setFilePath(String filePath) {
            mFilePath = filePath;
        }

        void setFileUploadTask(FileUploadTask fileUploadTask) {
            mFileUploadTask = fileUploadTask;
        }

        /**
         * Skips null entries and swallows close errors, since each caller is already returning an
         * error of its own.
         */
        private static void closeQuietly(Closeable... closeables) {
            for (Closeable closeable : closeables) {
                if (closeable == null) continue;
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
