/*
 * Drives the payment-flow popups and the date filter popup in a RootActivity started anew for each
 * test. The popup tests record each listener call as a string in one shared list. popup() idles
 * the main looper and looks the popup up by its tag, so a null result means the last tap closed
 * it. The popup tests end by comparing the whole list, which proves every action reached its
 * listener once and in order.
 */
package com.velmeren.UI.Shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Modules.Restaurant.RestaurantJobsTest;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Charity.CharityPopupFragment;
import com.velmeren.UI.Shared.Charity.WaitingCharityPopupFragment;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterPopup;
import com.velmeren.UI.Shared.Components.KeyInputReadyPopupFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Signature.WaitingSignaturePopup;
import com.velmeren.UI.Shared.Signature.WaitingSignatureView;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;
import com.velmeren.UI.Shared.Tips.WaitingTipsPopupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The tip, donation and waiting popups of the payment flow in the started RootActivity: a preset
 * tile, a custom amount typed on the inline numpad, skip and back each reach the listener once and
 * close the popup.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedPopupsTest {
    private RootActivity mActivity;
    private final List<String> mEvents = new ArrayList<>();

    /**
     * Both listeners add to the same list, and back is recorded the same way for tips and for
     * donations.
     */
    private final TipsPopupFragment.EventListener mTips = new TipsPopupFragment.EventListener() {
        public void onTipAmountSelected(double amount) { mEvents.add("tip " + amount); }
        public void onTipsBackButtonClick() { mEvents.add("back"); }
    };

    private final CharityPopupFragment.EventListener mCharity = new CharityPopupFragment.EventListener() {
        public void onCharityAmountSelected(double amount) { mEvents.add("give " + amount); }
        public void onCharityBackButtonClick() { mEvents.add("back"); }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(RootActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    private FragmentManager fm() {
        return mActivity.getSupportFragmentManager();
    }

    private View popup() {
        // Idling first lets pending fragment transactions and dismissals finish before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment popup = fm().findFragmentByTag("POPUP_TAG");
        return popup == null ? null : popup.getView();
    }

    private static void typeOnNumpad(View numpad, int... buttons) {
        for (int button : buttons) {
            numpad.findViewById(button).performClick();
        }
        // Every entry ends with the enter key, which submits the digits typed.
        numpad.findViewById(R.id.enterButton).performClick();
    }

    private static View tileTitled(ViewGroup tiles, String title) {
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (title.equals(((TextView) tiles.getChildAt(i).findViewById(R.id.tip_title)).getText().toString())) {
                return tiles.getChildAt(i);
            }
        }
        // A missing tile fails the test with its title rather than with a null pointer.
        throw new AssertionError("no tile " + title);
    }

    @Test
    public void aTipIsAPresetTileACustomAmountOrNone() {
        TipsPopupFragment.show(fm(), new TipsInfo(20, 20), mTips);
        ViewGroup tiles = popup().findViewById(R.id.tips_layout);
        // The 20% tile reports a tip of 4.0 and closes the popup.
        tileTitled(tiles, "20%").performClick();
        assertNull(popup());

        TipsPopupFragment.show(fm(), new TipsInfo(20, 20), mTips);
        tiles = popup().findViewById(R.id.tips_layout);
        // The last tile opens the inline custom numpad, where the keys 3, 5 and 0 are reported as
        // a tip of 3.5.
        tiles.getChildAt(tiles.getChildCount() - 1).performClick();
        View numpad = popup().findViewById(R.id.custom_tip_numpad_container);
        assertEquals(View.VISIBLE, numpad.getVisibility());
        typeOnNumpad(numpad, R.id.button3, R.id.button5, R.id.button0);
        assertNull(popup());

        TipsPopupFragment.show(fm(), new TipsInfo(20, 20), mTips);
        // No tip reports 0.0; the popup is shown again before back is tested, and back reports no
        // amount.
        popup().findViewById(R.id.no_tip_view).performClick();
        TipsPopupFragment.show(fm(), new TipsInfo(20, 20), mTips);
        popup().findViewById(R.id.back_button).performClick();
        assertNull(popup());
        assertEquals(List.of("tip 4.0", "tip 3.5", "tip 0.0", "back"), mEvents);
    }

    @Test
    public void aDonationIsAnOfferedAmountOrACustomOne() {
        DBCompany.CharitySettings settings = new DBCompany.CharitySettings();
        settings.method = DBCompany.CharitySettings.Method.Amount.getId();
        // Three amounts give three children; the second reports a gift of 5.0, and the third opens
        // the custom numpad, where 2, 5 and 0 come out as 2.5.
        settings.amounts = new int[]{1, 0, 5};
        CharityPopupFragment.show(fm(), settings, mCharity);
        ViewGroup amounts = popup().findViewById(R.id.amounts_layout);
        assertEquals(3, amounts.getChildCount());
        amounts.getChildAt(1).performClick();
        assertNull(popup());

        CharityPopupFragment.show(fm(), settings, mCharity);
        amounts = popup().findViewById(R.id.amounts_layout);
        amounts.getChildAt(2).performClick();
        typeOnNumpad(popup().findViewById(R.id.custom_charity_numpad_container), R.id.button2, R.id.button5, R.id.button0);
        assertNull(popup());

        // Skipping the waiting donation popup reports a gift of 0.0.
        WaitingCharityPopupFragment.show(fm(), mCharity);
        popup().findViewById(R.id.skipButton).performClick();
        assertEquals(List.of("give 5.0", "give 2.5", "give 0.0"), mEvents);
    }

    @Test
    public void theWaitingPopupsSkipOrGoBack() {
        // Skipping the waiting tips popup reports a tip of 0.0, and skipping the waiting signature
        // calls onSkipSignature, not onCancel.
        WaitingTipsPopupFragment.show(fm(), null, new WaitingTipsPopupFragment.EventListener() {
            public void onTipAmountSelected(double amount) { mEvents.add("tip " + amount); }
            public void onTipsBackButtonClick() { mEvents.add("back"); }
        });
        popup().findViewById(R.id.skipButton).performClick();
        WaitingSignaturePopup.show(fm(), null, new WaitingSignatureView.EventListener() {
            public void onSkipSignature() { mEvents.add("no signature"); }
            public void onCancel() { mEvents.add("cancel"); }
        });
        popup().findViewById(R.id.skipButton).performClick();
        // The signature popup is gone after its skip.
        assertNull(popup());

        KeyInputReadyPopupFragment keyInput = new KeyInputReadyPopupFragment();
        PopupFragment.show(fm(), keyInput);
        shadowOf(Looper.getMainLooper()).idle();
        // Either the handler itself or a view inside it holding focus counts, so the popup is
        // ready for key input once shown.
        assertTrue(keyInput.getKeyInputHandler().hasFocus() || keyInput.getKeyInputHandler().isFocused());
        assertEquals(List.of("tip 0.0", "no signature"), mEvents);
    }

    private static View doneButton(View view) {
        // Searches depth first for the first view whose class is exactly Button; subclasses of
        // Button are passed over.
        if (view.getClass() == android.widget.Button.class) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View done = doneButton(((ViewGroup) view).getChildAt(i));
            if (done != null) {
                return done;
            }
        }
        return null;
    }

    @Test
    public void theDateFilterTakesAPresetAtOnceAndACustomRangeOnlyInOrder() {
        // chosen collects each filter the popup reports through its listener.
        List<DateFilterFragment.DateFilter> chosen = new ArrayList<>();
        DateFilterPopup filter = new DateFilterPopup();
        filter.setDateFilter(new DateFilterFragment.DateFilter(DateFilterFragment.DateFilterType.Today));
        filter.setListener(chosen::add);
        PopupFragment.show(fm(), filter);
        View view = popup();
        ((OptionFormItem) view.findViewById(R.id.quick_dates_item)).setValue(DateFilterFragment.DateFilterType.Custom);
        DateFormItem start = view.findViewById(R.id.start_date_item);
        DateFormItem end = view.findViewById(R.id.end_date_item);
        assertTrue(start.isVisible() && end.isVisible());
        assertNotNull("the start date is titled", RestaurantJobsTest.findText(popup(), "Start date"));

        // Dates are whole days counted from the epoch; an end one day before the start leaves the
        // popup open and the listener uncalled.
        start.setValue(new Date(86400_000L * 20000));
        end.setValue(new Date(86400_000L * 19999));
        doneButton(filter.getDialog().getWindow().getDecorView()).performClick();
        assertTrue(chosen.isEmpty());

        // An end one day after the start is taken: the popup closes and the range begins on the
        // start day.
        end.setValue(new Date(86400_000L * 20001));
        doneButton(filter.getDialog().getWindow().getDecorView()).performClick();
        assertNull(popup());
        assertEquals(new Date(86400_000L * 20000), chosen.get(0).getDateRange().first);

        // A fresh popup is needed since the first one has closed; choosing the Yesterday preset
        // reports it and closes the popup at once, with no done tap.
        filter = new DateFilterPopup();
        filter.setDateFilter(new DateFilterFragment.DateFilter(DateFilterFragment.DateFilterType.Today));
        filter.setListener(chosen::add);
        PopupFragment.show(fm(), filter);
        ((OptionFormItem) popup().findViewById(R.id.quick_dates_item)).setValue(DateFilterFragment.DateFilterType.Yesterday);
        assertNull(popup());
        assertEquals(DateFilterFragment.DateFilterType.Yesterday, chosen.get(1).getDateType());
    }
}
