/*
 * Shows the sensor collector's log lines in a form. Refresh rebuilds the list from
 * ECUSensorCollector.getLog(). Forced push asks the midlet's collector to upload. Close returns to
 * the screen given at construction, or ends the midlet when none was given.
 */
package com.bravotix.ecutracker;

import com.bravotix.util.Cleanable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Displays the log of the sensor collector and allows
 * the user to force an upload.
 *
 */
public class SensorPushStatusForm extends Form implements CommandListener, Cleanable {

	private MIDlet parentMidlet_ = null;
	private Command closeCommand_ = null;
	private Command refreshCommand_ = null;
	private Command pushCommand_ = null;
	private Displayable closeToDisplayable_ = null;
	
	private ECUSensorCollector sensorCollector_;
	
	/**
	 * A null closeToDisplayable makes Close exit the midlet instead of returning to a screen.
	 */
	public SensorPushStatusForm(ECUTrackerMidlet trackerMidlet, Displayable closeToDisplayable) {
		super("Log");
		
		parentMidlet_ = trackerMidlet;
		// The collector is taken once here, and forced pushes always go to this instance.
		sensorCollector_ = trackerMidlet.getSensorCollector();
		closeToDisplayable_ = closeToDisplayable;
		
		setCommandListener(this);
		
		closeCommand_ = new Command("Close", Command.EXIT, 1);
		addCommand(closeCommand_);
		refreshCommand_ = new Command("Refresh", Command.OK, 1);
		addCommand(refreshCommand_);
		pushCommand_= new Command("Forced push", Command.ITEM, 2);
		addCommand(pushCommand_);
		
		// The log is loaded once at construction; after that it updates only on Refresh.
		refresh();
	}
		
	public void cleanYourRoom() {
		parentMidlet_ = null;
		closeToDisplayable_ = null;
	}

	private void refresh() {
		try {
			// Clears the form first so each refresh shows only the current log.
			deleteAll();
			
			String[] log = ECUSensorCollector.getLog();
			for (int i = 0; i < log.length; i++) {
				String finfo = log[i];
				// Null slots in the log array are skipped.
				if (finfo != null) append(finfo);
			}

		} catch (Exception e) {
				// A refresh error is written into the collector's own log, where the next refresh
				// can show it.
				ECUSensorCollector.log(e.getMessage());
		}
	}
	
	public void commandAction(Command c, Displayable d) {
		// The three commands are checked independently, so only the matching one acts.
		if (c == closeCommand_) {
			if (closeToDisplayable_ == null) {
				parentMidlet_.notifyDestroyed();
			} else {
				Display.getDisplay(parentMidlet_).setCurrent(closeToDisplayable_);
			}
		}
		
		if (c == pushCommand_) {
			sensorCollector_.triggerUpload();
		}
		
		if (c == refreshCommand_) {
			try {
				refresh();
			} catch (Exception e) {
				System.out.println("WTF!");
			}
		}
	}
	
}
