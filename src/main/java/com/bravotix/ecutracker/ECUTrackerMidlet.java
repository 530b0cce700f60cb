/*
 * Main MIDlet of the tracker. startApp shows a splash screen and checks the stored settings. It
 * then builds the device config, protocol handler and sensor collector through reInitialize, and
 * shows the gauge screen. reInitialize parses the stored device config, falling back to the
 * built-in demo config, and takes the active profile. It loads that profile's protocol handler
 * class by name and runs it on its own thread, feeding the gauge screen and the sensor collector.
 * doConnect and doDisconnect open and close the link on the stored comm port and manage an
 * auto-reconnect thread; pause disconnects, and destroy also stops the screen lighter and releases
 * the screen, handler and config.
 */
package com.bravotix.ecutracker;

import com.bravotix.ECUTrackerVersion;
import com.bravotix.ecutracker.config.LocalSettingsStore;
import com.bravotix.ecutracker.config.ProfileParser;
import com.bravotix.ecutracker.ecu.comm.ProtocolHandler;
import com.bravotix.ecutracker.profile.DeviceConfig;
import com.bravotix.ecutracker.profile.Profile;
import com.bravotix.ecutracker.profile.ProfileRenderer;
import com.bravotix.util.Lang;
import com.bravotix.util.Log;
import com.bravotix.util.ScreenLighter;
import com.bravotix.util.StringReader;
import com.bravotix.util.TrackerRuntimeException;
import com.bravotix.util.qdxml.QDParser;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Instruments connectivity Midlet
 */
public class ECUTrackerMidlet extends MIDlet implements ECUTrackerVersion {
	public final static String APP_NAME = "ECU Tracker";
	public final static String APP_VERSION = "v" + ECUTrackerVersion.APP_VERSION_STRING; // TODO; Move to MANIFEST
	public final static String APP_COPYRIGHT = "Copyright \u00a9 " + ECUTrackerVersion.APP_BUILD_DATE.substring(0, ECUTrackerVersion.APP_BUILD_DATE.indexOf("/"));
	public final static String APP_URL = "vehicle-app.example";
	public final static String RESOURCE_PATH = "/ecutracker-res/";
	/**
	 * Milliseconds the splash screen stays up before reInitialize runs; the wait is skipped when
	 * no splash is shown.
	 */
	private final static int SPLASH_DISPLAY_TIME = 2000;

	public static final boolean LOW_MEMORY_DEVICE = true;
	public static final boolean DISABLE_TTF_FONTS = true;

	static {
        // Done in a static initialiser so Lang has its resource path before any instance code
        // calls Lang.get.
        Lang.setResourcePath(RESOURCE_PATH);
	}

	protected GaugeCanvas gaugeScreen_ = null;
	private DeviceConfig deviceConfig_= null;
	private ProtocolHandler protocolHandler_= null;
	/**
	 * Thread running protocolHandler_; reInitialize waits for it to end before it replaces the
	 * handler.
	 */
	private Thread protocolThread_ = null;
	private Thread screenLighter_ = null;
	private Thread backlightFlasher_ = null;
	/**
	 * Current reconnect thread; doConnect replaces it on each connect, and doDisconnect stops it.
	 */
	private AutoReconnectHelper autoConnectHelper_;
	private ECUSensorCollector sensorCollector_;

	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {

		// The interrupt is sent only to a live lighter thread, and the reference is cleared either
		// way.
		if (screenLighter_ != null && screenLighter_.isAlive()) {
		    screenLighter_.interrupt();
		    screenLighter_ = null;
		}

		// Disconnecting first stops the reconnect helper, the link and the collector before the
		// screen, handler and config release their state.
		doDisconnect();
		if ( gaugeScreen_ != null )
			gaugeScreen_.cleanYourRoom();

		if ( protocolHandler_ != null )
			protocolHandler_.cleanYourRoom();

		if ( deviceConfig_ != null)
			deviceConfig_.cleanYourRoom();

		Log.close();
	}

	/**
	 * Fires before the Midlet is exited to
	 * dump the midlet into a reasonable state
	 */
	protected void pauseApp() {
		// Unlike destroyApp, this leaves the threads and objects in place; a later startApp runs
		// its full startup again and reuses only the lighter and backlight threads.
		doDisconnect();

		Log.close();
	}

	protected void startApp() throws MIDletStateChangeException {
		try {
			// Each start begins with an empty log, with debug output on and no echo to the record
			// store.
			Log.deleteExistingLog();
			Log.enableDebug_ = true;
			Log.echoToRecordStore_ = false;
			Log.info(this, Lang.get("app.startup.start") + " " + APP_NAME);

			// Keep screen lighting
			try {
			    // The null check stops a restart after a pause from starting a second lighter.
			    // Throwable is caught so that a failure here does not end startup.
			    if ( screenLighter_ == null) {
			        screenLighter_ = new ScreenLighter();
			        screenLighter_.start();
			    }
			} catch ( Throwable e) {
			    Log.error( this, "ScreenLighter keep alive failure", e);
			}

	        // This thread loops forever, so it is started once, on the first start on these
	        // platforms.
	        if ( backlightFlasher_ == null && System.getProperty("microedition.platform").indexOf("Nokia6") != -1) {
		        // Adjust the process to call flashBacklight() every 60 seconds
		      	backlightFlasher_ = new Thread( new Runnable() {
		      		public void run() {
		      			while(true) {
		      				Display.getDisplay(ECUTrackerMidlet.this).flashBacklight(1);
		      				try {
		      					// The loop has no exit: interruptions during the sleep are
		      					// swallowed and flashing goes on.
		      					Thread.sleep(60000);
		      				} catch ( Exception e) {
		      				}
		      			}
		      		}
		      	});
		      	backlightFlasher_.start();
	        }

			// Stays null on the toolkit emulator, which then also skips the splash delay and the
			// splash cleanup below.
			SplashForm splashScreen = null;

	        // Skip splash screen if this is wtk
	        if ( System.getProperty("microedition.platform").indexOf("SunMicrosystems_wtk") == -1) {
				// Show the splash screen
				splashScreen = new SplashForm( this, null, true);
		        Display.getDisplay(this).setCurrent(splashScreen);
	        }

			// Create the gauge screen -- don't acutally paint anything until
			// we're ready for it
			gaugeScreen_ = new GaugeCanvas(this);

			// attempt to parse the current config
			try {
				// Check the settings at every startup
				LocalSettingsStore.getStore().getDeviceConfig();
				// Each getter runs only to see whether the stored settings read without error. If
				// any of them throws, the whole store is deleted, so the rest of startup reads a
				// fresh store.
				LocalSettingsStore.getStore().getActiveProfileIndex();
				LocalSettingsStore.getStore().getCommPort();
				LocalSettingsStore.getStore().getUsername();
				LocalSettingsStore.getStore().getDeviceId();
			} catch ( Exception ex) {
				Log.warn(this, Lang.get("form.options.corrupted"));
				LocalSettingsStore.getStore().delete();
			}

			// Wait a couple of seconds before trying to load the device config
			if ( splashScreen != null)
				Thread.sleep(SPLASH_DISPLAY_TIME);

			// No forced connect: the link opens only if the device config asks for auto connect.
			reInitialize(false, true);

			displayGaugeScreen();

			// get rid of the splash screen now
			if ( splashScreen != null)
				splashScreen.cleanYourRoom();

			// run the gc once to cleanup any dangly bits...
			System.gc();

		} catch ( Throwable ex ) {
			// Any failure, errors included, ends on an error alert that leads to the main control
			// form instead of the gauge screen.
			Log.error( this, Lang.get("app.startup.error"), ex);
			showError(ex.getMessage(), new MainControlForm(this));
		}
	}

	/**
	 * Reinitialises without auto connect.
	 */
	protected void reInitialize(boolean connect) throws Exception {
	    reInitialize( connect, false);
	}

	protected void reInitialize(boolean connect, boolean autoConnect) throws Exception {
		Log.info( this, Lang.get("app.initialize"));

		// Asks the running handler to stop; its thread is waited for further below.
		if ( protocolHandler_ != null)
			protocolHandler_.terminate();

		// attempt to parse the current config
		String deviceConfig = null;

		if ( this.deviceConfig_ != null) {
			this.deviceConfig_.cleanYourRoom();
			deviceConfig_ = null;
			protocolHandler_ = null;
		}

		try {
			// First attempt: parse the stored XML config. A null result counts as a parse failure.
			deviceConfig = LocalSettingsStore.getStore().getDeviceConfig();
			StringReader strReader = new StringReader(deviceConfig);
			ProfileParser profileParser = new ProfileParser();
			QDParser.parse( profileParser, strReader );
			deviceConfig_ = profileParser.getDeviceConfig();
			if ( deviceConfig_ == null)
				throw new Exception("Parser Returned a Null Device Config");
		} catch ( Exception e) {
			Log.error( this, Lang.get("config.corrupt") + ", "
					        + Lang.get("config.use.demo"), e);
			// The raw config text is logged between separators to show what failed to parse.
			Log.info( this, "\n---\n" + deviceConfig + "\n---\n");

			try {
				// Fallback: load the internal demo config, store it as the device config and parse
				// it. If this fails too, the exception goes to the caller.
				deviceConfig = LocalSettingsStore.getStore().setInternalDeviceConfig(LocalSettingsStore.INTERNAL_DEMO_CONFIG_NAME);

				LocalSettingsStore.getStore().setDeviceConfig(deviceConfig);

				StringReader strReader = new StringReader(deviceConfig);
				ProfileParser profileParser = new ProfileParser();
				QDParser.parse( profileParser, strReader );
				deviceConfig_ = profileParser.getDeviceConfig();
				if ( deviceConfig_ == null)
					throw new Exception("Parser unable to process Default Config");
			} catch ( Exception ed ) {
				Log.error( this, Lang.get("config.use.demo") + " " + Lang.get("config.load.failure"), ed);

				Log.info( this, deviceConfig);
				throw ed;
			}
		}

		// make sure there's always a default profile selected
		if ( LocalSettingsStore.getStore().getActiveProfileIndex() < 0) {
			LocalSettingsStore.getStore().setActiveProfileIndex(0);
		}

		// Saves the settings, including any demo config and default profile index set above.
		LocalSettingsStore.getStore().save();

		// The active profile chooses the protocol handler class and the extra parameter values.
		Profile profile = deviceConfig_.getProfile(LocalSettingsStore.getStore().getActiveProfileIndex());

		// look up the protocol handler class
		Class protocolHandlerClass = Class.forName(profile.getProtocolClass());

		// wait for the old protocol thread to stop
		if ( protocolThread_ != null) {
			// Polls up to 10 times at 200 ms, waiting about 2 s at most. A thread still alive
			// after that is only logged and dropped.
			for (int i = 0; i < 10; i++) {
				Thread.sleep( 200);
				if ( !protocolThread_.isAlive()) {
					break;
				}
			}

			if ( protocolThread_.isAlive()) {
				Log.error(this, "Unable to stop protocol thread");
			}

			protocolThread_ = null;
		}

		if ( protocolHandler_ != null)
			protocolHandler_.cleanYourRoom();

		// The old collector is stopped before a new one is bound to the new handler's parameters.
		if ( sensorCollector_ != null)
		    sensorCollector_.deactivate();

		// create a new protocol class
		try {
			// Needs a public no-argument constructor. Any failure from here to the thread start is
			// rethrown with the class name in the message.
			protocolHandler_ = (ProtocolHandler) protocolHandlerClass.newInstance();
			protocolHandler_.addParameterExtraValues(profile.getExtraValues());
			// The gauge screen receives the new handler's protocol events.
			protocolHandler_.addProtocolEventListener( gaugeScreen_);

			// create a new sensor collector
			sensorCollector_ = new ECUSensorCollector();
			// If activation fails, the collector stays inactive, and doConnect later replaces it.
			sensorCollector_.activate(protocolHandler_);

			// kick off the new protocol thread to download data and relay to receivers
			protocolThread_ = new Thread( protocolHandler_);
			protocolThread_.start();

		} catch ( Exception e) {
			throw new Exception("Error in creation of protocol class (" + profile.getProtocolClass() +
					") " + e.getMessage());
		}

		// hookup the profile to the protocol output
		ProfileRenderer pr = new ProfileRenderer(profile, protocolHandler_);
		// Binds the profile to the new handler's output for the gauge screen.
		gaugeScreen_.setProfileRenderer(pr);

		// BT connect
		if ( connect || ((autoConnect && deviceConfig_.getAutoConnect())))
			doConnect();
	}

	protected void displayGaugeScreen() {

		// The gauge screen must exist, so startApp has to have created it before this runs.
		if (gaugeScreen_ == null ) {
			throw new TrackerRuntimeException(this, "Unexpected Error: Gauge Screen is null");
		}

		// display gauge screen
	    Display.getDisplay(this).setCurrent( gaugeScreen_ );
	}

	protected void doConnect() {
		try {
			// Without a stored comm port, nothing happens and no error is shown.
			String btCommPort = LocalSettingsStore.getStore().getCommPort();
			if ( btCommPort == null)
				return;

			protocolHandler_.connect( btCommPort);

			// A disconnect stopped the sensor collector; a new one records this connection
			if ( sensorCollector_ != null && !sensorCollector_.isReadyToReceiveValues()) {
				sensorCollector_ = new ECUSensorCollector();
				sensorCollector_.activate(protocolHandler_);
			}

			// The helper retries the connection every 20 s until it is deactivated. A new helper
			// is created on each connect, and the one before it is stopped.
			if ( deviceConfig_.getAutoConnect()) {
			    if ( autoConnectHelper_ != null)
			        autoConnectHelper_.deactivate();
			    autoConnectHelper_ = new AutoReconnectHelper(this, btCommPort);
			    autoConnectHelper_.start();
			}

		} catch ( Throwable ex ) {
			// Any failure, errors included, is logged and shown over the gauge screen.
			Log.error( this, ex.getMessage(), ex);
			showError( ex.getMessage(), gaugeScreen_);
		}
	}

	protected void doDisconnect() {
		try {
		    // The reconnect helper stops first so that it does not reconnect after the disconnect
		    // below.
		    if ( autoConnectHelper_ != null)
		        autoConnectHelper_.deactivate();

			// stop protocol thread
			if ( protocolHandler_ != null)
				protocolHandler_.disconnect();

            // The collector is deactivated but kept; doConnect finds it inactive and builds a new
            // one.
            if ( sensorCollector_ != null)
                sensorCollector_.deactivate();

		} catch ( Exception ex ) {
			Log.error( this, ex.getMessage(), ex);
			showError( ex.getMessage(), gaugeScreen_);
		}
	}

	protected void showAlert(Alert alert, Displayable currentDisplay) {
		Display.getDisplay(this).setCurrent(alert, currentDisplay);
	}

	/**
	 * Error, warning and info alerts all stay until dismissed, after which the given screen is
	 * shown.
	 */
	protected void showError(String message, Displayable currentDisplay) {
		Alert a = new Alert( Lang.get("common.error"), message, null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		showAlert(a, currentDisplay);
	}

	protected void showWarning(String message, Displayable currentDisplay) {
		Alert a = new Alert( Lang.get("common.warning"), message, null, AlertType.WARNING);
		a.setTimeout(Alert.FOREVER);
		showAlert(a, currentDisplay);
	}

	protected void showInfo(String message, Displayable currentDisplay) {
		Alert a = new Alert( Lang.get("common.info"), message, null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		showAlert(a, currentDisplay);
	}

	public DeviceConfig getDeviceConfig() {
		return deviceConfig_;
	}

    /**
     * @return the sensorCollector_
     */
    public ECUSensorCollector getSensorCollector() {
        return sensorCollector_;
    }

    /**
     * Reconnect loop: every 20 s it calls connect on the MIDlet's current handler with the saved
     * port, and failures are only printed.
     */
    static class AutoReconnectHelper extends Thread {
	    private String port;
	    private boolean active;
        private final ECUTrackerMidlet midlet;

        AutoReconnectHelper(ECUTrackerMidlet midlet, String port) {
            this.midlet = midlet;
	        this.port = port;
	        this.active = true;
	    }

	    public void deactivate() {
	        // run sees this only when its current sleep ends, and it then returns without
	        // connecting.
	        this.active = false;
	    }

	    public void run() {
	        while ( true) {
    	        try {
        	        Thread.sleep(20000);

        	        if ( !active)
        	            return;

                    // The handler field is read on each attempt, so after reInitialize the new
                    // handler is used.
                    midlet.protocolHandler_.connect(port);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
	    }
	}
}
