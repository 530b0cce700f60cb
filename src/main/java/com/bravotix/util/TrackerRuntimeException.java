/*
 * Unchecked exception holding the raising object's short class name, an optional method and an
 * optional id; the shorter constructors pass null for the missing ones. A null originator fails in
 * the constructor when its class is read.
 */
package com.bravotix.util;

public class TrackerRuntimeException extends RuntimeException {

    protected String originator_ = null;
    protected String method_ = null;
    protected String id_ = null;

    public TrackerRuntimeException(Object originator, String message) {
        this(originator, null, message);
    }

    public TrackerRuntimeException(Object originator, String method, String message) {
        this(originator, method, null, message);
    }

    public TrackerRuntimeException(Object originator, String method, String id, String message) {
        super(message);
        this.originator_ = Convert.toShortName(originator.getClass());
        this.method_ = method;
        this.id_ = id;
        // A name not ending in ")" gains "()", so "load" is stored as "load()".
        if (this.method_ != null && !this.method_.endsWith(")")) {
            this.method_ = this.method_ + "()";
        }
    }
}
