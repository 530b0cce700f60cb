package com.bravotix.ecutracker;

import com.bravotix.util.Cleanable;
import com.bravotix.util.Log;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;

/**
 * Displays the log screen
 *
 */
public class DebugForm extends TextBox implements CommandListener, Cleanable {
    private MIDlet parentMidlet_ = null;
    private Command closeCommand_ = null;
    private Command refreshCommand_ = null;
    private Displayable closeToDisplayable_ = null;
    public final static int MAX_OUTPUT_CHARS = 5000;
    
    /** Shown at the start of the text when the log had to be trimmed to fit */
    private static final String OUTPUT_LENGTH_EXCEEDED_MSG =  "** Log Too Long. Trimmed Start To Fit **." + "\n=====\n";

	public DebugForm(MIDlet rootMidlet, Displayable closeToDisplayable) {
		// The box holds at most MAX_OUTPUT_CHARS characters, and refresh() trims the log to keep
		// under that limit.
		super( "Log", "", MAX_OUTPUT_CHARS, TextField.ANY);
		parentMidlet_ = rootMidlet;
		closeToDisplayable_ = closeToDisplayable;

		this.setCommandListener(this);

		closeCommand_ = new Command("Close", Command.EXIT, 1);
		this.addCommand(closeCommand_);

		refreshCommand_ = new Command("Refresh", Command.OK, 1);
		this.addCommand(refreshCommand_);

		refresh();
	}

	/**
	 * Drops the references to the midlet and the return screen. After this call, an EXIT command
	 * would fail on the null midlet.
	 */
	public void cleanYourRoom() {
	    parentMidlet_ = null;
	    closeToDisplayable_ = null;
	}

	/**
	 * Fill the text box with the contents of the active log
	 */
	private void refresh() {
		// Any failure is rethrown unchecked. The constructor calls this directly, so a failed
		// first load stops construction.
		try {
		    boolean trimmed = false;
			
			// cleanup existing data
			this.delete(0, this.size());
			
			// A null enumeration leaves the box empty, because it was already cleared above.
			RecordEnumeration iter = Log.getLogRecordIDEnumeration();
			if (iter == null) {
				// Silent failure -- just won't show anything!
				return;
			}
			while (iter.hasNextElement()) {
				String record = Log.getLogRecordById(iter.nextRecordId());

				// check if it's going to fit
				if (record.length() + this.size() >= this.getMaxSize()) {
					this.delete(0, record.length()); // chop off the front
					trimmed = true;	
				}
				this.insert(record, this.size());
			}
			
			// The notice overwrites the first characters of the text instead of being added, so
			// the total length stays under the limit.
			if ( trimmed ) {
    			this.delete(0, OUTPUT_LENGTH_EXCEEDED_MSG.length()); // chop off from front
    			this.insert(OUTPUT_LENGTH_EXCEEDED_MSG, 0);
			}
			
		} catch (Exception e) {
			throw new RuntimeException("Error Refreshing Log Displah: " + (e.getMessage() == null ? "Null Pointer" : e.getMessage()));				
		}
	}

	/**
	 * respond to user command
	 */
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.EXIT) {
			// With no screen to return to, Close closes the log and exits the whole midlet. This is
			// the case for the standalone log viewer.
			if (closeToDisplayable_ == null) {
				Log.close();
				parentMidlet_.notifyDestroyed();
			}
			else {
				Display.getDisplay(parentMidlet_).setCurrent(closeToDisplayable_);
			}
		}
		if (c.getCommandType() == Command.OK) {		    
			try {
				refresh();      /* it will refresh the data Now */
			}
			catch ( Exception e) {
			    Display.getDisplay(parentMidlet_).setCurrent(new Alert("Error", e.getMessage(), null, AlertType.ERROR), this);
			}
		}
	}
}
