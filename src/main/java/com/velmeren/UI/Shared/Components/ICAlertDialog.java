/*
 * Shows user-facing feedback from static methods: toasts, modal alert and confirm dialogs, text
 * prompts, a detailed send-error dialog, a notification dialog, storage and clock warnings, an
 * email or phone confirmation and anchored tooltips. Most dialog overloads resolve string resource
 * IDs through LocalizationManager and pass along a chain of confirm and alert overloads. That
 * chain ends in showCustomAlert, which builds a non-cancelable dialog with CustomDialogBuilder,
 * shows it and returns it. These paths look up the current activity through getActivity() from
 * ActivityManagerBase; without one they toast the text, log it or just return null, so callers
 * must accept a null dialog. The email or phone request instead uses its own Context and goes
 * through showAlert, which colors the title and can enlarge the message, and showTooltip places
 * its tooltip from the free space around the anchor.
 */
package com.velmeren.UI.Shared.Components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBNotification;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Diagnostics;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.UI.CriticalOperation.CriticalOperationDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.JsonTask;
import com.velmeren.isskit.Webservice.WebTask;
import com.toastfix.toastcompatwrapper.ToastHandler;

import it.sephiroth.android.library.xtooltip.ClosePolicy;
import it.sephiroth.android.library.xtooltip.Tooltip;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class providing convenient way to show modal alert boxes
 */
public final class ICAlertDialog extends ActivityManagerBase {

    /**
     * Share of the screen width a tooltip side needs before it counts as fitting; at 1080 px wide
     * this is 270 px, used both as the minimum centered width and as the minimum room left or
     * right of the anchor.
     */
    private static final float MIN_FITTING_WIDTH_RATIO = 0.25f;
    /**
     * Share of the screen height needed above or below the anchor; at 1920 px high, 1920 * 0.12 =
     * 230.4, truncated to 230 px.
     */
    private static final float MIN_FITTING_HEIGHT_RATIO = 0.12f;
    /**
     * Upper bound on tooltip width as a share of the screen width, applied to every placement
     * including the fallback; at 1080 px it caps the width at 648 px.
     */
    private static final float MAX_WIDTH_RATIO = 0.6f;

    /**
     * Report an unhandled exception that requires user attention
     *  @param exception Exception that occurred
     */
    public static void reportException(Exception exception) {
        // Starts from the generic localized error text, which is what the user sees when the
        // exception is null or carries an empty message.
        String errorMessage = LocalizationManager.getString(R.string.error_unknown);
        if (exception == null) {
            LogManager.log(errorMessage);
        } else {
            // The whole exception goes to the log, while only its message can reach the toast.
            LogManager.log(exception);
            if (!TextUtils.isEmpty(exception.getMessage())) {
                errorMessage = exception.getMessage();
            }
        }
        // Reporting never opens a dialog; it ends in a long toast, which toastError skips when
        // there is no current activity.
        toastError(errorMessage);
    }

    /**
     * @param errorStringResId ID of the string that contains the error message
     */
    public static void toastError(int errorStringResId) {
        // Resolves the resource to text first so the String overload handles logging and the
        // activity check.
        toastError(LocalizationManager.getString(errorStringResId));
    }

    /**
     * @param errorMessage Message describing the error
     */
    public static void toastError(String errorMessage) {
        // Logged before the activity check, so the message reaches the log even when no toast can
        // be shown.
        LogManager.log("Toast error shown: %s", errorMessage);

        // The activity only gates the toast; the toast itself is built on the application context.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Errors use the long toast duration, while toastMessage uses the short one.
        ToastHandler.showToast(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
    }

    /**
     * @param messageResId ID of the string that contains the message
     */
    public static void toastMessage(int messageResId) {
        // Same resolve-then-delegate pattern as toastError, ending at the overload that takes a
        // gravity.
        toastMessage(LocalizationManager.getString(messageResId));
    }

    /**
     * @param message The message
     */
    public static void toastMessage(String message) {
        // Bottom gravity is the default placement for plain messages.
        toastMessage(message, Gravity.BOTTOM);
    }

    public static void toastMessage(String message, int gravity) {
        // Without a current activity the message is dropped silently, and unlike toastError
        // nothing is logged.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast toast = ToastHandler.getToastInstance(getApplicationContext(), message, Toast.LENGTH_SHORT);
        // Both offsets are zero, so the toast sits flush against whatever edge the gravity picks,
        // for example Gravity.TOP or Gravity.CENTER.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    public static AlertDialog notify(String title, String message) {
        // The OK label lands in the neutral slot, because the third argument of this alert
        // overload is the neutral button title; the positive and negative slots stay empty.
        return alert(
                title,
                message,
                R.string.app_general_ok,
                null,
                null,
                null, // Take the default behavior (dismiss the dialog)
                null,
                null
        );
    }

    public static AlertDialog success(String message) {
        // Delegates with the OK label, which again becomes the single neutral button.
        return success(message, R.string.app_general_ok);
    }

    public static AlertDialog success(int title) {
        // The int is used as the message resource despite its parameter name; the title is always
        // the localized success text.
        return success(LocalizationManager.getString(title));
    }

    public static AlertDialog success(String message, int positiveButtonTitleResId) {
        // As in notify, the caller's button title becomes the single neutral button, with no
        // listener passed.
        return alert(
                LocalizationManager.getString(R.string.app_general_success),
                message,
                positiveButtonTitleResId,
                null,
                null,
                null, // Take the default behavior (dismiss the dialog)
                null,
                null
        );
    }

    public static AlertDialog error(int messageStringResId) {
        // Every error overload funnels into error(title, message, neutralButtonResId), resolving
        // resources on the way and filling in the error title and the dismiss label when they are
        // not given.
        return error(LocalizationManager.getString(messageStringResId));
    }

    public static AlertDialog error(int messageStringResId, int neutralButtonResId) {
        String message = LocalizationManager.getString(messageStringResId);
        return error(message, neutralButtonResId);
    }

    public static AlertDialog error(String message) {
        // Default title for error dialogs; showAlert searches titles for this word, but that
        // coloring applies only to builders passed to showAlert.
        String title = LocalizationManager.getString(R.string.app_general_error);
        return error(title, message);
    }

    public static AlertDialog error(String message, int neutralButtonResId) {
        String title = LocalizationManager.getString(R.string.app_general_error);
        return error(title, message, neutralButtonResId);
    }

    public static AlertDialog error(String title, String message) {
        // The dismiss label is the default single button of an error dialog.
        return error(title, message, R.string.app_general_dismiss);
    }

    public static AlertDialog error(String title, String message, int neutralButtonResId) {
        // One neutral button carrying the caller's label and no listeners at all.
        return alert(
                title,
                message,
                neutralButtonResId,
                null,
                null,
                null, // Take the default behavior (dismiss the dialog)
                null,
                null
        );
    }

    public static AlertDialog warning(String message) {
        // Warning dialogs share the localized warning title and one OK button in the neutral slot.
        return alert(
                LocalizationManager.getString(R.string.app_general_warning),
                message,
                R.string.app_general_ok,
                null,
                null,
                null, // Take the default behavior (dismiss the dialog)
                null,
                null
        );
    }

    public static AlertDialog warning(int messageStringResId) {
        // Resolves the message and reuses the single-button warning.
        return warning(LocalizationManager.getString(messageStringResId));
    }

    public static AlertDialog warning(
            String message,
            DialogInterface.OnClickListener neutralButtonClickListener
    ) {
        // The listener is attached to the neutral slot, which is the slot holding the OK label, so
        // it fires when OK is pressed.
        return alert(
                LocalizationManager.getString(R.string.app_general_warning),
                message,
                R.string.app_general_ok,
                null,
                null,
                neutralButtonClickListener,
                null,
                null
        );
    }

    public static AlertDialog warning(
            int messageStringResId,
            Integer buttonTitleResId,
            DialogInterface.OnClickListener onPositiveButtonClick
    ) {
        // Two buttons: dismiss in the neutral slot with no listener and the caller's label in the
        // positive slot. confirm takes the positive ID as int, so a null buttonTitleResId is
        // unboxed and throws NullPointerException.
        return confirm(
                R.string.app_general_warning,
                messageStringResId,
                R.string.app_general_dismiss,
                buttonTitleResId,
                null,
                onPositiveButtonClick
        );
    }

    public static AlertDialog confirm(
            int titleStringResId,
            Integer messageStringResId,
            int neutralButtonTitleResId,
            int positiveButtonTitleResId,
            DialogInterface.OnClickListener onNeutralButtonClick,
            DialogInterface.OnClickListener onPositiveButtonClick
    ) {
        // The title is always resolved; the message may be null, which leaves the dialog without
        // message text.
        String title = LocalizationManager.getString(titleStringResId);
        String message = messageStringResId == null ? null : LocalizationManager.getString(messageStringResId);
        // The int button IDs are boxed to Integer here and passed on to the eight-argument confirm
        // with no negative button.
        return confirm(title, message, neutralButtonTitleResId, positiveButtonTitleResId, onNeutralButtonClick, onPositiveButtonClick);
    }

    public static AlertDialog confirm(
            String title,
            Spanned spanned,
            int neutralButtonTitleResId,
            int positiveButtonTitleResId,
            DialogInterface.OnClickListener onNeutralButtonClick,
            DialogInterface.OnClickListener onPositiveButtonClick
    ) {
        // Spanned messages follow the same route with the negative slot left empty, ending in the
        // Spanned overload of alert.
        return confirm(
                title,
                spanned,
                neutralButtonTitleResId,
                positiveButtonTitleResId,
                null,
                onNeutralButtonClick,
                onPositiveButtonClick,
                null
        );
    }

    /**
     * Show a confirmation dialog
     *  @param title Dialog title
     * @param message Dialog message
     * @param neutralButtonTitleResId ID of the string that contains the neutral button title
     * @param positiveButtonTitleResId ID of the string that contains the positive button title
     * @param onNeutralButtonClick Callback to be called when neutral button is pressed
     * @param onPositiveButtonClick Callback to be called when positive button is pressed
     */
    public static AlertDialog confirm(
            String title,
            String message,
            int neutralButtonTitleResId,
            int positiveButtonTitleResId,
            DialogInterface.OnClickListener onNeutralButtonClick,
            DialogInterface.OnClickListener onPositiveButtonClick
    ) {
        // Neutral and positive buttons only; the negative title and listener are both null.
        return confirm(
                title,
                message,
                neutralButtonTitleResId,
                positiveButtonTitleResId,
                null,
                onNeutralButtonClick,
                onPositiveButtonClick,
                null
        );
    }

    public static AlertDialog confirm(
            String title,
            String message,
            Integer neutralButtonTitleResId,
            Integer positiveButtonTitleResId,
            Integer negativeButtonTitleResId,
            DialogInterface.OnClickListener onNeutralButtonClick,
            DialogInterface.OnClickListener onPositiveButtonClick,
            DialogInterface.OnClickListener onNegativeButtonClick
    ) {
        // The eight-argument confirm hands its arguments to alert unchanged, in neutral, positive,
        // negative order.
        return alert(
                title,
                message,
                neutralButtonTitleResId,
                positiveButtonTitleResId,
                negativeButtonTitleResId,
                onNeutralButtonClick,
                onPositiveButtonClick,
                onNegativeButtonClick
        );
    }

    public static AlertDialog confirm(
            String title,
            Spanned spanned,
            Integer neutralButtonTitleResId,
            Integer positiveButtonTitleResId,
            Integer negativeButtonTitleResId,
            DialogInterface.OnClickListener onNeutralButtonClick,
            DialogInterface.OnClickListener onPositiveButtonClick,
            DialogInterface.OnClickListener onNegativeButtonClick
    ) {
        // Same as the String version but keeps the Spanned message, which later reaches
        // showCustomAlert as its Spanned argument.
        return alert(
                title,
                spanned,
                neutralButtonTitleResId,
                positiveButtonTitleResId,
                negativeButtonTitleResId,
                onNeutralButtonClick,
                onPositiveButtonClick,
                onNegativeButtonClick
        );
    }

    public interface PromptValueEnteredListener {
        /**
         * value is the text of the field at the moment the listener runs, and which is the button
         * value the dialog passed to the OK click listener, forwarded untouched.
         */
        void onPromptValueEntered(String value, int which);
    }

    public static AlertDialog prompt(
            int title,
            int inputType,
            final PromptValueEnteredListener listener
    ) {
        // Resolves the title resource, then continues without an initial value.
        return prompt(LocalizationManager.getString(title), inputType, listener);
    }

    public static AlertDialog prompt(
            String title,
            int inputType,
            final PromptValueEnteredListener listener
    ) {
        // A null value becomes an empty field in the next overload.
        return prompt(title, null, inputType, listener);
    }

    public static AlertDialog prompt(
            String title,
            String value,
            int inputType,
            final PromptValueEnteredListener listener
    ) {
        // Without an activity nothing is shown; only the initial value is logged and null is
        // returned.
        final Activity activity = getActivity();
        if (activity == null) {
            LogManager.log("Failed to show prompt: %s", value);
            return null;
        }

        final EditText editText = new EditText(activity);
        editText.setRawInputType(android.text.InputType.TYPE_CLASS_PHONE);
        // The caller's inputType, for example InputType.TYPE_CLASS_NUMBER, decides the final type
        // and key handling of the field.
        editText.setInputType(inputType);
        editText.setText(value != null ? value : "");
        // Selecting all on focus lets the user replace a prefilled value just by typing.
        editText.setSelectAllOnFocus(true);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The keyboard request is posted, so it runs on a later pass of the view's
                    // message queue rather than inside the focus callback.
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            }
        });
        editText.requestFocus();

        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // The Handler uses the looper of the thread running the click, and posting defers
                // the listener until the click has been fully handled; the field's text is read at
                // that later moment.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null listener the Done button makes no call back to the caller.
                        if (listener != null) {
                            listener.onPromptValueEntered(editText.getText().toString(), which);
                        }
                    }
                });
            }
        };

        // Passes the bare EditText to the view-based prompt, which wraps it and supplies the
        // buttons.
        return prompt(title, editText, okClickListener);
    }

    public static AlertDialog prompt(
            String title,
            View inputContainerView,
            DialogInterface.OnClickListener okClickListener
    ) {
        // The wrapper is built with the input view's own context rather than with the current
        // activity.
        Context viewContext = inputContainerView.getContext();

        LinearLayout linearLayout = new LinearLayout(viewContext);
        LinearLayout.LayoutParams linearLayoutLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) viewContext.getResources().getDimension(R.dimen.ic_forms_form_padding);
        // Margins come from the form padding dimension on all four sides; the params are set on
        // the input view, so the margins apply inside the vertical wrapper.
        linearLayoutLayoutParams.setMargins(padding, padding, padding, padding);
        inputContainerView.setLayoutParams(linearLayoutLayoutParams);

        // addView throws IllegalStateException for a view that already has a parent, so
        // inputContainerView must not be attached anywhere else.
        linearLayout.addView(inputContainerView);

        String cancelButtonTitle = LocalizationManager.getString(R.string.app_general_cancel);
        String okButtonTitle = LocalizationManager.getString(R.string.app_general_done);

        // Cancel sits in the neutral slot with no listener and Done in the positive slot with
        // okClickListener; there is no message and no negative button.
        return showCustomAlert(title, null, null, linearLayout, cancelButtonTitle, okButtonTitle, null, null, okClickListener, null);
    }

    /**
     * @param title ID of the string that contains the alert title
     * @param message ID of the string that contains the alert message. Can be null
     * @param neutralButtonTextResId ID of the string that contains the neutral button title
     * @param positiveButtonTextResId ID of the string that contains the positive button title
     * @param negativeButtonTextResId ID of the string that contains the negative button title
     * @param onNeutralButtonListener Neutral button listener
     * @param onPositiveButtonListener Positive button listener
     * @param onNegativeButtonListener Negative button listener
     */
    public static AlertDialog alert(
            int title,
            Integer message,
            Integer neutralButtonTextResId,
            Integer positiveButtonTextResId,
            Integer negativeButtonTextResId,
            DialogInterface.OnClickListener onNeutralButtonListener,
            DialogInterface.OnClickListener onPositiveButtonListener,
            DialogInterface.OnClickListener onNegativeButtonListener
    ) {
        // Resolves the title and the optional message, keeping button IDs as Integers for the next
        // overload.
        String titleString = LocalizationManager.getString(title);
        String messageString = message == null ? null : LocalizationManager.getString(message);

        return alert(
                titleString,
                messageString,
                neutralButtonTextResId,
                positiveButtonTextResId,
                negativeButtonTextResId,
                onNeutralButtonListener,
                onPositiveButtonListener,
                onNegativeButtonListener
        );
    }

    public static AlertDialog alert(
            int titleResId,
            Integer messageResId,
            Integer positiveButtonTextResId,
            DialogInterface.OnClickListener onPositiveButtonListener
    ) {
        // Four-argument shortcut: only a positive button, with the neutral and negative slots and
        // their listeners set to null.
        String titleString = LocalizationManager.getString(titleResId);
        String messageString = messageResId == null ? null : LocalizationManager.getString(messageResId);

        return alert(
                titleString,
                messageString,
                null,
                positiveButtonTextResId,
                null,
                null,
                onPositiveButtonListener,
                null
        );
    }

    /**
     * Show an alert dialog
     *  @param title Dialog title
     * @param message Dialog message. Can be null
     * @param neutralButtonTextResId ID of the string that contains the neutral button title
     * @param positiveButtonTextResId ID of the string that contains the positive button title
     * @param negativeButtonTextResId ID of the string that contains the negative button title
     * @param onNeutralButtonListener Neutral button listener
     * @param onPositiveButtonListener Positive button listener
     * @param onNegativeButtonListener Negative button listener
     */
    public static AlertDialog alert(
            String title,
            String message,
            Integer neutralButtonTextResId,
            Integer positiveButtonTextResId,
            Integer negativeButtonTextResId,
            DialogInterface.OnClickListener onNeutralButtonListener,
            DialogInterface.OnClickListener onPositiveButtonListener,
            DialogInterface.OnClickListener onNegativeButtonListener
    ) {
        // Adds a null custom view and continues with the String and View overload.
        return alert(
                title,
                message,
                null,
                neutralButtonTextResId,
                positiveButtonTextResId,
                negativeButtonTextResId,
                onNeutralButtonListener,
                onPositiveButtonListener,
                onNegativeButtonListener
        );
    }

    public static AlertDialog alert(
            String title,
            Spanned spannableMessage,
            Integer neutralButtonTextResId,
            Integer positiveButtonTextResId,
            Integer negativeButtonTextResId,
            DialogInterface.OnClickListener onNeutralButtonListener,
            DialogInterface.OnClickListener onPositiveButtonListener,
            DialogInterface.OnClickListener onNegativeButtonListener
    ) {
        // Spanned twin of the previous overload; the null third argument is the custom view.
        return alert(
                title,
                spannableMessage,
                null,
                neutralButtonTextResId,
                positiveButtonTextResId,
                negativeButtonTextResId,
                onNeutralButtonListener,
                onPositiveButtonListener,
                onNegativeButtonListener
        );
    }

    public static AlertDialog alert(
            String title,
            String message,
            View customView,
            Integer neutralButtonTextResId,
            Integer positiveButtonTextResId,
            Integer negativeButtonTextResId,
            DialogInterface.OnClickListener onNeutralButtonListener,
            DialogInterface.OnClickListener onPositiveButtonListener,
            DialogInterface.OnClickListener onNegativeButtonListener
    ) {
        // Each null button ID stays a null title instead of being looked up.
        String neutralButtonTitle = neutralButtonTextResId == null ? null : LocalizationManager.getString(neutralButtonTextResId);
        String positiveButtonTitle = positiveButtonTextResId == null ? null : LocalizationManager.getString(positiveButtonTextResId);
        String negativeButtonTitle = negativeButtonTextResId == null ? null : LocalizationManager.getString(negativeButtonTextResId);

        return alert(
                title,
                message,
                customView,
                neutralButtonTitle,
                positiveButtonTitle,
                negativeButtonTitle,
                onNeutralButtonListener,
                onPositiveButtonListener,
                onNegativeButtonListener
        );
    }

    public static AlertDialog alert(
            String title,
            Spanned spannableMessage,
            View customView,
            Integer neutralButtonTextResId,
            Integer positiveButtonTextResId,
            Integer negativeButtonTextResId,
            DialogInterface.OnClickListener onNeutralButtonListener,
            DialogInterface.OnClickListener onPositiveButtonListener,
            DialogInterface.OnClickListener onNegativeButtonListener
    ) {
        // Same translation of the three button IDs for the Spanned path.
        String neutralButtonTitle = neutralButtonTextResId == null ? null : LocalizationManager.getString(neutralButtonTextResId);
        String positiveButtonTitle = positiveButtonTextResId == null ? null : LocalizationManager.getString(positiveButtonTextResId);
        String negativeButtonTitle = negativeButtonTextResId == null ? null : LocalizationManager.getString(negativeButtonTextResId);

        return alert(
                title,
                spannableMessage,
                customView,
                neutralButtonTitle,
                positiveButtonTitle,
                negativeButtonTitle,
                onNeutralButtonListener,
                onPositiveButtonListener,
                onNegativeButtonListener
        );
    }

    /**
     * Show an alert dialog
     *  @param title Dialog title
     * @param message Dialog message. Can be null
     * @param customView Custom view inserted in the dialog's content area
     * @param neutralButtonTitle Neutral button title
     * @param positiveButtonTitle Positive button title
     * @param negativeButtonTitle Negative button title
     * @param onNeutralButtonListener Neutral button listener
     * @param onPositiveButtonListener Positive button listener
     * @param onNegativeButtonListener Negative button listener
     */
    public static AlertDialog alert(
            final String title,
            final String message,
            final View customView,
            final String neutralButtonTitle,
            final String positiveButtonTitle,
            final String negativeButtonTitle,
            DialogInterface.OnClickListener onNeutralButtonListener,
            DialogInterface.OnClickListener onPositiveButtonListener,
            DialogInterface.OnClickListener onNegativeButtonListener
    ) {
        // The String message goes into the plain message argument and null into the Spanned one.
        return showCustomAlert(
                title,
                message,
                null,
                customView,
                neutralButtonTitle,
                positiveButtonTitle,
                negativeButtonTitle,
                onNeutralButtonListener,
                onPositiveButtonListener,
                onNegativeButtonListener
        );
    }

    public static AlertDialog alert(
            final String title,
            final Spanned spannableMessage,
            final View customView,
            final String neutralButtonTitle,
            final String positiveButtonTitle,
            final String negativeButtonTitle,
            DialogInterface.OnClickListener onNeutralButtonListener,
            DialogInterface.OnClickListener onPositiveButtonListener,
            DialogInterface.OnClickListener onNegativeButtonListener
    ) {
        // Mirror image of the String path: plain message null, Spanned message set.
        return showCustomAlert(
                title,
                null,
                spannableMessage,
                customView,
                neutralButtonTitle,
                positiveButtonTitle,
                negativeButtonTitle,
                onNeutralButtonListener,
                onPositiveButtonListener,
                onNegativeButtonListener
        );
    }

    /**
     * @param title Title of the dialog
     * @param message Message of the dialog
     * @param customView Custom view to show in the dialog
     * @return Created dialog
     */
    public static AlertDialog alert(
            final String title,
            final String message,
            final View customView
    ) {
        // No buttons at all: all three titles and all three listeners are null, so only the title,
        // message and custom view are passed.
        return showCustomAlert(
                title,
                message,
                null,
                customView,
                null,
                null,
                null,
                null,
                null,
                null
        );
    }

    private static AlertDialog showCustomAlert(
            final String title,
            final String message,
            final Spanned spannableMessage,
            final View customView,
            final String neutralButtonTitle,
            final String positiveButtonTitle,
            final String negativeButtonTitle,
            DialogInterface.OnClickListener onNeutralButtonListener,
            DialogInterface.OnClickListener onPositiveButtonListener,
            DialogInterface.OnClickListener onNegativeButtonListener
    ) {
        // Logs the message, or the title when the message is null or empty.
        LogManager.log("Alert dialog is shown: %s", TextUtils.isEmpty(message) ? title : message);

        // Dialogs are built on the current activity; when there is none, the text goes to an error
        // toast and null is returned.
        final Activity activity = getActivity();
        if (activity == null) {
            // An empty title leaves only the message; otherwise the toast reads title, colon, line
            // break, message, such as "Error:" above "Connection lost".
            toastError(TextUtils.isEmpty(title) ? message : String.format("%s:\n%s", title, message));
            return null;
        }

        // Both message forms are passed, and on every route shown at least one of them is null;
        // every dialog from this path is built non-cancelable.
        CustomDialogBuilder builder = new CustomDialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setSpannedMessage(spannableMessage)
                .setView(customView)
                .setCancelable(false)
                .setPositiveButton(positiveButtonTitle, onPositiveButtonListener)
                .setNegativeButton(negativeButtonTitle, onNegativeButtonListener)
                .setNeutralButton(neutralButtonTitle, onNeutralButtonListener);

        // The shown dialog is returned so callers can attach dismiss listeners or adjust it
        // further.
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private static AlertDialog showAlert(AlertDialog.Builder builder) {
        // Null comes back when getAlertBuilder found no activity; otherwise the dialog is shown
        // first, because its title and message views only exist once it has been created.
        if (builder == null) {
            return null;
        }

        // Show the dialog
        AlertDialog alert = builder.show();

        // The title view is looked up by its platform resource name; getIdentifier returns 0 when
        // that name is unknown.
        int alertTitle = alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView titleView = alert.findViewById(alertTitle);

        // Large message text starts from the app config flag and is narrowed below to titles that
        // read as an error or warning; when no title view is found, the flag alone decides.
        boolean showBigMessage = Settings.isAppConfig("kitchenDisplay");

        if (titleView != null && titleView.getText() != null) {
            // Matching is a case-insensitive substring search on localized words, so a title such
            // as "Payment Error" contains "error" and counts as an error.
            String titleText = titleView.getText().toString().toLowerCase();

            String errorText = LocalizationManager.getString(R.string.app_general_error).toLowerCase();
            String warningText = LocalizationManager.getString(R.string.app_general_warning).toLowerCase();
            String validationText = LocalizationManager.getString(R.string.app_general_validation_failed).toLowerCase();
            String actionRequiredText = LocalizationManager.getString(R.string.app_general_action_required).toLowerCase();

            // Validation-failed titles count as errors, and action-required titles count as
            // warnings.
            boolean isError = titleText.contains(errorText) || titleText.contains(validationText);
            boolean isWarning = titleText.contains(warningText) || titleText.contains(actionRequiredText);
            showBigMessage = showBigMessage && (isError || isWarning);

            // When a title matches both kinds, the warning color is set last and replaces the red.
            if (isError) {
                titleView.setTextColor(Color.RED);
            }
            if (isWarning) {
                titleView.setTextColor(ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_secondary_attention_color));
            }
        }

        TextView messageView = alert.findViewById(android.R.id.message);
        if (messageView != null) {
            if (showBigMessage) {
                // setTextSize(float) takes scaled pixels, so this is 25 sp.
                messageView.setTextSize(25);
            }

            // Make the message focusable
            messageView.setFocusable(true);
            messageView.setFocusableInTouchMode(true);
            messageView.requestFocus();
        }

        Window window = alert.getWindow();
        // getWindow() can be null, in which case the device bars are left unchanged.
        if (window != null) {
            ICDevice.showDeviceBars(window.getDecorView());
        }

        return alert;
    }

    private static AlertDialog.Builder getAlertBuilder(
            final String title,
            final String message,
            final View customView,
            final Integer neutralButtonTextResId,
            final Integer positiveButtonTextResId,
            final Integer negativeButtonTextResId,
            DialogInterface.OnClickListener onNeutralButtonListener,
            DialogInterface.OnClickListener onPositiveButtonListener,
            DialogInterface.OnClickListener onNegativeButtonListener
    ) {
        // Same null-preserving translation of button IDs used by the public alert overloads.
        final String neutralButtonTitle = neutralButtonTextResId == null ? null : LocalizationManager.getString(neutralButtonTextResId);
        final String positiveButtonTitle = positiveButtonTextResId == null ? null : LocalizationManager.getString(positiveButtonTextResId);
        final String negativeButtonTitle = negativeButtonTextResId == null ? null : LocalizationManager.getString(negativeButtonTextResId);

        return getAlertBuilder(
                title,
                message,
                customView,
                neutralButtonTitle,
                positiveButtonTitle,
                negativeButtonTitle,
                onNeutralButtonListener,
                onPositiveButtonListener,
                onNegativeButtonListener
        );
    }

    private static AlertDialog.Builder getAlertBuilder(
            final String title,
            final String message,
            final View customView,
            final String neutralButtonTitle,
            final String positiveButtonTitle,
            final String negativeButtonTitle,
            DialogInterface.OnClickListener onNeutralButtonListener,
            DialogInterface.OnClickListener onPositiveButtonListener,
            DialogInterface.OnClickListener onNegativeButtonListener
    ) {
        // Mirrors showCustomAlert's logging and no-activity toast, but returns an unshown platform
        // AlertDialog.Builder that the caller must show.
        LogManager.log("Alert dialog is shown: %s", TextUtils.isEmpty(message) ? title : message);

        final Activity activity = getActivity();
        if (activity == null) {
            toastError(TextUtils.isEmpty(title) ? message : String.format("%s:\n%s", title, message));
            return null;
        }

        // Non-cancelable like showCustomAlert; only the parts with non-null values are added
        // below.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setCancelable(false);

        if (message != null) {
            builder = builder.setMessage(message);
        }

        if (customView != null) {
            builder = builder.setView(customView);
        }

        // A button is added only when its title is non-null; a non-null title with a null listener
        // still adds it.
        if (neutralButtonTitle != null) {
            builder = builder.setNeutralButton(neutralButtonTitle, onNeutralButtonListener);
        }

        if (positiveButtonTitle != null) {
            builder = builder.setPositiveButton(positiveButtonTitle, onPositiveButtonListener);
        }

        if (negativeButtonTitle != null) {
            builder = builder.setNegativeButton(negativeButtonTitle, onNegativeButtonListener);
        }

        return builder;
    }

    public static void showSaveFormWarning(final Runnable cancelAction) {
        // OK only dismisses the dialog.
        DialogInterface.OnClickListener onPositiveButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener onNegativeButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The caller's action runs before the dialog is dismissed.
                if (cancelAction != null) {
                    cancelAction.run();
                }
                dialog.dismiss();
            }
        };

        // No neutral button, OK as positive, and the proceed-anyway negative button only when a
        // cancelAction exists; the conditional yields an Integer, so null here means no negative
        // button.
        alert(
                LocalizationManager.getString(R.string.app_general_error),
                LocalizationManager.getString(R.string.save_form_dialog_message),
                null,
                R.string.app_general_ok,
                cancelAction != null ? R.string.proceed_action_anyway : null,
                null,
                onPositiveButtonClick,
                cancelAction != null ? onNegativeButtonClick : null
        );
    }

    public static AlertDialog showSendErrorDialog(String errorTitle, WebTask failedTask) {
        // failedTask must be non-null here, since its error is read before delegating.
        return showSendErrorDialog(errorTitle, failedTask, failedTask.getError());
    }

    public static AlertDialog showSendErrorDialog(String errorTitle, WebTask failedTask, Exception error) {
        // Only a dismiss button in the positive slot and no listeners; neutral and negative stay
        // out.
        return showSendErrorDialog(
                error,
                failedTask,
                errorTitle,
                null,
                R.string.app_general_dismiss,
                null,
                null,
                null,
                null
        );
    }

    public static AlertDialog showSyncErrorDialog(
            Exception syncError,
            WebTask failedTask,
            DialogInterface.OnClickListener onNeutralButtonClick,
            DialogInterface.OnClickListener onPositiveButtonClick,
            DialogInterface.OnClickListener onNegativeButtonClick
    ) {
        // A null title selects the default sync error title; skip, retry and stop map to the
        // neutral, positive and negative slots.
        return showSendErrorDialog(
                syncError,
                failedTask,
                null,
                R.string.app_general_skip,
                R.string.app_general_retry,
                R.string.root_stop_sync,
                onNeutralButtonClick,
                onPositiveButtonClick,
                onNegativeButtonClick
        );
    }

    @SuppressLint("StringFormatInvalid")
    public static AlertDialog showSendErrorDialog(
            Exception syncError,
            WebTask failedTask,
            String errorTitle,
            Integer neutralButtonTitleResId,
            Integer positiveButtonTitleResId,
            Integer negativeButtonTitleResId,
            DialogInterface.OnClickListener onNeutralButtonClick,
            DialogInterface.OnClickListener onPositiveButtonClick,
            DialogInterface.OnClickListener onNegativeButtonClick
    ) {
        Activity activity = getActivity();
        if (activity == null) {
            // Without an activity the error goes to reportException, which logs it and, through
            // toastError, checks for an activity again before any toast.
            reportException(syncError);
            return null;
        }

        final CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the content view so its layout parameters resolve, while attachToRoot
        // false leaves the view for the dialog to hold.
        View customView = inflater.inflate(R.layout.dialog_sync_error, (ViewGroup) activity.findViewById(android.R.id.content), false);

        TextView shortErrorMessageTextView = customView.findViewById(R.id.short_message_text_view);
        TextView fullErrorMessageTextView = customView.findViewById(R.id.full_message_text_view);

        // The default title is the localized sync error text followed by the app version in
        // parentheses; %S prints the version in upper case.
        String title = errorTitle != null ? errorTitle :
                String.format("%s (%S)", LocalizationManager.getString(R.string.root_sync_error), LocalizationManager.getAppVersion());
        builder.setTitle(title);
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        if (syncError != null) {
            // With no error the stack trace stays an empty string.
            syncError.printStackTrace(printWriter);
        }
        String stackTrace = stringWriter.toString();

        String formattedParams = "N/A";
        if (failedTask != null && failedTask.getParams() != null) {
            try {
                // Params that parse as a JSON object are pretty-printed with a 4-space indent; any
                // failure falls back to toString().
                JSONObject jsonObject = new JSONObject(failedTask.getParams());
                formattedParams = jsonObject.toString(4);
            } catch (Exception e) {
                formattedParams = failedTask.getParams().toString();
            }
        }

        // getLogs returns text for any task, including fixed notes when no logs are present.
        String formattedLogs = failedTask != null ? getLogs(failedTask) : "N/A";

        String responseString = "";
        // Only JSON tasks expose a response string; for other tasks the Response field stays
        // empty.
        if (failedTask instanceof JsonTask) {
            responseString = ((JsonTask) failedTask).getResponseJsonString();
        }

        // The short message falls back to the generic unknown-error text when no exception is
        // given.
        String message = syncError == null ? LocalizationManager.getString(R.string.error_unknown) : syncError.getLocalizedMessage();
        // The same full report is shown in the full message view and is what the send-error button
        // submits; fields that need a task read N/A when there is none.
        String errorMessage = String.format("Error: %s\n" +
                "Version: %s\n" +
                "CID: %s\n" +
                "Employee ID: %s\n" +
                "Url: %s %s\n" +
                "Params: %s\n" +
                "Response: %s\n" +
                "Logs: %s\n" +
                "Stack trace: %s\n" +
                "Session key: %s",
                message,
                LocalizationManager.getAppVersion(),
                UserSession.getInstance().getCurrentCompanyId(),
                UserSession.getInstance().getCurrentUserId(),
                failedTask != null ? failedTask.getMethodName() : "N/A",
                failedTask != null ? failedTask.getResource() : "N/A",
                formattedParams,
                responseString,
                formattedLogs,
                stackTrace,
                UserSession.getInstance().getSessionKey()
        );

        // The short view shows only the message; the second view holds the full report.
        shortErrorMessageTextView.setText(message);
        fullErrorMessageTextView.setText(errorMessage);

        builder.setView(customView);

        // Skip appears only when a label and a listener are both given and the task exists and
        // allows skipping.
        if (neutralButtonTitleResId != null && onNeutralButtonClick != null &&
                failedTask != null && failedTask.allowToSkip()) {
            builder.setNeutralButton(neutralButtonTitleResId, onNeutralButtonClick);
        }
        // The positive button needs only a label; a null listener still adds it.
        if (positiveButtonTitleResId != null) {
            builder.setPositiveButton(positiveButtonTitleResId, onPositiveButtonClick);
        }
        // The negative button needs both a label and a listener.
        if (negativeButtonTitleResId != null && onNegativeButtonClick != null) {
            builder.setNegativeButton(negativeButtonTitleResId, onNegativeButtonClick);
        }

        // The lambda can capture errorMessage because it is assigned once and so is effectively
        // final.
        builder.setAdaptiveButton(R.string.send_error, (dialog, which) -> {

            // Both failure and success close the progress dialog; only success shows a
            // confirmation toast.
            Diagnostics.sendErrorReport(errorMessage, new CriticalOperationDialog.CriticalOperation.Listener() {
                @Override
                public void onStart(CriticalOperationDialog.CriticalOperation operation) {
                }

                @Override
                public void onError(WebTask failedTask, Exception error) {
                    ICProgressDialog.dismiss();
                }

                @Override
                public void onComplete(CriticalOperationDialog.CriticalOperation operation) {
                    ICProgressDialog.dismiss();
                    ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.sending_report_successful));
                    // Hiding the button after a successful send keeps the same report from being
                    // sent again from this dialog.
                    Button adaptiveButton = builder.getAdaptiveButton();
                    if (adaptiveButton != null) {
                        adaptiveButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onProgressChanged(CriticalOperationDialog.CriticalOperation operation, int progress) {
                }
            });
        });

        final AlertDialog alert = builder.create();
        // Touches outside the dialog do not close it.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        return alert;
    }

    private static String getLogs(WebTask syncTask) {
        String formattedLogs;
        // Log extraction needs a JSON task whose parsed response carries a logs key.
        if (syncTask instanceof JsonTask) {
            JsonTask jsonTask = (JsonTask) syncTask;
            JSONObject jsonResponse = jsonTask.getResponse();
            if (jsonResponse != null && jsonResponse.has("logs")) {
                try {
                    JSONArray logsArray = jsonResponse.optJSONArray("logs");
                    if (logsArray != null) {
                        // Indented with 4 spaces; toString(int) can throw JSONException, which is
                        // caught below.
                        formattedLogs = logsArray.toString(4);
                    } else {
                        // A logs value that is not an array yields null, which String.format later
                        // prints as "null".
                        formattedLogs = null;
                    }
                } catch (JSONException e) {
                    formattedLogs = "Error extracting logs: " + e.getLocalizedMessage();
                }
            } else {
                // A missing response and a response without logs get the same note.
                formattedLogs = "No logs available in response.";
            }
        } else {
            // Any other task type gets a fixed note instead of logs.
            formattedLogs = "Logs extraction not supported for this task.";
        }
        return formattedLogs;
    }

    /**
     * Show a customized AlertDialog containing Franpos notification data
     * @param notification A DBNotification object
     */

    public static void showFranposNotification(DBNotification notification) {
        Activity activity = getActivity();
        // Without an activity the raw notification message is toasted, with no subject and no HTML
        // conversion.
        if (activity == null) {
            toastError(notification.message);
            return;
        }
        final CustomDialogBuilder builder = new CustomDialogBuilder(activity);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the content view but not attached, as in the sync error dialog.
        View customView = inflater.inflate(R.layout.dialog_franpos_notification, (ViewGroup) activity.findViewById(android.R.id.content), false);
        TextView startDateTextView = customView.findViewById(R.id.start_date_text_view);
        TextView subjectTextView = customView.findViewById(R.id.subject_text_view);
        TextView messageTextView = customView.findViewById(R.id.message_text_view);
        // The message view scrolls on its own, so long bodies stay within the dialog.
        messageTextView.setMovementMethod(new ScrollingMovementMethod());

        // The title is the localized notifications label passed through String.format with no
        // arguments.
        builder.setTitle(String.format(LocalizationManager.getString(R.string.franpos_notifications)));
        startDateTextView.setText(notification.getFormattedStartDate());
        // Subject and message go through the two-pass HTML conversion, while the start date is set
        // as plain text.
        setHtmlTextView(subjectTextView, notification.subject);
        setHtmlTextView(messageTextView, notification.message);

        builder.setView(customView);
        // OK has no listener; the dialog is shown and nothing is returned to the caller.
        builder.setPositiveButton(R.string.app_general_ok, null);

        final AlertDialog alert = builder.create();
        alert.show();
    }

    public static void setHtmlTextView(TextView textView, String htmlString){
        // Does nothing when either argument is null, leaving the view's previous text in place.
        if(textView == null || htmlString == null){
            return;
        }

        // The first pass strips tags and decodes entities into plain text, and the second parses
        // that text again. Markup that arrived entity-escaped, such as &lt;b&gt;, is therefore
        // rendered as formatting. Markup given as real tags is reduced to its bare text by the
        // first pass.
        String plainText = Html.fromHtml(htmlString).toString();
        Spanned spanned = Html.fromHtml(plainText);

        textView.setText(spanned);
    }

    public static AlertDialog showLowStorageWarning(DialogInterface.OnDismissListener onDismissListener) {
        // Returns null without showing anything when there is no activity.
        if (getActivity() == null) {
            return null;
        }

        // The progress dialog is shown before the warning, and both outcomes of the cleanup
        // dismiss it.
        ICProgressDialog.show(R.string.processing, R.string.performance_optimization);
        DialogInterface.OnClickListener onPositiveListener = (dialog, which) -> {
            // The toast comes first, then the cleanup runs off the UI thread.
            toastMessage(R.string.db_maintenance_is_performing_in_the_background);

            ThreadsHelper.runOnBackground(()->{

                LogManager.log("Low Storage dialog DB maintenance > cleanUpOldData started");
                // Each callback dismisses the progress dialog through runOnUiThread, since dialogs
                // must be touched on the UI thread.
                DBManager.cleanUpOldData(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        LogManager.log("Low Storage dialog DB maintenance > cleanUpOldData finished");
                        ThreadsHelper.runOnUiThread(ICProgressDialog::dismiss);
                    }

                    @Override
                    public void onError(Exception ex) {
                        LogManager.log("App StartUp DB maintenance > cleanUpOldData error: %s",
                                ex == null ? "Exception is not defined" : ex.getMessage());
                        ThreadsHelper.runOnUiThread(ICProgressDialog::dismiss);
                    }
                });
            });
        };

        // Only the maintenance button is shown, in the positive slot.
        AlertDialog timeZoneWarningDialog = ICAlertDialog.alert(R.string.device_out_of_space,
                R.string.device_out_of_space_message,
                null,
                R.string.device_run_db_maintenance,
                null,
                null,
                onPositiveListener,
                null
        );
        // Neither outside touches nor the back key close it; the caller's dismiss listener runs
        // once the dialog is dismissed.
        timeZoneWarningDialog.setCanceledOnTouchOutside(false);
        timeZoneWarningDialog.setCancelable(false);
        timeZoneWarningDialog.setOnDismissListener(onDismissListener);
        return timeZoneWarningDialog;
    }

    /**
     * @param deviceDateTime date and time of the device
     * @param companyDateTime date and time of company
     * @param onDismissListener the onDismissListener
     * @return created dialog
     */

    public static AlertDialog showWrongTimeWarning(Date deviceDateTime, Date companyDateTime, DialogInterface.OnDismissListener onDismissListener) {
        // Returns null without a dialog when there is no activity.
        if (getActivity() == null) {
            return null;
        }

        DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity is looked up again at click time rather than captured when the
                    // dialog was built.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    // Below API 30 the clock is set directly to the company time; from API 30 on
                    // the settings screen is opened instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        setSystemTime(companyDateTime);
                    } else {
                        // from API 30 on, open the system date and time settings instead
                        redirectToDateTimeSettings();
                    }
                }

                private void setSystemTime(Date companyDateTime) {
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                    // Without an alarm service nothing happens.
                    if (am != null) {
                        try {
                            // setTime takes milliseconds since the epoch; a SecurityException,
                            // thrown when the app may not set the clock, falls back to the
                            // settings screen.
                            am.setTime(companyDateTime.getTime());
                        } catch (SecurityException e) {
                            redirectToDateTimeSettings();
                        }
                    }
                }

                private void redirectToDateTimeSettings() {
                    LocalizationManager.showSystemTimeSettings();
                }
            };

        int yesNoButtonTitle;
        // On the terminal type ICDevice checks for, the button reads OK and gets no listener; on
        // other devices it reads update time now and runs the listener.
        if (ICDevice.isAdyenPosTerminal()) {
            yesNoButtonTitle = R.string.app_general_ok;
        } else {
            yesNoButtonTitle = R.string.update_time_now;
        }

        // The message template is filled with the device time and then the company time, both
        // formatted by LocalizationManager.
        final AlertDialog timeZoneWarningDialog = ICAlertDialog.alert(LocalizationManager.getString(R.string.wrong_time_warning_title),
                    LocalizationManager.getString(R.string.wrong_time_warning_message_back_office,
                            LocalizationManager.getFormattedDate(deviceDateTime),
                            LocalizationManager.getFormattedDate(companyDateTime)),
                    null,
                    yesNoButtonTitle,
                    null,
                    null,
                    ICDevice.isAdyenPosTerminal() ? null : onPositiveListener,
                    null
            );
        // The caller's listener runs whenever this dialog is dismissed.
        timeZoneWarningDialog.setOnDismissListener(onDismissListener);
        return timeZoneWarningDialog;
    }

    public static Tooltip showTooltip(View anchor, String message) {
        // Default style for tooltips.
        return showTooltip(anchor, message, R.style.ICToolTipStyle);
    }

    public static Tooltip showTooltip(View anchor, String message, int styleResId) {
        // Placement is computed first because the builder's max width depends on it.
        TooltipPlacement placement = resolveTooltipPlacement(anchor);

        // message must be non-null, and its newlines become br tags; a touch anywhere closes the
        // tooltip and is consumed, and it stays 6000 ms with 300 ms fades and no overlay.
        Tooltip tooltip = new Tooltip.Builder(anchor.getContext())
                .anchor(anchor, 0, 0, true)
                .text(message.replace("\n", "<br/>"))
                .styleId(styleResId)
                .maxWidth(placement.maxWidth)
                .arrow(true)
                .closePolicy(ClosePolicy.Companion.getTOUCH_ANYWHERE_CONSUME())
                .showDuration(6000)
                .fadeDuration(300)
                .overlay(false)
                .create();

        // Shown with the gravity chosen by resolveTooltipPlacement.
        tooltip.show(anchor, placement.gravity, true);

        return tooltip;
    }

    private static TooltipPlacement resolveTooltipPlacement(View anchor) {
        // Thresholds use the full screen size from the display metrics, while free space is
        // measured against the window's visible frame.
        DisplayMetrics metrics = anchor.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        Rect visibleFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(visibleFrame);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // Anchor position is in screen coordinates; horizontal space is measured from its center,
        // vertical space from its top and bottom edges.
        int anchorCenterX = location[0] + anchor.getWidth() / 2;
        int anchorTop = location[1];
        int anchorBottom = anchorTop + anchor.getHeight();

        int spaceLeft = anchorCenterX - visibleFrame.left;
        int spaceRight = visibleFrame.right - anchorCenterX;
        int spaceBelow = visibleFrame.bottom - anchorBottom;
        int spaceAbove = anchorTop - visibleFrame.top;

        int minFittingWidth = (int) (screenWidth * MIN_FITTING_WIDTH_RATIO);
        int minFittingHeight = (int) (screenHeight * MIN_FITTING_HEIGHT_RATIO);
        int maxAllowedWidth = (int) (screenWidth * MAX_WIDTH_RATIO);
        // A tooltip centered above or below can spread only as far as the nearer side allows,
        // hence twice the smaller gap; a center at x 100 gives 200.
        int centeredFittingWidth = Math.min(spaceLeft, spaceRight) * 2;

        // Order of preference is below, right, left, above. On 1080x1920 with the center at x 540
        // and the bottom at 400: 1520 below is at least 230 and the centered width 1080 is at
        // least 270, so BOTTOM with width min(648, 1080) = 648.
        if (spaceBelow >= minFittingHeight && centeredFittingWidth >= minFittingWidth) {
            return new TooltipPlacement(Tooltip.Gravity.BOTTOM, Math.min(maxAllowedWidth, centeredFittingWidth));
        }
        // With the center at x 100, the centered width 200 is under 270, which rules out below;
        // the 980 px to the right is enough, giving RIGHT with width 648.
        if (spaceRight >= minFittingWidth) {
            return new TooltipPlacement(Tooltip.Gravity.RIGHT, Math.min(maxAllowedWidth, spaceRight));
        }
        if (spaceLeft >= minFittingWidth) {
            return new TooltipPlacement(Tooltip.Gravity.LEFT, Math.min(maxAllowedWidth, spaceLeft));
        }
        // Above is tried only after both sides have failed.
        if (spaceAbove >= minFittingHeight && centeredFittingWidth >= minFittingWidth) {
            return new TooltipPlacement(Tooltip.Gravity.TOP, Math.min(maxAllowedWidth, centeredFittingWidth));
        }

        // When nothing fits, the wider side wins and ties go right; the width is that side's space
        // capped by the max ratio and can fall below the minimum.
        Tooltip.Gravity fallbackGravity = spaceRight >= spaceLeft ? Tooltip.Gravity.RIGHT : Tooltip.Gravity.LEFT;
        int fallbackWidth = Math.max(spaceLeft, spaceRight);
        return new TooltipPlacement(fallbackGravity, Math.min(maxAllowedWidth, fallbackWidth));
    }

    private static final class TooltipPlacement {
        /**
         * Immutable pair of gravity and max width returned by resolveTooltipPlacement.
         */
        final Tooltip.Gravity gravity;
        final int maxWidth;

        TooltipPlacement(Tooltip.Gravity gravity, int maxWidth) {
            this.gravity = gravity;
            this.maxWidth = maxWidth;
        }
    }

   public static void requestEmailOrPhone(final Context context, final DBOrder order, final boolean isEmail, Callback<String> callback) {

        // order must be non-null; a missing or invalid customer just leaves the field empty.
        DBCustomer customer = order.getCustomer();
        boolean isCustomer = DBCustomer.isValidCustomer(customer);

        // A value counts as existing only for a valid customer with a non-empty field.
        final boolean isEmailExists = isCustomer && !TextUtils.isEmpty(customer.email);
        final boolean isPhoneExists = isCustomer && !TextUtils.isEmpty(customer.cellPhone);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);

       // Permission 15 is checked for the current user; the getters below receive the inverse of
       // that result.
       final boolean canViewPIIInfo = DBEmployee.hasPermissionForCurrentUser(15);
        // Read-only only when the permission is missing and the requested field already has a
        // value; a missing value can always be typed.
        final boolean readonly = !canViewPIIInfo && ((isEmail && isEmailExists)
                || (!isEmail && isPhoneExists));
        // text keeps the raw stored value, while the field shows what the getter returns.
        String text = null;
        if (isCustomer) {
            text = isEmail ? customer.email : customer.cellPhone;
            input.setText(isEmail ? customer.getEmail(!canViewPIIInfo) : customer.getCellPhone(!canViewPIIInfo));
        }
        // Email input type is the default; the phone branch below replaces it.
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setGravity(Gravity.CENTER);

        if (!isEmail) {
            input.setRawInputType(android.text.InputType.TYPE_CLASS_PHONE);
            input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        }

       if (readonly) {
            // A disabled field cannot be edited, and what it displays is not what OK returns.
            input.setEnabled(false);
        }

        builder.setTitle(isEmail ? R.string.confirm_email : R.string.confirm_phone_number);

        builder.setView(input);

        final String finalText = text;

        builder.setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Read-only returns the stored raw value rather than the displayed text; otherwise
                // the typed text. callback must be non-null.
                String result = readonly ? finalText : input.getText().toString();
                callback.onSuccess(result);
            }
        });
        // Cancel has no listener and never calls the callback.
        builder.setNegativeButton(R.string.app_general_cancel, null);

        // showAlert shows the dialog and applies title coloring; the builder uses the given
        // context, not the current activity.
        showAlert(builder);
        // Moves the cursor to the end of the text once the dialog is showing.
        input.setSelection(input.getText().length());
    }

    public static void styleDialogButtons(DialogInterface dialogInterface) {
        // Other DialogInterface types are ignored.
        if (!(dialogInterface instanceof AlertDialog)) {
            return;
        }

        AlertDialog dialog = (AlertDialog) dialogInterface;
        // getButton returns null for a button the dialog lacks, which styleDialogButton skips.
        styleDialogButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        styleDialogButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        styleDialogButton(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
    }

    private static void styleDialogButton(Button button) {
        if (button == null) {
            return;
        }

        // Each present button gets red text on a transparent background.
        button.setTextColor(Color.RED);
        button.setBackgroundColor(Color.TRANSPARENT);
    }
}
