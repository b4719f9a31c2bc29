/*
 * Hilt entry point in the fragment component through which an ExoPlayerFragment receives its
 * injected members via injectExoPlayerFragment, using that component's bindings.
 */
package com.brivatix.ai.ui.fragments.exoplayer;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = ExoPlayerFragment.class
)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface ExoPlayerFragment_GeneratedInjector {
  void injectExoPlayerFragment(ExoPlayerFragment exoPlayerFragment);
}
