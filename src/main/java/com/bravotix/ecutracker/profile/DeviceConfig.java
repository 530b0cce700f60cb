/*
 * Holds a device's settings (username, profile id, auto-connect flag, and major and minor version)
 * plus an ordered list of Profile objects. cleanYourRoom cascades down to each Profile before
 * dropping the list. toString joins each profile's dump under an index header.
 */
package com.bravotix.ecutracker.profile;

import com.bravotix.util.Cleanable;

import java.util.Vector;

public class DeviceConfig implements Cleanable
{
    private String username_ = null;
    private String profileId_ = null;
    private boolean autoConnect_ = false;
    /**
     * Both version parts stay at -1 until they are set.
     */
    private int versionMajor_ = -1;
    private int versionMinor_ = -1;
    private Vector profiles_ = new Vector(1);

    public DeviceConfig()
    {
    }
    
    /**
     * Each profile is cleaned before profiles_ is nulled, because the loop bound reads profiles_.
     * After this call, any method that reads profiles_ throws NullPointerException.
     */
    public void cleanYourRoom()
    {
        for (int i = 0; i < getProfileCount(); i++)
        {
            getProfile(i).cleanYourRoom();
        }
        username_ = null;
        profileId_ = null;
        profiles_ = null;
    }
    
    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        
        for (int i = 0; i < getProfileCount(); i++)
        {
            ret.append("Profile [" + i + "]\n");
            ret.append(getProfile(i));
            ret.append("\n");
        }
        
        return ret.toString();
    }
    
    public int getVersionMajor()
    {
        return versionMajor_;
    }
    
    public void setVersionMajor(int versionMajor)
    {
        versionMajor_ = versionMajor;
    }
    
    public int getVersionMinor()
    {
        return versionMinor_;
    }
    
    public void setVersionMinor(int versionMinor)
    {
        versionMinor_ = versionMinor;
    }

    public String getUsername()
    {
        return username_;
    }
    
    public void setUsername(String username)
    {
        username_ = username;
    }

    public String getProfileId()
    {
        return profileId_;
    }
    
    public void setProfileId(String profileId)
    {
        profileId_ = profileId;
    }

    public boolean getAutoConnect()
    {
        return autoConnect_;
    }
    
    public void setAutoConnect(boolean autoConnect)
    {
        autoConnect_ = autoConnect;
    }

    public int getProfileCount()
    {
        return profiles_.size();
    }
    
    /**
     * The index must be between 0 and getProfileCount() - 1, or the Vector throws
     * ArrayIndexOutOfBoundsException. The cast assumes that only Profile objects were added.
     */
    public Profile getProfile(int i)
    {
        return (Profile)profiles_.elementAt(i);
    }
    
    public void addProfile(Profile profile)
    {
        profiles_.addElement(profile);
    }
    
    public void removeProfile(int i)
    {
        profiles_.removeElementAt(i);
    }
    
    public void removeAllProfiles()
    {
        profiles_.removeAllElements();
    }
}
