/*
 * Provides the RestrictionEngine from AppModule. The campaign scheduler factory also takes this
 * engine as an input, through a Provider. Every get() calls AppModule again.
 */
package com.brivatix.ai.di;

import com.brivatix.ai.data.restriction.RestrictionEngine;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AppModule_ProvideRestrictionEngineFactory implements Factory<RestrictionEngine> {
  @Override
  public RestrictionEngine get() {
    return provideRestrictionEngine();
  }

  public static AppModule_ProvideRestrictionEngineFactory create() {
    // Returns a shared factory instance, created on first use through the holder class.
    return InstanceHolder.INSTANCE;
  }

  public static RestrictionEngine provideRestrictionEngine() {
    // Rejects a null engine by throwing an exception.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRestrictionEngine());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideRestrictionEngineFactory INSTANCE = new AppModule_ProvideRestrictionEngineFactory();
  }
}
