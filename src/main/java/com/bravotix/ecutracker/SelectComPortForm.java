/*
 * Lists the serial ports named in the microedition.commports system property and marks the one
 * already stored in settings. Choosing a port stores "comm:" plus its name and returns to the
 * parent form. Cancel returns without saving. Either way the form cleans itself up afterwards, so
 * it is used once only.
 */
package com.bravotix.ecutracker;

import com.bravotix.ecutracker.config.LocalSettingsStore;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Lang;
import com.bravotix.util.Log;
import com.bravotix.util.StringTok;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Gets the list of available COMM: ports from the device's
 * J2ME microedition.commports property, and displays them
 * in a list. Allows user to select one of them to
 * be used for subsequent OBD2 communication with the device.
 *
 */
public class SelectComPortForm 
extends List 
implements CommandListener, Cleanable {

	public static final String COMM_PORT_URL_PREFIX = "comm:";
	
	private ECUTrackerMidlet trackerMidlet_ = null;
	private MainControlForm parentForm_ = null;
	
	private Command cancelCommand_ = null;

	public SelectComPortForm(ECUTrackerMidlet trackerMidlet, MainControlForm parentForm) {
		super(Lang.get("form.com.title"), List.IMPLICIT);
		trackerMidlet_ = trackerMidlet;
		parentForm_ = parentForm;
		
		setCommandListener(this);
		cancelCommand_ = new Command(Lang.get("common.command.cancel"), Command.CANCEL, 2);
		addCommand(cancelCommand_);
		
		try {
			String portStringCandidate = LocalSettingsStore.getStore().getCommPort();
			// A null stored port becomes empty, so the comparison below cannot throw and no port
			// matches.
			if (portStringCandidate == null) portStringCandidate = "";
			String[] commports = StringTok.tokenize(System.getProperty("microedition.commports"));
			for (int i = 0; i < commports.length; i++) {
				// The stored value carries the "comm:" prefix, e.g. "comm:COM1" for "COM1".
				if (portStringCandidate.equals(COMM_PORT_URL_PREFIX + commports[i])) {
					append(commports[i],MainControlForm.CHECK_MARK);
					// The list and the token array share indices because ports are appended in
					// token order.
					setSelectedIndex(i,true);
				} else {
					append(commports[i],MainControlForm.BLANK_CHECK_MARK);				
				}
			}
		} catch (Exception e) {
			// A failure here is only logged, so the form may show only some of the ports.
			Log.error(this,"Unable to set current com port",e);
		}
	}
	
	public void cleanYourRoom() {
		cancelCommand_ = null;
		trackerMidlet_ = null;		
	}

	public void commandAction(Command c, Displayable d) {
		try {
			if (c == cancelCommand_) {
				Display.getDisplay(trackerMidlet_).setCurrent(parentForm_);
				return;
			}
			
			// On an empty list the index is -1 and getString throws; the catch below then shows an
			// alert.
			String selectedPort = COMM_PORT_URL_PREFIX + getString(getSelectedIndex());
			LocalSettingsStore.getStore().setCommPort(selectedPort);
			LocalSettingsStore.getStore().save();			
			
			Display.getDisplay(trackerMidlet_).setCurrent(parentForm_);
		} catch (Exception e) {
			e.printStackTrace();
			Alert alertScreen = 
				new Alert("Error", e.getMessage(), null, AlertType.ERROR);
			trackerMidlet_.showAlert(alertScreen, new MainControlForm(trackerMidlet_));			
		} finally {
			// This also runs after the early return on cancel, so every command leaves the form
			// cleaned up.
			cleanYourRoom();			
		}
	}

}
