/*
 * A static, process-wide table mapping string keys to shared TextRenderer instances; the private
 * constructor leaves only the static methods.
 */
package com.bravotix.ecutracker.profile.text;

import java.util.Hashtable;

public class TextRendererCache
{
  private static Hashtable cache_ = new Hashtable(1);

  private TextRendererCache()
  {
  }
  
  /**
   * Returns null when the key is absent.
   */
  public static TextRenderer get( String key)
  {
    return (TextRenderer)cache_.get( key);
  }
  
  public static void put( String key, TextRenderer renderer)
  {
    cache_.put( key, renderer);
  }
  
  public static void remove( String key)
  {
    cache_.remove( key);
  }
  
  public static void clear()
  {
    cache_.clear();
  }
}
