/*
 * Declares an empty abstract class with no members, constructors or behavior.
 */
package com.brivatix.ai.ui.player;

public abstract class b_2 {
}
