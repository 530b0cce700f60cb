package com.bravotix.ecutracker.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extracts attributes from a list of elements
 */
public class AttributeList
{
    /** Hashtable of all the attributes */
    private Hashtable h_ = null;

    /**
     * Default Constructor.  Wraps the table with a list for "nicer" looking code
     *
     * @param h Hashtable of all the XML attributes
     */
    public AttributeList(Hashtable h)
    {
        // The table is kept as given, so later changes to it show up in this list.
        this.h_ = h;
    }

    /**
     * Gets the value associated with the given key.  Returns null if the
     * key isn't found
     *
     * @param key The Key to lookup
     * @return String Value associated with the key
     */
    public String get(String key)
    {
        // Values go through toString(), so non-String values come back as text. A missing key
        // gives null, not an exception.
        if (this.h_.containsKey(key))
            return this.h_.get(key).toString();
        else
            return null;
    }

    /**
     * Gets the value associated with the given key.  Throws an exception if the
     * value isn't found and the key is mandatory
     *
     * @param key The Key to lookup
     * @param mandatory Whether a missing value is an error
     * @exception AttributeNotFoundException Key not found
     * @return String Value associated with the key
     */
    public String get(String key, boolean mandatory)
        throws AttributeNotFoundException
    {
        String value = this.get(key);

        // An optional key that is missing just returns null.
        if ((mandatory) && (value == null))
            throw new AttributeNotFoundException(key);

        return value;
    }

    /**
     * Gets a vector of all available keys in this List
     *
     * @return Vector Keys
     */
    public Vector getKeys()
    {
        // The order of the keys follows Hashtable enumeration and is not the order they appeared
        // in the document.
        Vector keys = new Vector(this.h_.size());
        Enumeration e = this.h_.keys();

        while (e.hasMoreElements())
            keys.addElement(e.nextElement());

        return keys;
    }

    /**
     * Throw this exception during the get() operation if the attribute
     * can't be found
     */
    public static class AttributeNotFoundException
        extends Exception
    {
        /**
         * Constructor for the attribute not found
         *
         * @param key The missing key
         */
        public AttributeNotFoundException(String key)
        {
            super("[" + key + "] not found");
        }
    }
}
