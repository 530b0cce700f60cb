/*
 * Stores parameters by name in a Hashtable and in insertion order in a Vector. It walks them
 * round-robin to find the next parameter whose consumers are ready, optionally limited to a class.
 * Adding an existing name removes the old entry from the list and appends the new one, so each
 * name keeps one entry in each store. The cursor persists across calls, so each search resumes
 * after the last parameter returned.
 */
package com.bravotix.ecutracker.ecu.param;

import com.bravotix.util.TrackerException;

import java.util.Hashtable;
import java.util.Vector;

public class ParameterRegistry {
    private Hashtable pHash_ = new Hashtable();
    private Vector pList_ = new Vector();
    /**
     * Starts at -1, so the first search lands on index 0; getCurrentParameter before any search
     * calls elementAt(-1), which throws.
     */
    private int currentParameterIndex_ = -1;
    /**
     * Counts visits in one search; reset to -1 by each non-recursive call.
     */
    private int infiniteLoopCheckCounter_ = 0;

    public void assertParam(String name) throws Exception {
        if (!pHash_.containsKey(name)) {
            throw new Exception(name + " Not found in parameter registry");
        }
    }
    
    public void add(ECUParameter param) {
        if (pHash_.get(param.getName()) != null) {
            pList_.removeElement(pHash_.get(param.getName()));
        }
        
        pHash_.put(param.getName(), param);
        pList_.addElement(param);
    }
    
    public ECUParameter get(String name ) {
        return (ECUParameter) pHash_.get(name);
    }

    public ECUParameter get(int index) {
        return (ECUParameter) pList_.elementAt(index);
    }

    public int size() {
        return pList_.size();
    }
    
    public int getCurrentParameterIndex() {
        return currentParameterIndex_;
    }
    
    public ECUParameter getCurrentParameter() {
        return get(currentParameterIndex_);
    }
    
    public ECUParameter getNextActiveParameter() throws Exception {
        return getNextActiveParameter(null);
    }

    public ECUParameter getNextActiveParameter(Class clazz) throws Exception {
        return getNextActiveParameter(clazz, false);
    }

    private ECUParameter getNextActiveParameter(Class clazz, boolean recursive) throws Exception {
        // A null class matches every parameter.
        if (clazz == null) 
            clazz = Object.class;
            
        if (!recursive) {
            infiniteLoopCheckCounter_ = -1;
        }
        
        currentParameterIndex_++;
        infiniteLoopCheckCounter_++;
        
        // Wraps to the start after the last index; on an empty registry the next line throws
        // ArrayIndexOutOfBoundsException.
        if (currentParameterIndex_ >= size()) {
            currentParameterIndex_ = 0;
        }

        // Returns the parameter only when it is an instance of clazz and its consumers report
        // ready.
        if (getCurrentParameter().areValueConsumersReady() && clazz.isInstance(getCurrentParameter())) {
            return getCurrentParameter();
        }
	
        // With 3 parameters and none ready, visits run with counter 0 through 4, and the fifth
        // visit throws; recursion therefore goes at most size+2 deep.
        if (infiniteLoopCheckCounter_ > size()) {
            throw new TrackerException(this, "getNextParameter(b)", "Infinite Loop Detected");
        }

        return getNextActiveParameter(clazz, true);
    }    
}
