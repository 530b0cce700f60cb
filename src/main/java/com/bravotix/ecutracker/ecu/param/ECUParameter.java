/*
 * Defines the base for every ECU value, named or derived. A value has a fixed non-null name and a
 * timestamp. It keeps two lists: listeners told of each change, and consumers asked whether they
 * want values. Producers call fireValueChanged after updating a value. That stamps the time and
 * then runs each listener, so derived parameters can read getValue and getTimeStamp in their
 * callbacks. Listeners run synchronously, in the order they were added. Subclasses compute
 * getValue themselves and may accept named settings through setExtraValue.
 */
package com.bravotix.ecutracker.ecu.param;

import com.bravotix.util.Cleanable;

import java.util.Vector;

public abstract class ECUParameter implements Cleanable {

	/**
	 * Set once in the constructor, and never null.
	 */
	private String name_ = null;
	/**
	 * Starts at 0 until the first fireValueChanged. Listeners that accumulate over time treat a
	 * previous stamp of 0 as "no earlier sample".
	 */
	private long timeStamp_ = 0;
	/**
	 * Both lists are Vectors, so each single add, remove or read is synchronized. A whole loop
	 * over a list is not locked.
	 */
	private Vector valueChangedListeners_ = new Vector(1);
	private Vector valueConsumers_ = new Vector(1);

	/**
	 * Names used to register and look up parameters. They have no effect on the value this class
	 * computes.
	 */
	public static final String PNAME_CEL = "CEL";
	public static final String PNAME_DTC_COUNT = "DTC_COUNT";
	public static final String PNAME_DTC1 = "DTC1";
	public static final String PNAME_DTC2 = "DTC2";
	public static final String PNAME_DTC3 = "DTC3";
	public static final String PNAME_DTC4 = "DTC4";
	public static final String PNAME_DTC5 = "DTC5";
	public static final String PNAME_DTC6 = "DTC6";
	public static final String PNAME_DTC7 = "DTC7";
	public static final String PNAME_DTC8 = "DTC8";
	public static final String PNAME_PTC_COUNT = "PTC_COUNT";
	public static final String PNAME_PTC1 = "PTC1";
	public static final String PNAME_PTC2 = "PTC2";
	public static final String PNAME_PTC3 = "PTC3";
	public static final String PNAME_PTC4 = "PTC4";
	public static final String PNAME_PTC5 = "PTC5";
	public static final String PNAME_PTC6 = "PTC6";
	public static final String PNAME_PTC7 = "PTC7";
	public static final String PNAME_PTC8 = "PTC8";
	public static final String PNAME_LOAD = "LOAD";
	public static final String PNAME_COOLANT_TEMP_C = "COOLANT_TEMP_C";
	public static final String PNAME_COOLANT_TEMP_F = "COOLANT_TEMP_F";
	public static final String PNAME_COOLANT_TEMP_K = "COOLANT_TEMP_K";
	public static final String PNAME_STFT1 = "STFT1";
	public static final String PNAME_STFT2 = "STFT2";
	public static final String PNAME_LTFT1 = "LTFT1";
	public static final String PNAME_LTFT2 = "LTFT2";
	public static final String PNAME_MAF = "MAF";
	public static final String PNAME_VMAF = "VMAF";
	public static final String PNAME_TPS = "TPS";
	public static final String PNAME_MAP_KPA = "MAP_KPA";
	public static final String PNAME_MAP_PSI = "MAP_PSI";
	public static final String PNAME_MAP_INHG = "MAP_INHG";
	public static final String PNAME_VAC_BOOST_PSI = "VAC_BOOST_PSI";
	public static final String PNAME_VAC_BOOST_INHG_PSI = "VAC_BOOST_INHG_PSI";
	public static final String PNAME_RPM = "RPM";
	public static final String PNAME_KPH = "KPH";
	public static final String PNAME_MPH = "MPH";
	public static final String PNAME_INTAKE_TEMP_C = "INTAKE_TEMP_C";
	public static final String PNAME_INTAKE_TEMP_F = "INTAKE_TEMP_F";
	public static final String PNAME_INTAKE_TEMP_K = "INTAKE_TEMP_K";
	public static final String PNAME_IAC_STEP = "IAC_STEP";
	public static final String PNAME_IAC_DUTY_CYCLE = "IAC_DUTY_CYCLE";
	public static final String PNAME_KNOCK_1 = "KNOCK_1";
	public static final String PNAME_KNOCK_2 = "KNOCK_2";
	public static final String PNAME_IDLE_ADJUST_NORMAL = "IDLE_ADJUST_NORMAL";
	public static final String PNAME_IDLE_ADJUST_AIRCON = "IDLE_ADJUST_AIRCON";
	public static final String PNAME_MPG1a_GAS = "MPG1a_GAS";
	public static final String PNAME_MPG1a_GAS_AVERAGE = "MPG1a_GAS_AVERAGE";
	public static final String PNAME_MPG1b_GAS = "MPG1b_GAS";
	public static final String PNAME_MPG1b_GAS_AVERAGE = "MPG1b_GAS_AVERAGE";   
    public static final String PNAME_MPG1c_GAS = "MPG1c_GAS";
	public static final String PNAME_MPG1c_GAS_AVERAGE = "MPG1c_GAS_AVERAGE";   
    public static final String PNAME_MPG1d_GAS = "MPG1d_GAS";
	public static final String PNAME_MPG1d_GAS_AVERAGE = "MPG1d_GAS_AVERAGE";
	public static final String PNAME_MPG1a_DIESEL = "MPG1a_DIESEL";
	public static final String PNAME_MPG1a_DIESEL_AVERAGE = "MPG1a_DIESEL_AVERAGE";
	public static final String PNAME_MPG1b_DIESEL = "MPG1b_DIESEL";
	public static final String PNAME_MPG1b_DIESEL_AVERAGE = "MPG1b_DIESEL_AVERAGE";
	public static final String PNAME_MPG1c_DIESEL = "MPG1c_DIESEL";
	public static final String PNAME_MPG1c_DIESEL_AVERAGE = "MPG1c_DIESEL_AVERAGE";
	public static final String PNAME_MPG1d_DIESEL = "MPG1d_DIESEL";
	public static final String PNAME_MPG1d_DIESEL_AVERAGE = "MPG1d_DIESEL_AVERAGE";
	public static final String PNAME_MPG1a_E85 = "MPG1a_E85";
	public static final String PNAME_MPG1a_E85_AVERAGE = "MPG1a_E85_AVERAGE";
	public static final String PNAME_MPG1b_E85 = "MPG1b_E85";
	public static final String PNAME_MPG1b_E85_AVERAGE = "MPG1b_E85_AVERAGE";
	public static final String PNAME_MPG1c_E85 = "MPG1c_E85";
	public static final String PNAME_MPG1c_E85_AVERAGE = "MPG1c_E85_AVERAGE";
	public static final String PNAME_MPG1d_E85 = "MPG1d_E85";
	public static final String PNAME_MPG1d_E85_AVERAGE = "MPG1d_E85_AVERAGE";
	public static final String PNAME_LPK1a_GAS = "LPK1a_GAS"; 
	public static final String PNAME_LPK1a_GAS_AVERAGE = "LPK1a_GAS_AVERAGE";
	public static final String PNAME_LPH1a_GAS = "LPH1a_GAS"; 
	public static final String PNAME_LPH1a_GAS_AVERAGE = "LPH1a_GAS_AVERAGE";
	public static final String PNAME_LPK1a_DIESEL = "LPK1a_DIESEL"; 
	public static final String PNAME_LPK1a_DIESEL_AVERAGE = "LPK1a_DIESEL_AVERAGE";
	public static final String PNAME_LPH1a_DIESEL = "LPH1a_DIESEL"; 
	public static final String PNAME_LPH1a_DIESEL_AVERAGE = "LPH1a_DIESEL_AVERAGE";
	public static final String PNAME_LPK1a_E85 = "LPK1a_E85"; 
	public static final String PNAME_LPK1a_E85_AVERAGE = "LPK1a_E85_AVERAGE";
	public static final String PNAME_LPH1a_E85 = "LPH1a_E85"; 
	public static final String PNAME_LPH1a_E85_AVERAGE = "LPH1a_E85_AVERAGE";
	public static final String PNAME_LPH_INJECTOR_PW = "LPH_INJECTOR_PW";
	public static final String PNAME_LAMBDA1 = "LAMBDA1";
	public static final String PNAME_AF1_GAS = "AF1_GAS";
	public static final String PNAME_AF1_E85 = "AF1_E85";
	public static final String PNAME_AF1_DIESEL = "AF1_DIESEL";
	public static final String PNAME_IG_TIMING = "IG_TIMING";
	public static final String PNAME_KNOCK_COR = "KNOCK_COR";
	public static final String PNAME_FRONT_O2V_1 = "FRONT_O2V_1";
	public static final String PNAME_FRONT_O2V_2 = "FRONT_O2V_2";
	public static final String PNAME_REAR_O2V_1 = "REAR_O2V_1";
	public static final String PNAME_REAR_O2V_2 = "REAR_O2V_2";
	public static final String PNAME_BATTERY_VOLTS = "BATTERY_VOLTS";

	public static final String PNAME_INJECTOR_PULSE_WIDTH_MS = "INJECTOR_PULSE_WIDTH_MS";
	public static final String PNAME_ATF_TEMP_C = "ATF_TEMP_F";
	
	public static final String PNAME_FUEL_PRESSURE_PSI = "FUEL_PRESSURE_PSI";

	public static final String PNAME_DISTANCE_RUN = "DISTANCE_RUN";
	public static final String PNAME_FUEL_CONSUMED = "FUEL_CONSUMED";
	public static final String PNAME_LPK_TRIP = "LPK_TRIP";
	
	/**
	 * Fails fast with a RuntimeException when the name is null, so getName never returns null.
	 */
	public ECUParameter(String name) {
		if (name==null) {
			throw new RuntimeException("null not allowed as ECUParaemter Name in "+this.getClass().getName());
		}
		name_ = name;
	}
	
	/**
	 * Drops only the change listeners. Registered value consumers stay, and derived parameters
	 * that depended on this one stop receiving updates.
	 */
	public void cleanYourRoom() {
		valueChangedListeners_.removeAllElements();
	}

	/**
	 * @return the name of this parameter
	 */
	public String getName() {
		return name_;
	}

	/**
	 * Derived parameters compute this on each call from their sources. Accumulating ones return a
	 * total built up in their listeners.
	 */
	public abstract double getValue();

	public long getTimeStamp() {
		return timeStamp_;
	}

	/**
	 * Lets subclasses take configuration such as cylinder count or injector flow, keyed by the
	 * EXTRA_ constants. Keys a subclass does not handle are ignored.
	 */
	public void setExtraValue(String itemId, String value) {
        // nothing by default
	}

	/**
	 * Keys passed to setExtraValue.
	 */
	public static final String EXTRA_ENGINE_L = "engine-liters";
	public static final String EXTRA_ENGINE_VE = "engine-ve";
	public static final String EXTRA_ENGINE_NO_CYLS = "engine-no-cyls";
	public static final String EXTRA_ENGINE_FUEL_TYPE = "fuel-type";
	public static final String EXTRA_INJECTOR_CC_PER_MIN = "injector-ccpm";

	/**
	 * True as soon as any one consumer reports ready. False when no consumers are registered or
	 * none is ready.
	 */
	public boolean areValueConsumersReady() {
		for (int i = 0; i < valueConsumers_.size(); i++) {
			ValueConsumer consumer = (ValueConsumer) valueConsumers_.elementAt(i);
			if (consumer.isReadyToReceiveValues()) return true;
		}
		return false;
	}
	
	public void fireValueChanged() {
		// The stamp is set before notifying, so every listener sees the time of this change.
		// Accumulators use it to measure the interval since their last sample.
		timeStamp_ = System.currentTimeMillis();
		for (int i = 0; i < valueChangedListeners_.size(); i++) {
			((ValueChangedListener) valueChangedListeners_.elementAt(i)).onValueChanged(this);
		}
	}

	/**
	 * Duplicates are not checked, so adding the same listener twice makes it run twice per change.
	 */
	public void addValueChangedListener(ValueChangedListener valueChangedListener) {
		valueChangedListeners_.addElement(valueChangedListener);
	}

	public void removeValueChangedListener(ValueChangedListener valueChangedListener) {
		valueChangedListeners_.removeElement(valueChangedListener);
	}

	/**
	 * Consumers are only polled by areValueConsumersReady. They are not notified of changes.
	 */
	public void addValueConsumer(ValueConsumer valueConsumer) {
		valueConsumers_.addElement(valueConsumer);
	}

	public void removeValueConsumer(ValueConsumer valueConsumer) {
		valueConsumers_.removeElement(valueConsumer);
	}

}
