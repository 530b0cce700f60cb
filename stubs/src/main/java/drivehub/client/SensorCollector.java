/*
 * Stand-in for the drivehub client library, which cannot be had: keeps one sample of each added
 * parameter per its resolution in the record store, as "name,trip,time,value".
 */
package drivehub.client;

import drivehub.client.j2me.RMSRecordStore;

import java.util.Hashtable;

public class SensorCollector {
    private RMSRecordStore store_;
    private Hashtable parameters_ = new Hashtable();
    private long trip_ = 0;
    private boolean active_ = true;

    /** What is gathered of one parameter between two samples */
    private static class Track {
        int resolution;
        boolean average;
        long lastSample = Long.MIN_VALUE;
        double sum;
        int count;
    }

    public SensorCollector(RMSRecordStore store) {
        store_ = store;
    }

    /**
     * @param resolution least time between two samples, in ms
     * @param average sample the average of the values since the last sample, else the last value
     */
    public synchronized void addParameter(String name, int resolution, boolean average) {
        Track t = new Track();
        t.resolution = resolution;
        t.average = average;
        parameters_.put(name, t);
    }

    public synchronized void removeParameter(String name) {
        parameters_.remove(name);
    }

    public synchronized void setTripStamp(long trip) {
        trip_ = trip;
    }

    public synchronized void deactivate() {
        active_ = false;
    }

    /**
     * Takes a value; stores a sample once the resolution has passed since the last one.
     */
    public synchronized void recordValue(String name, long time, float value) throws Exception {
        Track t = (Track) parameters_.get(name);
        if (t == null) {
            throw new Exception("Sensor " + name + " is not collected");
        }
        if (!active_) {
            return;
        }
        t.sum = t.average ? t.sum + value : value;
        t.count++;
        if (t.lastSample != Long.MIN_VALUE && time - t.lastSample < t.resolution) {
            return;
        }
        double sample = t.average ? t.sum / t.count : value;
        byte[] record = (name + "," + trip_ + "," + time + "," + sample).getBytes("UTF-8");
        store_.addRecord(record);
        t.lastSample = time;
        t.sum = 0;
        t.count = 0;
    }
}
