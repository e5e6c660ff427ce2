/*
 * Shows a module's page in a full-screen dialog that cannot be cancelled, instead of in the root
 * activity's detail container. showModuleFragmentInRootActivity builds the dialog, records the
 * root activity and its current module, and attaches the module page before showing it.
 * onCreateView then wraps that page in a NavigationFragment with a close button. close() makes the
 * recorded module current again and dismisses the dialog. The nested subclasses require a password
 * or a manager PIN before closing. On success they may leave self-ordering mode and broadcast
 * activation of the register module, or close the user session.
 */
package com.velmeren.Configuration;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.lang.ref.WeakReference;
import java.util.Map;

public class FullscreenDialogModule extends Module {
    public FullscreenDialogModule(Type type, Class<? extends ModuleDetailFragment> fragmentClass, int titleResource,
                                  int pageAndToolbarTitleResource) {
        super(type, fragmentClass, titleResource, pageAndToolbarTitleResource);
    }

    /**
     * The page title is the module's description key, not a separate title resource.
     */
    public String getPageTitle(){
        return getDescriptionKey();
    }

    @Override
    public void showModuleFragmentInRootActivity(RootActivity rootActivity, Map<String, Object> settings){
        DialogFragment dialogFragment = createDialogFragment();
        ModuleDetailFragment moduleFragment = getModulePageFragment();
        moduleFragment.getNavigationItem().setTitle(getPageTitle());
        // setRootActivity also captures the activity's current module at this moment, and close()
        // later restores it, so this call must come before anything changes the current module.
        dialogFragment.setRootActivity(rootActivity);
        // STYLE_NO_FRAME with the full-screen theme, together with the MATCH_PARENT layout set in
        // onStart, makes the dialog cover the screen. Being non-cancelable means back presses and
        // outside taps do not dismiss it through the platform, so dismissal goes through close().
        dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME,
                R.style.ICTheme_FullScreen_Dialog);
        dialogFragment.setCancelable(false);
        dialogFragment.setModuleFragment(moduleFragment);

        FragmentManager fragmentManager = ActivityManagerBase.getFragmentManager();
        // With no fragment manager the method returns early: nothing is shown and the settings are
        // not passed to the page.
        if (fragmentManager == null) return;
        dialogFragment.show(fragmentManager, "fullscreenModuleDialog");
        // Settings reach the page only when the map is non-null and non-empty, and only after
        // show() has been requested.
        if (settings != null && !settings.isEmpty()) {
            getModulePageFragment().processInfoForPage(settings);
        }
    }

    /**
     * Factory hook: a module subclass can return one of the nested variants to change how closing
     * behaves.
     */
    public DialogFragment createDialogFragment(){
        return new DialogFragment();
    }

    /**
     * Variant whose close() runs the inherited authorization-gated close and then, in the same
     * call, closes the user session if it is open.
     */
    public static class LogOutableDialogFragment extends ClosableCustomerFacingDialogFragment {
        @Override
        public void onStart() {
            super.onStart();
            // Keeps the display awake for as long as this dialog is started.
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void close() {
            super.close();
            if(UserSession.getInstance().isOpened()){
                UserSession.getInstance().close();
            }
        }
    }

    /**
     * Variant that closes an open user session only inside onIdentityVerified, after the inherited
     * exit handling has run.
     */
    public static class LogOutableCustomerFacingDialogFragment extends ClosableCustomerFacingDialogFragment {
        @Override
        public void onIdentityVerified() {
            super.onIdentityVerified();
            if(UserSession.getInstance().isOpened()){
                UserSession.getInstance().close();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * close() asks for the current employee's password when there is no company or PIN codes are
     * disabled. Otherwise it asks for a manager holding the exit permission. Success runs
     * onIdentityVerified, while cancel or failure calls onActivated on the module page.
     */
    public static class ClosableCustomerFacingDialogFragment extends DialogFragment {
        @StringRes
        protected int getPinPromptText(){
            return com.velmeren.R.string.enter_managers_pincode_to_change_device_settings;
        }

        @StringRes
        protected int getPinErrorText(){
            return com.velmeren.R.string.user_has_no_permissions_to_change_device_settings;
        }

        /**
         * Permission code sent with the manager PIN request. Subclasses can override it, along
         * with the prompt and error texts, to change what is required and what is shown.
         */
        protected int getExitAccessPermission(){
            return 332;
        }

        public void onIdentityVerified() {
            // Calls the base close directly, which restores the previous module and dismisses the
            // dialog without asking for authorization again.
            super.close();
            // When self-ordering was active, this clears that flag and marks the activity for
            // recreation when the layout is portrait for self-ordering. It also removes the
            // default uncaught exception handler and broadcasts activation of the company's
            // register module type.
            if (Settings.getBool("SELF_ORDERING_ACTIVE")) {
                Settings.putBool("SELF_ORDERING_ACTIVE", false);
                Settings.putBool("SHOULD_RECREATE_ACTIVITY", ICDevice.ScreenLayout.isPortraitLayoutForSelfOrdering());
                Thread.setDefaultUncaughtExceptionHandler(null);
                IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                        .broadcast();
            }
        }

        @Override
        public void close() {
            final Runnable successCallback = this::onIdentityVerified;
            final Runnable cancelCallback = () -> getModuleFragment().onActivated();
            DBCompany company = DBCompany.currentCompany();
            if(company == null || !company.enablePinCode) {
                PincodeDialog.authorizeAsEmployee(
                        DBEmployee.getCurrentUser(),
                        com.velmeren.R.string.enter_password_to_exit,
                        successCallback,
                        null,
                        cancelCallback);
            } else {
                // The PIN dialog is hosted in this dialog's child fragment manager, and the
                // callback maps its success and error onto the same two runnables used in the
                // password path.
                PincodeDialog.requestPermission(
                        getExitAccessPermission(),
                        getPinPromptText(),
                        getPinErrorText(),
                        new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee result) {
                                successCallback.run();
                            }
                            @Override
                            public void onError(Exception exception) {
                                cancelCallback.run();
                            }
                        }, getChildFragmentManager()
                );
            }
        }
    }

    public static class DialogFragment extends androidx.fragment.app.DialogFragment {
        @Nullable
        private WeakReference<RootActivity> mWeakRootActivity;
        /**
         * Created together with the dialog; it hosts the module page as the root of its navigation
         * stack.
         */
        private final NavigationFragment mNavigationFragment = new NavigationFragment();
        @Nullable
        private ModuleDetailFragment mModuleFragment;
        @Nullable
        private WeakReference<Module> mWeakPreviousModule;
        private RelativeLayout mContentContainer;

        protected NavigationFragment getNavigationFragment(){
            return mNavigationFragment;
        }

        public void setRootActivity(RootActivity rootActivity){
            this.mWeakRootActivity = new WeakReference<>(rootActivity);
            this.mWeakPreviousModule = new WeakReference<>(rootActivity.getCurrentModule());
        }

        public void setModuleFragment(ModuleDetailFragment moduleFragment){
            this.mModuleFragment = moduleFragment;
        }
        @Nullable
        public ModuleDetailFragment getModuleFragment(){
            return mModuleFragment;
        }

        public RelativeLayout getContentContainer(){
            return mContentContainer;
        }

        @Override
        public void show(@Nullable FragmentManager manager, @Nullable String tag) {
            // Showing is skipped and logged in these states because committing the show
            // transaction after state is saved, or on a destroyed manager, would throw.
            if (manager == null || manager.isDestroyed() || manager.isStateSaved()) {
                LogManager.log("FullscreenDialogModule.DialogFragment: skipped show for %s, FragmentManager is null, destroyed, or state saved.", getClass().getSimpleName());
            } else {
                super.show(manager, tag);
            }
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Because the dialog is non-cancelable, super.onBackPressed does not dismiss it, and
            // the back press is forwarded to the root activity if that activity is still alive.
            Dialog dialog = new Dialog(getActivity(), getTheme()) {
                @Override
                public void onBackPressed() {
                    super.onBackPressed();

                    Activity activity = mWeakRootActivity == null ? null : mWeakRootActivity.get();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
            };
            // A window feature must be requested before content is set, so it is done here, before
            // the dialog is returned.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
            // The window size is set in onStart, once the dialog window exists, so the dialog
            // fills the full width and height.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout from getResource must contain the content_container and dialog_container
            // ids that this method looks up.
            View rootView = inflater.inflate(getResource(), container, false);
            mContentContainer = rootView.findViewById(com.velmeren.R.id.content_container);

            // Without a module page, the bare layout is returned and no navigation stack is built.
            if(mModuleFragment == null) {
                return rootView;
            }

            // Subclasses override these factories. A null result leaves that slot of the page's
            // navigation item unchanged.
            Button rightButton = createRightNavigationButton();
            Button leftButton = createLeftNavigationButton();

            if(rightButton != null) {
                mModuleFragment.getNavigationItem().setRightButton(rightButton);
            }
            if(leftButton != null) {
                mModuleFragment.getNavigationItem().setLeftButton(leftButton);
            }

            // The page is pushed onto the navigation stack without animation. The navigation
            // fragment is then placed in dialog_container through the child manager, so its
            // lifetime follows the dialog.
            mNavigationFragment.pushFragmentAnimated(mModuleFragment, false);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(com.velmeren.R.id.dialog_container, mNavigationFragment).commit();

            return rootView;
        }

        public int getResource(){
            return com.velmeren.R.layout.fragment_fullscreen_dialog;
        }

        /**
         * The default right button is cancel-styled and calls close(), so any authorization a
         * subclass adds to close() applies to it.
         */
        public Button createRightNavigationButton() {
            FontRobotoMediumGlyphButton button = new FontRobotoMediumGlyphButton(
                    getActivity(), null, R.attr.ic_theme_cancelbutton_style);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });

            return button;
        }
        @Nullable
        public Button createLeftNavigationButton(){
            return null;
        }
        /**
         * Requires setRootActivity to have run. The recorded module is restored only when both it
         * and the activity are still reachable, and the dialog is dismissed either way.
         */
        public void close() {
            RootActivity activity = mWeakRootActivity.get();
            Module nextModule = mWeakPreviousModule.get();
            if(activity != null && nextModule != null) {
                activity.setCurrentModule(nextModule);
            }
            dismiss();
        }
    }
}
