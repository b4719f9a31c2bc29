/*
 * Declares an empty abstract class with no members of its own.
 */
package com.brivatix.ai;

public abstract class ComponentDepB {
}
