/*
 * Tests the seed store's Messages module as the manager. Both tests open the only conversation in
 * the list and wait for the customer's message to show. One types a reply, sends it, and polls the
 * server until the reply is stored there. The other long-presses the message and checks that the
 * customer note form opens with the message text and both switch titles visible.
 * messagesOnTheServer turns server I/O failures into assertion errors so it can be called from a
 * polling condition.
 */
package com.velmeren.UI.Modules.Messages;

import static com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velmeren.Configuration.Module;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNoteEditFragment;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** The Messages module, signed in to the seed store as the manager. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {
    private SignedInApp mApp;

    @After
    public void stop() {
        mApp.stop();
    }

    @Test
    public void aConversationFromTheListIsReadAndAnswered() throws Exception {
        // With no arguments, signIn uses the seed store and the manager.
        mApp = SignedInApp.signIn();
        MessagesFragment page = (MessagesFragment) mApp.open(Module.Type.MESSAGES);
        ListView conversations = page.getView().findViewById(R.id.conversations_list_view);
        // The seed data has one conversation. The list fills after loading, so the count is
        // awaited.
        SignedInApp.idleUntil(() -> conversations.getCount() == 1);
        assertTrue(String.valueOf(conversations.getItemAtPosition(0)).startsWith("Alice Archer (1"));
        // The click passes a null view with position and id 0, which is enough to open the first
        // conversation.
        conversations.performItemClick(null, 0, 0);
        // The conversation opens in a child fragment of the Messages page.
        Fragment conversation = page.getChildFragmentManager().findFragmentById(R.id.message_detail_container);
        SignedInApp.idleUntil(() -> findText(conversation.getView(), "Can I come at 4 instead?") != null);
        ((EditText) conversation.getView().findViewById(R.id.message_Input_Text)).setText("See you at 4.");
        conversation.getView().findViewById(R.id.materialGlyphSendButton).performClick();
        // Polls the server's messages for customer 161 until the reply is stored there.
        SignedInApp.idleUntil(() -> messagesOnTheServer(161).contains("See you at 4."));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongPressedMessageOpensTheCustomersNoteFormWithIt() throws Exception {
        mApp = SignedInApp.signIn();
        MessagesFragment page = (MessagesFragment) mApp.open(Module.Type.MESSAGES);
        ListView conversations = page.getView().findViewById(R.id.conversations_list_view);
        SignedInApp.idleUntil(() -> conversations.getCount() == 1);
        conversations.performItemClick(null, 0, 0);
        Fragment conversation = page.getChildFragmentManager().findFragmentById(R.id.message_detail_container);
        SignedInApp.idleUntil(() -> findText(conversation.getView(), "Can I come at 4 instead?") != null);
        View message = findText(conversation.getView(), "Can I come at 4 instead?");
        while (!message.hasOnLongClickListeners()) message = (View) message.getParent();
        message.performLongClick();
        SignedInApp.idleUntil(() -> mApp.find(CustomerNoteEditFragment.class) != null && mApp.find(CustomerNoteEditFragment.class).getView() != null);
        View form = mApp.find(CustomerNoteEditFragment.class).getView();
        assertEquals("Can I come at 4 instead?", ((TextInputFormItem) form.findViewById(R.id.notes_form_item)).getValue());
        // Lets 300 ms of pending work run before the screenshot is taken.
        SignedInApp.idle(300);
        mApp.screenshot("note-form");
        // the switches read their titles
        for (String title : new String[] {"Alert", "POS alert"}) {
            // Each switch title must be both present and shown.
            SignedInApp.idleUntil(() -> findText(form, title) != null && findText(form, title).isShown());
        }
    }

    private String messagesOnTheServer(int customerId) {
        try {
            // The customer id is put into a JSON body for the common/messages call.
            return mApp.serverCall("common/messages", "{\"customerId\":" + customerId + "}");
        } catch (java.io.IOException e) {
            // The IOException is rethrown as an AssertionError, so the method can be called from a
            // polling condition without a checked exception.
            throw new AssertionError(e);
        }
    }
}
