/*
 * Builds a MqttClientHelper for Dagger from the Context its provider supplies, and leaves
 * construction to AppModule. Each get() fetches the Context again and calls AppModule again.
 * Nothing is cached here, and the singleton scope exists only as metadata.
 */
package com.brivatix.ai.di;

import android.content.Context;

import com.brivatix.ai.data.mqtt.MqttClientHelper;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AppModule_ProvideMqttClientHelperFactory implements Factory<MqttClientHelper> {
  private final Provider<Context> contextProvider;

  public AppModule_ProvideMqttClientHelperFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MqttClientHelper get() {
    return provideMqttClientHelper(contextProvider.get());
  }

  public static AppModule_ProvideMqttClientHelperFactory create(
      Provider<Context> contextProvider) {
    return new AppModule_ProvideMqttClientHelperFactory(contextProvider);
  }

  public static MqttClientHelper provideMqttClientHelper(Context context) {
    // A null result from AppModule causes a NullPointerException here, so callers never receive
    // null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideMqttClientHelper(context));
  }
}
