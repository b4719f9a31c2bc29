/*
 * Creates MqttClientHelper from a Context. Under its singleton scope the graph keeps one helper
 * and injects it into AppEventPublisher, AppSdkController, NowPlayingReporter and
 * PlaybackAnnouncer, so all of them share one instance.
 */
package com.brivatix.ai.data.mqtt;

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
public final class MqttClientHelper_Factory implements Factory<MqttClientHelper> {
  private final Provider<Context> contextProvider;

  public MqttClientHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MqttClientHelper get() {
    // Each direct get builds another helper, separate from the graph's shared one.
    return newInstance(contextProvider.get());
  }

  public static MqttClientHelper_Factory create(Provider<Context> contextProvider) {
    return new MqttClientHelper_Factory(contextProvider);
  }

  public static MqttClientHelper newInstance(Context context) {
    return new MqttClientHelper(context);
  }
}
