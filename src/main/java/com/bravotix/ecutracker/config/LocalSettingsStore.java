package com.bravotix.ecutracker.config;

import com.bravotix.ecutracker.ECUTrackerMidlet;
import com.bravotix.ecutracker.OptionsForm;
import com.bravotix.util.Convert;
import com.bravotix.util.Lang;
import com.bravotix.util.StringTok;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.rms.RecordStore;

/*
 * Wraps a Record Store and allows for the storage of settings such as the 
 * last used profile and comm port
 */
public class LocalSettingsStore
{
    /** Store Singleton instance */
    private static LocalSettingsStore store_ = null;
  
    /** Name of the Record Store where we put data */
    private static final String RS_NAME                 = ECUTrackerMidlet.APP_NAME + "settings"; 
    /**
     * saveToStore adds the device config first and the settings second to a freshly created store,
     * which gives them record ids 1 and 2.
     */
    private static final int RECORD_ID_DEVICE_CONFIG = 1;
    private static final int RECORD_ID_LOCAL_SETTINGS = 2;
    public static final String INTERNAL_DEMO_CONFIG_NAME = "demo";
    
    /**
     * These are field positions in the settings record. They must match the order in which
     * saveToStore appends the fields.
     */
    private static final int SETTING_INDEX_ACTIVE_PROFILE = 0;
    private static final int SETTING_INDEX_COMM_PORT = 1;
    private static final int SETTING_INDEX_USERNAME = 2;
    private static final int SETTING_INDEX_DEVICE_ID = 3;
    private static final int SETTING_INDEX_PUSH_TOKEN = 4;
    private static final int SETTING_INDEX_PUSH_SITE = 5;
    
    /** The current device configuration */
    private String deviceConfig_ = null;
    
    /** Index of the active profile */
    private int activeProfileIndex_ = -1;
    
    /** Currently selected comm port */
    private String commPort_ = null;
    
    /** The username for the current device configuration */
    private String username_ = OptionsForm.DEFAULT_USERNAME;
    
    /** The device id for the current device configuration */
    private String deviceId_ = OptionsForm.DEFAULT_DEVICE_ID;
    
    /** Push token for the current device session */
    private String pushToken_;
    
    /** Push Update Site */
    private String pushSiteURL_ = "eventrelay.example/events/push";
    
    /**
     * Private constructor.  Use getStore() to obtain the loaded instance
     */
    private LocalSettingsStore()
    {
    }
    
    /**
     * Gets a settings store singleton.  The store is also loaded from RMS
     * 
     * @return LocalSettingsStore Instance
     */
    public static LocalSettingsStore getStore() throws Exception
    {
        // The store is created lazily and loaded from RMS on the first call. Later calls return
        // the same instance without reloading.
        if (LocalSettingsStore.store_ == null)
        {
            LocalSettingsStore.store_ = new LocalSettingsStore();
            LocalSettingsStore.store_.load();
        }
        
        return LocalSettingsStore.store_;
    }
    
    /**
     * Attempts to remove the store from RMS
     */
    public void delete()
        throws Exception
    {
        RecordStore.deleteRecordStore(RS_NAME);
    }
    
    /**
     * Loads from RMS
     */
    public void load()
        throws Exception
    {
        this.fetchFromStore();
    }
    
    /**
     * Saves to RMS
     */
    public void save()
        throws Exception
    {
        this.saveToStore();
    }
    
    /**
     * Retrieves all data from storage
     */
    private void fetchFromStore()
        throws Exception
    {
        RecordStore store = null;

        try
        {
            // Open or create the store
            store = RecordStore.openRecordStore(RS_NAME, true);
            
            // The stored device configuration, or the internal demo resource when none is stored
            if (store.getNumRecords() > 0)
                this.deviceConfig_ = new String(store.getRecord(RECORD_ID_DEVICE_CONFIG));
            else
                this.deviceConfig_ = this.getInternalDeviceConfig(LocalSettingsStore.INTERNAL_DEMO_CONFIG_NAME);
          
            // A store with fewer than two records has no settings record yet, so the field
            // defaults stay in place.
            if (store.getNumRecords() > 1)
            {
                byte[] ls = store.getRecord(RECORD_ID_LOCAL_SETTINGS);
                String settings = new String(ls);
                String[] valuesArr = StringTok.tokenize(settings);
                
                // Figure out what to load
                if (valuesArr.length > SETTING_INDEX_ACTIVE_PROFILE)
                    this.activeProfileIndex_ = Convert.toInt(valuesArr[SETTING_INDEX_ACTIVE_PROFILE]);
                
                if (valuesArr.length > SETTING_INDEX_COMM_PORT)
                {
                    // StringBuffer.append writes a null port as the text "null", so that text is
                    // mapped back to null here.
                    this.commPort_ = valuesArr[SETTING_INDEX_COMM_PORT];
                    
                    // We may have erroneously stored the 'null' value
                    if (this.commPort_.equals("null"))
                        this.commPort_ = null;
                }
                
                // Each field falls back to its default when the record is shorter, so records with
                // fewer fields still load.
                if (valuesArr.length > SETTING_INDEX_USERNAME)
                    this.username_ = valuesArr[SETTING_INDEX_USERNAME];
                else
                    this.username_ = OptionsForm.DEFAULT_USERNAME;
                    
                if (valuesArr.length > SETTING_INDEX_DEVICE_ID)
                    this.deviceId_ = valuesArr[SETTING_INDEX_DEVICE_ID];
                else
                    this.deviceId_ = OptionsForm.DEFAULT_DEVICE_ID;
                
                // With no stored token, or a null one stored as the text "null", the push token
                // is null.
                if (valuesArr.length > SETTING_INDEX_PUSH_TOKEN && !valuesArr[SETTING_INDEX_PUSH_TOKEN].equals("null"))
                    this.pushToken_ = valuesArr[SETTING_INDEX_PUSH_TOKEN];
                else
                    this.pushToken_ = null;
                
                if (valuesArr.length > SETTING_INDEX_PUSH_SITE)
                    this.pushSiteURL_ = valuesArr[SETTING_INDEX_PUSH_SITE];
                else
                    this.pushSiteURL_ = "eventrelay.example/events/push";
            }
        } 
        finally
        {
            // The store is closed even when reading fails.
            if (store != null)
                store.closeRecordStore();
        }
    }
    
    /**
     * Writes all data to the store
     */
    private void saveToStore()
        throws Exception
    {
        RecordStore store = null;

        try
        {
            // Delete the store
            RecordStore.deleteRecordStore(RS_NAME);
            
            // Re-create it
            store = RecordStore.openRecordStore(RS_NAME, true);
            byte[] bytes;
            
            // deviceConfig_ must be non-null here; load() always sets it, from the store or the demo resource.
            bytes = this.deviceConfig_.getBytes();
            store.addRecord(bytes, 0, bytes.length);
            
            StringBuffer settings = new StringBuffer();
            // This append order defines the SETTING_INDEX values. Null fields are written as the
            // text "null".
            settings.append(this.activeProfileIndex_);
            settings.append(",");
            settings.append(this.commPort_);
            settings.append(",");
            settings.append(this.username_);
            settings.append(",");
            settings.append(this.deviceId_);
            settings.append(",");
            settings.append(this.pushToken_);
            settings.append(",");
            settings.append(this.pushSiteURL_);
             
            bytes = settings.toString().getBytes();
            store.addRecord(bytes, 0, bytes.length);
        } 
        finally
        {
            if (store != null)
                store.closeRecordStore();
        }
    }
    
    /**
     * Gets the device config string from an internal resource
     *
     * @param configName Name of the internal configuration resource
     * @return device configuration
     */
    protected String getInternalDeviceConfig(String configName)
        throws Exception
    {
        InputStreamReader isr = null;
        
        try
        {
            // Open a resource stream
            InputStream is = null;
            is = Class.class.getResourceAsStream(ECUTrackerMidlet.RESOURCE_PATH + configName + ".xml");
            
            if (is == null)
                throw new Exception(Lang.get("fetch.status.error.not_found"));
            else
                isr = new InputStreamReader(is);
            
            StringBuffer sb = new StringBuffer();
            int i = -1;               
     
            // Build the entire profile into one string
            while ((i = isr.read()) != -1)
                sb.append((char)i);
            return sb.toString();
        }
        finally 
        {  
            if(isr != null)
            {
                isr.close();   
            }
        }
    }
    
    /**
     * Loads the device config string from an internal resource and makes it
     * the current device config
     *
     * @param configName Name of the internal configuration resource
     * @return device configuration
     */
    public String setInternalDeviceConfig(String configName)
        throws Exception
    {
        String cfg = this.getInternalDeviceConfig(configName);
        this.setDeviceConfig(cfg);
        
        return cfg;
    }
    
    /**
     * Gets the current device config string
     *
     * @return device configuration
     */
    public String getDeviceConfig()
        throws Exception
    {
        return this.deviceConfig_;
    }
    
    /**
     * Updates the current device config string
     *
     * @param deviceConfig Config data
     */
    public void setDeviceConfig(String deviceConfig)
        throws Exception
    {
        // -1 means no profile is selected.
        this.deviceConfig_ = deviceConfig;
        
        // Since we're changing the entire device config, the active settings
        // should also be reset
        this.activeProfileIndex_ = -1;
    }
    
    /**
     * @return Currently selected communication port
     */
    public String getCommPort()
        throws Exception
    {
        return this.commPort_;
    }
    
    /**
     * Sets the Communication port
     * 
     * @param commPort Port name to use
     */
    public void setCommPort(String commPort)
        throws Exception
    {
        this.commPort_ = commPort;
    }
    
    /**
     * Gets the active profile index
     *
     * @return The last active profile
     */
    public int getActiveProfileIndex()
        throws Exception
    {
        return this.activeProfileIndex_;
    }
    
    /**
     * Sets the current profile index.  0 = first profile etc.
     *
     * @param index Profile in the list
     */
    public void setActiveProfileIndex(int index)
        throws Exception
    {
        this.activeProfileIndex_ = index;
    }
    
    /**
     * Gets the username for the current device configuration
     *
     * @return Username associated with the profile
     */
    public String getUsername()
        throws Exception
    {
        return this.username_;
    }
    
    /**
     * Updates the username
     *
     * @param username new username
     */
    public void setUsername(String username)
        throws Exception
    {
        this.username_ = username;
    }
    
    /**
     * Gets the device id for the current device configuration
     *
     * @return Device Id associated with the profile
     */
    public String getDeviceId()
        throws Exception
    {
        return this.deviceId_;
    }
    
    /**
     * Updates the device id
     *
     * @param deviceId new device id
     */
    public void setDeviceId(String deviceId)
        throws Exception
    {
        this.deviceId_ = deviceId;
    }

    /**
     * Returns Device's push token
     * @return push token
     */
    public String getPushToken()
    {
        return pushToken_;
    }

    /**
     * Returns Device's push site URL
     * @return push site URL
     */
    public String getPushSiteURL()
    {
        return pushSiteURL_;
    }

    /**
     * Set's Device's push token
     * @param pushToken
     */
    public void setPushToken(String pushToken)
    {
        this.pushToken_ = pushToken;
    }

    /**
     * Set's Device's push site URL
     * @param pushSiteURL
     */
    public void setPushSiteURL(String pushSiteURL)
    {
        this.pushSiteURL_ = pushSiteURL;
    }


}
