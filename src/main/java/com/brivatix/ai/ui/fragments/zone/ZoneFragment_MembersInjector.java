/*
 * Injects six fields of a ZoneFragment: an ad slot playback coordinator, a proof-of-play
 * repository and publisher, a restriction engine, a now-playing reporter and a LogQueueManager.
 * The providers arrive through the constructor or create and are kept. injectMembers pulls one
 * value from each and writes it through the matching public static setter, which other code can
 * also call with explicit values. Unlike the WebViewFragment injector, it calls no
 * BaseFragment_MembersInjector setters, and its logManager setter writes ZoneFragment's own
 * logManager field.
 */
package com.brivatix.ai.ui.fragments.zone;

import com.brivatix.ai.adslot.playback.AdSlotPlaybackCoordinator;
import com.brivatix.ai.adslot.pop.ProofOfPlayRepository;
import com.brivatix.ai.data.nowplaying.NowPlayingReporter;
import com.brivatix.ai.data.pop.ContentProofOfPlayPublisher;
import com.brivatix.ai.data.restriction.RestrictionEngine;
import com.brivatix.ai.utils.LogQueueManager;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ZoneFragment_MembersInjector implements MembersInjector<ZoneFragment> {
  // Each field holds a Provider rather than a value, so nothing is resolved until injectMembers
  // runs, and a fresh get() happens on every injection.
  private final Provider<AdSlotPlaybackCoordinator> adSlotCoordinatorProvider;

  private final Provider<ProofOfPlayRepository> proofOfPlayRepositoryProvider;

  private final Provider<ContentProofOfPlayPublisher> contentProofOfPlayPublisherProvider;

  private final Provider<RestrictionEngine> restrictionEngineProvider;

  private final Provider<NowPlayingReporter> nowPlayingReporterProvider;

  private final Provider<LogQueueManager> logManagerProvider;

  // The six providers all have distinct types and follow the same order as create. They are stored
  // without null checks, so a null provider fails only when injectMembers reaches it.
  public ZoneFragment_MembersInjector(Provider<AdSlotPlaybackCoordinator> adSlotCoordinatorProvider,
      Provider<ProofOfPlayRepository> proofOfPlayRepositoryProvider,
      Provider<ContentProofOfPlayPublisher> contentProofOfPlayPublisherProvider,
      Provider<RestrictionEngine> restrictionEngineProvider,
      Provider<NowPlayingReporter> nowPlayingReporterProvider,
      Provider<LogQueueManager> logManagerProvider) {
    this.adSlotCoordinatorProvider = adSlotCoordinatorProvider;
    this.proofOfPlayRepositoryProvider = proofOfPlayRepositoryProvider;
    this.contentProofOfPlayPublisherProvider = contentProofOfPlayPublisherProvider;
    this.restrictionEngineProvider = restrictionEngineProvider;
    this.nowPlayingReporterProvider = nowPlayingReporterProvider;
    this.logManagerProvider = logManagerProvider;
  }

  public static MembersInjector<ZoneFragment> create(
      Provider<AdSlotPlaybackCoordinator> adSlotCoordinatorProvider,
      Provider<ProofOfPlayRepository> proofOfPlayRepositoryProvider,
      Provider<ContentProofOfPlayPublisher> contentProofOfPlayPublisherProvider,
      Provider<RestrictionEngine> restrictionEngineProvider,
      Provider<NowPlayingReporter> nowPlayingReporterProvider,
      Provider<LogQueueManager> logManagerProvider) {
    // create returns the injector as the MembersInjector interface and passes the providers
    // through unchanged.
    return new ZoneFragment_MembersInjector(adSlotCoordinatorProvider, proofOfPlayRepositoryProvider, contentProofOfPlayPublisherProvider, restrictionEngineProvider, nowPlayingReporterProvider, logManagerProvider);
  }

  @Override
  public void injectMembers(ZoneFragment instance) {
    // Fields are written in declaration order, ad slot coordinator first and logManager last. If a
    // get() throws, the fields after it stay unset; for example, a failure in
    // restrictionEngineProvider leaves nowPlayingReporter and logManager empty.
    injectAdSlotCoordinator(instance, adSlotCoordinatorProvider.get());
    injectProofOfPlayRepository(instance, proofOfPlayRepositoryProvider.get());
    injectContentProofOfPlayPublisher(instance, contentProofOfPlayPublisherProvider.get());
    injectRestrictionEngine(instance, restrictionEngineProvider.get());
    injectNowPlayingReporter(instance, nowPlayingReporterProvider.get());
    injectLogManager(instance, logManagerProvider.get());
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.zone.ZoneFragment.adSlotCoordinator")
  public static void injectAdSlotCoordinator(ZoneFragment instance,
      AdSlotPlaybackCoordinator adSlotCoordinator) {
    // This is a direct field write, so adSlotCoordinator must be at least package-visible in
    // ZoneFragment. The same holds for each setter below.
    instance.adSlotCoordinator = adSlotCoordinator;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.zone.ZoneFragment.proofOfPlayRepository")
  public static void injectProofOfPlayRepository(ZoneFragment instance,
      ProofOfPlayRepository proofOfPlayRepository) {
    instance.proofOfPlayRepository = proofOfPlayRepository;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.zone.ZoneFragment.contentProofOfPlayPublisher")
  public static void injectContentProofOfPlayPublisher(ZoneFragment instance,
      ContentProofOfPlayPublisher contentProofOfPlayPublisher) {
    instance.contentProofOfPlayPublisher = contentProofOfPlayPublisher;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.zone.ZoneFragment.restrictionEngine")
  public static void injectRestrictionEngine(ZoneFragment instance,
      RestrictionEngine restrictionEngine) {
    instance.restrictionEngine = restrictionEngine;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.zone.ZoneFragment.nowPlayingReporter")
  public static void injectNowPlayingReporter(ZoneFragment instance,
      NowPlayingReporter nowPlayingReporter) {
    instance.nowPlayingReporter = nowPlayingReporter;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.zone.ZoneFragment.logManager")
  public static void injectLogManager(ZoneFragment instance, LogQueueManager logManager) {
    // Sets ZoneFragment.logManager, as named in the annotation. This setter is separate from
    // BaseFragment_MembersInjector.injectLogManager.
    instance.logManager = logManager;
  }
}
