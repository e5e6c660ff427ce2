/*
 * A numpad whose no-argument constructor uses the big-enter layout, allows two fractional digits
 * and shows the enter button.
 */
package com.velmeren.UI.Shared.Components.Numpad;

import com.velmeren.R;

public class FinancialNumpadFragment extends NumpadFragment {

    public FinancialNumpadFragment() {
        this(R.layout.fragment_numpad_big_enter);
        setFractionalPartLength(2);
        setShowEnterButton(true);
    }

    public FinancialNumpadFragment(int layoutId) {
        super(layoutId);
    }
}
