package com.bravotix.ecutracker.profile.text;

import com.bravotix.ecutracker.profile.color.Color;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Convert;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ntr.ttme.DoubleRectangle;
import ntr.ttme.TrueTypeRegistry;
import ntr.ttme.TrueTypeText;
import ntr.ttme.View;

/**
 * Renders text for a font file, pixel height and color, and caches per-character glyph images
 * keyed on font path, character, height and color.
 */
public class TTFTextRenderer implements TextRenderer, Cleanable
{
  // resource path relative to the Class
  private static final String TTF_RESOURCE_PATH = "/ecutracker-res/ttf/";
  
  public static final String FONT_FFF_FORWARD = "FFF_Forward.ttf";
  public static final String FONT_BOMBARDIER = "bombardier.ttf";

  // The default font is "Bombardier"
  public static final String FONT_DEFAULT = FONT_BOMBARDIER;

  public static final String[] ALL_FONTS =  new String[]
  {
    FONT_FFF_FORWARD,
    FONT_BOMBARDIER
  };

  private static String GLYPH_KEY_SEP = "/";

  private String fontName_ = null; // file name, not full path
  private String fontPath_ = null; // file path, including TTF_RESOURCE_PATH
  private int heightInPixels_ = 0;
  private Color color_ = null;

  private Image stagingImage_ = Image.createImage( 1, 1);

  // set to 10 entries as an initial guess
  private Hashtable glyphCache_ = new Hashtable(10);

  // system font used by drawText
  static Font defaultFont_ = Font.getFont( Font.FACE_MONOSPACE,
                                           Font.STYLE_PLAIN,
                                           Font.SIZE_LARGE);

  //------------------------------------------------------------------------------------------------------------------
  public TTFTextRenderer( String font,
                          int    heightInPixels,
                          Color  color) throws Exception
  {
    fontName_ = font;
    fontPath_ = TTF_RESOURCE_PATH + fontName_;
    heightInPixels_ = heightInPixels;
    color_ = color;
    
    // Register the true type font if needed
    if ( TrueTypeRegistry.instance.get( fontPath_) == null)
    {
      String name = fontPath_;
      InputStream istream = TTFTextRenderer.class.getResourceAsStream( name);
      TrueTypeRegistry.instance.registerTrueType( name, istream);
    }

    // Repeats the assignment made above; the value is unchanged.
    heightInPixels_ = heightInPixels;
  }

  //------------------------------------------------------------------------------------------------------------------
  public void cleanYourRoom()
  {
    glyphCache_.clear();
    glyphCache_ = null;
    stagingImage_ = null;
  }
  
  //------------------------------------------------------------------------------------------------------------------
  public String generateKey()
  {
    // Must match the static generateKey so a renderer can be found again in TextRendererCache.
    return generateKey( fontName_, heightInPixels_, color_);
  }
  
  //------------------------------------------------------------------------------------------------------------------
  public static String generateKey( String font, int heightInPixels, Color color)
  {
    return new StringBuffer().append( Convert.toShortName( TTFTextRenderer.class)).append( GLYPH_KEY_SEP)
                             .append( font).append( GLYPH_KEY_SEP)
                             .append( heightInPixels).append( GLYPH_KEY_SEP)
                             .append( color).toString();
  }

  //------------------------------------------------------------------------------------------------------------------
  public synchronized void drawText( Graphics g,                  // graphics context to draw within
                                     String text,                 // text to render
                                     int x,                       // x-position where to render
                                     int y,                       // y-position where to render (baseline of text)
                                     boolean drawHorizontalLine,
                                     boolean isVCFrontEndDlg) throws Exception
  {
    // Draws with the monospace system font; the TrueType font, height and color are not used here.
    g.setFont( defaultFont_);
    g.drawString( text, x, y, Graphics.HCENTER | Graphics.BASELINE);
  }

  //------------------------------------------------------------------------------------------------------------------
  private String generateGlyphKey( String fontName, char textChar, int heightInPixels, Color color)
  {
    return new StringBuffer().append( fontName).append( GLYPH_KEY_SEP)
                             .append( textChar).append( GLYPH_KEY_SEP)
                             .append( heightInPixels).append( GLYPH_KEY_SEP)
                             .append( color).toString();
  }

  //------------------------------------------------------------------------------------------------------------------
  private Glyph[] getGlyphs( String text, Color color) throws Exception
  {
    Glyph[] glyphs = new Glyph[ text.length()];

    Image    image   = null;
    int[]    rgb   = new int[ 50*50];
    for (int i=0; i<rgb.length; i++)
    {
      rgb[ i] = 0;
    }

    for (int i=0; i<text.length(); i++)
    {
      // The key uses the full path, unlike the renderer key, which uses only the file name.
      String key = generateGlyphKey( fontPath_, text.charAt(i), heightInPixels_, color);
      Glyph glyph = (Glyph)glyphCache_.get( key);
      if ( glyph == null)
      {
        glyph = createTransparantBGGlyph( text.charAt(i), color);
        glyphCache_.put( key, glyph);
      }
      glyphs[i] = glyph;
    }

    return glyphs;
  }

  //------------------------------------------------------------------------------------------------------------------
  private Glyph createTransparantBGGlyph( char textChar, Color color) throws Exception
  {
    // draw text on standard background to determine ...
    // 1. left & right inset from pen position
    // 2. spacing to next character
    View view = new View(0, 0);

    double xViewTo0  = view.convertXViewToWorld(0);
    double yViewTo0  = view.convertYViewToWorld(0);
    TrueTypeText trueTypeText = new TrueTypeText( fontPath_,          // Font name
                                                  xViewTo0, yViewTo0, // Pen position (converted from view to world!!!)
                                                  "" + textChar,      // Source text
                                                  heightInPixels_,    // size in pixels
                                                  new Integer(color.value()),
                                                  new Integer(color.value()));

    // Determine the bounds of the text as it would be displayed on the bitmap cache
    trueTypeText.draw( view, stagingImage_.getGraphics());
    DoubleRectangle bounds = trueTypeText.getBounds();
    // Width covers the left inset plus the glyph width, then one spacing pixel; with X at 2 and
    // width 7 the image is 10 pixels wide.
    int width  = view.convertXWorldToView( bounds.getX())
               + view.convertXWorldToView( bounds.getWidth())
               + 1;             // 1 px space to next character
    int unadjHeight = Math.max( Math.abs( view.convertYWorldToView( bounds.getHeight())),
                                Math.abs( view.convertYWorldToView( bounds.getY())));
    // Height is the larger extent plus room below the baseline, so glyphs with and without a
    // descent share the same bottom row.
    int height = unadjHeight + (unadjHeight + view.convertYWorldToView( bounds.getY()));

    // Set the 'y' location of the text so that the bottom of the untranslated text is at 0
    int textOffsetFromTop = Math.abs( view.convertYWorldToView( bounds.getY()));
    // Shifts the text down so its top sits one pixel below the image's top edge.
    trueTypeText.translate( 0, view.convertYViewToWorld( textOffsetFromTop + 1));

    // Set a contrasting background color for the image on which the text will be drawn
    int bgColorValue = (color.equals( Color.GREEN) ? Color.RED.value() : Color.GREEN.value());

    // Set the image width, height, and paint the background
    Image image = Image.createImage(
                width,          // 1 px space to next character
                height + 1);
    Graphics g = image.getGraphics();
    g.setColor( bgColorValue);
    g.fillRect( 0, 0, image.getWidth(), image.getHeight());
    g.setColor( color.value());

    // Now paint the text to create an image with contrasting background color as shown here...
    // +--------------------------+
    // |                          |
    // |          *#*  ###        |
    // |        @#   * #   # @    |
    // |         #      #   @     |
    // |                @         |
    // |                          |
    // |                          |
    // |                          |
    // |                          |
    // |                          |
    // |                 x        |
    // +--------------------------+
    // The '@' denotes the bottom of the pre-translated text
    // The 'x' denotes the bottom of the translated text
    // All characters with a descent will have the exact same bottom location ('x')
    // Prior to creating the image we measure the background color of x,y = (0,0)
    // Once the image is created, all pixels with this same color value will have its alpha set to '0'
    //   (with the hope that the background was not painted with the default transparency color)
    int[] bgColor = new int[1];
    // The background color is sampled after filling but before drawing the text, so pixel (0,0)
    // holds only the fill color.
    image.getRGB( bgColor, 0, 1, 0, 0, 1, 1);

    // render the translated text
    trueTypeText.draw( view, g);

    // pixel buffer for the whole image
    int[] rgb = new int[ image.getWidth() * image.getHeight()];

    // get the background-colored pixels from the image and set their alpha to '0'
    image.getRGB( rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    for (int i=0; i<(image.getWidth() * image.getHeight()); i++)
    {
      if (rgb[ i] == bgColor[0])
      {
        // Clearing only the alpha byte turns the pixel fully transparent and keeps its RGB.
        rgb[ i] = rgb[ i] & 0x00FFFFFF;
      }
    }

    // turn the pixel buffer into an Image
    image = Image.createRGBImage( rgb, image.getWidth(), image.getHeight(), true);

    Glyph glyph = new Glyph();
    glyph.image_ = image;
    // Distance from the glyph's bottom edge back up to the top of the text before translation; a
    // caller can align glyphs on a common baseline with it.
    glyph.yOffset = height - textOffsetFromTop;
    return glyph;
  }

  //==================================================================================================================
  private static class Glyph
  {
    public Image image_ = null;
    public int   yOffset = 0;
  }
}
