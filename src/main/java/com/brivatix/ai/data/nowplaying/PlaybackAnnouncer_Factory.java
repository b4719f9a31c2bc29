/*
 * Builds PlaybackAnnouncer the same way NowPlayingReporter is built: an MqttClientHelper and a
 * SharedPrefsHelper are resolved in that order on each get and passed to newInstance. The
 * singleton scope on the class lets the graph hold one announcer that shares the graph's single
 * MQTT helper.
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
public final class PlaybackAnnouncer_Factory implements Factory<PlaybackAnnouncer> {
  private final Provider<MqttClientHelper> mqttProvider;

  private final Provider<SharedPrefsHelper> prefsProvider;

  public PlaybackAnnouncer_Factory(Provider<MqttClientHelper> mqttProvider,
      Provider<SharedPrefsHelper> prefsProvider) {
    this.mqttProvider = mqttProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public PlaybackAnnouncer get() {
    // Two distinct parameter types keep the positional call unambiguous. Reordering the
    // constructor requires matching changes here.
    return newInstance(mqttProvider.get(), prefsProvider.get());
  }

  public static PlaybackAnnouncer_Factory create(Provider<MqttClientHelper> mqttProvider,
      Provider<SharedPrefsHelper> prefsProvider) {
    return new PlaybackAnnouncer_Factory(mqttProvider, prefsProvider);
  }

  public static PlaybackAnnouncer newInstance(MqttClientHelper mqtt, SharedPrefsHelper prefs) {
    return new PlaybackAnnouncer(mqtt, prefs);
  }
}
