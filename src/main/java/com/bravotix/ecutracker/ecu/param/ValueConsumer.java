/*
 * Readiness check; derived parameters answer with their own consumers' readiness.
 */
package com.bravotix.ecutracker.ecu.param;

public interface ValueConsumer {
    boolean isReadyToReceiveValues();
}
