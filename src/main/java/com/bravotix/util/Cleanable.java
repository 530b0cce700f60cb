/*
 * Declares one cleanup hook; TTFTextRenderer's version drops its glyph cache and image.
 */
package com.bravotix.util;

public interface Cleanable
{
  public void cleanYourRoom();
}
