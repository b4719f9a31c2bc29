/*
 * Builds NowPlayingReporter from the shared MqttClientHelper and a SharedPrefsHelper. get resolves
 * the MQTT provider first, then prefs, and passes both to newInstance, which calls the
 * constructor. The singleton scope on the class lets the graph keep one reporter, and it receives
 * the same MQTT helper as the other singleton consumers.
 */
package com.brivatix.ai.data.nowplaying;

import com.brivatix.ai.data.mqtt.MqttClientHelper;
import com.brivatix.ai.data.repository.SharedPrefsHelper;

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
public final class NowPlayingReporter_Factory implements Factory<NowPlayingReporter> {
  private final Provider<MqttClientHelper> mqttProvider;

  private final Provider<SharedPrefsHelper> prefsProvider;

  public NowPlayingReporter_Factory(Provider<MqttClientHelper> mqttProvider,
      Provider<SharedPrefsHelper> prefsProvider) {
    this.mqttProvider = mqttProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public NowPlayingReporter get() {
    // Argument order mirrors the constructor: MQTT helper, then prefs helper.
    return newInstance(mqttProvider.get(), prefsProvider.get());
  }

  public static NowPlayingReporter_Factory create(Provider<MqttClientHelper> mqttProvider,
      Provider<SharedPrefsHelper> prefsProvider) {
    return new NowPlayingReporter_Factory(mqttProvider, prefsProvider);
  }

  public static NowPlayingReporter newInstance(MqttClientHelper mqtt, SharedPrefsHelper prefs) {
    return new NowPlayingReporter(mqtt, prefs);
  }
}
