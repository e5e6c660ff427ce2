/*
 * Adds fast cash buttons to the money numpad that FinancialFormItem uses. The fragment keeps the
 * listener, the layout id, the visibility and the amount in fields, because they can be set before
 * its view exists. Each setter also pushes its value into the live FastCashView when there is one.
 * onCreateView builds that view, applies every stored value and stacks it over the numpad, and
 * onDestroyView drops it so the next view is rebuilt from the fields.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.UI.Modules.Register.Payments.FastCashView;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;

/**
 * A money input whose numpad carries fast cash buttons: the bills at or above the amount due.
 */
public class FastCashFinancialFormItem extends FinancialFormItem {

    public FastCashFinancialFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The money numpad with a FastCashView above its keys. A tap on a bill goes to the fast cash
     * listener.
     */
    public static class FastCashNumpadFragment extends NumpadFragment {

        /**
         * Set only between onCreateView and onDestroyView and null otherwise, which is what each
         * setter checks before touching it.
         */
        private FastCashView mFastCashView;
        private FastCashView.EventListener mFastCashListener;
        /**
         * Zero keeps the layout FastCashView inflates by default; any other id is inflated in its
         * place.
         */
        private int mFastCashViewResource;
        private boolean mShowFastCashButtons = true;
        /**
         * Stored so that a view created later gets the same amount as the current one.
         */
        private double mFastCashValue;

        public FastCashNumpadFragment() {
            super();
            setStyle(Style.MONEY);
        }

        public void setFastCashListener(FastCashView.EventListener listener) {
            mFastCashListener = listener;
            if (mFastCashView != null) {
                mFastCashView.setListener(listener);
            }
        }

        public void setFastCashViewResource(int resourceId) {
            mFastCashViewResource = resourceId;
        }

        public void setShowFastCashButtons(boolean showFastCashButtons) {
            mShowFastCashButtons = showFastCashButtons;
            if (mFastCashView != null) {
                mFastCashView.setVisibility(showFastCashButtons ? View.VISIBLE : View.GONE);
            }
        }

        public void setFastCashValue(double value) {
            mFastCashValue = value;
            if (mFastCashView != null) {
                mFastCashView.setValue(value);
            }
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View numpadView = super.onCreateView(inflater, container, savedInstanceState);

            mFastCashView = new FastCashView(inflater.getContext(), null);
            // The constructor inflates the default layout; a given layout replaces it.
            if (mFastCashViewResource != 0) {
                // The default children are removed first, and the id is set before
                // instanceInitialize runs again, so the given layout replaces the default one
                // instead of being added beside it.
                mFastCashView.removeAllViews();
                mFastCashView.setResourceId(mFastCashViewResource);
                mFastCashView.instanceInitialize();
            }
            mFastCashView.setListener(mFastCashListener);
            mFastCashView.setValue(mFastCashValue);
            mFastCashView.setVisibility(mShowFastCashButtons ? View.VISIBLE : View.GONE);

            // The fast cash row wraps its content at the top; the numpad gets height 0 with weight
            // 1, so it fills whatever height is left below the row.
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(mFastCashView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(numpadView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return layout;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mFastCashView = null;
        }
    }
}
