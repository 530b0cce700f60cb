/*
 * Holds a page's ordered list of ProfileRow objects, with append, index lookup, removal by index
 * and a count. It also builds a text dump that labels each row by its index.
 */
package com.bravotix.ecutracker.profile;

import com.bravotix.util.Cleanable;

import java.util.Vector;

public class ProfilePage implements Cleanable
{
    private Vector rows_ = new Vector(3);
    
    public ProfilePage()
    {
    }
    
    /**
     * Rows are cleaned before rows_ is nulled, because the loop bound reads rows_.
     */
    public void cleanYourRoom()
    {
        for (int i = 0; i < getRowCount(); i++)
        {
            getRow(i).cleanYourRoom();
        }
        rows_ = null;
    }

    public ProfileRow getRow(int i)
    {
        return (ProfileRow)rows_.elementAt(i);
    }    
    
    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        
        for (int i = 0; i < getRowCount(); i++)
        {
            ret.append("Row [" + i + "]\n");
            ret.append(getRow(i));
            ret.append("\n");
        }
        
        return ret.toString();
    }

    public void addRow(ProfileRow row)
    {
        rows_.addElement(row);
    }
    
    public int getRowCount()
    {
        return rows_.size();
    }
    
    /**
     * Rows after the removed one shift down by one index.
     */
    public void removeRow(int i)
    {
        rows_.removeElementAt(i);
    }
}
