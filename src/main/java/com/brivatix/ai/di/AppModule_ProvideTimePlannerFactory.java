/*
 * Supplies the TimePlanner from AppModule, which the campaign scheduler factory also uses. With no
 * inputs, a single factory object is reused for every request.
 */
package com.brivatix.ai.di;

import com.brivatix.ai.data.restriction.TimePlanner;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AppModule_ProvideTimePlannerFactory implements Factory<TimePlanner> {
  @Override
  public TimePlanner get() {
    return provideTimePlanner();
  }

  public static AppModule_ProvideTimePlannerFactory create() {
    // The JVM initializes InstanceHolder once, on this first access.
    return InstanceHolder.INSTANCE;
  }

  public static TimePlanner provideTimePlanner() {
    // Throws an exception instead of passing on a null planner.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideTimePlanner());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvideTimePlannerFactory INSTANCE = new AppModule_ProvideTimePlannerFactory();
  }
}
