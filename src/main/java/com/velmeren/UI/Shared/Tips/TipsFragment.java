package com.velmeren.UI.Shared.Tips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.Tips.TipsView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The tip choice as a page (used on the customer display): a TipsView for the given tips info,
 * reporting the chosen amount or a tap on back to its listener.
 */
public class TipsFragment extends ICFragment {

    public interface EventListener extends TipsView.EventListener, ICFragment.EventListener {
    }

    private TipsInfo mTipsInfo;
    private TipsView.EventListener mListener;
    private TipsView mTipsView;

    public void setTipsInfo(TipsInfo tipsInfo) {
        mTipsInfo = tipsInfo;
        if (mTipsView != null && tipsInfo != null) {
            mTipsView.setTipsInfo(tipsInfo);
        }
    }

    // Taking this page's listener (an ICFragment listener too) keeps the call from being ambiguous
    // with ICFragment.setListener.
    public void setListener(EventListener listener) {
        mListener = listener;
        if (mTipsView != null) {
            mTipsView.setListener(listener);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mTipsView = new TipsView(inflater.getContext(), null);
        mTipsView.setListener(mListener);
        mTipsView.setFragmentManager(getChildFragmentManager());
        if (mTipsInfo != null) {
            mTipsView.setTipsInfo(mTipsInfo);
        }
        return mTipsView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mTipsView = null;
    }
}
