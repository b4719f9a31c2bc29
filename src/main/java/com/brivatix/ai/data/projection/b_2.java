package com.brivatix.ai.data.projection;

/**
 * Empty abstract type with no members.
 */
public abstract class b_2 { }
