package com.galvolin.utils;

/**
 * Marker for classes whose names and members must be kept as they are (no obfuscation).
 */
public interface NotProguard {
}
