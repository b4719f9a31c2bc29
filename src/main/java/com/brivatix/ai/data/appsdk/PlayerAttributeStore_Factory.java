/*
 * Creates PlayerAttributeStore from a single Context. get resolves the Context provider on each
 * call and forwards the result to newInstance. The singleton scope marked on the class lets the
 * graph keep one store, which AppSdkController then receives.
 */
package com.brivatix.ai.data.appsdk;

import android.content.Context;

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
public final class PlayerAttributeStore_Factory implements Factory<PlayerAttributeStore> {
  private final Provider<Context> contextProvider;

  public PlayerAttributeStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PlayerAttributeStore get() {
    // Direct calls to get bypass the graph's scoping and always construct a separate store.
    return newInstance(contextProvider.get());
  }

  public static PlayerAttributeStore_Factory create(Provider<Context> contextProvider) {
    return new PlayerAttributeStore_Factory(contextProvider);
  }

  public static PlayerAttributeStore newInstance(Context context) {
    return new PlayerAttributeStore(context);
  }
}
