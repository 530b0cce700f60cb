/*
 * Averages fuel-per-distance over time from separate running averages of liters per hour and kph.
 * Each average is fed by a listener on its own source. getValue divides the two averages, so
 * readings need not arrive in step.
 */
package com.bravotix.ecutracker.ecu.param;

import com.bravotix.util.CummulativeAverageDouble;

public class LPKAverageMetaParam extends MultiParamMetaParameter {
	// average lpk
	private CummulativeAverageDouble lph_avg = new CummulativeAverageDouble();
	/**
	 * With a positive limit, each average is compacted once its sample count passes the limit.
	 */
	private CummulativeAverageDouble kph_avg = new CummulativeAverageDouble();
	/**
	 * Zero or negative means no compaction, so the averages cover every sample seen.
	 */
	private int limit = 0;

	private static final int LPH_NDX = 0;
	private static final int KPH_NDX = 1;

	public LPKAverageMetaParam(String name, ECUParameter lphParam, ECUParameter kphParam, int limit) {
		super(name, new ECUParameter[] { lphParam, kphParam });
		this.limit = limit;

		lphParam.addValueChangedListener(new ValueChangedListener() {
			public void onValueChanged(ECUParameter source) {
				lph_avg.add(source.getValue());
				// Compaction restarts the average with its current mean as a single sample. With
				// limit 3, the fourth sample collapses all four into one. Old history then weighs
				// as one reading, and newer values move the average faster.
				if (LPKAverageMetaParam.this.limit > 0 && lph_avg.getCount() > LPKAverageMetaParam.this.limit) {
					double d = lph_avg.getAverage();
					lph_avg = new CummulativeAverageDouble();
					lph_avg.add(d);
				}
			}
		});

		kphParam.addValueChangedListener(new ValueChangedListener() {
			public void onValueChanged(ECUParameter source) {
				kph_avg.add(source.getValue());
				if (LPKAverageMetaParam.this.limit > 0 && kph_avg.getCount() > LPKAverageMetaParam.this.limit) {
					double d = kph_avg.getAverage();
					kph_avg = new CummulativeAverageDouble();
					kph_avg.add(d);
				}
			}
		});
	}

	public double getValue() {
		// Returns -1 instead of dividing when the speed average is 0. For example, averages of 6
		// and 60 give 10.
		if (kph_avg.getAverage() != 0) {
			return (lph_avg.getAverage() / kph_avg.getAverage()) * 100;
		} else {
			return -1;
		}
	}
}
