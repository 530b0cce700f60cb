/*
 * Checked exception carrying the short class name of the object that raised it, an optional method
 * name and an optional id, which Log appends to error output. The originator must be non-null.
 */
package com.bravotix.util;

public class TrackerException extends Exception {

    protected String originator_ = null;
    protected String method_ = null;
    protected String id_ = null;

    public TrackerException(Object originator, String message) {
        this(originator, null, message);
    }

    public TrackerException(Object originator, String method, String message) {
        this(originator, method, null, message);
    }

    public TrackerException(Object originator, String method, String id, String message) {
        super(message);
        this.originator_ = Convert.toShortName(originator.getClass());
        this.method_ = method;
        this.id_ = id;
        // "save" becomes "save()", while "save(x)" is kept as given.
        if (this.method_ != null && !this.method_.endsWith(")")) {
            this.method_ = this.method_ + "()";
        }
    }
}
