/*
 * Wires dependency injection into PlayerActivity. Each constructor registers a listener that calls
 * inject once the activity has a context. inject gets the activity component from a lazily built
 * ActivityComponentManager, casts it to PlayerActivity_GeneratedInjector, and fills the activity's
 * fields. The same manager also backs generatedComponent.
 */
package com.brivatix.ai.ui.player;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_PlayerActivity extends AppCompatActivity implements GeneratedComponentManagerHolder {
  /**
   * volatile so a manager published inside the lock is seen fully built by threads that skip the
   * lock on the fast path.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_PlayerActivity() {
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    // Both constructors register this listener, so injection happens during context setup rather
    // than in the constructor, before the activity is usable.
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Wraps the superclass factory so view models that Hilt knows are built from the component,
    // while others fall back to the default factory.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  protected void inject() {
    // The flag makes injection run at most once, even if the listener fires again.
    if (!injected) {
      injected = true;
      ((PlayerActivity_GeneratedInjector) generatedComponent()).injectPlayerActivity(UnsafeCasts.<PlayerActivity>unsafeCast(this));
    }
  }

  @Override
  public final ActivityComponentManager componentManager() {
    // Double-checked locking: the unlocked check avoids synchronizing after the first call, and
    // the second check stops two threads from each creating a manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  Hilt_PlayerActivity(int contentLayoutId) {
    super(contentLayoutId);
    _initHiltInternal();
  }
}
