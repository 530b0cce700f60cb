/*
 * Keeps running averages of the air-flow, speed and air/fuel inputs and reports fuel economy from
 * those averages instead of the latest readings. Each input gets its own listener, which adds to
 * that input's average whenever the input fires a change. getValue passes the three averages to a
 * private MPG1MetaParam that is used only for its formula.
 */
package com.bravotix.ecutracker.ecu.param;

import com.bravotix.util.CummulativeAverageDouble;

public class MPG1AverageMetaParam extends MultiParamMetaParameter {
	private CummulativeAverageDouble mafAverage_ = new CummulativeAverageDouble();
	private CummulativeAverageDouble kphAverage_ = new CummulativeAverageDouble();
	private CummulativeAverageDouble afAverage_  = new CummulativeAverageDouble();
	/**
	 * Built with the protected no-input constructor, so it registers on no parameters and is used
	 * only for calculateMPG.
	 */
	private MPG1MetaParam mpgParam_ = new MPG1MetaParam();
	
	public MPG1AverageMetaParam(String name, ECUParameter maf, ECUParameter kph, double af) {
		this(name, maf, kph, new StaticParameter(af));
		// Seeds the ratio average, since getValue returns 0 while any average has no samples.
		afAverage_.add(af);
	}
	
	public MPG1AverageMetaParam(String name, ECUParameter maf, ECUParameter kph, ECUParameter af) {
		super(name, new ECUParameter [] { maf, kph, af });
		
		maf.addValueChangedListener(new ValueChangedListener() {
        	public void onValueChanged(ECUParameter who) {
        		mafAverage_.add(who.getValue());
        	}
		});
		
        kph.addValueChangedListener(new ValueChangedListener() {
        	public void onValueChanged(ECUParameter who) {
        		kphAverage_.add(who.getValue());
        	}
        });

        af.addValueChangedListener(new ValueChangedListener() {
        	public void onValueChanged(ECUParameter who) {
        		afAverage_.add(who.getValue());
        	}
        });
	}
	
	public double getValue() {
		// Until all three averages hold at least one sample, the result is 0.
		if (mafAverage_.getCount() > 0 && kphAverage_.getCount() > 0 && afAverage_.getCount() > 0) {
			return mpgParam_.calculateMPG(mafAverage_.getAverage(), kphAverage_.getAverage(), afAverage_.getAverage());
		} else {
			return 0;
		}
	}
}
