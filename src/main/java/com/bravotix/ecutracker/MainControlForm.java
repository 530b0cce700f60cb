/*
 * Implicit list of the device config's profiles, in which the stored active profile is
 * check-marked and preselected, plus commands for connecting, disconnecting, settings forms, about
 * and exit. Choosing a list item stores its index as the active profile, reinitializes the midlet
 * and shows the gauge screen. Forms that replace this one are given the midlet before
 * cleanYourRoom drops the references. The check-mark images come from a static initializer that
 * runs before any instance is built.
 */
package com.bravotix.ecutracker;

import com.bravotix.ecutracker.config.LocalSettingsStore;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Lang;
import com.bravotix.util.Log;
import com.bravotix.util.TrackerRuntimeException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MainControlForm
extends List
implements CommandListener,Cleanable{
    /**
     * Set when javax.bluetooth.LocalDevice can be loaded; only then is the Bluetooth device
     * command offered.
     */
    private boolean foundBluetoothStack_ = false;
    private ECUTrackerMidlet trackerMidlet_ = null;
    private Command connectCommand_ = null;
    private Command disconnectCommand_ = null;
    private Command exitCommand_ = null;
    private Command debugCommand_ = null;
    private Command backCommand_ = null;
    private Command profileCommand_ = null;
    private Command sensorOptionsCommand_ = null;
    private Command comPortCommand_ = null;
    private Command btDevCommand_ = null;
    private Command aboutCommand_ = null;
    
    /**
     * Shared by every instance and loaded once by the static block at the end of the class.
     */
    public static Image CHECK_MARK = null;
    public static Image BLANK_CHECK_MARK = null;
    
    public MainControlForm(ECUTrackerMidlet trackerMidlet){
        super(Lang.get("form.control.label.profiles"),List.IMPLICIT);
        trackerMidlet_ = trackerMidlet;
        this.setCommandListener(this);
        
        try{
            // Loading the class by name tests for the Bluetooth API without linking to it; any
            // Throwable, including an error for a missing class, means there is no stack.
            Class.forName("javax.bluetooth.LocalDevice");
            foundBluetoothStack_ = true;
        }catch(Throwable t){
            foundBluetoothStack_ = false;
        }
        

        int selPro = 0;
        try{
            if(trackerMidlet_.getDeviceConfig() != null){
                selPro = LocalSettingsStore.getStore().getActiveProfileIndex();
                // A stored index outside the current profile list, e.g. 5 with three profiles,
                // falls back to the first profile.
                if(selPro < 0 || selPro >= trackerMidlet_.getDeviceConfig().getProfileCount()){
                    selPro = 0;
                }
                
                for(int i=0;i<trackerMidlet_.getDeviceConfig().getProfileCount();i++){
                    String pn = trackerMidlet_.getDeviceConfig().getProfile(i).getName();
                    if(selPro == i){
                        // append returns the new item's index, which is selected at once so that
                        // the active profile is highlighted.
                        this.setSelectedIndex(this.append(pn,CHECK_MARK),true);
                    }else{
                        this.append(pn,BLANK_CHECK_MARK);
                    }
                }
            }
        }catch(Exception e){
            // A failure is logged and the constructor goes on, so the commands below are still
            // added even when the list is empty.
            Log.fatal(this,"Unable to set selected active profile.",e);
        }

        // Devices treat smaller priority numbers as more important when ordering commands; exit
        // has the largest number.
        backCommand_ =  new Command(Lang.get("common.command.back"),Command.STOP,10);
        this.addCommand(backCommand_);
        
        connectCommand_ =  new Command(Lang.get("common.command.connect"),Command.STOP,12);
        this.addCommand(connectCommand_);
        
        disconnectCommand_  = new Command(Lang.get("common.command.disconnect"),Command.STOP,20);
        this.addCommand(disconnectCommand_);

        profileCommand_ =  new Command(Lang.get("form.control.command.profile"),Command.STOP,25);
        this.addCommand(profileCommand_);

        sensorOptionsCommand_ =  new Command(Lang.get("form.control.command.sensoroptions"),Command.STOP,26);
        this.addCommand(sensorOptionsCommand_);
        
        if (foundBluetoothStack_){
            btDevCommand_ = new Command(Lang.get("form.control.command.bt"),Command.STOP,30);
            this.addCommand(btDevCommand_);
        }
        
        comPortCommand_ = new Command(Lang.get("form.control.command.com"),Command.STOP,30);
        this.addCommand(comPortCommand_);

        // The debug command is added only when logging echoes to the record store.
        if(Log.echoToRecordStore_){
            debugCommand_ = new Command(Lang.get("form.control.command.debug"),Command.STOP,90);
            this.addCommand(debugCommand_);
        }

        aboutCommand_ = new Command(Lang.get("form.control.command.about"),Command.STOP,95);
        this.addCommand(aboutCommand_);
        
        exitCommand_ = new Command(Lang.get("form.control.command.exit"),Command.EXIT,99);
        this.addCommand(exitCommand_);
    }
    
    
    /**
     * Drops every reference; the form must not handle commands afterwards, so it is called only
     * once the display has moved to another screen.
     */
    public void cleanYourRoom(){
        trackerMidlet_ = null;
        connectCommand_ = null;
        disconnectCommand_ = null;
        exitCommand_ = null;
        debugCommand_ = null;
        backCommand_ = null;
        profileCommand_ = null;
        sensorOptionsCommand_ = null;
        comPortCommand_ = null;
        btDevCommand_ = null;
        aboutCommand_ = null;
    }
    
    /**
     * Commands are told apart by identity; any command not matched here, such as the implicit
     * list's select command fired when an item is chosen, saves the selection.
     */
    public void commandAction(Command c, Displayable d) {
        if(c == exitCommand_){
            trackerMidlet_.notifyDestroyed();
        }else if (c == debugCommand_){
            Display.getDisplay(trackerMidlet_).setCurrent(new DebugForm(trackerMidlet_,this));
        }else if (c == profileCommand_){
            Display.getDisplay(trackerMidlet_).setCurrent(new OptionsForm(trackerMidlet_));
            // The new form is built first, while trackerMidlet_ is still set; clearing the
            // references afterwards is the order this needs.
            this.cleanYourRoom(); //we are about to branch to a new form!
        }else if (c == sensorOptionsCommand_){
            Display.getDisplay(trackerMidlet_).setCurrent(new SensorPushOptionsForm(trackerMidlet_));
            this.cleanYourRoom(); //we are about to branch to a new form!            
        }else if (c == comPortCommand_){
            Display.getDisplay(trackerMidlet_).setCurrent(new SelectComPortForm(trackerMidlet_,this));
        }else if (c == btDevCommand_){
            try{
                // The Bluetooth form is created by name, so it needs a public no-arg constructor,
                // must implement InitableForm and must be a Displayable; init has to run before it
                // is shown.
                Class formClass = Class.forName("com.bravotix.ecutracker.SelectBTDeviceForm");
                InitableForm form = (InitableForm)formClass.newInstance();
                form.init(trackerMidlet_,this);
                Display.getDisplay(trackerMidlet_).setCurrent((Displayable)form);
            }catch(Throwable t){
                Log.fatal(this,"Unable to display BT selection form",t);
                // On failure this list stays current and the error is shown over it.
                trackerMidlet_.showError(t.getMessage(),this);
                return;
            }
        }else if (c == backCommand_ || c == connectCommand_ ){
            try{
                // Connect reinitializes with true and Back with false; if either throws, the error
                // is shown and return skips cleanYourRoom, so this form keeps working.
                this.trackerMidlet_.reInitialize(c == connectCommand_);
                this.trackerMidlet_.displayGaugeScreen();
            }catch(Throwable e){
                Log.error(this, e.getMessage(), e);
                trackerMidlet_.showError(e.getMessage(),this);
                return;
            }
            Display.getDisplay(this.trackerMidlet_).setCurrent(trackerMidlet_.gaugeScreen_);
            this.cleanYourRoom();
        }else if (c == disconnectCommand_ ){
            // Disconnect leaves this list on screen.
            trackerMidlet_.doDisconnect();
        }else if(c == aboutCommand_){
            Display.getDisplay(this.trackerMidlet_).setCurrent(new SplashForm(trackerMidlet_,this,false));
        }else{
            try{
                // The selection is stored before reinitializing, so the chosen profile is the
                // active one when the gauges are rebuilt.
                storeChanges();
                trackerMidlet_.reInitialize(false);
                trackerMidlet_.displayGaugeScreen();
                this.cleanYourRoom(); //we are about to branch to a new form!
            }catch(Throwable e){
                Log.error(this, e.getMessage(), e);
                trackerMidlet_.showError(e.getMessage(),this);
                return;
            }
        }
    }
    
    private void storeChanges() throws Exception {
        // The selected list position is used as the profile index; the two match because the items
        // were appended in profile order.
        int selIndex = this.getSelectedIndex();
        if (selIndex != LocalSettingsStore.getStore().getActiveProfileIndex()){
        }
        LocalSettingsStore.getStore().setActiveProfileIndex(selIndex);
    }
    
    
    static {
        try{
            // If either image fails to load, class initialization fails with
            // TrackerRuntimeException and no instance can be created.
            CHECK_MARK = Image.createImage("/ecutracker-res/img/check.png");
            BLANK_CHECK_MARK = Image.createImage("/ecutracker-res/img/check-blank.png");
        }catch(Exception e){
            throw new TrackerRuntimeException(MainControlForm.class,e.getMessage());
        }
    }
}
