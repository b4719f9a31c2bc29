/*
 * Declares an empty abstract class; only subclasses can ever be instantiated.
 */
package com.brivatix.ai;

public abstract class ComponentDepG {
}
