/*
 * A popup at 60% of the screen width and 80% of its height that shows a customer's questionnaire
 * answers in a CustomerAnswersFragment wrapped in a navigation fragment with a cancel button. A
 * caller sets a booking or a check-in before the view is created. A check-in takes precedence: its
 * answers load from the Walkin group keyed by its id, otherwise from the Booking group keyed by
 * the booking's oneServiceUId. With neither set, the popup dismisses itself.
 */
package com.velmeren.UI.Modules.Booking.Questionnaire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class CustomerAnswersPopupFragment extends PopupFragment {
    /**
     * Created once in the constructor; each onCreateView configures and pushes this same instance.
     */
    private final CustomerAnswersFragment mCustomerAnswersFragment;
    private DBBooking mBooking;
    private DBWalkInCustomer mCheckIn;

    public CustomerAnswersPopupFragment() {
        mCustomerAnswersFragment = new CustomerAnswersFragment();
    }

    public void setBooking(DBBooking mBooking) {
        this.mBooking = mBooking;
    }

    public void setCheckIn(DBWalkInCustomer mCheckIn) {
        this.mCheckIn = mCheckIn;
    }

    @Override
    protected int getActiveFragmentUiVisibility() {
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.6f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.8f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_popup, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();

        // The left button closes the popup; it is the only action offered.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        FontRobotoMediumGlyphButton applyButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        // A right button is supplied but kept invisible, so the bar shows no second action.
        applyButton.setVisibility(View.INVISIBLE);

        mCustomerAnswersFragment.getNavigationItem().setTitle(R.string.questionnaire);
        mCustomerAnswersFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mCustomerAnswersFragment.getNavigationItem().setLeftButton(cancelButton);
        mCustomerAnswersFragment.getNavigationItem().setRightButton(applyButton);
        navigationFragment.pushFragmentAnimated(mCustomerAnswersFragment, false);

        // With neither source set, the popup dismisses at once and the navigation fragment is
        // never attached.
        if (mBooking == null && mCheckIn == null) {
            dismiss();
            return view;
        }

        // Example: a check-in with id 42 gives group Walkin and group id "42"; with no check-in,
        // the booking's oneServiceUId is used with group Booking.
        String groupId = mCheckIn == null ? mBooking.oneServiceUId : String.valueOf(mCheckIn.id);
        DBQuestionnaireQuestion.Group group = mCheckIn == null ? DBQuestionnaireQuestion.Group.Booking : DBQuestionnaireQuestion.Group.Walkin;
        List<DBQuestionnaireAnswer.CustomerAnswer> customerAnswersFragment = DBQuestionnaireAnswer.getCustomerAnswers(group, groupId, false);

        // The answers reach the list fragment before the transaction that shows it is committed.
        mCustomerAnswersFragment.setCustomerAnswers(customerAnswersFragment);
        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, navigationFragment).commit();

        return view;
    }
}
