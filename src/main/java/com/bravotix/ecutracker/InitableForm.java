/*
 * Two-step setup for forms created by class name: construct first, then call init.
 */
package com.bravotix.ecutracker;

public interface InitableForm {
    public void init(ECUTrackerMidlet trackerMidlet,MainControlForm mainControlForm);
}
