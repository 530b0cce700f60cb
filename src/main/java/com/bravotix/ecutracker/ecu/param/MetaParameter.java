/*
 * Base for derived parameters: an input's change re-fires as this parameter's own change, and its
 * readiness follows its own consumers.
 */
package com.bravotix.ecutracker.ecu.param;

public abstract class MetaParameter extends ECUParameter implements ValueChangedListener, ValueConsumer {
	public MetaParameter(String name) {
		super(name);
	}
	
	public boolean isReadyToReceiveValues() {
		return super.areValueConsumersReady();
	}
	
    public void onValueChanged(ECUParameter who) {
    	fireValueChanged();
    }
}
