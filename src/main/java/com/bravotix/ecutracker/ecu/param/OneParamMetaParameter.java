/*
 * Base for derived parameters with one input. It rejects a null input and registers as that
 * input's change listener and consumer.
 */
package com.bravotix.ecutracker.ecu.param;

public abstract class OneParamMetaParameter extends MetaParameter {
	protected ECUParameter p1_ = null;
	
	public OneParamMetaParameter(String name, ECUParameter p1) {
		super(name);
		
		if ((p1_ = p1) == null) {
            throw new RuntimeException("(" + name + "} cannot use null p1");
        }
        
        p1_.addValueChangedListener(this);
		p1_.addValueConsumer(this);
	}

	public void cleanYourRoom() {
		p1_.removeValueChangedListener(this);
		p1_.removeValueConsumer(this);

		// Drops the input after both registrations are removed.
		p1_ = null;
		super.cleanYourRoom();
	}
}
