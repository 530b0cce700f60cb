package com.bravotix.ecutracker;

import com.bravotix.ecutracker.config.LocalSettingsStore;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Lang;
import com.bravotix.util.Log;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Displays a list of the bluetooth devices found by an inquiry and allows
 * the user to select one of them as the serial host device.
 *
 */
public class SelectBTDeviceForm 
extends List
implements CommandListener, Cleanable, DiscoveryListener, InitableForm {

	/**
	 * The serial port URL is this prefix, then the device address, then ":1".
	 */
	private static final String BT_URL_PREFIX = "btspp://";
	
	private ECUTrackerMidlet trackerMidlet_ = null;
	private MainControlForm parentForm_ = null;
	
	private Command cancelCommand_ = null;
	private Command searchCommand_ = null;
	
	/**
	 * Kept in step with the list entries, so the selected index is used directly to find the
	 * chosen RemoteDevice.
	 */
	private Vector discoveredDevices_ = new Vector();

	public SelectBTDeviceForm() {
		super(Lang.get("form.bt.searching"), List.IMPLICIT);
	} // constructor
	
	public void init(ECUTrackerMidlet trackerMidlet, MainControlForm parentForm) {
		trackerMidlet_ = trackerMidlet; 
		parentForm_ = parentForm;
		setCommandListener(this);
		cancelCommand_ = new Command(Lang.get("common.command.cancel"), Command.CANCEL, 1);
		addCommand(cancelCommand_);
		searchCommand_ = new Command(Lang.get("form.bt.command.search"), Command.ITEM, 1);
		addCommand(searchCommand_);
		// Starts the first inquiry at once by running the search command through the normal
		// handler.
		commandAction(searchCommand_, null);
	}
	
	public void cleanYourRoom() {
		cancelCommand_ = null;
		searchCommand_ = null;
		trackerMidlet_ = null; 		
	}

	public void commandAction(Command c, Displayable arg1) {
		try {
			if (c == cancelCommand_) {
				// Cancel and select both stop any running inquiry before leaving the screen.
				LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);
				Display.getDisplay(trackerMidlet_).setCurrent(parentForm_);				
				cleanYourRoom();
			} else if (c == searchCommand_) {
				doDeviceSearch();
			} else {
				LocalDevice.getLocalDevice().getDiscoveryAgent().cancelInquiry(this);
				RemoteDevice dev = (RemoteDevice)discoveredDevices_.elementAt(getSelectedIndex());
				LocalSettingsStore.getStore().setCommPort(BT_URL_PREFIX + dev.getBluetoothAddress() + ":1");
				LocalSettingsStore.getStore().save();
				Display.getDisplay(trackerMidlet_).setCurrent(parentForm_);				
				cleanYourRoom();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Alert alertScreen = 
				new Alert("Error", e.getMessage(), null, AlertType.ERROR);
			// On failure, the alert returns to a new MainControlForm rather than to parentForm_.
			trackerMidlet_.showAlert(alertScreen, new MainControlForm(trackerMidlet_));
		}
		
	}
	
	private void doDeviceSearch() throws Exception {
		LocalDevice localDevice = LocalDevice.getLocalDevice();
		// Any earlier inquiry is cancelled before a new one starts.
		localDevice.getDiscoveryAgent().cancelInquiry(this);
		// The title, the list and the vector are reset together so their indices stay aligned.
		setTitle(Lang.get("form.bt.searching")); deleteAll(); discoveredDevices_.removeAllElements();
		localDevice.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);		
	}

	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass arg1) {
		try {
			String dname = remoteDevice.getBluetoothAddress();
			try {
				// Asks the device itself for its name; a null result or an exception keeps the
				// address as the label.
				String candidate = remoteDevice.getFriendlyName(true);
				if (candidate != null) dname = candidate;
			} catch (Exception unableToGetFriendlyNewName) {
				Log.warn(this, "Failed to get friendly name for device");
			}
			
			Log.info(this, "Discovered: " + dname);
			
			// The device is added to the vector before its list entry so both keep the same index.
			discoveredDevices_.addElement(remoteDevice);		
			append(dname, MainControlForm.BLANK_CHECK_MARK);
		} catch (Exception e) {
			Log.error(this, "Error adding BT Device to list", e);
		}
	}

	public void servicesDiscovered(int arg0, ServiceRecord[] arg1) {
		// NOP
	}

	public void serviceSearchCompleted(int arg0, int arg1) {
		// NOP
	}

	public void inquiryCompleted(int discType) {
		Log.info(this, "Inquery Completed: " + discType);
		// The title shows how many devices were found, for example "(3)" after three discoveries.
		setTitle(Lang.get("form.bt.found") + " (" + size() + ")");		
	}
}
