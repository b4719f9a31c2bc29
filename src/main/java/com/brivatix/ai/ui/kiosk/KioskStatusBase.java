/*
 * Empty abstract base type that declares no members, so subclasses inherit nothing from it.
 */
package com.brivatix.ai.ui.kiosk;

public abstract class KioskStatusBase {
}
