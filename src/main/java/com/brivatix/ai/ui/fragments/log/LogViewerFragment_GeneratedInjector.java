/*
 * Hilt entry point in the fragment component through which a LogViewerFragment receives its
 * injected members via injectLogViewerFragment, using that component's bindings.
 */
package com.brivatix.ai.ui.fragments.log;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = LogViewerFragment.class
)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface LogViewerFragment_GeneratedInjector {
  void injectLogViewerFragment(LogViewerFragment logViewerFragment);
}
