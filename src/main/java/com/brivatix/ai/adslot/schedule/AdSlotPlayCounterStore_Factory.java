/*
 * Creates AdSlotPlayCounterStore for Dagger from a single application Context: get() reads the
 * context provider, and newInstance passes the context to the constructor. The annotation marks
 * Singleton scope, yet get() builds a new store on each call; the same store type is also needed
 * by the ProofOfPlayRepository and AdSlotScheduleEvaluator factories.
 */
package com.brivatix.ai.adslot.schedule;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
public final class AdSlotPlayCounterStore_Factory implements Factory<AdSlotPlayCounterStore> {
  private final Provider<Context> contextProvider;

  public AdSlotPlayCounterStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AdSlotPlayCounterStore get() {
    return newInstance(contextProvider.get());
  }

  public static AdSlotPlayCounterStore_Factory create(Provider<Context> contextProvider) {
    return new AdSlotPlayCounterStore_Factory(contextProvider);
  }

  public static AdSlotPlayCounterStore newInstance(Context context) {
    return new AdSlotPlayCounterStore(context);
  }
}
