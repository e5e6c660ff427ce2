/*
 * Drives the customers module in a signed-in tablet session, with the customers page freshly
 * opened before each test and the app stopped after it. Helpers find the list and detail fragments
 * in their navigation containers, read the list's cursor rows as full names, type into the search
 * field and search the fragment tree for the edit form. Tests wait on conditions with
 * SignedInApp.idleUntil, then check the local ActiveAndroid tables or the server's data. They
 * cover local and server search, phone search by digits, creating and uploading a customer, and
 * the detail tabs.
 */
package com.velmeren.UI.Modules.Customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Delete;
import com.google.android.material.tabs.TabLayout;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.SignedInApp;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditFragment;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchFooter;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The customers module's jobs, signed in to the seed store as the manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SignedInApp.TABLET)
public class CustomersJobsTest {
    /**
     * Shared by every helper and test; set in openCustomers and stopped in stop, so it is only
     * valid between those two calls.
     */
    private SignedInApp mApp;
    private CustomersFragment mPage;

    @Before
    public void openCustomers() throws Exception {
        mApp = SignedInApp.signInAfterTheDaysCleanUp();
        mPage = (CustomersFragment) mApp.open(Module.Type.CUSTOMERS);
    }

    @After
    public void stop() {
        mApp.stop();
    }

    private NavigationFragment listNavigation() {
        // Looked up by container id in the page's parent fragment manager, not in the page's own
        // child manager.
        return (NavigationFragment) mPage.getParentFragmentManager().findFragmentById(R.id.customers_list_container);
    }

    private CustomerListFragment list() {
        // The first element is the bottom of the navigation stack, so the list is returned even
        // while other pages are pushed over it.
        return (CustomerListFragment) listNavigation().getFragments().firstElement();
    }

    private List<String> rows() {
        ListView listView = list().getView().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++) {
            // Only cursor items count, so the server search footer is skipped; three customers
            // plus the footer give a count of 4 but three names.
            if (listView.getItemAtPosition(i) instanceof Cursor) {
                Cursor c = (Cursor) listView.getItemAtPosition(i);
                // The adapter hands back its cursor already moved to position i, so the column is
                // read for that row.
                names.add(c.getString(c.getColumnIndex("fullName")));
            }
        }
        return names;
    }

    private void search(String text) {
        ((EditText) list().getView().findViewById(R.id.searchEditText)).setText(text);
    }

    @Test
    public void listAndSearchCustomersLocallyAndOnTheServer() {
        // The seed store holds three customers.
        SignedInApp.idleUntil(() -> rows().size() == 3);
        assertEquals("[Alice Archer, Bob Baker, Chloe Chen]", rows().toString());

        // A partial, lower-case query still keeps only Chloe Chen.
        search("chl");
        SignedInApp.idleUntil(() -> rows().size() == 1);
        assertEquals("Chloe Chen", rows().get(0));

        // a customer this device has not downloaded is found on the server
        new Delete().from(DBCustomer.class).where("id = ?", 163).execute();
        // With her local row gone, nothing matches locally, so the list is empty apart from the
        // server search footer.
        search("Chloe");
        SignedInApp.idleUntil(() -> rows().isEmpty());
        ListView listView = list().getView().findViewById(R.id.listView);
        RemoteSearchFooter footer = null;
        // The footer is a child view, not an adapter item, so child views are scanned; the loop
        // stops at the first match.
        for (int i = 0; i < listView.getChildCount() && footer == null; i++) {
            if (listView.getChildAt(i) instanceof RemoteSearchFooter) footer = (RemoteSearchFooter) listView.getChildAt(i);
        }
        assertNotNull(footer);
        // The footer variable is reassigned in the loop, so the lambda needs this second,
        // effectively final copy.
        RemoteSearchFooter searchFooter = footer;
        // The click is only made once the button is enabled, or it would do nothing.
        SignedInApp.idleUntil(searchFooter.button::isEnabled);
        searchFooter.button.performClick();
        SignedInApp.idleUntil(() -> rows().size() == 1);
        // The server result is saved locally under the same id, 163.
        assertEquals("Chloe Chen", new Select().from(DBCustomer.class).where("id = ?", 163).<DBCustomer>executeSingle().getFullName());
    }

    /** A phone the back office stored with dashes is found by its digits. */
    @Test
    public void aPhoneStoredWithDashesIsFoundByItsDigits() throws Exception {
        // The server's copy of customer 163 gets a dashed phone, and syncNow pulls it to the
        // device.
        mApp.serverCall("customers", "{\"updated\":[{\"id\":163,\"phone\":\"555-020-0003\"}]}");
        mApp.syncNow();
        SignedInApp.idleUntil(() -> rows().size() == 3);
        // Digits only, without the dashes the stored number has.
        search("5550200003");
        SignedInApp.idleUntil(() -> rows().size() == 1);
        assertEquals("Chloe Chen", rows().get(0));
    }

    private CustomerEditFragment openNewCustomerForm() {
        // The list's right navigation button opens an empty customer form.
        list().getNavigationItem().getRightButton().performClick();
        // on a tablet page narrower than half the screen the form opens in a popup
        SignedInApp.idleUntil(() -> form(mApp.activity().getSupportFragmentManager()) != null);
        return form(mApp.activity().getSupportFragmentManager());
    }

    private static CustomerEditFragment form(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            // Depth first: a CustomerEditFragment counts only once its view exists; any other
            // fragment, or a form with no view yet, is searched through its child fragment
            // manager.
            CustomerEditFragment form = f instanceof CustomerEditFragment && f.getView() != null ? (CustomerEditFragment) f : form(f.getChildFragmentManager());
            if (form != null) return form;
        }
        return null;
    }

    /** A finger on the middle of the view, as the window hands it on. */
    public static void tap(View view) {
        // Layout settles first so the window location read below is current.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre in window coordinates: at (100, 200) with size 80×40 the touch lands on (140,
        // 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Dispatching from the root view lets normal hit testing choose the target, so a view
        // lying over the field would take the touch instead.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event at the same point 50 ms later completes a tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(CustomerEditFragment form, int itemId, String text) {
        // typed into the field, then the user moves on (the form takes the text when it loses focus)
        TextInputFormItem item = form.getView().findViewById(itemId);
        item.getEditText().setText(text);
        // Ending the edit commits the text to the form, as losing focus would.
        item.endEditing();
    }

    @Test
    public void createACustomerWithItsValidationAndUploadIt() {
        CustomerEditFragment form = openNewCustomerForm();
        // a tap reaches the form's fields: the list's dimmed background lies beside the form, not over it
        EditText lastName = ((TextInputFormItem) form.getView().findViewById(R.id.last_name_item)).getEditText();
        tap(lastName);
        // Focus on the field shows the tap reached it and was not taken by a view over it.
        assertTrue(lastName.hasFocus());
        // The title is in the parent fragment's view, the navigation bar around the form.
        TextView title = form.getParentFragment().getView().findViewById(R.id.navBarTitle);
        assertTrue(title.isShown());
        assertEquals("New customer", title.getText().toString());
        // the first name is required
        type(form, R.id.last_name_item, "Diaz");
        form.getNavigationItem().getRightButton().performClick();
        // There is no condition to wait on for a refused save, so time passes instead before the
        // absence is checked.
        SignedInApp.idle(500);
        assertNull(new Select().from(DBCustomer.class).where("lastName = ?", "Diaz").executeSingle());

        // an e-mail that is not one fails
        type(form, R.id.first_name_item, "Dora");
        type(form, R.id.email_item, "dora-at-example");
        form.getNavigationItem().getRightButton().performClick();
        SignedInApp.idle(500);
        assertNull(new Select().from(DBCustomer.class).where("lastName = ?", "Diaz").executeSingle());

        type(form, R.id.email_item, "dora@example.test");
        form.getNavigationItem().getRightButton().performClick();
        // A valid form is saved, so the wait ends once the row exists.
        SignedInApp.idleUntil(() -> new Select().from(DBCustomer.class).where("lastName = ?", "Diaz").exists());
        DBCustomer dora = new Select().from(DBCustomer.class).where("lastName = ?", "Diaz").executeSingle();
        assertEquals("Dora Diaz", dora.getFullName());
        assertEquals("dora@example.test", dora.email);
        SignedInApp.idleUntil(() -> list().getView() != null && rows().contains("Dora Diaz"));

        // the detail's upload button sends her to the server, which gives her an id
        CustomerDetailFragment detail = detail();
        // The detail is matched by mobileId, because she has no server id yet.
        SignedInApp.idleUntil(() -> detail.getCustomer() != null && detail.getCustomer().mobileId.equals(dora.mobileId));
        detail.getView().findViewById(R.id.save_customer_view).performClick();
        // The id becomes non-null only once the upload has returned one.
        SignedInApp.idleUntil(() -> ((DBCustomer) new Select().from(DBCustomer.class).where("lastName = ?", "Diaz").executeSingle()).id != null);
        assertTrue(serverData("customers").contains("dora@example.test"));
    }

    @Test
    public void aCustomersDetailTabsShowTheirData() {
        SignedInApp.idleUntil(() -> rows().size() == 3);
        // a tablet shows the first customer of the list at once (a tap on it would deselect it)
        CustomerDetailFragment detail = detail();
        // Id 161 belongs to the first row, Alice Archer.
        SignedInApp.idleUntil(() -> detail.getCustomer() != null && Integer.valueOf(161).equals(detail.getCustomer().id));

        TabLayout tabs = detail.getView().findViewById(R.id.customer_detail_tab_layout);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab is selected in turn and its pager texts are appended, so the checks below
            // pass whichever tab shows each value.
            tabs.getTabAt(i).select();
            SignedInApp.idle(500);
            shown.append(SignedInApp.texts(detail.getView().findViewById(R.id.pager)));
        }
        assertTrue(shown.toString().contains("alice@example.test"));
        assertTrue(shown.toString().contains("Prefers afternoon appointments."));
        assertTrue(shown.toString().contains("Spa club"));

        // then another customer of the list
        ListView listView = list().getView().findViewById(R.id.listView);
        int bob = rows().indexOf("Bob Baker"); // the rows come first, the server search's footer last
        // ListView children are indexed from the first visible row: with Bob at position 1 and
        // first visible position 0, the child is 1.
        listView.performItemClick(listView.getChildAt(bob - listView.getFirstVisiblePosition()), bob, listView.getItemIdAtPosition(bob));
        // Id 162 is Bob Baker's.
        SignedInApp.idleUntil(() -> detail.getCustomer() != null && Integer.valueOf(162).equals(detail.getCustomer().id));
    }

    private NavigationFragment detailNavigation() {
        return (NavigationFragment) mPage.getParentFragmentManager().findFragmentById(R.id.customers_detail_container);
    }

    private CustomerDetailFragment detail() {
        return (CustomerDetailFragment) detailNavigation().getFragments().firstElement();
    }

    /** The server's objects of an entity resource, as its JSON text. */
    private String serverData(String resource) {
        try {
            return mApp.serverData(resource + "?page=0&version=null");
        } catch (Exception e) {
            // The checked exception is rethrown as an AssertionError, so callers need no throws
            // clause and the test fails.
            throw new AssertionError(e);
        }
    }
}
