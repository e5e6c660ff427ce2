/*
 * Register sub-page that places the order notes form inside an embedded navigation stack, with
 * Cancel and Done buttons in the stack's bar. setOrder passes the order to the notes form. Cancel
 * closes the page without saving. Done first validates the form, then writes it into the order,
 * then closes the page.
 */
package com.velmeren.UI.Modules.Register.Subpages.OrderNotes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class OrderNotesContainerFragment extends RegisterSubPageFragment {
    private final NavigationFragment mNotesNavigation = new NavigationFragment();
    private final OrderNotesFragment mNotesFragment = new OrderNotesFragment();

    public OrderNotesContainerFragment() {
        super();
        // The kit's R is imported, so the title glyph comes from it, while app layouts, strings
        // and dimensions are written out as com.velmeren.R.
        this.setTitleResId(R.string.ic_note_add);
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        // The notes fragment is a final field, so it can take the order even before this page's
        // view exists.
        mNotesFragment.setOrder(order);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(com.velmeren.R.layout.fragment_order_notes_container, container, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        Button doneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If validation fails, the page stays open and the order is left unchanged.
                // formToModel runs before the close notification, so the listener sees the saved
                // notes.
                if (!mNotesFragment.validateItemValues()) return;

                mNotesFragment.formToModel();
                notifyListenerOnCloseEvent();
            }
        });

        mNotesFragment.getNavigationItem().setRightPaddingDimenRes(com.velmeren.R.dimen.zero);
        mNotesFragment.getNavigationItem().setTitle(com.velmeren.R.string.register_order_notes);
        mNotesFragment.getNavigationItem().setLeftButton(cancelButton);
        mNotesFragment.getNavigationItem().setRightButton(doneButton);

        mNotesNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        // The form is pushed without animation, so it is already in place when the embedded
        // navigation is added to the container.
        mNotesNavigation.pushFragmentAnimated(mNotesFragment, false);

        getChildFragmentManager().beginTransaction()
                                 .replace(com.velmeren.R.id.notes_container, mNotesNavigation)
                                 .commit();

        return view;
    }
}
