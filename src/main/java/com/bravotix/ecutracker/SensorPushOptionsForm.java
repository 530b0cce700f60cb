/*
 * Edits the sensor push token and site URL, both loaded from LocalSettingsStore when the form is
 * built. Save resets the active profile to index 0 and writes both fields. It then persists the
 * store, reinitializes the midlet with false and shows a new MainControlForm. Cancel shows a new
 * MainControlForm without saving. Any error shows an alert that returns to this form so the user
 * can try again.
 */
package com.bravotix.ecutracker;

import com.bravotix.ecutracker.config.LocalSettingsStore;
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

/**
 * Settings Form for the sensor push token and site URL
 *
 */
public class SensorPushOptionsForm 
extends Form 
implements CommandListener, Cleanable {
	
	private ECUTrackerMidlet trackerMidlet_ = null;
	
	private Command cancelCommand_ = null;
	private Command saveCommand_ = null;
	
	private TextField tokenField_ = null;
	private TextField siteurlField_ = null;
	private StringItem statusField_ = null;

	public static final String DEFAULT_PUSHSITE = "telemetry.example/events/push";
	
	public SensorPushOptionsForm(ECUTrackerMidlet trackerMidlet) {
		super(Lang.get("form.options.title"));
		trackerMidlet_ = trackerMidlet;
		
		setCommandListener(this);
		
		// Both fields accept at most 50 characters.
		tokenField_ = new TextField(Lang.get("form.options.label.token"), null, 50, TextField.ANY);
		append(tokenField_);
		siteurlField_ = new TextField(Lang.get("form.options.label.siteurl"), null, 50, TextField.URL);
		append(siteurlField_);
		
		StringItem instructions = 
			new StringItem(Lang.get("form.options.label.pushinstructions"), " " + Lang.get("form.options.pushinstructions"));
		append(instructions);
		
		saveCommand_ = new Command(Lang.get("common.command.save"), Command.OK, 1);
		addCommand(saveCommand_);
		cancelCommand_= new Command(Lang.get("common.command.cancel"), Command.CANCEL, 1);
		addCommand(cancelCommand_);		
		
		try {
			// No token is stored at first; the host's TextField does not take null for empty
			String token = LocalSettingsStore.getStore().getPushToken();
			tokenField_.setString(token == null ? "" : token);
			// The site URL is passed as stored, with no null check like the token's.
			siteurlField_.setString(LocalSettingsStore.getStore().getPushSiteURL());			
		} catch (Exception e) {
			Log.error(this, "Unable to set username and profile fields", e);
		}		
	}
	
	public void cleanYourRoom() {
		saveCommand_ = null;
		cancelCommand_ = null;
		trackerMidlet_ = null;
	}

	public void commandAction(Command c, Displayable d) {
		try {
			if (c == saveCommand_) {
				saveAndClose();
			} else if (c== cancelCommand_) {
				Display.getDisplay(trackerMidlet_).setCurrent(new MainControlForm(trackerMidlet_));
				cleanYourRoom();
			} else {
				// Any unknown command throws, so it ends up in the error alert below.
				throw new RuntimeException("Invalid Command " + c.getLabel());
			}
		} catch (Exception e) {
			statusUpdate(e.getMessage());
			Alert alertScreen = 
				new Alert("Error", e.getMessage(), null, AlertType.ERROR);
			// The alert returns to this form, so the entered values are kept.
			trackerMidlet_.showAlert(alertScreen, this);
		}
	}

	private void saveAndClose() throws Exception {
		
		// Saving always switches to profile index 0.
		LocalSettingsStore.getStore().setActiveProfileIndex(0);
		LocalSettingsStore.getStore().setPushToken(tokenField_.getString()); 
		LocalSettingsStore.getStore().setPushSiteURL(siteurlField_.getString());
		LocalSettingsStore.getStore().save();
		
		// Runs after save so the midlet reinitializes from the values just persisted.
		trackerMidlet_.reInitialize(false);
		
		Display.getDisplay(trackerMidlet_).setCurrent(new MainControlForm(trackerMidlet_));
		// Comes last because it clears trackerMidlet_, which the steps above still use.
		cleanYourRoom();
	}

	public void statusUpdate(String msg) {
		// the status item is never added to the form
		if (statusField_ != null) statusField_.setText(" " + msg);
	}

}
