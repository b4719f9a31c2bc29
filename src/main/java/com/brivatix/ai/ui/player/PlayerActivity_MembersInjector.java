/*
 * Assigns four collaborators to fields of a PlayerActivity. Each collaborator is held as a
 * Provider. injectMembers calls get on every provider on each call and passes the result to a
 * static setter that writes the matching field directly. For that to work, those fields must be
 * reachable from this package. create and the constructor only store the providers, so nothing is
 * resolved until injectMembers runs.
 */
package com.brivatix.ai.ui.player;

import com.brivatix.ai.data.kiosk.KioskCampaignManager;
import com.brivatix.ai.data.nowplaying.NowPlayingReporter;
import com.brivatix.ai.data.nowplaying.PlaybackAnnouncer;
import com.brivatix.ai.data.tts.PlayerTtsEngine;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
public final class PlayerActivity_MembersInjector implements MembersInjector<PlayerActivity> {
  private final Provider<NowPlayingReporter> nowPlayingReporterProvider;

  private final Provider<PlaybackAnnouncer> playbackAnnouncerProvider;

  private final Provider<KioskCampaignManager> kioskManagerProvider;

  private final Provider<PlayerTtsEngine> ttsEngineProvider;

  /**
   * Providers are stored as given without a null check, so a null provider fails only when
   * injectMembers calls get on it.
   */
  public PlayerActivity_MembersInjector(Provider<NowPlayingReporter> nowPlayingReporterProvider,
      Provider<PlaybackAnnouncer> playbackAnnouncerProvider,
      Provider<KioskCampaignManager> kioskManagerProvider,
      Provider<PlayerTtsEngine> ttsEngineProvider) {
    this.nowPlayingReporterProvider = nowPlayingReporterProvider;
    this.playbackAnnouncerProvider = playbackAnnouncerProvider;
    this.kioskManagerProvider = kioskManagerProvider;
    this.ttsEngineProvider = ttsEngineProvider;
  }

  public static MembersInjector<PlayerActivity> create(
      Provider<NowPlayingReporter> nowPlayingReporterProvider,
      Provider<PlaybackAnnouncer> playbackAnnouncerProvider,
      Provider<KioskCampaignManager> kioskManagerProvider,
      Provider<PlayerTtsEngine> ttsEngineProvider) {
    return new PlayerActivity_MembersInjector(nowPlayingReporterProvider, playbackAnnouncerProvider, kioskManagerProvider, ttsEngineProvider);
  }

  @Override
  public void injectMembers(PlayerActivity instance) {
    // Fields are set in a fixed order: reporter, announcer, kiosk manager, then TTS engine. If a
    // provider throws, the fields before it stay assigned and the ones after it stay untouched.
    injectNowPlayingReporter(instance, nowPlayingReporterProvider.get());
    injectPlaybackAnnouncer(instance, playbackAnnouncerProvider.get());
    injectKioskManager(instance, kioskManagerProvider.get());
    injectTtsEngine(instance, ttsEngineProvider.get());
  }

  /**
   * The annotation records which PlayerActivity field this static setter writes. Because it is
   * public and static, code can set that single field without building an injector.
   */
  @InjectedFieldSignature("com.brivatix.ai.ui.player.PlayerActivity.nowPlayingReporter")
  public static void injectNowPlayingReporter(PlayerActivity instance,
      NowPlayingReporter nowPlayingReporter) {
    instance.nowPlayingReporter = nowPlayingReporter;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.player.PlayerActivity.playbackAnnouncer")
  public static void injectPlaybackAnnouncer(PlayerActivity instance,
      PlaybackAnnouncer playbackAnnouncer) {
    instance.playbackAnnouncer = playbackAnnouncer;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.player.PlayerActivity.kioskManager")
  public static void injectKioskManager(PlayerActivity instance,
      KioskCampaignManager kioskManager) {
    instance.kioskManager = kioskManager;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.player.PlayerActivity.ttsEngine")
  public static void injectTtsEngine(PlayerActivity instance, PlayerTtsEngine ttsEngine) {
    instance.ttsEngine = ttsEngine;
  }
}
