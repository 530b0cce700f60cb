/*
 * Holds an ordered, null-free array of inputs for derived parameters. Every input counts this
 * parameter as a consumer, but only the first input's changes re-fire it. cleanYourRoom undoes
 * both registrations and sets params_ to null.
 */
package com.bravotix.ecutracker.ecu.param;

public abstract class MultiParamMetaParameter extends MetaParameter {
	protected ECUParameter [] params_ = null;
	
	public MultiParamMetaParameter(String name, ECUParameter [] params) {
		super(name);
		
		// An empty array skips every registration.
		if (((params_ = params) != null) && (params_.length >= 1)) {
			// run through the params list and look for a null param
			for (int i = 0; i < params.length; i++) {
				if (params_[i] == null) {
					throw new RuntimeException("(" + name + ") null not allowed in parameter array[" + i + "]"); 
				}
			}
	
			// Changes to inputs after index 0 do not re-fire this parameter, so the first input
			// decides when dependents recalculate.
			params_[0].addValueChangedListener(this);
			
			for (int i = 0; i < params_.length; i++) {
				params_[i].addValueConsumer(this);
			}
		}
	}

	public void cleanYourRoom() {
		params_[0].removeValueChangedListener(this);
		
		for (int i = 0; i < params_.length; i++) {
			params_[i].removeValueConsumer(this);
		}

		params_ = null;
		super.cleanYourRoom();
	}
}
