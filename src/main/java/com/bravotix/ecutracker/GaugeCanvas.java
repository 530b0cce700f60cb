/*
 * Full-screen canvas that draws the active profile's gauges through a ProfileRenderer, lays a
 * five-item popup menu over them when it is open, and turns protocol callbacks into status-bar
 * text. Key presses change pages, cycle color models, open the menu or switch to MainControlForm,
 * and menu choices call back into ECUTrackerMidlet. On double-buffered devices painting goes
 * straight to the screen, and on others it goes through an off-screen image the size of the
 * canvas. Each protocol callback sets the status message and then asks for a repaint, so drawing
 * itself always happens later in paint.
 */
package com.bravotix.ecutracker;

import com.bravotix.ecutracker.ecu.comm.ProtocolEventListener;
import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.menu.MenuRenderer;
import com.bravotix.ecutracker.profile.ProfileRenderer;
import com.bravotix.ecutracker.profile.color.ColorModel;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Convert;
import com.bravotix.util.Lang;
import com.bravotix.util.Rect;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GaugeCanvas extends Canvas implements Cleanable,ProtocolEventListener {
    /**
     * Five frames of a marker that bounces across the status bar and moves one step for each
     * fetched parameter batch.
     */
    private static final String SCAN_IND_0 = "[*    ]";
    private static final String SCAN_IND_1 = "[ *   ]";
    private static final String SCAN_IND_2= "[  *  ]";
    private static final String SCAN_IND_3= "[   * ]";
    private static final String SCAN_IND_4= "[    *]";

    private ECUTrackerMidlet trackerMidlet_ = null;
    private ProfileRenderer profileRenderer_ = null;
    private ColorModel colorModel_ = ColorModel.DEFAULT_MODEL;
    /**
     * Off-screen image, used only when the device does not double-buffer; null otherwise.
     */
    private Image graphicsBuffer_ = null;
    /**
     * True while the marker moves right; it flips at index 4 and again at index 0.
     */
    private boolean scanIndexDirection_ = true;
    private int scanIndex_ = 0;
    /**
     * Time in milliseconds of the last finished init or batch, used to show the gap between
     * batches.
     */
    private long lastBatchTime_ = 0;
    
    private boolean menuActive_ = false;
    private MenuRenderer menuRenderer_ = new MenuRenderer();
    /**
     * These indexes must match the order of the addItem calls in the constructor, because
     * getSelected returns a position; reordering the items without updating these values would run
     * the wrong action.
     */
    private static final int MENU_CONNECT = 0;
    private static final int MENU_DISCONNECT = 1;
    private static final int MENU_SETTINGS = 2;
    private static final int MENU_SENSOR_PUSH = 3;
    private static final int MENU_BACK = 4;
    
    public GaugeCanvas(ECUTrackerMidlet trackerMidlet){
        super();
        setFullScreenMode(true);
        this.trackerMidlet_ = trackerMidlet;
        
        // Without platform double-buffering, an image the size of the canvas is created here, and
        // sizeChanged recreates it whenever the size changes.
        if(!isDoubleBuffered()){
            graphicsBuffer_ = Image.createImage(getWidth(),getHeight());
        }
        
        menuRenderer_.addItem(Lang.get("common.command.connect"));
        menuRenderer_.addItem(Lang.get("common.command.disconnect"));
        menuRenderer_.addItem(Lang.get("common.command.settings"));
        menuRenderer_.addItem(Lang.get("common.command.sensorpushstatus"));
        menuRenderer_.addItem(Lang.get("common.command.done"));
    }
    
    /**
     * Releases the renderers and references; after this the canvas must not be painted or sent
     * keys, since the midlet and menu renderer are gone.
     */
    public void cleanYourRoom(){
        if(profileRenderer_ != null){
            profileRenderer_.cleanYourRoom();
        }
        trackerMidlet_ = null;
        profileRenderer_ = null;
        graphicsBuffer_ = null;
        menuRenderer_.cleanYourRoom();
        menuRenderer_ = null;
    }

    /**
     * Swaps in the new renderer and repaints, so the new profile is drawn at once.
     */
    public void setProfileRenderer(ProfileRenderer profileRenderer) {
        if(this.profileRenderer_ != null){
            this.profileRenderer_ = null;
        }
        this.profileRenderer_ = profileRenderer;
        this.repaint();
    }
    
    protected void sizeChanged(int w, int h) {
        super.sizeChanged(w,h);
        if(!isDoubleBuffered()){
            graphicsBuffer_ = Image.createImage(w,h);
        }
        this.repaint();
        System.gc();
    }
    
    protected void paint (Graphics g) {
        if(isShown() && profileRenderer_!=null){
            try{
                // Bounds hold the last pixel coordinates, e.g. 0,0 to 239,319 on a 240 by 320
                // screen.
                Rect bounds = new Rect(0,0,getWidth()-1,getHeight()-1);
                if(isDoubleBuffered()){
                    profileRenderer_.render(g, bounds, colorModel_);
                    if (menuActive_){
                        menuRenderer_.render(g, bounds, colorModel_);
                    }
                }else{
                    // Gauges and menu are drawn into the off-screen image first and then copied in
                    // one drawImage call, so they appear on screen together.
                    Graphics bufferGraphics = graphicsBuffer_.getGraphics();
                    profileRenderer_.render(bufferGraphics, bounds, colorModel_);
                    if (menuActive_){
                        menuRenderer_.render(bufferGraphics, bounds, colorModel_);
                    }
                    g.drawImage(graphicsBuffer_, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            }catch(Throwable t){
                // Any failure while rendering is printed and swallowed, so it does not escape
                // paint.
                t.printStackTrace();
            }
        }
    }
    
    protected void keyPressed(int keyCode) {
        //force the gauge canvas to do a full redraw whenever we capture a keypress
        profileRenderer_.forceFullRedraw();
        
        // With the menu open, up, down and fire are used by the menu; other keys fall through to
        // the normal handling below, e.g. left still changes page.
        if (menuActive_  && menuKeyPressed(keyCode)) return;
        
        if(Canvas.FIRE == getGameAction(keyCode)){
            menuActive_ = true;
        }else if(Canvas.LEFT == getGameAction(keyCode)){
            profileRenderer_.setActivePage(profileRenderer_.getActivePage() - 1);
        }else if(Canvas.RIGHT == getGameAction(keyCode)){
            profileRenderer_.setActivePage(profileRenderer_.getActivePage() + 1);
        }else if(Canvas.DOWN == getGameAction(keyCode)){
            // Moves to the next color model; the loop stops one short of the end, so on the last
            // model nothing matches and it stays, e.g. with three models index 2 stays at 2.
            for(int i=0;i<ColorModel.ALL_MODELS.length - 1;i++){
                if (ColorModel.ALL_MODELS[i] == colorModel_){
                    colorModel_ = ColorModel.ALL_MODELS[i + 1];
                    break;
                }
            }
            this.repaint();
            return;
        }else if(Canvas.UP == getGameAction(keyCode)){
            // Moves to the previous model and stops at index 0 in the same way; both color
            // branches repaint and return early.
            for(int i=ColorModel.ALL_MODELS.length - 1;i>=1;i--){
                if (ColorModel.ALL_MODELS[i] == colorModel_){
                    colorModel_ = ColorModel.ALL_MODELS[i - 1];
                    break;
                }
            }
            this.repaint();
            return;
        }else if(keyCode == 63 && System.getProperty("microedition.platform").equalsIgnoreCase("Palm OS")){
            //dont do anything special for this key on palm
        }else{
            // Any other key opens the control list, except key code 63 on a platform reporting
            // Palm OS, which only repaints.
            Display.getDisplay(this.trackerMidlet_).setCurrent(new MainControlForm(this.trackerMidlet_));
        }
        this.repaint();
    }

    /**
     * Returns true when the menu handled the key. Fire closes the menu before running the chosen
     * action, so any screen it opens replaces a canvas that no longer shows the menu. Repaint runs
     * for every key, handled or not.
     */
    private boolean menuKeyPressed(int keyCode) {
        boolean acted = false;
        
        if(Canvas.UP == getGameAction(keyCode)) { menuRenderer_.selectUp(); acted = true; }
        else if(Canvas.DOWN == getGameAction(keyCode)) {menuRenderer_.selectDown(); acted = true; }
        else if(Canvas.FIRE == getGameAction(keyCode)) { 
            menuActive_ = false; 
            switch(menuRenderer_.getSelected()){  
            // Done only closes the menu.
            case MENU_BACK:
                break;
            case MENU_CONNECT:
                this.trackerMidlet_.doConnect();
                break;
            case MENU_DISCONNECT:
                this.trackerMidlet_.doDisconnect();
                break;
            case MENU_SETTINGS:
                Display.getDisplay(this.trackerMidlet_).setCurrent(new MainControlForm(this.trackerMidlet_));
                break;
            case MENU_SENSOR_PUSH:
                Display.getDisplay(this.trackerMidlet_).setCurrent(new SensorPushStatusForm(this.trackerMidlet_,this));
                break;
            }
            acted = true; 
        }
        
        this.repaint();
        
        return acted;
    }

    /**
     * Skipped when there is no renderer or no status bar, so protocol events that arrive before a
     * profile is set are dropped.
     */
    private void setStatus(String string){
        if (profileRenderer_ != null && profileRenderer_.getStatusBar() != null) {
            profileRenderer_.getStatusBar().setStatusMessage(string);
        }
    }
    
    protected void pointerPressed(int x, int y){
        super.pointerPressed(x,y);
        // getPageIndex gives -1 when the tap misses the page bar; such a tap opens the control
        // list instead.
        int pg = profileRenderer_.getPageBar().getPageIndex(x,y);
        if (pg != -1){
            profileRenderer_.setActivePage(pg);
            this.repaint();
        }else{
            Display.getDisplay(this.trackerMidlet_).setCurrent(new MainControlForm(this.trackerMidlet_));
        }
    }
    
    public void initStarted() {
        setStatus(Lang.get("protocol.status.init.started"));
        this.repaint();
    }

    public void initStatus(String message) {
        if(message == null){
            // A null message is replaced by fixed placeholder text, so the status bar still shows
            // something.
            message = "null??";
        }
        setStatus(message);
        this.repaint();
    }

    public void initFinished() {
        // Starts the batch timer, so the first parametersFetched reports the time since init
        // finished.
        lastBatchTime_ = System.currentTimeMillis();
        setStatus(Lang.get("protocol.status.init.finished"));
        this.repaint();
    }

    public void protocolConnecting() {
        setStatus(Lang.get("protocol.status.connecting"));
        this.repaint();
    }

    public void protocolDisconnected() {
        setStatus(Lang.get("protocol.status.disconnected"));
        this.repaint();
    }

    /**
     * A null or empty batch shows a single dash; otherwise the status reads the marker, the
     * seconds since the previous batch and the free heap.
     */
    public void parametersFetched(ECUParameter[] currentValues) {
        if(currentValues != null && currentValues.length != 0){
            String scanindstr = null;
            // Picks the frame for the current index before moving it, so the frames shown run
            // 0,1,2,3,4,3,2,1,0,1 and so on.
            switch (scanIndex_){
            case 0:
                scanindstr = SCAN_IND_0;
                break;
            case 1:
                scanindstr = SCAN_IND_1;
                break;
            case 2:
                scanindstr = SCAN_IND_2;
                break;
            case 3:
                scanindstr = SCAN_IND_3;
                break;
            case 4:
                scanindstr = SCAN_IND_4;
                break;
            default:
                scanIndex_ = 0;
            break;
            }
        
            // Bounce: reaching 4 while rising turns the direction down, and reaching 0 while
            // falling turns it up.
            if(scanIndexDirection_){
                scanIndex_++;
                if(scanIndex_>=4){
                    scanIndexDirection_ = false;
                    scanIndex_ = 4;
                }
            }else{
                scanIndex_--;
                if(scanIndex_<=0){
                    scanIndexDirection_ = true;
                    scanIndex_ = 0;
                }
            }

            // Elapsed milliseconds become seconds, e.g. 1250 ms gives 1.25, which Convert then
            // formats before the unit suffix is added.
            String timestr = Convert.toString(((double)( System.currentTimeMillis() - lastBatchTime_))/1000,2) + Lang.get("common.second.short");
            // Free memory in whole kilobytes, e.g. 524288 bytes shows as 512kb.
            setStatus(scanindstr + " " + timestr + " " + (Runtime.getRuntime().freeMemory()/1024) + "kb");
        }else{
            setStatus("-");
        }
        
        // Reset after every call, empty ones included, so each report measures from the previous
        // batch.
        lastBatchTime_ = System.currentTimeMillis();
        this.repaint();
    }

}
