/*
 * Assembles AppSdkController from five collaborators: Context, PlayerAttributeStore,
 * AppEventPublisher, MqttClientHelper and SharedPrefsHelper. Resolving the attribute store and
 * publisher providers can in turn build those objects through their own factories, so one get here
 * may construct a chain of dependencies. All five are fetched on each get and passed positionally
 * to newInstance, so any change to the controller's constructor signature must be mirrored in the
 * fields, create, get and newInstance together.
 */
package com.brivatix.ai.data.appsdk;

import android.content.Context;

import com.brivatix.ai.data.mqtt.MqttClientHelper;
import com.brivatix.ai.data.repository.SharedPrefsHelper;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Singleton scope means the graph creates one AppSdkController and shares it, for example with
 * PluginRunner.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
        "unchecked",
        "rawtypes",
        "KotlinInternal",
        "KotlinInternalInJava"
})
public final class AppSdkController_Factory implements Factory<AppSdkController> {
  private final Provider<Context> contextProvider;

  private final Provider<PlayerAttributeStore> attributeStoreProvider;

  private final Provider<AppEventPublisher> appEventPublisherProvider;

  // MqttClientHelper is also singleton-scoped, so under the graph this is the same helper instance
  // that AppEventPublisher receives.
  private final Provider<MqttClientHelper> mqttClientHelperProvider;

  private final Provider<SharedPrefsHelper> mPrefProvider;

  public AppSdkController_Factory(Provider<Context> contextProvider,
      Provider<PlayerAttributeStore> attributeStoreProvider,
      Provider<AppEventPublisher> appEventPublisherProvider,
      Provider<MqttClientHelper> mqttClientHelperProvider,
      Provider<SharedPrefsHelper> mPrefProvider) {
    this.contextProvider = contextProvider;
    this.attributeStoreProvider = attributeStoreProvider;
    this.appEventPublisherProvider = appEventPublisherProvider;
    this.mqttClientHelperProvider = mqttClientHelperProvider;
    this.mPrefProvider = mPrefProvider;
  }

  @Override
  public AppSdkController get() {
    // Providers are resolved left to right in constructor order. Swapping two arguments of the
    // same type would compile but wire the wrong objects.
    return newInstance(contextProvider.get(), attributeStoreProvider.get(), appEventPublisherProvider.get(), mqttClientHelperProvider.get(), mPrefProvider.get());
  }

  public static AppSdkController_Factory create(Provider<Context> contextProvider,
      Provider<PlayerAttributeStore> attributeStoreProvider,
      Provider<AppEventPublisher> appEventPublisherProvider,
      Provider<MqttClientHelper> mqttClientHelperProvider,
      Provider<SharedPrefsHelper> mPrefProvider) {
    return new AppSdkController_Factory(contextProvider, attributeStoreProvider, appEventPublisherProvider, mqttClientHelperProvider, mPrefProvider);
  }

  public static AppSdkController newInstance(Context context, PlayerAttributeStore attributeStore,
      AppEventPublisher appEventPublisher, MqttClientHelper mqttClientHelper,
      SharedPrefsHelper mPref) {
    return new AppSdkController(context, attributeStore, appEventPublisher, mqttClientHelper, mPref);
  }
}
