/*
 * Standalone MIDlet that shows only the stored log. startApp turns on echoing to the record store
 * and opens a DebugForm with no screen to return to, so its Close command exits the MIDlet. A
 * startup failure shows an error alert and logs the error. Pausing or destroying releases the
 * form's references and closes the log.
 */
package com.bravotix.ecutracker;

import com.bravotix.util.Log;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ECUTrackerLogDisplayMidlet extends MIDlet {
 
	private DebugForm logScreen_ = null;
		
	/**
	 * Destroying does the same cleanup as pausing.
	 */
	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
		pauseApp();		
	}
	
	protected void pauseApp() {
		// The log screen is missing if startApp failed before it was assigned.
		if (logScreen_ != null) logScreen_.cleanYourRoom();
		Log.close();		
	}
	
	protected void startApp() throws MIDletStateChangeException {
		try {
			Log.echoToRecordStore_ = true;
					
			// we'll start and stay focused on the log screen
			logScreen_ = new DebugForm( this, null);
	        Display.getDisplay(this).setCurrent(logScreen_);

		} catch ( Exception ex) {
			Alert alert = new Alert("Error", ex.getMessage(), null, AlertType.ERROR);
			Display.getDisplay(this).setCurrent(alert);
			Log.error(this, "App Startup Error", ex);
			ex.printStackTrace();			
		}		
	}
}
