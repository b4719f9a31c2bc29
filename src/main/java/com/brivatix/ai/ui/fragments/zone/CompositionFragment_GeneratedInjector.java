/*
 * Hilt entry point in the fragment component through which a CompositionFragment receives its
 * injected members via injectCompositionFragment, using that component's bindings.
 */
package com.brivatix.ai.ui.fragments.zone;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = CompositionFragment.class
)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface CompositionFragment_GeneratedInjector {
  void injectCompositionFragment(CompositionFragment compositionFragment);
}
