/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.brivatix.ai.info;

public abstract class InfoBase {
}
