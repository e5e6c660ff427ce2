/*
 * Checks CustomDialogBuilder's adaptive and top buttons, and ICAlertDialog's send-error path, on
 * Robolectric activities. Each builder test starts its own activity and builder. getAdaptiveButton
 * stays null until a created dialog is shown and the main looper idled, and from then on it refers
 * to the button in the dialog shown last. Clicks go straight to the buttons through performClick.
 */
package com.velmeren.UI.Shared.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The error dialog's send-report (adaptive) button: it appears once the dialog shows, a tap calls
 * its listener and leaves the dialog open, and the listener may hide it. With no screen open, a
 * send error is only logged.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomDialogBuilderTest {

    @Test
    public void adaptiveButtonCallsItsListenerAndKeepsTheDialogOpen() {
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> taps = new ArrayList<>();
        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        builder.setMessage("Failed").setPositiveButton(android.R.string.ok, null);
        // The listener reaches the button through the builder, so it relies on getAdaptiveButton
        // being set by the time of the tap.
        builder.setAdaptiveButton(android.R.string.copy, (dialog, which) -> {
            taps.add(which);
            builder.getAdaptiveButton().setVisibility(View.GONE);
        });
        AlertDialog dialog = builder.create();
        // No button exists before the dialog is shown.
        assertNull(builder.getAdaptiveButton());

        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        Button adaptive = builder.getAdaptiveButton();
        assertNotNull(adaptive);
        assertEquals(activity.getText(android.R.string.copy), adaptive.getText());

        // performClick runs the listener at once; the dialog still showing afterwards is what
        // shows that this button does not dismiss it.
        adaptive.performClick();
        assertEquals(1, taps.size());
        assertEquals(CustomDialogBuilder.BUTTON_ADAPTIVE, (int) taps.get(0));
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, adaptive.getVisibility());
    }

    @Test
    public void aSecondDialogOfTheSameBuilderGetsItsOwnAdaptiveButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        builder.setMessage("Failed").setPositiveButton(android.R.string.ok, null);
        builder.setAdaptiveButton(android.R.string.copy, null);
        AlertDialog first = builder.create();
        first.show();
        shadowOf(Looper.getMainLooper()).idle();
        first.dismiss();

        AlertDialog second = builder.create();
        second.show();
        shadowOf(Looper.getMainLooper()).idle();
        Button adaptive = builder.getAdaptiveButton();
        assertNotNull(adaptive);
        // Sharing a parent with the second dialog's positive button shows the builder now refers
        // to the second dialog's button, not the one left from the first.
        assertSame(second.getButton(DialogInterface.BUTTON_POSITIVE).getParent(), adaptive.getParent());
    }

    @Test
    public void topButtonsAreTheDismissingAndConfirmingOnes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> pressed = new ArrayList<>();
        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        builder.setLeftTopButton(android.R.string.cancel, (d, w) -> pressed.add("cancel"));
        // The clicks below rely on setLeftTopButton becoming the negative button and
        // seRightTopButton the positive one.
        builder.seRightTopButton(android.R.string.ok, (d, w) -> pressed.add("ok"));
        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative click dismisses the dialog, so it is shown again before the positive button
        // is clicked; the list order proves each listener ran once.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel", "ok"), pressed);
    }

    @Test
    public void aSendErrorAfterTheScreenClosedIsOnlyLogged() {
        // With the activity destroyed, the call is expected to return null rather than a dialog.
        Robolectric.buildActivity(Activity.class).setup().destroy();
        assertNull(ICAlertDialog.showSendErrorDialog("Send failed", null, new Exception("Timeout")));
    }
}
