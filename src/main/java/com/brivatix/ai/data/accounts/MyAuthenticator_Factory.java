/*
 * Supplies MyAuthenticator objects to the dependency graph: create stores a Context provider, and
 * each get call resolves that provider and passes the Context to newInstance, which calls the
 * constructor.
 */
package com.brivatix.ai.data.accounts;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * The scope metadata is empty, so this binding is unscoped and every get call builds a new
 * MyAuthenticator rather than reusing one.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
        "unchecked",
        "rawtypes",
        "KotlinInternal",
        "KotlinInternalInJava"
})
public final class MyAuthenticator_Factory implements Factory<MyAuthenticator> {
  private final Provider<Context> contextProvider;

  public MyAuthenticator_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MyAuthenticator get() {
    return newInstance(contextProvider.get());
  }

  public static MyAuthenticator_Factory create(Provider<Context> contextProvider) {
    return new MyAuthenticator_Factory(contextProvider);
  }

  public static MyAuthenticator newInstance(Context context) {
    return new MyAuthenticator(context);
  }
}
