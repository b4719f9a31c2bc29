/*
 * Exposes the CampaignCycler from AppModule's providePlaylist as a Dagger factory with no inputs.
 * create() always returns the same factory object.
 */
package com.brivatix.ai.di;

import com.brivatix.ai.playlist.CampaignCycler;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AppModule_ProvidePlaylistFactory implements Factory<CampaignCycler> {
  @Override
  public CampaignCycler get() {
    return providePlaylist();
  }

  public static AppModule_ProvidePlaylistFactory create() {
    // The instance is made when InstanceHolder is first touched, which the JVM does only once.
    return InstanceHolder.INSTANCE;
  }

  public static CampaignCycler providePlaylist() {
    // A null from AppModule fails fast here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePlaylist());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvidePlaylistFactory INSTANCE = new AppModule_ProvidePlaylistFactory();
  }
}
