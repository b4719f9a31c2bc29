/*
 * Creates AdSlotScheduleEvaluator for Dagger from a TimePlanner and an AdSlotPlayCounterStore,
 * fetched from their providers in get() and passed to the constructor by newInstance. The
 * evaluator shares its counter store with ProofOfPlayRepository only if both factories are handed
 * providers that return the same store.
 */
package com.brivatix.ai.adslot.schedule;

import com.brivatix.ai.data.restriction.TimePlanner;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Empty qualifier metadata: neither dependency is qualified, unlike the Context used by the
 * counter store.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AdSlotScheduleEvaluator_Factory implements Factory<AdSlotScheduleEvaluator> {
  private final Provider<TimePlanner> timePlannerProvider;

  private final Provider<AdSlotPlayCounterStore> playCounterStoreProvider;

  public AdSlotScheduleEvaluator_Factory(Provider<TimePlanner> timePlannerProvider,
      Provider<AdSlotPlayCounterStore> playCounterStoreProvider) {
    this.timePlannerProvider = timePlannerProvider;
    this.playCounterStoreProvider = playCounterStoreProvider;
  }

  @Override
  public AdSlotScheduleEvaluator get() {
    return newInstance(timePlannerProvider.get(), playCounterStoreProvider.get());
  }

  public static AdSlotScheduleEvaluator_Factory create(Provider<TimePlanner> timePlannerProvider,
      Provider<AdSlotPlayCounterStore> playCounterStoreProvider) {
    return new AdSlotScheduleEvaluator_Factory(timePlannerProvider, playCounterStoreProvider);
  }

  /**
   * newInstance skips the providers, so callers outside Dagger can pass their own planner and
   * store.
   */
  public static AdSlotScheduleEvaluator newInstance(TimePlanner timePlanner,
      AdSlotPlayCounterStore playCounterStore) {
    return new AdSlotScheduleEvaluator(timePlanner, playCounterStore);
  }
}
