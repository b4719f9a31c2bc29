/*
 * Builds PluginRunner from a Context, the AppSdkController and a LogQueueManager. Because the
 * controller provider may itself build AppSdkController along with its attribute store, publisher,
 * MQTT helper and prefs helper, the first get can set off construction of most of the appsdk
 * package. Later resolutions reuse the scoped singletons held by the graph.
 */
package com.brivatix.ai.data.appsdk;

import android.content.Context;

import com.brivatix.ai.utils.LogQueueManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Singleton scope: the graph keeps a single PluginRunner, and the controller is singleton-scoped
 * too, so one runner is tied to one controller.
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
public final class PluginRunner_Factory implements Factory<PluginRunner> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSdkController> controllerProvider;

  private final Provider<LogQueueManager> logManagerProvider;

  public PluginRunner_Factory(Provider<Context> contextProvider,
      Provider<AppSdkController> controllerProvider,
      Provider<LogQueueManager> logManagerProvider) {
    this.contextProvider = contextProvider;
    this.controllerProvider = controllerProvider;
    this.logManagerProvider = logManagerProvider;
  }

  @Override
  public PluginRunner get() {
    // Arguments are fetched in order: context, controller, log manager. Each fetch can throw if
    // building that dependency fails, and no runner is created in that case.
    return newInstance(contextProvider.get(), controllerProvider.get(), logManagerProvider.get());
  }

  public static PluginRunner_Factory create(Provider<Context> contextProvider,
      Provider<AppSdkController> controllerProvider,
      Provider<LogQueueManager> logManagerProvider) {
    return new PluginRunner_Factory(contextProvider, controllerProvider, logManagerProvider);
  }

  public static PluginRunner newInstance(Context context, AppSdkController controller,
      LogQueueManager logManager) {
    return new PluginRunner(context, controller, logManager);
  }
}
