/*
 * Produces the SharedPrefsHelper by passing the Context from its provider to AppModule. The
 * Context is looked up on each get(), and each get() asks AppModule for a new helper, because no
 * result is kept here.
 */
package com.brivatix.ai.di;

import android.content.Context;

import com.brivatix.ai.data.repository.SharedPrefsHelper;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AppModule_ProvideSharedPrefFactory implements Factory<SharedPrefsHelper> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideSharedPrefFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPrefsHelper get() {
    // The Context is fetched here rather than in the constructor, so the lookup waits until a
    // helper is actually requested.
    return provideSharedPref(contextProvider.get());
  }

  public static AppModule_ProvideSharedPrefFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideSharedPrefFactory(contextProvider);
  }

  public static SharedPrefsHelper provideSharedPref(Context context) {
    // Throws if AppModule returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSharedPref(context));
  }
}
