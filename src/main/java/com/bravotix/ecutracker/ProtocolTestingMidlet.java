/*
 * Runs the protocol test screen as a standalone MIDlet. startApp builds a fresh
 * ProtocolTestingForm and shows it, or shows an error alert if that fails. pauseApp stops any
 * active session, cleans up the form and closes the log, and destroyApp just delegates to
 * pauseApp.
 */
package com.bravotix.ecutracker;

import com.bravotix.util.Lang;
import com.bravotix.util.Log;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ProtocolTestingMidlet extends MIDlet {

	static {
		// The handlers' status texts need the labels, as in ECUTrackerMidlet
		Lang.setResourcePath(ECUTrackerMidlet.RESOURCE_PATH);
	}

	private ProtocolTestingForm protocolTester_ = null;
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Shutdown needs the same steps as pausing, so the same code runs in both cases.
		pauseApp();
	}

	protected void pauseApp() {
		try {
			if (protocolTester_ != null) {
				// disconnect terminates the handler before cleanYourRoom drops it and unregisters
				// the form from Log.
				protocolTester_.disconnect();
				protocolTester_.cleanYourRoom();				
			}
		} catch (Exception e) {
			Log.error(this, "Pause/Stop error", e);
		}
		// The log is closed even when no form was ever created.
		Log.close();
	}

	protected void startApp() throws MIDletStateChangeException {
		
		try {
			// Each start creates a new form, since the previous one was cleaned up on pause.
			protocolTester_ = new ProtocolTestingForm(this);
			Display.getDisplay(this).setCurrent(protocolTester_);	
		} catch (Exception e) {
			Alert alertScreen = 
				new Alert("Error", e.getMessage(), null, AlertType.ERROR);
			Display.getDisplay(this).setCurrent(alertScreen);
			Log.error(this, "App Startup Error", e);
			e.printStackTrace();
		}
		
	} // startApp

} // MIDlet
