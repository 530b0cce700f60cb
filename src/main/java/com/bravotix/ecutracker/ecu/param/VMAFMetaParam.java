/*
 * Estimates mass air flow from rpm, map and iat, read from params_ at RPM_NDX, MAP_NDX and
 * IAT_NDX. The engineVE_ and engineDisp_ factors default to 10 and 100, and setExtraValue replaces
 * them with parsed strings.
 */
package com.bravotix.ecutracker.ecu.param;

import com.bravotix.util.Convert;

public class VMAFMetaParam extends MultiParamMetaParameter {
    private static final int RPM_NDX = 0;
    private static final int MAP_NDX = 1;
    private static final int IAT_NDX = 2;
    
    private double engineVE_   = 10;
    private double engineDisp_ = 100;
    
    public VMAFMetaParam(String name, ECUParameter rpm, ECUParameter map, ECUParameter iat) {
        super(name, new ECUParameter [] { rpm, map, iat });
    }

    public void setExtraValue(String key, String value) {
        // Keys other than engine-ve and engine-liters are ignored.
        if ("engine-ve".equals(key)) {
            engineVE_ = Convert.toDouble(value);
        }
        
        if ("engine-liters".equals(key)) {
            engineDisp_ = Convert.toDouble(value);
        }
    }
    
    public double getValue() {
        // Zero rpm returns 0 without calculating.
        return (params_[RPM_NDX].getValue() != 0 )
            ? calculateVMAF(
                params_[RPM_NDX].getValue(),
                params_[MAP_NDX].getValue(),
                params_[IAT_NDX].getValue()
            )
            : 0;
    }
	        
    public double calculateVMAF(double rpm, double map, double iat) {
        double r = 8.314d;
        double molAir = 28.97d;
        
        // Example: rpm 3000, map 100 and iat 300 give 8.333, times 10, 100 and 28.97 is 241416.7,
        // divided by 8.314 is about 29037.
        double rpmCfm = rpm * map / iat / 120.0;
        double mpm = rpmCfm * engineVE_ * engineDisp_ * molAir;
        return mpm / r;
    }
}
