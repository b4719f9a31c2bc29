package com.brivatix.ai.data.downloader;

/**
 * Empty abstract type with no members.
 */
public abstract class a_2 { }
