/*
 * Shared static fields with no locking; a value of 0 means not yet known, not a size limit.
 */
package com.misavio.laguBTSkorea.BTSkorea;

/** The largest bitmap a hardware-accelerated canvas of this device takes; 0 until one is drawn. */
public class TextureLimits {
    public static int maxTextureWidth;
    public static int maxTextureHeight;
}
