/*
 * Form that takes a username and device id and gets a device config from them. The username
 * "internal" picks a built-in config named by the device id and saves at once. Any other username
 * builds a fetch URL and starts a ProfileFetcher that holds this form, and setFetchedProfile then
 * saves the config it receives or reports failure. Saving writes the settings, resets the active
 * profile to the first, reinitializes the midlet without connecting and returns to a new
 * MainControlForm.
 */
package com.bravotix.ecutracker;

import com.bravotix.ecutracker.config.LocalSettingsStore;
import com.bravotix.ecutracker.config.ProfileFetcher;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Lang;
import com.bravotix.util.Log;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class OptionsForm
extends Form
implements CommandListener,Cleanable {
    private ECUTrackerMidlet trackerMidlet_ = null;
    
    private Command cancelCommand_ = null;
    private Command saveCommand_ = null;
    private Command defaultCommand_ = null;
    
    private TextField usernameField_ = null;
    private TextField deviceField_ = null;
    private StringItem statusField_ = null;
    
    public static final String DEFAULT_USERNAME = "internal";
    public static final String DEFAULT_DEVICE_ID = "demo";
    
    /**
     * Config text received from the fetcher; it stays null on the internal path, and then
     * saveAndClose writes no config of its own.
     */
    private String fetchedProfile_ = null;
    
    public OptionsForm(ECUTrackerMidlet trackerMidlet){
        super(Lang.get("form.options.title"));
        trackerMidlet_ = trackerMidlet;
        this.setCommandListener(this);
        
        // Username of up to 50 characters with the email-address input constraint; the device id
        // allows up to 10 characters.
        usernameField_ = new TextField(Lang.get("form.options.label.username"),null,50,TextField.EMAILADDR);
        this.append(usernameField_);
        
        deviceField_ = new TextField(Lang.get("form.options.label.device"),null,10,TextField.ANY);
        this.append(deviceField_);
        
        statusField_ = new StringItem(Lang.get("form.options.label.status"),
                " " + Lang.get("fetch.status.ready"));
        this.append(statusField_);
        
        this.append(new StringItem(Lang.get("form.options.label.instructions"),
                " " + Lang.get("form.options.instructions")));
        
        saveCommand_ = new Command(Lang.get("common.command.download"),Command.BACK,1);
        this.addCommand(saveCommand_);

        cancelCommand_ = new Command(Lang.get("common.command.cancel"),Command.CANCEL,1);
        this.addCommand(cancelCommand_);

        defaultCommand_ = new Command(Lang.get("form.options.command.default"),Command.OK,2);
        this.addCommand(defaultCommand_);

        try{
            // Fills the fields with stored values; if that fails, the failure is logged and the
            // fields stay empty.
            usernameField_.setString(LocalSettingsStore.getStore().getUsername());
            deviceField_.setString(LocalSettingsStore.getStore().getDeviceId());
        }catch(Exception e){
            Log.error(this,"Unable to set username and profile fields",e);
        }
    }
    
    public void cleanYourRoom(){
        saveCommand_ = null;
        cancelCommand_ = null;
        defaultCommand_ = null;
        trackerMidlet_ = null;
    }
    
    public void commandAction(Command c, Displayable d) {
        try{
            // Download and Default both go through loadDeviceProfile; Default first sets the
            // fields to internal and demo, so it always takes the built-in path.
            if (c == saveCommand_){
                loadDeviceProfile();
            }else if (c == cancelCommand_){
                Display.getDisplay(trackerMidlet_).setCurrent(new MainControlForm(trackerMidlet_));
                this.cleanYourRoom();
            }else if (c == defaultCommand_){
                usernameField_.setString(DEFAULT_USERNAME);
                deviceField_.setString(DEFAULT_DEVICE_ID);
                loadDeviceProfile();
            }else{
                // An unknown command lands in the catch below like any other error.
                throw new RuntimeException("Invalid Command " + c.getLabel());
            }
        }catch(Exception e){         
            // The exception message goes both to the status line and into an error alert shown
            // over this form.
            statusUpdate(e.getMessage());
            Alert a = new Alert("Error",e.getMessage(),null,AlertType.ERROR);
            trackerMidlet_.showAlert(a,this);
        }
    }

    /**
     * Called from both load paths; the new config may hold a different profile list, so the active
     * index is reset to 0 before save writes all the settings.
     */
    private void saveAndClose() throws Exception {
        if (this.fetchedProfile_ != null){
            LocalSettingsStore.getStore().setDeviceConfig(this.fetchedProfile_);
        }
        LocalSettingsStore.getStore().setActiveProfileIndex(0);
        LocalSettingsStore.getStore().setUsername(usernameField_.getString());
        LocalSettingsStore.getStore().setDeviceId(deviceField_.getString());
        LocalSettingsStore.getStore().save();
        
        // Reinitializes with false, so no connection is started; the form is cleared only after
        // the next screen has been built.
        trackerMidlet_.reInitialize(false);
        Display.getDisplay(trackerMidlet_).setCurrent(new MainControlForm(trackerMidlet_));
        this.cleanYourRoom();
    }
    public void statusUpdate(String string) {
        // The leading space matches the status text set up in the constructor.
        statusField_.setText(" " + string);
    }

    /**
     * A null config shows the error status and leaves the form open; otherwise the form saves and
     * closes, and any exception is thrown back to the caller.
     */
    public void setFetchedProfile(String dconfig) throws Exception {
        fetchedProfile_ = dconfig;
        if(fetchedProfile_ == null){
            statusUpdate(Lang.get("fetch.status.error"));
        }else{
            saveAndClose();
        }
    }

    private void loadDeviceProfile() throws Exception {
        
        // equals is case-sensitive, so only the exact username internal uses the built-in config.
        if(DEFAULT_USERNAME.equals(usernameField_.getString())){
            LocalSettingsStore.getStore().setInternalDeviceConfig(deviceField_.getString());
            LocalSettingsStore.getStore().setActiveProfileIndex(0);
            statusUpdate(Lang.get("fetch.status.done"));
            saveAndClose();
        }else{
            String url = ProfileFetcher.generateFetchUrl(usernameField_.getString(),deviceField_.getString());
            
            Log.info(this,"Profile URL: " + url);
            
            // The fetcher is given this form, whose setFetchedProfile either saves a received
            // config or shows the error status.
            ProfileFetcher fetcher = new ProfileFetcher(url,this);
            fetcher.start();
        }
    }
}
