/*
 * Injects a WebViewFragment in two stages. First it sets the three fields it inherits from
 * BaseFragment by calling BaseFragment_MembersInjector's static setters, then it sets its own four
 * fields for transit data, speech, preferences and the app SDK controller. Seven providers are
 * stored at construction in the order create takes them, and injectMembers pulls one value from
 * each per call. Routing the base fields through the other class keeps those field writes inside
 * BaseFragment's package.
 */
package com.brivatix.ai.ui.fragments.webview;

import com.brivatix.ai.data.appsdk.AppSdkController;
import com.brivatix.ai.data.repository.SharedPrefsHelper;
import com.brivatix.ai.data.transit.TransitDataSource;
import com.brivatix.ai.data.tts.PlayerTtsEngine;
import com.brivatix.ai.playlist.CampaignCycler;
import com.brivatix.ai.ui.fragments.BaseFragment_MembersInjector;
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
public final class WebViewFragment_MembersInjector implements MembersInjector<WebViewFragment> {
  private final Provider<LogQueueManager> logManagerProvider;

  private final Provider<SharedPrefsHelper> mPrefProvider;

  private final Provider<CampaignCycler> mPlaylistProvider;

  private final Provider<TransitDataSource> transitDataSourceProvider;

  private final Provider<PlayerTtsEngine> ttsEngineProvider;

  // This is a second SharedPrefsHelper provider, separate from mPrefProvider, and it feeds
  // WebViewFragment's own sharedPrefsHelper field. Whether both fields end up holding the same
  // object depends on how SharedPrefsHelper is scoped.
  private final Provider<SharedPrefsHelper> sharedPrefsHelperProvider;

  private final Provider<AppSdkController> appSdkControllerProvider;

  // Parameter order must match create and the calls in injectMembers. The two SharedPrefsHelper
  // providers share a type, so swapping mPrefProvider and sharedPrefsHelperProvider would still
  // compile but fill the wrong fields.
  public WebViewFragment_MembersInjector(Provider<LogQueueManager> logManagerProvider,
      Provider<SharedPrefsHelper> mPrefProvider, Provider<CampaignCycler> mPlaylistProvider,
      Provider<TransitDataSource> transitDataSourceProvider,
      Provider<PlayerTtsEngine> ttsEngineProvider,
      Provider<SharedPrefsHelper> sharedPrefsHelperProvider,
      Provider<AppSdkController> appSdkControllerProvider) {
    this.logManagerProvider = logManagerProvider;
    this.mPrefProvider = mPrefProvider;
    this.mPlaylistProvider = mPlaylistProvider;
    this.transitDataSourceProvider = transitDataSourceProvider;
    this.ttsEngineProvider = ttsEngineProvider;
    this.sharedPrefsHelperProvider = sharedPrefsHelperProvider;
    this.appSdkControllerProvider = appSdkControllerProvider;
  }

  public static MembersInjector<WebViewFragment> create(
      Provider<LogQueueManager> logManagerProvider, Provider<SharedPrefsHelper> mPrefProvider,
      Provider<CampaignCycler> mPlaylistProvider,
      Provider<TransitDataSource> transitDataSourceProvider,
      Provider<PlayerTtsEngine> ttsEngineProvider,
      Provider<SharedPrefsHelper> sharedPrefsHelperProvider,
      Provider<AppSdkController> appSdkControllerProvider) {
    // create is a static alternative to the constructor and takes the same argument order.
    return new WebViewFragment_MembersInjector(logManagerProvider, mPrefProvider, mPlaylistProvider, transitDataSourceProvider, ttsEngineProvider, sharedPrefsHelperProvider, appSdkControllerProvider);
  }

  @Override
  public void injectMembers(WebViewFragment instance) {
    // Base-class fields are set first, so logManager, mPref and mPlaylist are already in place
    // before the subclass fields are written. A provider that throws stops the sequence and leaves
    // the remaining fields unset.
    BaseFragment_MembersInjector.injectLogManager(instance, logManagerProvider.get());
    BaseFragment_MembersInjector.injectMPref(instance, mPrefProvider.get());
    BaseFragment_MembersInjector.injectMPlaylist(instance, mPlaylistProvider.get());
    injectTransitDataSource(instance, transitDataSourceProvider.get());
    injectTtsEngine(instance, ttsEngineProvider.get());
    injectSharedPrefsHelper(instance, sharedPrefsHelperProvider.get());
    injectAppSdkController(instance, appSdkControllerProvider.get());
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.webview.WebViewFragment.transitDataSource")
  public static void injectTransitDataSource(WebViewFragment instance,
      TransitDataSource transitDataSource) {
    // This is a direct field write, so these WebViewFragment fields must be visible within this
    // package. Each annotation names the field its setter targets.
    instance.transitDataSource = transitDataSource;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.webview.WebViewFragment.ttsEngine")
  public static void injectTtsEngine(WebViewFragment instance, PlayerTtsEngine ttsEngine) {
    instance.ttsEngine = ttsEngine;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.webview.WebViewFragment.sharedPrefsHelper")
  public static void injectSharedPrefsHelper(WebViewFragment instance,
      SharedPrefsHelper sharedPrefsHelper) {
    instance.sharedPrefsHelper = sharedPrefsHelper;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.webview.WebViewFragment.appSdkController")
  public static void injectAppSdkController(WebViewFragment instance,
      AppSdkController appSdkController) {
    instance.appSdkController = appSdkController;
  }
}
