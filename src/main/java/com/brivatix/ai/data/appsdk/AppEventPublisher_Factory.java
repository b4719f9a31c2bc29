/*
 * Builds AppEventPublisher from a Context, an MqttClientHelper and a SharedPrefsHelper. create
 * stores the three providers. get resolves them in that order on every call and hands the results
 * to newInstance, the only place the constructor is called. The factory holds no instance itself.
 * The singleton scope recorded on the class is applied by the graph that wraps this factory, so
 * calling get directly still builds a new publisher each time.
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
 * The singleton scope lets the graph keep one AppEventPublisher, so every dependent, including
 * AppSdkController, receives the same publisher.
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
public final class AppEventPublisher_Factory implements Factory<AppEventPublisher> {
  private final Provider<Context> contextProvider;

  private final Provider<MqttClientHelper> mqttClientHelperProvider;

  private final Provider<SharedPrefsHelper> sharedPrefsHelperProvider;

  public AppEventPublisher_Factory(Provider<Context> contextProvider,
      Provider<MqttClientHelper> mqttClientHelperProvider,
      Provider<SharedPrefsHelper> sharedPrefsHelperProvider) {
    this.contextProvider = contextProvider;
    this.mqttClientHelperProvider = mqttClientHelperProvider;
    this.sharedPrefsHelperProvider = sharedPrefsHelperProvider;
  }

  @Override
  public AppEventPublisher get() {
    // The resolved arguments must stay in the constructor's order: context, MQTT helper, then
    // prefs helper.
    return newInstance(contextProvider.get(), mqttClientHelperProvider.get(), sharedPrefsHelperProvider.get());
  }

  public static AppEventPublisher_Factory create(Provider<Context> contextProvider,
      Provider<MqttClientHelper> mqttClientHelperProvider,
      Provider<SharedPrefsHelper> sharedPrefsHelperProvider) {
    return new AppEventPublisher_Factory(contextProvider, mqttClientHelperProvider, sharedPrefsHelperProvider);
  }

  public static AppEventPublisher newInstance(Context context, MqttClientHelper mqttClientHelper,
      SharedPrefsHelper sharedPrefsHelper) {
    return new AppEventPublisher(context, mqttClientHelper, sharedPrefsHelper);
  }
}
