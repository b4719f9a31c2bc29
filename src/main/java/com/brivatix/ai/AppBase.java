/*
 * Empty abstract base type: it has no members and cannot be instantiated directly.
 */
package com.brivatix.ai;

public abstract class AppBase {
}
