/*
 * Stand-in for the drivehub client library, which cannot be had: the progress and failure
 * reports of the sensor collector and the push handler.
 */
package drivehub.client;

public interface ProgressLogger {
    public void info(String task, String status);

    public void info(String task);

    public void error(String task, Exception ex);
}
