package com.bravotix.ecutracker;

import com.bravotix.util.Cleanable;
import com.bravotix.util.ImageEffect;
import com.bravotix.util.Lang;
import com.bravotix.util.Log;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a splash screen with a small fade-in
 *
 * TODO: Move the fade-in logic into its own class, so this can fade ANY 
 * Displayable
 */
public class SplashForm
    extends Canvas
    implements Cleanable,
               Runnable
{

    /** Path to the logo image */
    public static final String LOGO_NAME    = "logo.png";
    /**
     * The logo is loaded from the application resources, so this path must start with '/' and
     * match the resource folder layout.
     */
    public static final String LOGO_PATH    = "/ecutracker-res/img/" 
                                              + SplashForm.LOGO_NAME;
  
    /** Private copy of main midlet */
    private ECUTrackerMidlet trackerMidlet_ = null;

    /** Form to return to when task complete */
    private Displayable closeToThisForm_    = null;


    /**
     * Each fade pass removes 20 from the overlay alpha, so starting at 255 the loop in run() makes
     * 13 passes.
     */
    private static final int ALPHA_STEP     = 20;      
    private boolean enableFade_      = false;
    /**
     * 255 is both the starting overlay alpha (fully opaque) and the minimum number of alpha levels
     * the constructor requires before it allows the fade.
     */
    private int fadeAlpha_           = 255;
    private Image aboutImage_        = null;
    private int[] fadeRGB_           = null;

    /**
     * Default Constructor
     *
     * @param form The main midlet
     * @param closeToThisForm Form to show on key press, or null to stay open
     * @param enableFade Whether to fade the splash in
     */
    public SplashForm(ECUTrackerMidlet form,
                      Displayable closeToThisForm,
                      boolean enableFade)
    {
        // Privatize the main midlet
        this.trackerMidlet_ = form;
        // When this is null, key and pointer presses do nothing and the splash stays on screen.
        this.closeToThisForm_ = closeToThisForm;
        this.enableFade_ = enableFade;
        
        // Check if we can do that fancy ass blending crap?
        if (Display.getDisplay(this.trackerMidlet_).numAlphaLevels() < fadeAlpha_)
        {
            // Not enough alpha levels, disable fade
            this.enableFade_ = false;
        }
    }

    /**
     * Cleans the class data
     */
    public void cleanYourRoom()
    {
        // Decouple all MIDLET data
        this.trackerMidlet_ = null;
    }    

    /**
     * Started only from paint(), once the overlay buffer exists. Each pass lowers the overlay's
     * alpha and asks for a repaint, so the splash shows through gradually.
     */
    public void run()
    {
        while (enableFade_ && fadeAlpha_ >= 0)
        {
            fadeAlpha_ -= ALPHA_STEP;
            ImageEffect.blend(fadeRGB_, fadeAlpha_);
            this.repaint();
        
            // Yielding gives the UI thread a chance to paint between blend steps.
            Thread.yield();
        }
    }
    
    /**
     * Overrides the canvas paint to draw the splash
     */
    protected void paint(Graphics g)
    {
        //-- Grab width and height
        int width = this.getWidth();
        int height = this.getHeight();

        //-- Create the about screen image
        if (this.aboutImage_ == null)
        {
            // The splash is drawn once into an offscreen image and reused on every later paint.
            // Its size is fixed by the canvas size at the first paint.
            this.aboutImage_ = Image.createImage(width, height);            
            Graphics offG = this.aboutImage_.getGraphics();

            // Fill the entire background white
            offG.setColor(0xffffff);
            offG.fillRect(0, 0, this.getWidth(), this.getHeight());            
           
            // Set the base text color
            offG.setColor(0x000066);

            // Text lines stack upward from the vertical centre. Each line sits one font height
            // plus 5 pixels above the previous one.
            offG.setFont(Font.getDefaultFont());

            //-- Copyright/Version Info
            offG.drawString("fuelgauge-app.example", width/2, (height/2), 
                    Graphics.BOTTOM | Graphics.HCENTER);
            offG.drawString(ECUTrackerMidlet.APP_COPYRIGHT,
                            width/2, 
                            (height/2) - offG.getFont().getHeight() - 5,
                            Graphics.BOTTOM | Graphics.HCENTER);
            offG.drawString(ECUTrackerMidlet.APP_VERSION,
                            width/2, 
                            (height/2) - (offG.getFont().getHeight() * 2) - 10,
                            Graphics.BOTTOM | Graphics.HCENTER);

            // The title uses a large bold font, so its offset is three times this font's height
            // plus 15 pixels above the centre.
            offG.setFont(Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_LARGE));
            offG.drawString(ECUTrackerMidlet.APP_NAME, 
                    	width/2, 
                    	(height/2) - (offG.getFont().getHeight() * 3) - 15,
                    	Graphics.BOTTOM | Graphics.HCENTER);
            // Draw the logo
            Image logoImg = null;            
            try
            {
                // If the logo fails to load, the error is only logged and the rest of the splash
                // is still shown.
                logoImg = Image.createImage(LOGO_PATH);
                offG.drawImage(logoImg, width / 2, (height / 2) + 10, Graphics.TOP
                        | Graphics.HCENTER);
            } 
            catch(Exception e)
            {
                Log.error(this, "Unable to Render Logo", e);
            }

            // The hint is drawn only when a key press will actually close the splash.
            if (closeToThisForm_ != null)
            {
                //-- Help Text
                offG.drawString(Lang.get("app.anykey"),
                        width / 2,
                        height - 5,
                        Graphics.BOTTOM | Graphics.HCENTER);
            } 
            
            // Generate an RGB Buffer for Fancy Ass Graphics!
            if (this.enableFade_)
            {
                // The overlay is a solid dark image, converted to an ARGB pixel array that
                // ImageEffect.blend then adjusts.
                Image imageCopy = Image.createImage(width, height);
                Graphics copyG = imageCopy.getGraphics();
                copyG.setColor(0x0a0a14);
                copyG.fillRect(0, 0, width, height);
                // One int per pixel, so a 240x320 screen needs 76800 entries.
                fadeRGB_ = new int[width * height];
                
                imageCopy.getRGB(fadeRGB_, 0, width, 0, 0, width, height);
                // This sits inside the one-time image build, so only one fade thread is ever
                // started per SplashForm.
                new Thread(this).start();
            }
            
        }
        
        // Draw the offscreen graphics
        g.drawImage(this.aboutImage_, 0, 0, 0);
    
        // Apply fancy ass about screen effects
        if (this.enableFade_)
        {
           // processAlpha is true, so the overlay's current alpha lets the splash underneath show
           // through.
           g.drawImage(Image.createRGBImage (fadeRGB_, width, height, true), 
                      0, 0, 0);
        }
           
    } 

    /**
     * Any key press?  Return to the main app form
     */
    protected void keyPressed(int keyCode)
    {
        if (this.closeToThisForm_ != null)
        {
            // Key presses are used only when a return form was given.
            Display.getDisplay(this.trackerMidlet_).setCurrent(
                    this.closeToThisForm_);
            // Suggests collecting the splash images now that this screen is no longer shown.
            System.gc();
        }
    }
    
    /**
     * Simulate a key press on pointer press
     */
    protected void pointerPressed(int x, int y)
    {
        // A tap behaves like any key press. The key code is ignored.
        keyPressed(0);
    }
}
