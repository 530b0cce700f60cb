package com.bravotix.ecutracker.profile.color;

import java.util.Hashtable;

/**
 * Abstract class that all color models should extend.  Responsible for
 * providing an abstract interface to the color model object.
 * 
 * It is important for the color model object to assign unique ID's
 * to each of the distinct colors in a color model.
 */
public abstract class AbstractColorModel implements ColorModel {

    /**Hash table of color objects*/
    private Hashtable colorHash_ = new Hashtable(50);
    
    /**Name of this color model*/
    private String name_ = null;

    /**
     * The name is only stored here; DefaultColorModel(String) relies on calling setName again
     * after its no-arg constructor has set the default name.
     */
    protected AbstractColorModel(String name) {
        setName(name);
    }

    protected void setName(String name){ this.name_=name;}
    public String getName() { return this.name_;}

    /**
     * Add an object to this color model's internal list of color objects
     * 
     * @param id the id to use in future lookups
     * @param color the color object
     */
    public void add(int id, Color color) {
        // A later add with the same id replaces the earlier color, which is how subclasses
        // override inherited colors.
        colorHash_.put(new Integer(id), color);
    }

    /**
     * Get a color by its ID, which was added using the 'add'
     * method of this class.
     * 
     * @param id the ID of the color to get
     * @throws RuntimeException if no color was added under that ID
     */
    public Color get(int id) {
        // Ids that were never added come back as null here and are turned into an exception below,
        // so callers never receive null.
        Color color = (Color)colorHash_.get(new Integer(id));
        if(color == null)
            throw new RuntimeException("Invalid Color ID " + id);

        return color;
    }

}
