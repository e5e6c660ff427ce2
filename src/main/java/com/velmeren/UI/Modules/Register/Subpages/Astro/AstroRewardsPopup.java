/*
 * Shows a half-width popup listing the customer's Astro rewards, one text line per reward. Each
 * line is built from the program name, the current and target quantity, and the free quantity. The
 * rewards arrive already fetched, so the popup only formats them. It titles itself with the
 * customer's full name and closes on its button.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The customer's Astro loyalty rewards: each program's progress and its free items.
 */
public class AstroRewardsPopup extends PopupFragment {

    private DBCustomer mCustomer;
    private List<GetAstroRewardsTask.AstroReward> mRewards = new ArrayList<>();

    /**
     * Customer and rewards are stored on the instance before it is shown, so onCreateView can read
     * them.
     */
    public static AstroRewardsPopup show(FragmentManager fragmentManager, DBOrder order, DBCustomer customer, List<GetAstroRewardsTask.AstroReward> rewards) {
        AstroRewardsPopup popup = new AstroRewardsPopup();
        popup.mCustomer = customer;
        popup.mRewards = rewards;
        popup.show(fragmentManager, AstroRewardsPopup.class.getName());
        return popup;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.5f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_astro_rewards, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        ListView listView = view.findViewById(R.id.list_view);
        Button closeButton = view.findViewById(R.id.close_button);

        // Without a customer, the generic rewards title is shown instead of a name.
        titleTextView.setText(mCustomer != null ? mCustomer.getFullName() : LocalizationManager.getString(R.string.astro_rewards));
        List<String> lines = new ArrayList<>();
        for (GetAstroRewardsTask.AstroReward reward : mRewards) {
            // Each reward becomes one plain list row. For example, a program at 3 of 10 with 1
            // free fills the format with 3, 10 and 1, after the program name.
            lines.add(LocalizationManager.getString(R.string.register_astro_reward_format,
                    reward.programName, reward.currentQuantity, reward.targetQuantity, reward.freeQuantity));
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, lines));
        closeButton.setOnClickListener(v -> dismiss());
        return view;
    }
}
