/*
 * Holds one profile: a name, a protocol class name, string extra values keyed by name, and an
 * ordered list of ProfilePage objects. cleanYourRoom cascades down to each page. toString writes
 * the attributes and then each page's dump under an index header.
 */
package com.bravotix.ecutracker.profile;

import com.bravotix.util.Cleanable;

import java.util.Hashtable;
import java.util.Vector;

public class Profile implements Cleanable
{
    private String name_ = null;
    private String protocolClass_ = null;
    private Vector pages_ = new Vector(4);
    private Hashtable evValues_= new Hashtable();
    
    public Profile()
    {
    }
    
    /**
     * Pages are cleaned before pages_ is nulled, because the loop bound reads pages_. The name,
     * the class and the extra values are left unchanged.
     */
    public void cleanYourRoom()
    {
        for (int i = 0; i < getPageCount(); i++)
        {
            getPage(i).cleanYourRoom();
        }
        pages_ = null;
    }
    
    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        
        ret.append("Profile Attributes\n");
        ret.append("  name: " + getName() + "\n");
        ret.append("  class: " + getProtocolClass() + "\n");
        for (int i = 0; i < getPageCount(); i++)
        {
            ret.append("Page [" + i + "]\n");
            ret.append(getPage(i));
            ret.append("\n");
        }

        return ret.toString();
    }
    
    public String getName()
    {
        return name_;
    }
    
    public void setName(String value)
    {
        name_ = value;
    }
    
    public void addExtraValue(String name, String value)
    {
        // A null value is skipped rather than stored, since Hashtable rejects null values. A
        // repeated name replaces the earlier value.
        if (value != null)
        {
            evValues_.put(name, value);
        } 
    }
    
    /**
     * Returns the live table held by this profile, not a copy.
     */
    public Hashtable getExtraValues()
    {
        return evValues_;
    }
    
    public String getProtocolClass()
    {
        return protocolClass_;
    }
    
    public void setProtocolClass(String value)
    {
        protocolClass_ = value;
    }
    
    public int getPageCount()
    {
        return pages_.size();
    }
    
    public ProfilePage getPage(int i)
    {
        return (ProfilePage)pages_.elementAt(i);
    }
    
    public void addPage(ProfilePage page)
    {
        pages_.addElement(page);
    }
    
    public void removePage(int i)
    {
        pages_.removeElementAt(i);
    }
    
    public void removeAllPages()
    {
        pages_.removeAllElements();
    }
}
