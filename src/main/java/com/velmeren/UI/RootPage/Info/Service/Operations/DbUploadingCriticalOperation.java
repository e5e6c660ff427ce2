package com.velmeren.UI.RootPage.Info.Service.Operations;

import com.velmeren.R;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Uploads a database backup file (e.g. one that failed to migrate) for support, under the
 * critical operation dialog.
 */
public class DbUploadingCriticalOperation extends FileUploadingCriticalOperation {
    public DbUploadingCriticalOperation(String dbFilePath, String uploadUrl) {
        super(dbFilePath, uploadUrl);
    }

    @Override
    public boolean execute(CriticalOperationDialog dialog) {
        if (dialog != null) {
            dialog.setStatusText(LocalizationManager.getString(R.string.uploading_database));
        }
        return super.execute(dialog);
    }
}
