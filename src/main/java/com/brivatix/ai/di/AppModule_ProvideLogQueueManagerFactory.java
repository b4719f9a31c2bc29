/*
 * Hands out the LogQueueManager built by AppModule. The factory has no dependencies, so one shared
 * factory instance serves every caller.
 */
package com.brivatix.ai.di;

import com.brivatix.ai.utils.LogQueueManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AppModule_ProvideLogQueueManagerFactory implements Factory<LogQueueManager> {
  @Override
  public LogQueueManager get() {
    return provideLogQueueManager();
  }

  public static AppModule_ProvideLogQueueManagerFactory create() {
    // The holder class is loaded on the first call here, so the JVM builds the single factory
    // lazily and thread-safely.
    return InstanceHolder.INSTANCE;
  }

  public static LogQueueManager provideLogQueueManager() {
    // Throws instead of returning null if AppModule yields none.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideLogQueueManager());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideLogQueueManagerFactory INSTANCE = new AppModule_ProvideLogQueueManagerFactory();
  }
}
