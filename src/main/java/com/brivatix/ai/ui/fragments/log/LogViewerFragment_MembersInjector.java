/*
 * Injects the single LogQueueManager field of a LogViewerFragment. The provider passed to the
 * constructor or create is kept, and each injectMembers call pulls one value from it and writes it
 * through the static injectLogManager. That setter can also be called directly with an explicit
 * value.
 */
package com.brivatix.ai.ui.fragments.log;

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
public final class LogViewerFragment_MembersInjector implements MembersInjector<LogViewerFragment> {
  private final Provider<LogQueueManager> logManagerProvider;

  public LogViewerFragment_MembersInjector(Provider<LogQueueManager> logManagerProvider) {
    this.logManagerProvider = logManagerProvider;
  }

  public static MembersInjector<LogViewerFragment> create(
      Provider<LogQueueManager> logManagerProvider) {
    return new LogViewerFragment_MembersInjector(logManagerProvider);
  }

  @Override
  public void injectMembers(LogViewerFragment instance) {
    injectLogManager(instance, logManagerProvider.get());
  }

  @InjectedFieldSignature("com.brivatix.ai.ui.fragments.log.LogViewerFragment.logManager")
  public static void injectLogManager(LogViewerFragment instance, LogQueueManager logManager) {
    // This is a plain field write, so LogViewerFragment.logManager must be visible within this
    // package.
    instance.logManager = logManager;
  }
}
