/*
 * Abstract and memberless, so it serves only as a shared supertype.
 */
package com.brivatix.ai.data.kiosk;

public abstract class KioskHelperBase {
}
