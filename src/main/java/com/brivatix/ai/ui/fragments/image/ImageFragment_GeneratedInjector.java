/*
 * Hilt entry point in the fragment component; calling injectImageFragment on an ImageFragment
 * fills its injected members from that component's bindings.
 */
package com.brivatix.ai.ui.fragments.image;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = ImageFragment.class
)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface ImageFragment_GeneratedInjector {
  void injectImageFragment(ImageFragment imageFragment);
}
