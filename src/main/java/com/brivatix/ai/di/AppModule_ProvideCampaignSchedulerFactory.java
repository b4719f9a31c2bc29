/*
 * Supplies a CampaignScheduler to Dagger by taking a RestrictionEngine and a TimePlanner from
 * their providers and passing both to AppModule's provider method. Each get() resolves both
 * dependencies again and caches nothing itself. The singleton scope is only recorded here as
 * metadata.
 */
package com.brivatix.ai.di;

import com.brivatix.ai.data.restriction.CampaignScheduler;
import com.brivatix.ai.data.restriction.RestrictionEngine;
import com.brivatix.ai.data.restriction.TimePlanner;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AppModule_ProvideCampaignSchedulerFactory implements Factory<CampaignScheduler> {
  private final Provider<RestrictionEngine> restrictionEngineProvider;

  private final Provider<TimePlanner> timePlannerProvider;

  public AppModule_ProvideCampaignSchedulerFactory(
      Provider<RestrictionEngine> restrictionEngineProvider,
      Provider<TimePlanner> timePlannerProvider) {
    this.restrictionEngineProvider = restrictionEngineProvider;
    this.timePlannerProvider = timePlannerProvider;
  }

  @Override
  public CampaignScheduler get() {
    // Both providers are read before the call, the restriction engine first. If either one throws,
    // no scheduler is built.
    return provideCampaignScheduler(restrictionEngineProvider.get(), timePlannerProvider.get());
  }

  public static AppModule_ProvideCampaignSchedulerFactory create(
      Provider<RestrictionEngine> restrictionEngineProvider,
      Provider<TimePlanner> timePlannerProvider) {
    return new AppModule_ProvideCampaignSchedulerFactory(restrictionEngineProvider, timePlannerProvider);
  }

  public static CampaignScheduler provideCampaignScheduler(RestrictionEngine restrictionEngine,
      TimePlanner timePlanner) {
    // If AppModule returns null, this throws instead of letting null into the graph.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCampaignScheduler(restrictionEngine, timePlanner));
  }
}
