/*
 * Fills the three injected fields of a BaseFragment: a LogQueueManager, a SharedPrefsHelper and a
 * CampaignCycler. The constructor or create stores one Provider per field, and injectMembers pulls
 * one value from each and hands it to the matching static setter. The setters are public and
 * static, so injectors for subclasses, such as the WebViewFragment one, can reuse them without
 * creating an instance of this class.
 */
package com.brivatix.ai.ui.fragments;

import com.brivatix.ai.data.repository.SharedPrefsHelper;
import com.brivatix.ai.playlist.CampaignCycler;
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
public final class BaseFragment_MembersInjector implements MembersInjector<BaseFragment> {
  // Providers are held rather than values, so each injectMembers call fetches anew through get().
  // Whether that returns a shared instance depends on the binding's scope.
  private final Provider<LogQueueManager> logManagerProvider;

  private final Provider<SharedPrefsHelper> mPrefProvider;

  private final Provider<CampaignCycler> mPlaylistProvider;

  public BaseFragment_MembersInjector(Provider<LogQueueManager> logManagerProvider,
      Provider<SharedPrefsHelper> mPrefProvider, Provider<CampaignCycler> mPlaylistProvider) {
    this.logManagerProvider = logManagerProvider;
    this.mPrefProvider = mPrefProvider;
    this.mPlaylistProvider = mPlaylistProvider;
  }

  public static MembersInjector<BaseFragment> create(Provider<LogQueueManager> logManagerProvider,
      Provider<SharedPrefsHelper> mPrefProvider, Provider<CampaignCycler> mPlaylistProvider) {
    return new BaseFragment_MembersInjector(logManagerProvider, mPrefProvider, mPlaylistProvider);
  }

  @Override
  public void injectMembers(BaseFragment instance) {
    // The order is logManager, then mPref, then mPlaylist, and each get() runs only when its field
    // is reached, so a provider that throws leaves the later fields unset.
    injectLogManager(instance, logManagerProvider.get());
    injectMPref(instance, mPrefProvider.get());
    injectMPlaylist(instance, mPlaylistProvider.get());
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.BaseFragment.logManager")
  public static void injectLogManager(BaseFragment instance, LogQueueManager logManager) {
    // This is a direct field write, so BaseFragment.logManager must be visible within this
    // package. The annotation records which field the setter targets.
    instance.logManager = logManager;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.BaseFragment.mPref")
  public static void injectMPref(BaseFragment instance, SharedPrefsHelper mPref) {
    instance.mPref = mPref;
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.BaseFragment.mPlaylist")
  public static void injectMPlaylist(BaseFragment instance, CampaignCycler mPlaylist) {
    instance.mPlaylist = mPlaylist;
  }
}
