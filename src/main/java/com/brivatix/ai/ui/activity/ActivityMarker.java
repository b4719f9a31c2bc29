/*
 * Another empty abstract class, with no fields or methods at all.
 */
package com.brivatix.ai.ui.activity;

public abstract class ActivityMarker {
}
