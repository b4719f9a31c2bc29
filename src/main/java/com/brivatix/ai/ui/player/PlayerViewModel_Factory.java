/*
 * Builds PlayerViewModel instances from eight Provider dependencies. The constructor and create
 * only store the providers. get resolves all eight and passes them to newInstance, which calls the
 * PlayerViewModel constructor in the same argument order. Because get resolves afresh on every
 * call, each call yields a new view model. Whether the dependencies behind it are shared depends
 * on how each provider is scoped.
 */
package com.brivatix.ai.ui.player;

import android.app.Application;

import com.brivatix.ai.data.interactivity.InteractivityStore;
import com.brivatix.ai.data.nowplaying.PlaybackAnnouncer;
import com.brivatix.ai.data.repository.SharedPrefsHelper;
import com.brivatix.ai.data.restriction.CampaignScheduler;
import com.brivatix.ai.data.restriction.RestrictionEngine;
import com.brivatix.ai.playlist.CampaignCycler;
import com.brivatix.ai.utils.LogQueueManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  /**
   * Each field holds one provider per view model constructor argument. They are resolved only
   * inside get, never at construction.
   */
  private final Provider<Application> applicationProvider;

  private final Provider<CampaignCycler> mPlaylistProvider;

  private final Provider<SharedPrefsHelper> mPrefProvider;

  private final Provider<RestrictionEngine> restrictionEngineProvider;

  private final Provider<InteractivityStore> interactivityStoreProvider;

  private final Provider<CampaignScheduler> campaignSchedulerProvider;

  private final Provider<LogQueueManager> logManagerProvider;

  private final Provider<PlaybackAnnouncer> playbackAnnouncerProvider;

  /**
   * Stores the providers unchecked. A null provider surfaces as a NullPointerException when get
   * first calls it.
   */
  public PlayerViewModel_Factory(Provider<Application> applicationProvider,
      Provider<CampaignCycler> mPlaylistProvider, Provider<SharedPrefsHelper> mPrefProvider,
      Provider<RestrictionEngine> restrictionEngineProvider,
      Provider<InteractivityStore> interactivityStoreProvider,
      Provider<CampaignScheduler> campaignSchedulerProvider,
      Provider<LogQueueManager> logManagerProvider,
      Provider<PlaybackAnnouncer> playbackAnnouncerProvider) {
    this.applicationProvider = applicationProvider;
    this.mPlaylistProvider = mPlaylistProvider;
    this.mPrefProvider = mPrefProvider;
    this.restrictionEngineProvider = restrictionEngineProvider;
    this.interactivityStoreProvider = interactivityStoreProvider;
    this.campaignSchedulerProvider = campaignSchedulerProvider;
    this.logManagerProvider = logManagerProvider;
    this.playbackAnnouncerProvider = playbackAnnouncerProvider;
  }

  @Override
  public PlayerViewModel get() {
    // Order matters: the eight resolved values are passed positionally. For example, swapping the
    // CampaignScheduler and RestrictionEngine providers here would not compile, because their
    // types differ. Swapping two providers of the same type would compile silently.
    return newInstance(applicationProvider.get(), mPlaylistProvider.get(), mPrefProvider.get(), restrictionEngineProvider.get(), interactivityStoreProvider.get(), campaignSchedulerProvider.get(), logManagerProvider.get(), playbackAnnouncerProvider.get());
  }

  /**
   * Static alternative to the constructor with the same arguments. It creates a new factory on
   * every call and does no caching.
   */
  public static PlayerViewModel_Factory create(Provider<Application> applicationProvider,
      Provider<CampaignCycler> mPlaylistProvider, Provider<SharedPrefsHelper> mPrefProvider,
      Provider<RestrictionEngine> restrictionEngineProvider,
      Provider<InteractivityStore> interactivityStoreProvider,
      Provider<CampaignScheduler> campaignSchedulerProvider,
      Provider<LogQueueManager> logManagerProvider,
      Provider<PlaybackAnnouncer> playbackAnnouncerProvider) {
    return new PlayerViewModel_Factory(applicationProvider, mPlaylistProvider, mPrefProvider, restrictionEngineProvider, interactivityStoreProvider, campaignSchedulerProvider, logManagerProvider, playbackAnnouncerProvider);
  }

  /**
   * Lets callers build a PlayerViewModel from already-resolved values, bypassing the providers
   * entirely. The parameter order must match the PlayerViewModel constructor.
   */
  public static PlayerViewModel newInstance(Application application, CampaignCycler mPlaylist,
      SharedPrefsHelper mPref, RestrictionEngine restrictionEngine,
      InteractivityStore interactivityStore, CampaignScheduler campaignScheduler,
      LogQueueManager logManager, PlaybackAnnouncer playbackAnnouncer) {
    return new PlayerViewModel(application, mPlaylist, mPref, restrictionEngine, interactivityStore, campaignScheduler, logManager, playbackAnnouncer);
  }
}
