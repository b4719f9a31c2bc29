/*
 * Hilt entry point in the fragment component; calling injectZoneFragment on a ZoneFragment fills
 * its injected members from that component's bindings.
 */
package com.brivatix.ai.ui.fragments.zone;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = ZoneFragment.class
)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface ZoneFragment_GeneratedInjector {
  void injectZoneFragment(ZoneFragment zoneFragment);
}
