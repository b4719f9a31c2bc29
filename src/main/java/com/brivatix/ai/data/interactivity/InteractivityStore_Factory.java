/*
 * Supplies InteractivityStore with a SharedPrefsHelper and a RestrictionEngine. Unlike most
 * factories here it takes no Context. get resolves both providers on each call and passes them to
 * newInstance, which calls the constructor. The singleton scope lets the graph share one store.
 */
package com.brivatix.ai.data.interactivity;

import com.brivatix.ai.data.repository.SharedPrefsHelper;
import com.brivatix.ai.data.restriction.RestrictionEngine;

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
public final class InteractivityStore_Factory implements Factory<InteractivityStore> {
  // Both provider fields are final and set only in the constructor, so the factory's wiring cannot
  // change after create.
  private final Provider<SharedPrefsHelper> prefsProvider;

  private final Provider<RestrictionEngine> restrictionEngineProvider;

  public InteractivityStore_Factory(Provider<SharedPrefsHelper> prefsProvider,
      Provider<RestrictionEngine> restrictionEngineProvider) {
    this.prefsProvider = prefsProvider;
    this.restrictionEngineProvider = restrictionEngineProvider;
  }

  @Override
  public InteractivityStore get() {
    // Prefs are resolved before the restriction engine, matching the constructor's parameter
    // order.
    return newInstance(prefsProvider.get(), restrictionEngineProvider.get());
  }

  public static InteractivityStore_Factory create(Provider<SharedPrefsHelper> prefsProvider,
      Provider<RestrictionEngine> restrictionEngineProvider) {
    return new InteractivityStore_Factory(prefsProvider, restrictionEngineProvider);
  }

  public static InteractivityStore newInstance(SharedPrefsHelper prefs,
      RestrictionEngine restrictionEngine) {
    return new InteractivityStore(prefs, restrictionEngine);
  }
}
