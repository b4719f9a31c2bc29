/*
 * Hilt entry point in the service component; calling injectMqttClientService on a
 * MqttClientService fills its injected members from that component's bindings.
 */
package com.brivatix.ai.data.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = MqttClientService.class
)
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
public interface MqttClientService_GeneratedInjector {
  void injectMqttClientService(MqttClientService mqttClientService);
}
