/*
 * Computes miles per gallon from mass air flow, speed in km/h and an air/fuel ratio, read from
 * params_ at MAF_NDX, KPH_NDX and AF_NDX. The ratio input may be a live parameter or a constant
 * wrapped in a StaticParameter. calculateMPG is public, so other parameters can apply the same
 * formula to their own values.
 */
package com.bravotix.ecutracker.ecu.param;

public class MPG1MetaParam extends MultiParamMetaParameter {
    /**
     * Stoichiometric ratios that callers can pass as the fixed air/fuel ratio.
     */
    public static double AF_STOICH_GAS     = 14.7;
    public static double AF_STOICH_E85     = 9.765;
    public static double AF_STOICH_DIESEL  = 14.6;
    public static double AF_STOICH_ETHANOL = 9.0;

    private static final int MAF_NDX = 0;
    private static final int KPH_NDX = 1;
    private static final int AF_NDX  = 2;
    
    public MPG1MetaParam(String name, ECUParameter maf, ECUParameter kph, double af) {
        this(name, maf, kph, new StaticParameter(af));
    }

    public MPG1MetaParam(String name, ECUParameter maf, ECUParameter kph, ECUParameter af) {
        super(name, new ECUParameter [] { maf, kph, af });
    }
    
    /**
     * Only calculateMPG is usable here, because params_ is empty and getValue would index past it.
     */
    protected MPG1MetaParam() {
        super("__MPG1_INTERNAL__", new ECUParameter [] { });
    }

    public double getValue() {
        // Zero air flow returns 0 instead of dividing by zero.
        return (params_[MAF_NDX].getValue() != 0 )
            ? calculateMPG(
                params_[MAF_NDX].getValue(), 
                params_[KPH_NDX].getValue(), 
                params_[AF_NDX].getValue()
            )
            : 0;
    }
    
    public double calculateMPG(double MAF, double KPH, double AF) {
        // MPG = [ AF Ratio * 28.0118 * KPH * 0.621371 (Miles Per KM) ]
        //       ------------------------------------------------------
        //       [ 3600 * MAF / 100 ]
        double MM_AIR = 28.0118;
        double MILES_PER_KM = 0.621371;
        
        // Example: AF 14.7, KPH 100 and MAF 10 give 25586.4 / 360, which is about 71.1.
        double mpg = (AF * MM_AIR * KPH * MILES_PER_KM) / (3600.0 * MAF / 100.0);
        
        return mpg;
    }
}
