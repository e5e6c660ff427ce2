/*
 * Fetches loyalty rewards for a customer, always using the customer's parent-or-self, and caches
 * the last successful result in static fields. A request builds a scenario that first uploads the
 * customer and then fetches rewards; on success the customer, the rewards and a per-program
 * summary are stored. Later requests for the same customer are answered from the cache without
 * building a scenario, while a different customer clears the cache before fetching.
 */
package com.velmeren.Syncronization.Managers;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.SingleCustomerPutTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class AstroRewardsSyncManager extends ICSyncManager {

    private static final String SHOW_FREQUENT_FEEDER_PROGRESS = "SHOW_FREQUENT_FEEDER_PROGRESS";

    /**
     * Shared static cache; sTargetCustomer is set only after a successful fetch and marks whose
     * rewards the other two lists hold.
     */
    private static DBCustomer sTargetCustomer = null;
    private static List<GetAstroRewardsTask.AstroReward> sAstroProgramsCache = null;
    private static List<GetAstroRewardsTask.AstroReward> sAstroRewardsCache = null;

    public static boolean showFrequentFeederProgress() {
        DBCompany company = DBCompany.currentCompany();
        // The setting defaults to true, but the progress shows only when the current company has
        // the integration enabled.
        return company != null && company.enableAstroIntegration
                && Settings.getBool(SHOW_FREQUENT_FEEDER_PROGRESS, true);
    }

    public static void setShowFrequentFeederProgress(boolean enabled) {
        Settings.putBool(SHOW_FREQUENT_FEEDER_PROGRESS, enabled);
    }

    public static void clearCache() {
        sTargetCustomer = null;
        sAstroProgramsCache = null;
        sAstroRewardsCache = null;
    }

    public static List<GetAstroRewardsTask.AstroReward> getAstroPrograms(@Nullable DBCustomer targetCustomer) {
        // Programs are returned only when the cache is non-empty and belongs to the given
        // customer's parent-or-self; otherwise, including for a null customer, a new empty list is
        // returned.
        if (sAstroProgramsCache != null && !sAstroProgramsCache.isEmpty()
                && sTargetCustomer != null && targetCustomer != null) {
            if (sTargetCustomer.equals(targetCustomer.getParentOrSelf())) {
                return sAstroProgramsCache;
            }
        }
        return new ArrayList<>();
    }

    private static void updateAstroPrograms() {
        List<GetAstroRewardsTask.AstroReward> astroRewards = sAstroRewardsCache;
        // With no rewards the program cache keeps whatever value it already had.
        if (astroRewards == null || astroRewards.isEmpty()) {
            return;
        }

        Map<String, GetAstroRewardsTask.AstroReward> programs = new HashMap<>();
        for (GetAstroRewardsTask.AstroReward reward : astroRewards) {
            GetAstroRewardsTask.AstroReward programReward = programs.get(reward.programName);
            // Rewards A with 5, A with 2 and B with 7 give programs A with 2 and B with 7; ties
            // keep the first seen, and the result follows HashMap order rather than input order.
            if (programReward == null || (reward.currentQuantity < programReward.currentQuantity)) {
                // keep the reward with the lowest current quantity for each program
                programs.put(reward.programName, reward);
            }
        }

        sAstroProgramsCache = new ArrayList<>(programs.values());
    }

    private static ICSyncScenario requestAstroRewardsSyncScenario(
            final DBCustomer targetCustomer,
            final TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> listener) {
        ICSyncScenario syncScenario = new ICSyncScenario();

        // The customer is uploaded before the rewards request; an upload failure is reported to
        // the listener as unsuccessful with a null result.
        syncScenario.addTask(new SingleCustomerPutTask(targetCustomer, null) {
            @Override
            protected void onError(Exception e) {
                super.onError(e);
                listener.onCompleted(this, false, e.getMessage(), null);
            }
        });

        syncScenario.addTask(new GetAstroRewardsTask(targetCustomer,
                (task, success, error, resultObject) -> {
                    // Only a successful fetch fills the cache; the listener is called in both
                    // cases.
                    if (success) {
                        sTargetCustomer = targetCustomer;
                        sAstroRewardsCache = resultObject;
                        updateAstroPrograms();
                    }

                    listener.onCompleted(task, success, error, resultObject);
                }));

        return syncScenario;
    }

    public static void requestAstroRewards(
            final DBCustomer targetCustomer,
            final TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> listener) {
        final DBCustomer parentOrSelf = targetCustomer.getParentOrSelf();
        if (sTargetCustomer != null && sTargetCustomer.equals(parentOrSelf)) {
            // Cache hit: the listener gets a null task and the cached rewards, and no scenario is
            // created.
            listener.onCompleted(null, true, null, sAstroRewardsCache);
            return;
        }
        // Clearing first keeps the previous customer's rewards from being served while the new
        // fetch is pending.
        clearCache();

        AstroRewardsSyncManager syncManager = new AstroRewardsSyncManager();

        syncManager.addSyncScenario(requestAstroRewardsSyncScenario(parentOrSelf, listener));
    }
}
