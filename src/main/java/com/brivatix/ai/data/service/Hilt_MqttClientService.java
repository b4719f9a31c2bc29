/*
 * Base that MqttClientService extends so it is injected in onCreate, before the service's own
 * onCreate body runs. The service component comes from a lazily built ServiceComponentManager, is
 * cast to MqttClientService_GeneratedInjector, and fills the service's fields.
 */
package com.brivatix.ai.data.service;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_MqttClientService extends Service implements GeneratedComponentManagerHolder {
  /**
   * Volatile so the double-checked lazy creation below publishes a fully built manager to other
   * threads.
   */
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected void inject() {
    // The flag makes injection run at most once.
    if (!injected) {
      injected = true;
      ((MqttClientService_GeneratedInjector) this.generatedComponent()).injectMqttClientService(UnsafeCasts.<MqttClientService>unsafeCast(this));
    }
  }
}
