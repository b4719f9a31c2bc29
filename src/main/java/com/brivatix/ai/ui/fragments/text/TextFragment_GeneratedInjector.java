/*
 * Hilt entry point in the fragment component; calling injectTextFragment on a TextFragment fills
 * its injected members from that component's bindings.
 */
package com.brivatix.ai.ui.fragments.text;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = TextFragment.class
)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface TextFragment_GeneratedInjector {
  void injectTextFragment(TextFragment textFragment);
}
