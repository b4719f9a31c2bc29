/*
 * Builds AdSlotPlaybackCoordinator for Dagger: get() asks the AdSlotScheduleEvaluator provider for
 * an evaluator and hands it to newInstance, which calls the constructor. The Singleton scope is
 * only recorded in the annotation; get() itself creates a new coordinator on each call, so
 * single-instance use depends on how the component holds this factory.
 */
package com.brivatix.ai.adslot.playback;

import com.brivatix.ai.adslot.schedule.AdSlotScheduleEvaluator;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AdSlotPlaybackCoordinator_Factory implements Factory<AdSlotPlaybackCoordinator> {
  private final Provider<AdSlotScheduleEvaluator> scheduleEvaluatorProvider;

  public AdSlotPlaybackCoordinator_Factory(
      Provider<AdSlotScheduleEvaluator> scheduleEvaluatorProvider) {
    this.scheduleEvaluatorProvider = scheduleEvaluatorProvider;
  }

  @Override
  public AdSlotPlaybackCoordinator get() {
    return newInstance(scheduleEvaluatorProvider.get());
  }

  public static AdSlotPlaybackCoordinator_Factory create(
      Provider<AdSlotScheduleEvaluator> scheduleEvaluatorProvider) {
    return new AdSlotPlaybackCoordinator_Factory(scheduleEvaluatorProvider);
  }

  public static AdSlotPlaybackCoordinator newInstance(
      AdSlotScheduleEvaluator scheduleEvaluator) {
    return new AdSlotPlaybackCoordinator(scheduleEvaluator);
  }
}
