/*
 * Drives the customers module in Robolectric as a signed-in manager, checking each operation on a
 * customer's detail page from the tap to the local database row and then to the server's copy.
 * Each test signs in afresh and opens the customers page before it runs, and stops the app after
 * it. Shared helpers open a customer by id from the list, pick a tab, open the detail's menu or a
 * tagged popup, fill form items, and read or write the server over HTTP with the session's key.
 * Saves, uploads and fragment transactions finish on later looper turns, so the tests mostly poll
 * with idleUntil for a condition they can observe instead of sleeping.
 */
package com.velmeren.UI.Modules.Customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerAddress;
import com.velmeren.DB.Models.DBCustomerCustomIcon;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UserSession;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Delivery.DeliveryJobsTest;
import com.velmeren.UI.Modules.Customers.Detail.CustomerAddBonusesFragment;
import com.velmeren.UI.Modules.Customers.Detail.CustomerAddBonusesPopUpFragment;
import com.velmeren.UI.Modules.Customers.Detail.DepositHistoryPopupFragment;
import com.velmeren.UI.Modules.Customers.Edit.AdditionalAddressEditDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomIconsEditDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditFragment;
import com.velmeren.UI.Modules.Customers.Memberships.MembershipEditDialog;
import com.velmeren.UI.Modules.Customers.Notes.CustomerNoteEditFragment;
import com.velmeren.UI.RootPage.Info.InfoWebView.AddCreditCardOnlineDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A customer's operations from the detail page, signed in to the seed store as the manager. */
@RunWith(RobolectricTestRunner.class)
public class CustomerOperationsTest {
    /**
     * The signed-in app for the current test. It is created by openCustomers and released by stop.
     */
    private SignedInApp mApp;
    /**
     * The customers module page. Its parent fragment manager holds the list container and the
     * detail container that the helpers look up.
     */
    private CustomersFragment mPage;

    /**
     * Runs before every test, so each test starts signed in on the customers page with nothing
     * left over from an earlier test's screens.
     */
    @Before
    public void openCustomers() throws Exception {
        mApp = SignedInApp.signInAfterTheDaysCleanUp();
        mPage = (CustomersFragment) mApp.open(Module.Type.CUSTOMERS);
    }

    /**
     * JUnit runs this even when the test fails, so the app is always stopped before the next test
     * signs in.
     */
    @After
    public void stop() {
        mApp.stop();
    }

    /**
     * The detail pane's navigation stack. Its top fragment is what the pane shows, so tests
     * compare it with a form to see whether a save closed that form.
     */
    private NavigationFragment detailNavigation() {
        return (NavigationFragment) mPage.getParentFragmentManager().findFragmentById(R.id.customers_detail_container);
    }

    /**
     * Taps the customer's row in the list (unless the detail already shows the customer: on a
     * tablet the list selects its first row when the page opens) and waits for the detail page.
     */
    private CustomerDetailFragment openCustomer(int id) {
        // The list lives in its own navigation container. Its root fragment, the first element,
        // owns the ListView.
        NavigationFragment listNavigation = (NavigationFragment) mPage.getParentFragmentManager().findFragmentById(R.id.customers_list_container);
        ListView list = listNavigation.getFragments().firstElement().getView().findViewById(R.id.listView);
        // The tests use up to three seeded customers (161, 162, 163), so the list must hold at
        // least three rows before rowOf can find one.
        SignedInApp.idleUntil(() -> list.getCount() >= 3);
        // These two short idles let the tablet's automatic selection of the first row settle
        // before the check below reads the detail's customer. Without them, that selection could
        // land after a tap and replace the customer the test asked for.
        SignedInApp.idle(300);
        SignedInApp.idle(300);
        // The root page of the detail stack. It is captured before any tap, and the wait below
        // relies on this same fragment being given the tapped customer.
        CustomerDetailFragment detail = (CustomerDetailFragment) detailNavigation().getFragments().firstElement();
        // Tapping the customer who is already shown is skipped. The row is tapped only when the
        // detail shows nobody or shows a different id.
        if (detail.getCustomer() == null || !Integer.valueOf(id).equals(detail.getCustomer().id)) {
            int row = rowOf(list, "id", String.valueOf(id));
            // getChildAt takes an index among the views on screen, not among the adapter's rows.
            // For example, row 5 with first visible position 2 is child 3.
            list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        }
        // Waiting for both the matching id and the resumed state means callers can use the
        // detail's view and tabs right away.
        SignedInApp.idleUntil(() -> detail.getCustomer() != null && Integer.valueOf(id).equals(detail.getCustomer().id) && detail.isResumed());
        return detail;
    }

    /** Taps the tab with this title until it stays selected (a refresh of the customer rebuilds the tabs). */
    private static void selectTab(CustomerDetailFragment detail, String title) {
        // Each tab has a custom view, and its title is read from the tab_name TextView inside that
        // view.
        TabLayout tabs = detail.getView().findViewById(R.id.customer_detail_tab_layout);
        SignedInApp.idleUntil(() -> {
            // wasSelected records whether the tab was already selected before this pass tapped it.
            // A tab that only just became selected does not count yet.
            boolean wasSelected = false;
            for (int i = 0; i < tabs.getTabCount(); i++) {
                TextView name = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_name);
                if (title.contentEquals(name.getText())) {
                    wasSelected = tabs.getSelectedTabPosition() == i;
                    // Every tab whose title matches is selected. If a refresh rebuilds the tabs,
                    // the next pass selects the tab again.
                    tabs.getTabAt(i).select();
                }
            }
            int selected = tabs.getSelectedTabPosition();
            SignedInApp.idle(300);
            // The wait ends only when the tab was selected before the tap and the selection is
            // unchanged across a 300 ms idle, which means no rebuild reset it.
            return wasSelected && selected == tabs.getSelectedTabPosition();
        });
    }

    /** Opens the detail's menu (the "more" button) and taps one of its buttons. */
    private static void menu(CustomerDetailFragment detail, int buttonId) {
        // The more button opens a PopupWindow, and Robolectric records it as the application's
        // latest popup.
        detail.getView().findViewById(R.id.more_fab).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Requiring the option to be visible makes a test fail when the menu hides an operation,
        // instead of silently clicking a hidden view.
        assertTrue(popup.getContentView().findViewById(buttonId).getVisibility() == View.VISIBLE);
        popup.getContentView().findViewById(buttonId).performClick();
        // Gives the click's fragment transaction time to run before the caller looks for the popup
        // it opens.
        SignedInApp.idle(300);
    }

    private static void type(Fragment form, int itemId, String text) {
        TextInputFormItem item = form.getView().findViewById(itemId);
        // The text is set straight on the item's EditText. endEditing then finishes the edit, as
        // leaving the field would.
        item.getEditText().setText(text);
        item.endEditing();
    }

    /** Opens the option item's list and picks the option with this text. */
    private static void pick(OptionFormItem item, String text) {
        // Opens the item's option list first, as a user would, before the selection is made on its
        // spinner.
        item.open();
        Spinner spinner = item.getSpinner();
        // The assertion message is the wanted text, so a failure names the option that is missing
        // from the item's models.
        assertTrue(text, item.getOptionModels().toString().contains(text));
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                // The selection listener is called directly, so the form item acts on the choice
                // now rather than when the spinner reports it on a later layout pass.
                spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), i, spinner.getItemIdAtPosition(i));
            }
        }
        // Gives the form item time to process the chosen option before the caller continues.
        SignedInApp.idle(300);
    }

    private <T extends Fragment> T top(Class<T> type) {
        // Waits until the detail stack's top fragment is of the requested type and has a view.
        // Pushing a page is a transaction that completes on a later turn.
        SignedInApp.idleUntil(() -> type.isInstance(detailNavigation().getTopFragment()) && detailNavigation().getTopFragment().getView() != null);
        return type.cast(detailNavigation().getTopFragment());
    }

    private static DBCustomer customer(int id) {
        // Reads the row from the database on every call instead of caching it, so polling lambdas
        // see each new save.
        return new Select().from(DBCustomer.class).where("id = ?", id).executeSingle();
    }

    /** GET or POST on the server stand-in; the reply's JSON text. */
    private String server(String resource, String body) {
        try {
            // The resource carries its own query. For example, "customers?page=0&version=null"
            // asks for the collection's rows, and "customers" with a body posts changes.
            HttpURLConnection connection = (HttpURLConnection) new URL(mApp.server.getApiUrl() + "/" + resource).openConnection();
            // The request uses the signed-in session's key, the same one the app sends, so the
            // server accepts it as the store's.
            connection.setRequestProperty("SessionKey", UserSession.getInstance().getSessionKey());
            // With a body the request becomes a POST, because HttpURLConnection switches from GET
            // once output is enabled and written. A null body leaves it a GET.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the input stream sends the request. A reply with an error status makes
            // HttpURLConnection throw here.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so the helper can be called inside idleUntil
            // lambdas that cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void editACustomerUploadItThenReloadTheServersCopy() {
        CustomerDetailFragment detail = openCustomer(162);
        // On the detail page, the action button opens the customer's edit form on the detail
        // stack.
        detail.getView().findViewById(R.id.action_fab).performClick();
        CustomerEditFragment form = top(CustomerEditFragment.class);
        type(form, R.id.email_item, "bob.baker@example.test");
        // The navigation bar's right button saves the form.
        form.getNavigationItem().getRightButton().performClick();
        // Waits both for the email to be saved locally and for the detail to be resumed again,
        // which shows the form has been popped.
        SignedInApp.idleUntil(() -> "bob.baker@example.test".equals(customer(162).email) && detail.isResumed());
        // A modified state marks changes that have not been sent yet. The next step depends on it.
        assertTrue(customer(162).isInModifiedState());

        // a customer with changes not yet sent is not reloaded
        detail.getView().findViewById(R.id.reload_button).performClick();
        // While the customer has unsent changes, reload is refused with a toast and the local edit
        // is kept.
        assertEquals(detail.getString(R.string.error_customer_is_updated), ShadowToast.getTextOfLatestToast());
        // The sync uploads the change and clears the modified flag. After that, the server's list
        // holds the new email.
        mApp.syncNow();
        assertFalse(customer(162).isInModifiedState());
        assertTrue(server("customers?page=0&version=null", null).contains("bob.baker@example.test"));

        // the server's copy changes (another device); reload takes it
        CustomerDetailFragment bob = openCustomer(162);
        // Changes the server's row directly with an "updated" entry, while the local copy still
        // has the older email.
        server("customers", "{\"inserted\":[],\"updated\":[{\"id\":162,\"firstName\":\"Bob\",\"lastName\":\"Baker\",\"email\":\"bob@baker.test\"}]}");
        // With nothing unsent this time, reload is allowed and replaces the local email with the
        // server's.
        bob.getView().findViewById(R.id.reload_button).performClick();
        SignedInApp.idleUntil(() -> "bob@baker.test".equals(customer(162).email));
    }

    /** The row of the list whose cursor has this text in the column. */
    private static int rowOf(ListView list, String column, String text) {
        // Walks the adapter's rows, not the views on screen, so rows scrolled out of sight are
        // found too.
        for (int row = 0; row < list.getCount(); row++) {
            // Rows that are not cursors, such as headers, are skipped.
            if (!(list.getItemAtPosition(row) instanceof android.database.Cursor)) continue;
            android.database.Cursor cursor = (android.database.Cursor) list.getItemAtPosition(row);
            // Compares the column's string value exactly. A customer id is matched as its decimal
            // text, for example "162".
            if (text.equals(cursor.getString(cursor.getColumnIndex(column)))) return row;
        }
        // Returns -1 when no row matches.
        return -1;
    }

    private static ListView notes(CustomerDetailFragment detail) {
        // The notes page is measured and laid out on every call, so its list has child views even
        // while the pager keeps that page aside.
        return laidOut(((Fragment) detail.getSubPages().get(CustomerDetailFragment.Subpage.Notes.ordinal())).getView().findViewById(R.id.listView));
    }

    /** Long press on the note's row, then the menu item. */
    private static void longPressNote(CustomerDetailFragment detail, String text, int itemId) {
        // Waits until the note's row exists before long-pressing it, since the list loads from the
        // database on a later turn.
        SignedInApp.idleUntil(() -> rowOf(notes(detail), "note", text) >= 0);
        ListView list = notes(detail);
        int row = rowOf(list, "note", text);
        // Calls the list's long-click listener directly with the row's view on screen, the same
        // arguments a real long press delivers.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        // The long press opens a PopupMenu. The chosen item is run by id, as tapping it would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
    }

    /** The view measured and laid out as on the tablet's screen (pages the pager keeps aside are not). */
    private static <V extends View> V laidOut(V view) {
        // EXACTLY fixes the view at 1280 by 800 whatever its parent would allow. The view must be
        // measured before it can be laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 800);
        return view;
    }

    private static DBCustomerNote note(String text) {
        // Looks up a note by its exact text. The tests keep each note's text unique so the query
        // finds a single row.
        return new Select().from(DBCustomerNote.class).where("note = ?", text).executeSingle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addEditAndDeleteANote() throws Exception {
        // Bob has no notes: the page's empty text shows on the screen, under the filters
        CustomerDetailFragment bob = openCustomer(162);
        // The notes list is on its own tab, and it only gets a view once the tab is selected.
        selectTab(bob, "Notes");
        TextView empty = ((Fragment) bob.getSubPages().get(CustomerDetailFragment.Subpage.Notes.ordinal())).getView().findViewById(R.id.empty_view);
        // isShown needs the view and every ancestor to be visible, so this also waits for the
        // pager to show the tab.
        SignedInApp.idleUntil(empty::isShown);
        mApp.screenshot("customer_notes_empty"); // a frame: the pager scrolls to the tab as it draws
        // Checks that the empty text lies wholly on screen, not only that it is visible.
        SignedInApp.assertShownWhole(empty);

        // The notes are added to customer 161, not to the customer whose empty list was just
        // checked.
        CustomerDetailFragment detail = openCustomer(161);
        selectTab(detail, "Notes");
        // On the notes tab, the same action button opens a new-note form.
        detail.getView().findViewById(R.id.action_fab).performClick();
        CustomerNoteEditFragment form = top(CustomerNoteEditFragment.class);
        // the text is required
        form.getNavigationItem().getRightButton().performClick();
        // After a save with no text, the form must still be the stack's top after the idle, which
        // shows the save was refused.
        SignedInApp.idle(300);
        assertTrue(detailNavigation().getTopFragment() == form);
        type(form, R.id.notes_form_item, "Allergic to lavender.");
        // A note also needs a type. The option is picked by the text the user sees.
        pick(form.getView().findViewById(R.id.note_type_item), "Allergy");
        form.getNavigationItem().getRightButton().performClick();
        // Waits for both the new row and the detail's return, so the asserts below read a saved
        // note.
        SignedInApp.idleUntil(() -> note("Allergic to lavender.") != null && detail.isResumed());
        // The note belongs to the customer whose page it was written on.
        assertEquals(Integer.valueOf(161), note("Allergic to lavender.").customerId);
        assertEquals(Integer.valueOf(282), note("Allergic to lavender.").customerNoteTypeId);
        // its row: the type and customer, then the date, and the employee on a line of his own
        ListView shown = ((Fragment) detail.getSubPages().get(CustomerDetailFragment.Subpage.Notes.ordinal())).getView().findViewById(R.id.listView);
        // Waits until the row exists and its index among the views on screen is below the list's
        // child count, so getChildAt below returns a view.
        SignedInApp.idleUntil(() -> rowOf(shown, "note", "Allergic to lavender.") >= 0 && shown.getChildCount() > rowOf(shown, "note", "Allergic to lavender.") - shown.getFirstVisiblePosition());
        View row = shown.getChildAt(rowOf(shown, "note", "Allergic to lavender.") - shown.getFirstVisiblePosition());
        View customer = row.findViewById(R.id.customer_text_view);
        // The date's left edge is past the customer text's right edge, so the two sit on the same
        // line with the date to the right.
        assertTrue(row.findViewById(R.id.date_text_view).getLeft() > customer.getRight());
        // The employee text starts at or below the customer text's bottom, so it is on a line of
        // its own.
        assertTrue(row.findViewById(R.id.employee_text_view).getTop() >= customer.getBottom());
        mApp.screenshot("customer_notes");
        mApp.syncNow();
        // The note is on the server only after the sync, which the server's notes list confirms.
        assertTrue(server("customer/notes?page=0&version=null", null).contains("Allergic to lavender."));

        // long press, Edit
        CustomerDetailFragment again = openCustomer(161);
        selectTab(again, "Notes");
        // Long-pressing the note's row and choosing Edit opens the same form, filled with that
        // note.
        longPressNote(again, "Allergic to lavender.", R.id.edit);
        CustomerNoteEditFragment edit = top(CustomerNoteEditFragment.class);
        type(edit, R.id.notes_form_item, "Allergic to lavender and rose.");
        edit.getNavigationItem().getRightButton().performClick();
        // Waits until the edited text is saved and the detail is back on top.
        SignedInApp.idleUntil(() -> note("Allergic to lavender and rose.") != null && again.isResumed());

        // long press, Delete: the note is marked deleted
        selectTab(again, "Notes");
        // Deleting from the same row menu marks the note rather than removing it.
        longPressNote(again, "Allergic to lavender and rose.", R.id.delete);
        // The database row stays with isDeleted set, while the list stops showing it.
        SignedInApp.idleUntil(() -> note("Allergic to lavender and rose.").isDeleted && rowOf(notes(again), "note", "Allergic to lavender and rose.") < 0);
    }

    /** A note's photo cleared, then a new one taken in its place: the note sends the new photo. */
    @Test
    public void aNotesPhotoTakenAgainAfterClearingItIsKept() throws Exception {
        // The camera setup must come before the form opens, so that the photo picker finds a
        // camera, the permission and an app to start.
        android.app.Application app = aCamera();
        CustomerDetailFragment detail = openCustomer(161);
        selectTab(detail, "Notes");
        detail.getView().findViewById(R.id.action_fab).performClick();
        CustomerNoteEditFragment form = top(CustomerNoteEditFragment.class);
        type(form, R.id.notes_form_item, "Rash on the left arm.");
        pick(form.getView().findViewById(R.id.note_type_item), "Allergy");
        // The note form's first photo slot. Both pictures below go into this slot.
        com.velmeren.UI.Shared.Controls.PhotoPicker slot = form.getView().findViewById(R.id.photoPicker1);
        // The first pass takes a blue picture. The second pass clears the slot and then takes a
        // red one, which is the sequence under test.
        for (int color : new int[] {android.graphics.Color.BLUE, android.graphics.Color.RED}) {
            if (color == android.graphics.Color.RED) {
                // Clearing the slot comes only before the second picture, so the save follows a
                // clear and a new capture.
                slot.getClearPhotoPickerButton().performClick();
            }
            slot.getStartPhotoPickerButton().performClick();
            // getNextStartedActivityForResult removes the intent it returns, so the second pass
            // reads the capture that this pass started.
            android.content.Intent capture = shadowOf(mApp.activity()).getNextStartedActivityForResult().intent;
            // the camera app writes its picture to the file the app gave it
            android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
            picture.eraseColor(color);
            // The picture is written to the EXTRA_OUTPUT uri the app put in the capture intent, as
            // a camera app would write it.
            try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
                picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Delivering RESULT_OK to the activity tells the picker its file now holds the
            // picture.
            shadowOf(mApp.activity()).receiveResult(capture, android.app.Activity.RESULT_OK, new android.content.Intent());
            // Gives the picker time to load the file before the next pass or the save.
            SignedInApp.idle(300);
        }
        form.getNavigationItem().getRightButton().performClick();
        SignedInApp.idleUntil(() -> note("Rash on the left arm.") != null);
        String photo = note("Rash on the left arm.").imageData1;
        assertNotNull(photo);
        // The slot's clear leaves the marker "delete". The saved note must carry the picture taken
        // afterwards instead.
        assertFalse("the new photo is sent, not the slot's delete", "delete".equals(photo));
    }

    private static <T extends Fragment> T popup(androidx.fragment.app.FragmentManager manager, String tag, Class<T> type) {
        // Dialog fragments are found by tag once they are added and have a view. Showing one is a
        // transaction that completes on a later turn.
        SignedInApp.idleUntil(() -> type.isInstance(manager.findFragmentByTag(tag)) && manager.findFragmentByTag(tag).getView() != null);
        return type.cast(manager.findFragmentByTag(tag));
    }

    @Test
    public void tagACustomer() {
        CustomerDetailFragment detail = openCustomer(161);
        TextView edit = detail.getView().findViewById(R.id.custom_icons_edit_button);
        // With no tags yet, the button reads "add tags". After tagging, it reads "edit tags".
        assertEquals(detail.getString(R.string.add_tags), edit.getText().toString());
        edit.performClick();
        // The tags dialog is shown in the detail's child fragment manager under its class name as
        // tag.
        CustomIconsEditDialog dialog = popup(detail.getChildFragmentManager(), "CustomIconsEditDialog", CustomIconsEditDialog.class);
        ListView icons = dialog.getView().findViewById(R.id.popup_list_view);
        assertEquals("VIP guest", icons.getItemAtPosition(0));
        // Checks the first icon in the list, then Done saves the choice.
        icons.setItemChecked(0, true);
        dialog.getView().findViewById(R.id.popup_done_button).performClick();
        // kept and sent to the server (customer/icons)
        SignedInApp.idleUntil(() -> server("customer/icons?page=0&version=null", null).contains("\"star\""));
        // Exactly one undeleted icon row for the customer shows the choice was saved once, not
        // twice.
        assertEquals(1, new Select().from(DBCustomerCustomIcon.class).where("customerId = 161 AND isDeleted = 0").count());
        // The tags row becomes visible once the customer has a tag, and the button's label changes
        // with it.
        SignedInApp.idleUntil(() -> detail.getView().findViewById(R.id.custom_icons_layout).getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.edit_tags), edit.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addEditAndDeleteAnAdditionalAddress() throws Exception {
        CustomerDetailFragment detail = openCustomer(161);
        Fragment info = (Fragment) detail.getSubPages().get(CustomerDetailFragment.Subpage.Info.ordinal());
        SignedInApp.idleUntil(() -> info.getView() != null);
        // The add-address button is on the Info sub-page, which must have a view before it can be
        // tapped.
        CustomersJobsTest.tap(info.getView().findViewById(R.id.addAddressFab));
        // The address dialog is added to the Info page's child fragment manager, not the detail's.
        AdditionalAddressEditDialog dialog = popup(info.getChildFragmentManager(), "AdditionalAddressEditDialog", AdditionalAddressEditDialog.class);
        // The street typed: the maps stand-in's suggestion tapped fills the street, city, zip, country and state.
        DeliveryJobsTest.pickAddressSuggestion(dialog.getView().findViewById(R.id.address1_item), "12 Harb", "12 Harbour Road, Springfield, NY 10002, US");
        // The zip field is the last to be filled from the picked suggestion, so waiting for it
        // shows the whole fill has been applied.
        SignedInApp.idleUntil(() -> "10002".equals(((EditText) dialog.getView().findViewById(R.id.zip_edit_text)).getText().toString()));
        // a name and the first address line are required
        dialog.getView().findViewById(R.id.save_button).performClick();
        // A save without an address name leaves an error on that field, and the dialog stays open.
        assertNotNull(((EditText) dialog.getView().findViewById(R.id.address_name_edit_text)).getError());
        ((EditText) dialog.getView().findViewById(R.id.address_name_edit_text)).setText("Summer house");
        mApp.screenshot("customer_address_dialog");
        dialog.getView().findViewById(R.id.save_button).performClick();
        // No sync is called here. The wait polls until the saved address reaches the server.
        SignedInApp.idleUntil(() -> server("customer/addresses?page=0&version=null", null).contains("12 Harbour Road"));
        DBCustomerAddress address = new Select().from(DBCustomerAddress.class).where("name = ?", "Summer house").executeSingle();
        assertEquals(Integer.valueOf(161), address.customerId);
        // One joined string checks every field the suggestion filled: street, city, zip, state and
        // country names, and coordinates.
        assertEquals("12 Harbour Road Springfield 10002 New York United States 40.6905 -74.026", address.address1 + " " + address.city + " "
                + address.zipPostal + " " + address.getState() + " " + address.getCountry() + " " + address.latitude + " " + address.longitude);

        // Waits until the saved row has an id before the list's Edit and Delete buttons are used.
        SignedInApp.idleUntil(() -> new Select().from(DBCustomerAddress.class).where("name = ?", "Summer house").<DBCustomerAddress>executeSingle().id != null);
        // the list's row: edit, then delete
        RecyclerView rows = info.getView().findViewById(R.id.additionalAddressesRecyclerView);
        // laidOut forces a layout so the list creates its row. The check after the idle then
        // confirms the row is there with the page laid out on its own.
        SignedInApp.idleUntil(() -> laidOut(rows).getChildCount() == 1);
        SignedInApp.idle(500);
        SignedInApp.idleUntil(() -> rows.getChildCount() == 1); // on the page as laid out
        assertEquals("Edit", ((TextView) rows.getChildAt(0).findViewById(R.id.editButton)).getText().toString());
        assertEquals("Delete", ((TextView) rows.getChildAt(0).findViewById(R.id.deleteButton)).getText().toString());
        assertEquals("United States", ((TextView) rows.getChildAt(0).findViewById(R.id.countryTextView)).getText().toString());
        assertEquals("New York", ((TextView) rows.getChildAt(0).findViewById(R.id.stateTextView)).getText().toString());
        mApp.screenshot("customer_address");
        // Edit opens the same dialog with the same tag, filled from the saved address.
        rows.getChildAt(0).findViewById(R.id.editButton).performClick();
        AdditionalAddressEditDialog edit = popup(info.getChildFragmentManager(), "AdditionalAddressEditDialog", AdditionalAddressEditDialog.class);
        ((EditText) edit.getView().findViewById(R.id.city_edit_text)).setText("Lakeview");
        edit.getView().findViewById(R.id.save_button).performClick();
        // The changed city reaching the server shows the edit was saved and uploaded.
        SignedInApp.idleUntil(() -> server("customer/addresses?page=0&version=null", null).contains("Lakeview"));
        SignedInApp.idleUntil(() -> laidOut(rows).getChildCount() == 1);
        // kept through the edit (the dialog opened with them)
        assertEquals("New York", ((TextView) rows.getChildAt(0).findViewById(R.id.stateTextView)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        // Delete marks the row deleted in the database rather than removing it.
        SignedInApp.idleUntil(() -> new Select().from(DBCustomerAddress.class).where("name = ?", "Summer house").<DBCustomerAddress>executeSingle().isDeleted);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addASubContact() throws Exception {
        CustomerDetailFragment detail = openCustomer(161);
        // Adding a sub-contact is an option in the detail's more menu.
        menu(detail, R.id.add_sub_contact);
        CustomerEditDialog dialog = popup(detail.getChildFragmentManager(), "CustomerEditDialog", CustomerEditDialog.class);
        // The edit dialog holds its own navigation stack, and the customer form is pushed onto it.
        NavigationFragment navigation = (NavigationFragment) dialog.getChildFragmentManager().findFragmentById(R.id.container);
        SignedInApp.idleUntil(() -> navigation.getTopFragment() instanceof CustomerEditFragment && navigation.getTopFragment().getView() != null);
        CustomerEditFragment form = (CustomerEditFragment) navigation.getTopFragment();
        type(form, R.id.first_name_item, "Archie");
        type(form, R.id.last_name_item, "Archer");
        form.getNavigationItem().getRightButton().performClick();
        // exists() keeps the wait cheap until the new customer's row is written.
        SignedInApp.idleUntil(() -> new Select().from(DBCustomer.class).where("firstName = ?", "Archie").exists());
        DBCustomer archie = new Select().from(DBCustomer.class).where("firstName = ?", "Archie").executeSingle();
        // The new customer is linked to the customer whose page opened the dialog.
        assertEquals(Integer.valueOf(161), archie.parentCustomerId);
        mApp.syncNow();
        // After the sync, the server's customer list holds the sub-contact.
        assertTrue(server("customers?page=0&version=null", null).contains("Archie"));
        // the parent's info page lists the sub-contact
        CustomerDetailFragment alice = openCustomer(161);
        Fragment info = (Fragment) alice.getSubPages().get(CustomerDetailFragment.Subpage.Info.ordinal());
        // The Info page's sub-contacts section appears only when the parent has at least one
        // sub-contact.
        SignedInApp.idleUntil(() -> info.getView().findViewById(R.id.subContactsInfoLayout).getVisibility() == View.VISIBLE);
        RecyclerView contacts = info.getView().findViewById(R.id.subContactsRecyclerView);
        // Two children mean a header row and then the single sub-contact's row.
        SignedInApp.idleUntil(() -> contacts.getChildCount() == 2); // the header, then Archie, on the page as laid out
        assertEquals("Edit", ((TextView) contacts.getChildAt(1).findViewById(R.id.editCustomerButton)).getText().toString());
        mApp.screenshot("customer_sub_contact");
    }

    /** The amount typed on the bonus popup's numpad, then Done. */
    private void enterBonusAmount(CustomerDetailFragment detail, double amount) {
        // This popup is shown in the detail's parent fragment manager under the tag "POPUP_TAG".
        CustomerAddBonusesPopUpFragment popup = popup(detail.getParentFragmentManager(), "POPUP_TAG", CustomerAddBonusesPopUpFragment.class);
        NavigationFragment navigation = (NavigationFragment) popup.getChildFragmentManager().findFragmentById(R.id.navigation_container);
        SignedInApp.idleUntil(() -> navigation.getTopFragment() != null && navigation.getTopFragment().getView() != null);
        // The bonus form is the root page of the popup's own navigation stack.
        CustomerAddBonusesFragment form = (CustomerAddBonusesFragment) navigation.getTopFragment();
        // The amount is passed straight to the form's numpad callback, with no source view, in
        // place of tapping the keys.
        form.onNumpadValueChanged(null, amount);
        // The right button confirms the amount, and the operation then reports its result in an
        // alert.
        form.getNavigationItem().getRightButton().performClick();
    }

    @Test
    public void addLoyaltyPointsAndStoreCreditThenSeeTheDepositHistory() {
        CustomerDetailFragment detail = openCustomer(161);
        menu(detail, R.id.add_rewards);
        // The amount is in dollars. The program's exchange rate turns it into points.
        enterBonusAmount(detail, 30);
        // $30 of rewards at the program's $0.10 a point: 300 points on Alice's 120, $42.00
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null && shadowOf(SignedInApp.alert()).getMessage().toString().contains("$42.00"));
        // The server's customer row holds the new points total, matched as the JSON text the
        // server returns.
        assertTrue(server("customers?page=0&version=null", null).contains("\"rewardPoints\": 420.0"));
        // The alert is dismissed so that the next wait finds the store credit's own alert.
        SignedInApp.alert().dismiss();

        menu(detail, R.id.add_store_credit);
        // The same popup helper takes the store credit amount of 25.
        enterBonusAmount(detail, 25);
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null && shadowOf(SignedInApp.alert()).getMessage().toString().contains("175"));
        SignedInApp.alert().dismiss();

        // the store credit put on account is in the deposit history
        menu(detail, R.id.deposit_history);
        // The history popup uses the same tag as the bonus popup, but it is added to the detail's
        // child manager instead.
        DepositHistoryPopupFragment history = popup(detail.getChildFragmentManager(), "POPUP_TAG", DepositHistoryPopupFragment.class);
        ListView rows = history.getView().findViewById(R.id.popup_list_view);
        // The history has a single row, the store credit of 25.00.
        assertEquals(1, rows.getCount());
        assertTrue(String.valueOf(rows.getItemAtPosition(0)).contains("25.00"));
        // no order: no order number; the day it was put on account, in the company's time zone
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // The day is formatted in the company's time zone, so a test run near midnight still
        // matches the day the app writes.
        day.setTimeZone(java.util.TimeZone.getTimeZone(com.velmeren.DB.Models.DBCompany.currentCompany().timeZone));
        // The row text starts with two spaces and the day. The assertion message is the row
        // itself, so a failure shows it.
        assertTrue(String.valueOf(rows.getItemAtPosition(0)), String.valueOf(rows.getItemAtPosition(0)).startsWith("  " + day.format(new java.util.Date())));
    }

    /** The fragment with this tag anywhere under the activity, or null. */
    private static Fragment find(androidx.fragment.app.FragmentManager manager, String tag) {
        // Checks this manager first, then searches each added fragment's child manager
        // depth-first, so a dialog nested inside another dialog is found too.
        if (manager.findFragmentByTag(tag) != null) return manager.findFragmentByTag(tag);
        for (Fragment child : manager.getFragments()) {
            // Fragments that are not added are skipped, because getChildFragmentManager throws for
            // a fragment that is not attached.
            Fragment found = child.isAdded() ? find(child.getChildFragmentManager(), tag) : null;
            if (found != null) return found;
        }
        // Returns null when no fragment in the tree has the tag.
        return null;
    }

    private static void showMemberships(CustomerDetailFragment detail, DBMembershipInfo.Status status) {
        SegmentedControlFormItem filter = detail.getView().findViewById(R.id.memberships_status_item);
        assertTrue(filter.getHeight() > 0); // above the list, where a user taps it
        // The status's enum ordinal is used as the tab index, so the filter's tabs must follow the
        // Status enum's order.
        filter.getTabLayout().getTabAt(status.ordinal()).select();
        // Gives the list time to reload for the chosen status.
        SignedInApp.idle(300);
    }

    /** Taps the membership's "more" button, then the option with this title, then confirms the operation's dialog. */
    private void membershipOperation(CustomerDetailFragment detail, int titleRes) {
        GridView grid = detail.getView().findViewById(R.id.grid);
        // Waits for the first membership's card to be drawn, since its more button is the one
        // tapped.
        SignedInApp.idleUntil(() -> grid.getChildCount() > 0);
        View more = grid.getChildAt(0).findViewById(R.id.more_button);
        // A zero height would mean the button is not laid out where a user could tap it.
        assertTrue(more.getHeight() > 0); // on screen, where a user taps it
        more.performClick();
        // The options popup's content view holds one TextView for each operation.
        ViewGroup options = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < options.getChildCount(); i++) {
            // Matches on the localized title, so the test finds the option under the app's own
            // wording.
            if (detail.getString(titleRes).contentEquals(((TextView) options.getChildAt(i)).getText())) options.getChildAt(i).performClick();
        }
        // The operation dialog may be nested inside another fragment, so it is searched for
        // through the whole fragment tree by its tag.
        SignedInApp.idleUntil(() -> find(mApp.activity().getSupportFragmentManager(), "generic_operation_dialog") != null
                && find(mApp.activity().getSupportFragmentManager(), "generic_operation_dialog").getView() != null);
        View dialog = find(mApp.activity().getSupportFragmentManager(), "generic_operation_dialog").getView();
        ViewGroup content = dialog.findViewById(R.id.time_clock_popup_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View field = content.getChildAt(i);
            // Every visible text field gets "Moving away", the reason that cancelAMembership later
            // finds on the server.
            if (field instanceof EditText && field.getVisibility() == View.VISIBLE) ((EditText) field).setText("Moving away");
            // a date to pick: today, as the date picker offers it
            if (field instanceof android.widget.Button && !(field instanceof android.widget.CompoundButton) && field.getVisibility() == View.VISIBLE) {
                field.performClick();
                ((android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                SignedInApp.idle(300); // the dialog's button hands the date on through its handler
            }
        }
        ViewGroup buttons = dialog.findViewById(R.id.time_clock_popup_buttons);
        // The last button in the row confirms the operation.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
    }

    @Test
    public void suspendAndRenewAMembership() {
        CustomerDetailFragment detail = openCustomer(161);
        selectTab(detail, detail.getString(R.string.memberships));
        membershipOperation(detail, R.string.membership_suspend);
        // The server row's status becomes "Suspended" before the local copy is checked.
        SignedInApp.idleUntil(() -> server("memberships?page=0&version=null", null).contains("\"Suspended\""));
        // The local membership, found by its membership id, follows the server's status.
        SignedInApp.idleUntil(() -> DBMembershipInfo.findByMembershipId("M1001").status.equals("Suspended"));

        // the list shows one status at a time
        showMemberships(detail, DBMembershipInfo.Status.Suspended);
        // The suspended card is shown only under the Suspended filter, so the list is switched to
        // it before Renew is chosen.
        membershipOperation(detail, R.string.membership_renew);
        SignedInApp.idleUntil(() -> DBMembershipInfo.findByMembershipId("M1001").status.equals("Active"));
    }

    @Test
    public void messageTheCustomer() {
        // Chloe has no conversation yet: the first message opens it
        CustomerDetailFragment detail = openCustomer(163);
        // Send message switches the app to the messages module and opens the customer's
        // conversation there.
        menu(detail, R.id.send_message);
        // The messages module's page fragment is checked for resumed to know that the switch is
        // done.
        Fragment page = Module.getModuleByType(Module.Type.MESSAGES).getModulePageFragment();
        SignedInApp.idleUntil(() -> page.isResumed());
        Fragment conversation = page.getChildFragmentManager().findFragmentById(R.id.message_detail_container);
        // The conversation shows the customer's full name once it is open.
        SignedInApp.idleUntil(() -> SignedInApp.texts(conversation.getView()).contains("Chloe Chen"));
        ((EditText) conversation.getView().findViewById(R.id.message_Input_Text)).setText("Your order is ready.");
        conversation.getView().findViewById(R.id.materialGlyphSendButton).performClick();
        // Posting the customer id to the messages resource returns that customer's messages.
        // Polling it confirms the message was sent.
        SignedInApp.idleUntil(() -> server("common/messages", "{\"customerId\":163}").contains("Your order is ready."));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCustomersReceiptsAndAppointmentsTabs() throws Exception {
        CustomerDetailFragment detail = openCustomer(161);
        selectTab(detail, "Receipts");
        Fragment receipts = (Fragment) detail.getSubPages().get(CustomerDetailFragment.Subpage.Receipts.ordinal());
        ListView orders = receipts.getView().findViewById(R.id.list_view);
        // The customer has no orders, so the receipts list is empty.
        assertEquals(0, orders.getCount());
        // the appointments tab shows the customer's statistics from the server
        selectTab(detail, "Appointments");
        TextView statistic = detail.getView().findViewById(R.id.customer_statistic);
        // The statistic text arrives after the tab loads it from the server, so the wait is on
        // non-empty text.
        SignedInApp.idleUntil(() -> statistic.getText().length() > 0);
        assertEquals(View.VISIBLE, detail.getView().findViewById(R.id.customer_statistic_layout).getVisibility());
        // Alice has none: the page says so on screen, under its filters
        Fragment appointments = (Fragment) detail.getSubPages().get(CustomerDetailFragment.Subpage.Appointments.ordinal());
        TextView empty = appointments.getView().findViewById(R.id.empty_view);
        SignedInApp.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        // The empty text begins with the string for no appointments. It is compared by prefix
        // only.
        assertTrue(empty.getText().toString().startsWith(detail.getString(R.string.empty_customer_appointments)));
        mApp.screenshot("customer_appointments_empty"); // a frame: the pager scrolls to the tab as it draws
        // Checks that the empty text lies wholly on screen under the filters.
        SignedInApp.assertShownWhole(empty);
        // its + books an appointment for the customer in the booking module
        detail.getView().findViewById(R.id.action_fab).performClick();
        // The appointments tab's action button opens the booking module, checked through its page
        // fragment.
        Fragment booking = Module.getModuleByType(Module.Type.BOOKING).getModulePageFragment();
        SignedInApp.idleUntil(booking::isResumed);
        // its first frame starts loading the schedule; the user goes back before it has loaded
        booking.getView().draw(new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888)));
        // Going back to customers while the schedule is still loading is the case under test.
        mApp.open(Module.Type.CUSTOMERS);
        // The idle lets the schedule's loading finish after its page has been left. The test
        // passes only if nothing fails meanwhile.
        SignedInApp.idle(1000);
    }

    @Test
    public void theCustomerFormRefusesAPhoneNumberOrANameItCantTake() {
        CustomerDetailFragment detail = openCustomer(162);
        detail.getView().findViewById(R.id.action_fab).performClick();
        CustomerEditFragment form = top(CustomerEditFragment.class);
        // 555 is no area code
        type(form, R.id.cell_phone_item, "5550200009");
        form.getNavigationItem().getRightButton().performClick();
        SignedInApp.idle(300);
        // The invalid number keeps the form open, because the save was refused.
        assertTrue(detailNavigation().getTopFragment() == form);
        type(form, R.id.cell_phone_item, "2125550109");
        // A first name of 61 "b" characters. The char array starts as 61 null characters, and
        // replace turns each into "b".
        type(form, R.id.first_name_item, new String(new char[61]).replace('\0', 'b'));
        form.getNavigationItem().getRightButton().performClick();
        SignedInApp.idle(300);
        assertTrue(detailNavigation().getTopFragment() == form);
        // The stored number is still the original one, so neither refused save wrote anything.
        assertEquals("2125550102", customer(162).cellPhone);

        // with both put right the form saves and closes
        type(form, R.id.first_name_item, "Bob");
        // The valid original number is typed back together with a valid name, so both fields pass.
        type(form, R.id.cell_phone_item, "2125550102");
        form.getNavigationItem().getRightButton().performClick();
        // The save closes the form, and the detail is again the top of the stack.
        SignedInApp.idleUntil(() -> detailNavigation().getTopFragment() == detail);
        assertEquals("Bob", customer(162).firstName);
    }

    @Test
    public void permissionAndSettingGatesOfTheCustomerPage() {
        CustomerDetailFragment detail = openCustomer(161);
        // the store has no card terminal: no card on file; the manager may edit and add bonuses
        detail.getView().findViewById(R.id.more_fab).performClick();
        // Opens the menu and reads its content directly, to check which operations it shows.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Card on file is hidden because the store has no card terminal set up.
        assertEquals(View.GONE, menu.findViewById(R.id.add_card_on_file).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.edit_profile).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.add_rewards).getVisibility());
        // The menu is dismissed before the test moves to the notes tab.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // editing a note from its row needs a PIN with the notes permission, which the manager's lacks
        selectTab(detail, "Notes");
        ListView list = ((Fragment) detail.getSubPages().get(CustomerDetailFragment.Subpage.Notes.ordinal())).getView().findViewById(R.id.listView);
        SignedInApp.idleUntil(() -> rowOf(list, "note", "Prefers afternoon appointments.") >= 0);
        int row = rowOf(list, "note", "Prefers afternoon appointments.");
        // Tapping a note's row opens a PIN prompt rather than the edit form.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        SignedInApp.idleUntil(() -> find(mApp.activity().getSupportFragmentManager(), PincodeDialog.TAG) != null
                && find(mApp.activity().getSupportFragmentManager(), PincodeDialog.TAG).getView() != null);
        PincodeDialog pin = (PincodeDialog) find(mApp.activity().getSupportFragmentManager(), PincodeDialog.TAG);
        int[] keys = {R.id.button1, R.id.button1, R.id.button1, R.id.button1};
        // The four taps enter a PIN on the dialog's keys.
        for (int key : keys) pin.getView().findViewById(key).performClick();
        SignedInApp.idle(300);
        // The dialog is still up after the PIN, which means the edit was not allowed.
        assertTrue(pin.isAdded());
        pin.dismiss();
        SignedInApp.idle(300);
        // Closing the prompt shows the toast that the user has no permission to edit notes.
        assertEquals(detail.getString(R.string.user_has_no_permissions_for_edit_notes), ShadowToast.getTextOfLatestToast());
        // The note form never opens.
        assertFalse(detailNavigation().getTopFragment() instanceof CustomerNoteEditFragment);
    }

    @Test
    public void cancelAMembership() {
        CustomerDetailFragment detail = openCustomer(161);
        selectTab(detail, detail.getString(R.string.memberships));
        // The cancel operation fills the visible reason field and any date, as the shared helper
        // does.
        membershipOperation(detail, R.string.cancel_membership);
        SignedInApp.idleUntil(() -> server("memberships?page=0&version=null", null).contains("\"Cancelled\""));
        // The reason typed in the operation's dialog is stored with the cancelled membership on
        // the server.
        assertTrue(server("memberships?page=0&version=null", null).contains("Moving away"));
        // The local membership's status follows the server's.
        SignedInApp.idleUntil(() -> DBMembershipInfo.findByMembershipId("M1001").status.equals("Cancelled"));
    }

    /** The Memberships tab's +: the store's membership product, first charged this many days ahead, saved. */
    private void newMembership(CustomerDetailFragment detail, int daysAhead) {
        selectTab(detail, detail.getString(R.string.memberships));
        detail.getView().findViewById(R.id.action_fab).performClick();
        MembershipEditDialog dialog = popup(detail.getChildFragmentManager(), "MembershipEditDialog", MembershipEditDialog.class);
        // The dialog's form is a child fragment, added on a later turn after the dialog itself.
        SignedInApp.idleUntil(() -> !dialog.getChildFragmentManager().getFragments().isEmpty());
        // The form's fields are reached by their position among its children.
        ViewGroup form = (ViewGroup) dialog.getChildFragmentManager().getFragments().get(0).getView();
        // The first child is the product spinner, which is already set to the store's membership
        // product.
        assertEquals("Spa club membership", String.valueOf(((Spinner) form.getChildAt(0)).getSelectedItem()));
        // With 0 days ahead the date is left as it is. Otherwise the first charge's date is
        // picked.
        if (daysAhead > 0) {
            // The fourth child is the button that opens the date picker for the first charge.
            form.getChildAt(3).performClick();
            android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            java.util.Calendar day = java.util.Calendar.getInstance();
            // Calendar rolls over months and years, so one day after a month's last day is the
            // first day of the next month.
            day.add(java.util.Calendar.DAY_OF_MONTH, daysAhead);
            // Calendar.MONTH counts from 0, as DatePickerDialog.updateDate also expects, so the
            // value is passed on unchanged.
            picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
            picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Gives the dialog's handler time to pass the chosen date to the form before saving.
            SignedInApp.idle(300);
        }
        ViewGroup buttons = dialog.getView().findViewById(R.id.time_clock_popup_buttons);
        // The last button in the dialog's button row saves the membership.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
    }

    @Test
    public void sellAMembershipChargedFirstTomorrow() {
        newMembership(openCustomer(162), 1);
        // no sale today: the activation goes to the server
        SignedInApp.idleUntil(() -> server("pos/memberships?page=0&version=null", null).contains("\"customerId\": 162"));
        DBMembershipActivation activation = new Select().from(DBMembershipActivation.class).where("customerId = 162").executeSingle();
        assertEquals(Integer.valueOf(138), activation.productId);
        // Waits until the local activation has an id.
        SignedInApp.idleUntil(() -> new Select().from(DBMembershipActivation.class).where("customerId = 162").<DBMembershipActivation>executeSingle().id != null);
    }

    /** The customer's new membership, charged today: the register opens on an order of the membership for the customer. */
    private com.velmeren.UI.Modules.Register.RegisterFragment membershipOrderInTheRegister(int customerId) {
        // A first charge today, 0 days ahead, sends the membership to the register as an order
        // instead of only saving an activation.
        newMembership(openCustomer(customerId), 0);
        com.velmeren.UI.Modules.Register.RegisterFragment register = (com.velmeren.UI.Modules.Register.RegisterFragment)
                Module.getModuleByType(Module.Type.REGISTER).getModulePageFragment();
        // Waits until the register page has resumed and its order holds at least one item.
        SignedInApp.idleUntil(() -> register.isResumed() && register.getOrder() != null && !register.getOrder().getItems().isEmpty());
        return register;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sellAMembershipChargedTodayInTheRegister() throws Exception {
        com.velmeren.UI.Modules.Register.RegisterFragment register = membershipOrderInTheRegister(162);
        com.velmeren.DB.Models.DBOrderItem item = register.getOrder().getItems().get(0);
        assertEquals("Spa club membership", item.name);
        // The order is for the customer whose page sold the membership.
        assertEquals(Integer.valueOf(162), register.getOrder().getCustomer().id);
        // The item carries its membership activation.
        assertNotNull(item.getMembershipActivation());
        // the cart's row shows the product's default term
        android.widget.ListView rows = mApp.activity().findViewById(R.id.orderItemsListView);
        String row = SignedInApp.texts(rows.getChildAt(0));
        // The cart row's text includes the product's default term of 12.
        assertTrue(row, row.contains("Membership term: 12"));
        // its item page titles the membership's frequency (a recurring charge: no Membership ID to ask for)
        View page = com.velmeren.UI.Modules.Register.RegisterOrderEditingTest.editRow(mApp, 0).getView();
        TextInputFormItem frequency = page.findViewById(R.id.membership_frequency_type);
        // The frequency field must lie wholly on screen on the item page.
        SignedInApp.assertShownWhole(frequency);
        mApp.screenshot("membership_item_page");
        String shown = SignedInApp.texts(frequency);
        // The field's text runs label, then value, each followed by a newline.
        assertTrue(shown, shown.startsWith("Payment frequency\nMonthly\n"));
        // The membership id field is hidden for this item.
        assertEquals(View.GONE, page.findViewById(R.id.membership_id).getVisibility());
    }

    /** A tablet with a camera, its permission granted, and a camera app. */
    private static android.app.Application aCamera() {
        // FileProvider keeps each authority's folders for the process, and each test has a files folder of its own
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // The same application is returned, so callers can write through its content resolver.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The feature flag, the registered camera and the granted permission make the app treat
        // the tablet as having a camera.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf((android.hardware.camera2.CameraManager) app.getSystemService(android.content.Context.CAMERA_SERVICE))
                .addCamera("0", org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics());
        // Granting the permission up front means no permission prompt interrupts the capture.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // A ResolveInfo for the image capture action gives the capture intent an app to resolve
        // to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        return app;
    }

    @Test
    public void takeTheCustomersPhoto() throws Exception {
        android.app.Application app = aCamera();

        CustomerDetailFragment detail = openCustomer(162);
        // Tapping the customer's picture starts the camera capture.
        detail.getView().findViewById(R.id.customer_detail_icon).performClick();
        // peek leaves the intent in place, unlike the note test's get. Only this one capture is
        // started here.
        android.content.Intent capture = shadowOf(mApp.activity()).peekNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its picture to the file the app gave it
        android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        picture.eraseColor(android.graphics.Color.BLUE);
        // The picture is written to the uri the app passed to the camera.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(mApp.activity()).receiveResult(capture, android.app.Activity.RESULT_OK, new android.content.Intent());
        // The picture is stored on the customer's row once the activity result has been handled.
        SignedInApp.idleUntil(() -> customer(162).imageData != null);
        String photo = customer(162).imageData;
        // The new picture counts as an unsent change until the sync.
        assertTrue(customer(162).isInModifiedState());
        mApp.syncNow();
        // The first 60 characters of the stored picture data are enough to find it in the server's
        // reply text.
        assertTrue(server("customers?page=0&version=null", null).contains(photo.substring(0, 60)));
    }

    @Test
    public void addACardOnFileFromTheCustomerPage() {
        // the back office gives the store a PAX terminal (the store already saves cards with its online provider)
        String merchant = com.velmeren.isskit.Helpers.CryptographyManager.aes256EncryptToBase64("PX:merchant:1", "ENCRYPTION_KEY_PLACEHOLDER");
        // The server's location row gets a card provider and an encrypted merchant id, and the
        // next sync brings them to the app.
        server("v2/locations", "{\"updated\":[{\"id\":1,\"creditCardProvider\":19,\"encryptedCreditCardMerchantId\":\"" + merchant + "\"}]}");
        // The pinpad's address is set to loopback for the card terminal.
        Settings.putString("PAX_PINPAD_IP_ADDRESS_KEY", "127.0.0.1");
        mApp.syncNow();
        // The try/finally closes the peripherals even when an assertion fails, so the next test
        // starts without them.
        try {
            CustomerDetailFragment detail = openCustomer(162);
            // the terminal can't keep cards: the card is entered on the provider's web form
            menu(detail, R.id.add_card_on_file);
            // The card form is a dialog in the detail's child manager, found by its type once it
            // has a view.
            SignedInApp.idleUntil(() -> detail.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AddCreditCardOnlineDialog && f.getView() != null));
            AddCreditCardOnlineDialog dialog = (AddCreditCardOnlineDialog) detail.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof AddCreditCardOnlineDialog).findFirst().get();
            android.webkit.WebView page = dialog.getInfoWebViewFragment().getView().findViewById(R.id.support_web_view);
            // The web form's URL carries a token that ties the submitted card to this dialog.
            String token = android.net.Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("token");
            // the customer's card typed into the form; the form ends on its last page
            String reply = server("pos/payment/webform/submit", "{\"token\":\"" + token + "\",\"cardNumber\":\"4242424242424242\",\"expirationDate\":\"2030-12-31\"}");
            // The submit reply's data.url is the form's final page.
            String end = new org.json.JSONObject(reply).getJSONObject("data").getString("url");
            // Reporting that the final page has loaded is what makes the dialog close and report
            // the result.
            shadowOf(page).getWebViewClient().onPageFinished(page, end);
            SignedInApp.idle(300);
            // The dialog is no longer added, and an alert confirms that the card was saved.
            assertFalse(dialog.isAdded());
            assertEquals(detail.getString(R.string.credit_card_saved), shadowOf(SignedInApp.alert()).getMessage().toString());
            // The server keeps the card only in masked form, with its last four digits.
            assertTrue(server("pos/tokens?page=0&version=null", null).contains("************4242"));
        } catch (org.json.JSONException e) {
            // JSONException is checked, so it is rethrown as a test failure.
            throw new AssertionError(e);
        } finally {
            // Closes the peripherals that the card terminal setup opened.
            com.velmeren.Helpers.DeviceManager.closePeripherals();
        }
    }

    /** The server stand-in's row of the collection with this value in the field, or null. */
    private org.json.JSONObject serverRow(String collection, String field, Object value) throws Exception {
        // The collection's rows are read from the server's data.inserted array.
        org.json.JSONArray rows = new org.json.JSONObject(mApp.serverData(collection + "?page=0&version=null")).getJSONObject("data").getJSONArray("inserted");
        for (int i = 0; i < rows.length(); i++) {
            // Values are compared as strings, so numeric and text ids match alike. optString gives
            // an empty string for a missing field, so such rows never match.
            if (String.valueOf(value).equals(rows.getJSONObject(i).optString(field))) return rows.getJSONObject(i);
        }
        // Returns null when no row has the value.
        return null;
    }

    @Test
    public void payTheMembershipsOrderWithTheCardOnFileAtTheRegister() throws Exception {
        // Alice has a card on file: a renewing membership is paid by card (cash is not offered for it)
        com.velmeren.UI.Modules.Register.RegisterFragment register = membershipOrderInTheRegister(161);
        // The order is kept so the test can see the register move on to a new one after
        // completion.
        com.velmeren.DB.Models.DBOrder order = register.getOrder();
        // Charge; the day's first charge opens the drawer (nothing counted: Continue)
        mApp.activity().findViewById(R.id.chargeButton).performClick();
        SignedInApp.idleUntil(() -> mApp.find(com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog.class) != null);
        SignedInApp.idle(500);
        mApp.find(com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerDialog.class).getView().findViewById(R.id.openDrawerButton).performClick();
        // The message of the zero-amount drawer alert. The wait below matches this alert by its
        // text.
        String zero = mApp.activity().getString(R.string.open_cash_drawer_zero_amount);
        SignedInApp.idleUntil(() -> SignedInApp.alert() != null && zero.contentEquals(shadowOf(SignedInApp.alert()).getMessage()));
        // The neutral button is Continue: the drawer is opened with nothing counted.
        SignedInApp.alert().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
        SignedInApp.idleUntil(() -> mApp.find(com.velmeren.UI.Modules.Register.Payments.OrderPaymentsFragment.class) != null);
        SignedInApp.idle(500);
        View payments = mApp.find(com.velmeren.UI.Modules.Register.Payments.OrderPaymentsFragment.class).getView();
        GridView methods = payments.findViewById(R.id.paymentMethodsGridView);
        java.util.List<String> offered = new java.util.ArrayList<>();
        // Each method's text is split at "@" to keep its label, which is then used both to check
        // the list and to find the tapped method.
        for (int i = 0; i < methods.getCount(); i++) offered.add(methods.getItemAtPosition(i).toString().split("@")[0]);
        // Cash is not offered for this order.
        assertFalse(offered.contains("Cash"));
        int row = offered.indexOf("Card on file");
        // The card on file method is tapped through the grid's item click, with its own adapter
        // view.
        methods.performItemClick(methods.getAdapter().getView(row, null, methods), row, row);
        // A fixed wait lets the payment page open, since nothing is polled for it here.
        SignedInApp.idle(1100);
        View page = mApp.find(com.velmeren.UI.Modules.Register.Payments.Subpages.TokenPaymentFragment.class).getView();
        OptionFormItem card = page.findViewById(R.id.token_item);
        // The customer's stored cards load after the page opens, so the first option is picked
        // only once the list has one.
        SignedInApp.idleUntil(() -> !card.getOptionModels().isEmpty());
        card.setValue(card.getOptionModels().get(0));
        page.findViewById(R.id.actionButton).performClick();
        // A total to pay of zero shows the card payment covered the order.
        SignedInApp.idleUntil(() -> order.getTotalToPay() == 0);
        // The finalize page may already be open. Otherwise the payment complete button opens it.
        if (mApp.find(com.velmeren.UI.Modules.Register.Payments.OrderFinalizeFragment.class) == null) payments.findViewById(R.id.paymentCompleteButton).performClick();
        SignedInApp.idleUntil(() -> mApp.find(com.velmeren.UI.Modules.Register.Payments.OrderFinalizeFragment.class) != null);
        SignedInApp.idle(300);
        mApp.find(com.velmeren.UI.Modules.Register.Payments.OrderFinalizeFragment.class).getView().findViewById(R.id.orderCompleteButton).performClick();
        // Completing the order makes the register start a new order, so the kept order is no
        // longer current.
        SignedInApp.idleUntil(() -> register.getOrder() != order);

        // Reloads the paid order by its mobile id so the asserts read its saved fields.
        com.velmeren.DB.Models.DBOrder paid = new Select().from(com.velmeren.DB.Models.DBOrder.class).where("mobileId = ?", order.mobileId).executeSingle();
        assertNotNull(paid.finalizedDate);
        // A single payment covers the whole total, within 0.001 for double rounding.
        assertEquals(paid.getTotal(), paid.getPayments().get(0).paymentAmount, 0.001);
        // the paid order and the membership's activation, linked to it, on the server
        SignedInApp.idleUntil(() -> {
            // serverRow throws checked exceptions. Inside the polling lambda a failure counts as
            // not yet, and polling goes on.
            try {
                return serverRow("orders", "mobileId", order.mobileId) != null && serverRow("pos/memberships", "orderMobileId", order.mobileId) != null;
            } catch (Exception e) {
                return false;
            }
        });
        org.json.JSONObject activation = serverRow("pos/memberships", "orderMobileId", order.mobileId);
        assertEquals(161, activation.getInt("customerId"));
        // The activation on the server points to the server's id of the paid order.
        assertEquals(serverRow("orders", "mobileId", order.mobileId).getInt("id"), activation.getInt("orderId"));
        assertTrue(serverRow("orders", "mobileId", order.mobileId).has("finalizedDate"));
        // the back office makes the paid activation Alice's membership, next to her Spa club one
        org.json.JSONArray rows = new org.json.JSONObject(mApp.serverData("memberships?page=0&version=null&customerId=161")).getJSONObject("data").getJSONArray("inserted");
        // The customer's server memberships are the one already held plus the one just paid.
        assertEquals(2, rows.length());
        // Index 1 is taken as the new membership, after the one already held.
        org.json.JSONObject membership = rows.getJSONObject(1);
        // Name, status, frequency and product type are joined into one string so a single assert
        // checks all four.
        assertEquals("Spa club membership|Active|Month|2", membership.getString("name") + "|" + membership.getString("status") + "|" + membership.getString("frequencyType") + "|" + membership.getInt("productTypeId"));
        // and her memberships tab shows it
        mApp.open(Module.Type.CUSTOMERS);
        CustomerDetailFragment alice = openCustomer(161);
        selectTab(alice, alice.getString(R.string.memberships));
        GridView grid = alice.getView().findViewById(R.id.grid);
        // laidOut forces the grid to create its cards. Two cards are the existing membership and
        // the new one.
        SignedInApp.idleUntil(() -> laidOut(grid).getChildCount() == 2);
        assertTrue(SignedInApp.texts(grid).contains("Spa club membership"));
    }
}
