/*
 * Shows a half-width popup in which the user searches a list of option objects and picks one.
 * Title, current value, options, item layout and text converter are stored by setters and copied
 * into one search fragment when the view is created, so they must be set before the popup is
 * shown. The search fragment becomes the root of a navigation stack placed in the popup's
 * container. A pick travels from the fragment to onOptionSelected here, then on to this dialog's
 * listener before the popup closes.
 */
package com.velmeren.UI.Shared.Forms.Specific.Helpers.OptionFormItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class OptionForItemSearchDialog extends PopupFragment implements OptionFormItemSearchFragment.EventListener {
    public interface EventListener extends ICFragment.EventListener {
        void onOptionSelected(Object model);
    }

    private String mTitle;
    private EventListener mListener;
    private List<Object> mOptionModels;
    private Object mValue;

    /**
     * Created once per dialog, so each onCreateView reconfigures and pushes the same fragment
     * instance.
     */
    private final OptionFormItemSearchFragment mInitialFragment = new OptionFormItemSearchFragment();

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Maps an option to the text shown for it; null leaves the list's default text in place.
     */
    private ListHelper.ItemDelegate<Object, String> mItemTextConverter;

    public void setItemTextConverter(ListHelper.ItemDelegate<Object, String> itemTextConverter) {
        mItemTextConverter = itemTextConverter;
    }

    protected ListHelper.ItemDelegate<Object, String> getItemTextConverter() {
        return mItemTextConverter;
    }

    private int mSearchItemLayoutRes;

    public int getSearchItemLayoutRes() {
        return mSearchItemLayoutRes;
    }

    public void setSearchItemLayoutRes(int searchItemLayoutRes) {
        mSearchItemLayoutRes = searchItemLayoutRes;
    }

    public OptionForItemSearchDialog() {
        // Lets back presses and outside taps close the popup as well as the cancel button.
        setCancelable(true);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public List<Object> getOptionModels() {
        return mOptionModels;
    }

    public void setOptionModels(List<Object> optionModels) {
        mOptionModels = optionModels;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    @Override
    public void onOptionSelected(Object model) {
        // Dismissal happens only inside this check, so with no listener set a pick is ignored and
        // the popup stays open.
        if (mListener != null) {
            mListener.onOptionSelected(model);
            dismiss();
        }
    }

    @Override
    protected float getDisplayWidthPercent() {
        // Half of the display width; the value is a fraction, not a percentage.
        return 0.5f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.popup_container, container, false);
        NavigationFragment navigationFragment = new NavigationFragment();

        // The fragment reports picks back to this dialog, which relays them to mListener.
        mInitialFragment.setListener(this);
        // This title is used by the fragment as the search field hint, not as the bar title set
        // below.
        mInitialFragment.setTitle(getTitle());
        mInitialFragment.setValue(getValue());
        mInitialFragment.setOptionModels(getOptionModels());
        mInitialFragment.setSearchItemLayoutRes(getSearchItemLayoutRes());
        mInitialFragment.setItemTextConverter(getItemTextConverter());

        // Built in code with the kit's cancel-button theme attribute so it can sit in the
        // fragment's navigation bar.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mInitialFragment.getNavigationItem().setTitle(R.string.app_general_search);
        mInitialFragment.getNavigationItem().setLeftButton(cancelButton);

        // Pushed without animation because it is the first screen of the stack.
        navigationFragment.pushFragmentAnimated(mInitialFragment, false);

        // The child fragment manager ties the navigation stack to this popup's lifetime, and
        // R.id.container must exist in popup_container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, navigationFragment)
                .commit();

        return rootView;
    }
}
