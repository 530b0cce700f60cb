package com.bravotix.ecutracker;

import com.bravotix.ecutracker.config.LocalSettingsStore;
import com.bravotix.ecutracker.ecu.comm.ProtocolHandler;
import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.ecutracker.ecu.param.ValueChangedListener;
import com.bravotix.ecutracker.ecu.param.ValueConsumer;

import drivehub.client.ProgressLogger;
import drivehub.client.SensorCollector;
import drivehub.client.j2me.RMSRecordStore;
import drivehub.client.j2me.SensorPushHandler;

import java.util.Vector;

/**
 *	Class to act as interface between protocol handler and
 *  the sensor collector/push handler set
 */
public class ECUSensorCollector implements ValueConsumer, ValueChangedListener {

	/**
	 * Name of the RMS record store that both the collector and the push handler use.
	 */
	final static String SENSOR_STORAGE = "SensorStorage";
	static Vector log_buffer = new Vector();
    static int recordsStored= 0;

 	RMSRecordStore rs;
	SensorCollector sc;

	// record count has to be this number before triggering a push
	// TODO this should get set using global settings or per
	// device configuration (based on how many parameters are active)
	// for the profile
	int miminumPushSize = 1;

	boolean active = false;

			/* TODO THIS SHOULD GET MOVED TO A PROFILE */
    String[] trackedParameters = {"KPH", "5000",              "",
    							  "RPM", "1000",              "",
    							  "INJECTOR_PULSE_WIDTH_MS", "1000",  "",
    							  "MAF", "1000",              "",
    							  "STFT1", "2000",            "noaverage",
    							  "LTFT1", "2000",            "noaverage",
    							  "COOLANT_TEMP_C", "30000",  "noaverage"};

    private SensorPushHandler sensorPushHandler_;

	// TODO Make this static or a singleton and create it once
	private ProgressLogger progressLogger = new ProgressLogger() {

		public void info(String task, String status) {
			log(task);
		}

		public void info(String task) {
			info(task, "");
		}

		public void error(String task, Exception ex) {
			log(task + " " + ex.getMessage());
		}
	};

	ECUSensorCollector() {
	}

	public boolean isReadyToReceiveValues() {
		// do the same thing as all value consumers (for now)
		return active;
	}

	/**
	 * If one parameter fails to record, only that parameter is dropped from the collector, so the
	 * other parameters keep recording.
	 */
	public void onValueChanged(ECUParameter ecuParameter) {

		try {
			sc.recordValue(ecuParameter.getName(),
						   ecuParameter.getTimeStamp(),
				  		   (float) ecuParameter.getValue());

		} catch ( Exception ex ) {
			log(ex.getMessage());
			ex.printStackTrace();

			sc.removeParameter(ecuParameter.getName());
		}
	}

	/**
	 * Returns true only when every step succeeds. On any failure it calls deactivate() and returns
	 * false.
	 */
	boolean activate(ProtocolHandler protocolHandler) {

		try {

	        rs = new RMSRecordStore(SENSOR_STORAGE);
	        sc = new SensorCollector(rs);

	        // hookup any of the tracked parameters that are
	        // available for monitoring
	        for (int i =0; i < trackedParameters.length / 3; i++) {
		        String name = trackedParameters[i * 3 + 0];
		        // Throws NumberFormatException on a bad resolution string, and that aborts the
		        // whole activation.
		        int resolution = Integer.valueOf(trackedParameters[i * 3 + 1]).intValue();
		        String options = trackedParameters[i * 3 + 2];

		        // Parameters this protocol does not provide come back null and are skipped without
		        // any message.
		        ECUParameter parameter = protocolHandler.getParameterRegistry().get(name);

		        if ( parameter != null) {
			        parameter.addValueConsumer(this);
			        parameter.addValueChangedListener(this);

			        boolean average = true;
			        if (options.indexOf("noaverage") != - 1) {
			            average = false;
			        }

			        sc.addParameter(parameter.getName(), resolution, average);
		        }
	        }

	        sensorPushHandler_ = new SensorPushHandler(rs,
	        								   LocalSettingsStore.getStore().getPushSiteURL(),
	        								   LocalSettingsStore.getStore().getPushToken(),
	        								   progressLogger);
	        sensorPushHandler_.setMinimumPushSize(miminumPushSize);
	        sensorPushHandler_.activate();

	        // Default new data collection and pushes to now as trip time
	        setActiveTrip(System.currentTimeMillis());

            active = true;

		} catch ( Exception ex) {
			log(ex.getMessage());
			ex.printStackTrace();

			// pull the plug
			deactivate();
		}

		return active;
	}

	/**
	 * Can run after a partial activate(): what was never created is skipped, and a store that was
	 * never opened only logs its failure to close.
	 */
	void deactivate() {
		if ( sc != null)
		    sc.deactivate();

		if ( sensorPushHandler_ != null)
		    sensorPushHandler_.deactivate();

		try {
			rs.closeRecordStore();
		} catch ( Exception ex ) {
			log(ex.getMessage());
			ex.printStackTrace();
		}

		active = false;
	}

	public void setActiveTrip(long trip) {
		sc.setTripStamp(trip);
		sensorPushHandler_.setActiveTrip(trip);
	}

	public void triggerUpload() {
		// TODO we need to write back the active trip
		// for now, just set it to now
		setActiveTrip(System.currentTimeMillis());

		sensorPushHandler_.triggerUpload();
	}

	public static int recordsStored() {
	    return recordsStored;
	}

	/**
	 * Null messages, such as an exception without a message, are ignored. The buffer is never
	 * trimmed, so it grows for the lifetime of the process.
	 */
	public static void log(String logString) {
		if ( logString == null)
			return;

		System.out.println(logString);

		log_buffer.addElement(logString);
	}

	public static String[] getLog() {
		String[] logRecords = new String[log_buffer.size()];
		log_buffer.copyInto(logRecords);

		return logRecords;
	}
}
