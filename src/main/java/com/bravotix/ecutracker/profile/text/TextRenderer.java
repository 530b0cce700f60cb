/*
 * Drawing contract: render text at x,y into a Graphics context; implementations may throw.
 */
package com.bravotix.ecutracker.profile.text;

import javax.microedition.lcdui.Graphics;

public interface TextRenderer
{
  public void drawText( Graphics g, String text, int x, int y, boolean drawHorizontalLine, boolean isVCFrontEndDlg) throws Exception;
}
