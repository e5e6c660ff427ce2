/*
 * Base for settings sub-pages. It routes save requests through hideKeyboard and overridable hooks,
 * and it turns a permission id into a read-only state on the form. A subclass that returns a
 * nonzero getEditingAccessPermissionId has its form locked or unlocked on every resume and on
 * every user-permission broadcast. With id 0, no check is made and no receiver is registered.
 * asyncSave by default runs the synchronous onSave and reports the result through the callback.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SettingsSubPageFragment extends FormFragment {
    /**
     * Hosts implement this to open nested sub-pages, passing an arbitrary userData object on, and
     * to enable or disable the Done button.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onSettingsSubPageSelected(SettingsSubPageType subPageType, Class<? extends SettingsSubPageFragment> fragmentClass, int titleLabelResId, Object userData);
        void invalidateDoneButton(boolean enabled);
    }

    /**
     * Payload set through setUserData, such as the Printer passed when a row in the printer list
     * opens its page.
     */
    protected Object mUserData;

    private boolean mReadOnly;

    public void asyncSave(final Callback<Object> callback) {
        hideKeyboard();
        onAsyncSave(callback);
    }

    public boolean save() {
        hideKeyboard();
        return onSave();
    }

    @Override
    protected void observeBroadcasts(boolean isObserving) {
        super.observeBroadcasts(isObserving);

        // The receiver is registered only when a permission id exists, so pages without a
        // permission check never receive these broadcasts.
        BroadcastManager.observeBroadcasts(
                isObserving && getEditingAccessPermissionId() != 0, mUserDidChangeReceiver,
                IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
    }

    protected void onAsyncSave(final Callback<Object> callback) {
        runSave(callback);
    }

    /**
     * Maps onSave's boolean onto the callback: true calls onSuccess(null), and false calls onError
     * with the localized failed-save message.
     */
    protected void runSave(final Callback<Object> callback) {
        if (onSave()) {
            callback.onSuccess(null);
        } else {
            callback.onError(new Exception(LocalizationManager.getString(R.string.failed_save_settings)));
        }
    }

    protected boolean onSave() {
        // The default reports success and saves nothing.
        return true;
    }

    public void setUserData(Object userData) {
        this.mUserData = userData;
    }

    public boolean isDoneButtonVisible() {
        return true;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    protected int getEditingAccessPermissionId() {
        return 0;
    }

    protected int getReadOnlyMessageId() {
        return 0;
    }

    protected void invalidateView() {
        int permissionId = getEditingAccessPermissionId();
        // Id 0 means the page has no permission check, and mReadOnly keeps its default of false.
        if (permissionId == 0) {
            return;
        }

        // Read-only is true when the current user lacks the permission; the form receives both
        // this flag and the subclass's message id.
        mReadOnly = !DBEmployee.hasPermissionForCurrentUser(permissionId);

        Form form = getForm();
        if (form != null) {
            form.setReadOnly(isReadOnly());
            form.setReadOnlyMessage(getReadOnlyMessageId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permissions can change while the page is paused, so the check runs again on every
        // resume.
        invalidateView();
    }

    private BroadcastReceiver mUserDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action in the permission-change group runs the check again.
            invalidateView();
        }
    };
}
