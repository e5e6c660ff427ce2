/*
 * Wraps one FileUploadTask as a critical operation. execute creates and starts the task with this
 * class as its listener. The task's callbacks are mapped onto the dialog and the operation's
 * listener: progress goes to both. Finish and failure close the dialog first. A failure with no
 * listener is shown as an error alert.
 */
package com.velmeren.UI.RootPage.Info.Service.Operations;

import com.velmeren.Syncronization.Specific.FileUploadTask;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Webservice.WebTask;

/**
 * Uploads one file to the server under the critical operation dialog, showing the upload's
 * progress; the operation's listener hears start, progress, completion and errors.
 */
public class FileUploadingCriticalOperation extends CriticalOperationDialog.CriticalOperation implements WebTask.WebTaskListener {
    private final String mFilePath;
    private final String mUploadUrl;
    /**
     * Null until execute runs, so stop does nothing before then.
     */
    private FileUploadTask mTask;

    public FileUploadingCriticalOperation(String filePath, String uploadUrl) {
        mFilePath = filePath;
        mUploadUrl = uploadUrl;
    }

    @Override
    public boolean execute(CriticalOperationDialog dialog) {
        mTask = new FileUploadTask(mFilePath, mUploadUrl);
        mTask.setListener(this);
        mTask.execute();
        // Returns true at once; the result arrives later through the task callbacks.
        return true;
    }

    @Override
    public void stop() {
        if (mTask != null) {
            mTask.stop();
        }
    }

    @Override
    public void onTaskStarted(WebTask task) {
        if (getListener() != null) {
            getListener().onStart(this);
        }
    }

    @Override
    public void onTaskProgressChanged(WebTask task, float percentage) {
        // The cast truncates; for example, 42.9 percent shows as 42.
        int progress = (int) percentage;
        CriticalOperationDialog dialog = getCriticalOperationDialog();
        if (dialog != null) {
            dialog.setProgressValue(progress);
        }
        if (getListener() != null) {
            getListener().onProgressChanged(this, progress);
        }
    }

    @Override
    public void onTaskFinished(WebTask task) {
        closeDialog();
        if (getListener() != null) {
            getListener().onComplete(this);
        }
    }

    @Override
    public void onTaskFailed(WebTask task, Exception e) {
        closeDialog();
        if (getListener() != null) {
            getListener().onError(task, e);
        } else {
            // With no listener to report to, the failure message is shown directly so it is still
            // seen.
            ICAlertDialog.error(e.getMessage());
        }
    }

    /**
     * Page changes are not reported for this operation.
     */
    @Override
    public void onTaskDataPageChanged(WebTask task, int page, int pageSize) {
    }
}
