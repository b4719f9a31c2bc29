/*
 * Builds KioskCampaignManager from a Context and a LogQueueManager. create records both providers,
 * and each get resolves them in that order and passes them to newInstance, the single construction
 * point. The singleton scope on the class lets the graph hold one manager, while calling this
 * factory directly still yields a fresh object every time.
 */
package com.brivatix.ai.data.kiosk;

import android.content.Context;

import com.brivatix.ai.utils.LogQueueManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KioskCampaignManager_Factory implements Factory<KioskCampaignManager> {
  private final Provider<Context> contextProvider;

  private final Provider<LogQueueManager> logManagerProvider;

  public KioskCampaignManager_Factory(Provider<Context> contextProvider,
      Provider<LogQueueManager> logManagerProvider) {
    this.contextProvider = contextProvider;
    this.logManagerProvider = logManagerProvider;
  }

  @Override
  public KioskCampaignManager get() {
    // Context is resolved before the log manager. Both must be non-failing for a manager to be
    // returned.
    return newInstance(contextProvider.get(), logManagerProvider.get());
  }

  public static KioskCampaignManager_Factory create(Provider<Context> contextProvider,
      Provider<LogQueueManager> logManagerProvider) {
    return new KioskCampaignManager_Factory(contextProvider, logManagerProvider);
  }

  public static KioskCampaignManager newInstance(Context context, LogQueueManager logManager) {
    return new KioskCampaignManager(context, logManager);
  }
}
