/*
 * Supplies ProofOfPlayRepository instances for Dagger by pulling a Context, an
 * AdSlotPlayCounterStore and a SharedPrefsHelper from three providers and passing them to the
 * constructor through newInstance. get() builds a fresh repository on each call; the Singleton
 * scope in the annotation is not enforced here.
 */
package com.brivatix.ai.adslot.pop;

import android.content.Context;

import com.brivatix.ai.adslot.schedule.AdSlotPlayCounterStore;
import com.brivatix.ai.data.repository.SharedPrefsHelper;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * The qualifier metadata records that the Context dependency is the one qualified as application
 * context, so contextProvider must supply that context rather than any other.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
public final class ProofOfPlayRepository_Factory implements Factory<ProofOfPlayRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<AdSlotPlayCounterStore> playCounterStoreProvider;

  private final Provider<SharedPrefsHelper> sharedPrefsHelperProvider;

  public ProofOfPlayRepository_Factory(Provider<Context> contextProvider,
      Provider<AdSlotPlayCounterStore> playCounterStoreProvider,
      Provider<SharedPrefsHelper> sharedPrefsHelperProvider) {
    this.contextProvider = contextProvider;
    this.playCounterStoreProvider = playCounterStoreProvider;
    this.sharedPrefsHelperProvider = sharedPrefsHelperProvider;
  }

  @Override
  public ProofOfPlayRepository get() {
    // Providers are queried in constructor-parameter order: context, then counter store, then
    // prefs helper. Each has a distinct type, so a swapped argument would not compile.
    return newInstance(contextProvider.get(), playCounterStoreProvider.get(), sharedPrefsHelperProvider.get());
  }

  public static ProofOfPlayRepository_Factory create(Provider<Context> contextProvider,
      Provider<AdSlotPlayCounterStore> playCounterStoreProvider,
      Provider<SharedPrefsHelper> sharedPrefsHelperProvider) {
    return new ProofOfPlayRepository_Factory(contextProvider, playCounterStoreProvider, sharedPrefsHelperProvider);
  }

  public static ProofOfPlayRepository newInstance(Context context,
      AdSlotPlayCounterStore playCounterStore, SharedPrefsHelper sharedPrefsHelper) {
    return new ProofOfPlayRepository(context, playCounterStore, sharedPrefsHelper);
  }
}
