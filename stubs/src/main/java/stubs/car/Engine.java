/*
 * Stand-in for the car: a simulated running engine whose values change over time. The ELM327 and
 * the SSM ECU stand-ins read their answers from it.
 */
package stubs.car;

public class Engine {
    private final long start = System.currentTimeMillis();

    /** Seconds since the engine started */
    double t() {
        return (System.currentTimeMillis() - start) / 1000.0;
    }

    private static double wave(double t, double period) {
        return 0.5 + 0.5 * Math.sin(2 * Math.PI * t / period);
    }

    public double rpm() {
        return 800 + 3200 * wave(t(), 20) + 150 * wave(t(), 3.1);
    }

    public double kph() {
        return Math.max(0, 110 * wave(t(), 20) - 5);
    }

    public double coolantC() {
        return Math.min(90, 20 + t() * 1.5);
    }

    public double intakeC() {
        return 25 + 10 * wave(t(), 60);
    }

    /** Engine load, percent */
    public double load() {
        return 20 + 60 * wave(t(), 20);
    }

    /** Mass air flow, g/s */
    public double maf() {
        return rpm() / 1000.0 * (2 + load() / 10);
    }

    public double mapKpa() {
        return 30 + load();
    }

    public double throttle() {
        return 10 + 70 * wave(t(), 20);
    }

    /** Fuel trims, percent */
    public double shortTrim() {
        return 8 * Math.sin(t() / 1.7);
    }

    public double longTrim() {
        return 3.1;
    }

    public double timingDeg() {
        return 10 + 20 * wave(t(), 20);
    }

    public double batteryV() {
        return 14.1;
    }

    /** Oxygen sensor voltage: front sensors swing, the rear one stays near the middle */
    public double o2Volts(int sensor) {
        return sensor == 2 ? 0.6 + 0.05 * Math.sin(t()) : 0.45 + 0.4 * Math.sin(t() * 3 + sensor);
    }

    public double lambda() {
        return 1 + 0.05 * Math.sin(t() / 2);
    }

    /** Injector pulse width, ms */
    public double injectorMs() {
        return 2 + load() / 10;
    }

    public double atfC() {
        return Math.min(85, 25 + t());
    }

    public boolean knock() {
        return rpm() > 3600;
    }

    /** Stored trouble codes, two bytes each */
    public int[] troubleCodes() {
        return new int[] { 0x0133, 0x0420 };
    }
}
