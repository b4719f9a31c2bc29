package com.brivatix.ai.ui.player;

import dagger.internal.IdentifierNameString;
import dagger.internal.KeepFieldType;

/**
 * Holds the class name behind the @LazyClassKey of PlayerViewModel_HiltModules.KeyModule.provide; the
 * component reads lazyClassKeyName to key its map, and keepFieldType keeps the class from being
 * renamed away from that name.
 */
@IdentifierNameString
public final class PlayerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.brivatix.ai.ui.player.PlayerViewModel";

  @KeepFieldType
  static PlayerViewModel keepFieldType;
}
