package com.bravotix.ecutracker.config;

import com.bravotix.ecutracker.OptionsForm;
import com.bravotix.ecutracker.profile.DeviceConfig;
import com.bravotix.util.Cleanable;
import com.bravotix.util.Lang;
import com.bravotix.util.Log;
import com.bravotix.util.StringReader;
import com.bravotix.util.qdxml.QDParser;

import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a device configuration from an external internet resource
 */
public class ProfileFetcher
    extends Thread
    implements Cleanable
{
    /** Base URL for fetching profiles remotely from a webserver */
    private static final String DEVICE_PROFILE_REMOTE_URL_PREFIX = "https://www.fuelgauge-app.example/ecutracker/devices/xml/";
    
    /** Has this thread done its job */
    private boolean isFinished_ = false;
    
    /** The URL to fetch */
    private String profileUrl_ = null;
    
    /** Options form to update */
    private OptionsForm oForm_ = null;
    
    /** Delay between messages set to the options form */
    private static final int STATUS_DELAY = 500;
    
    /**
     * Default constructor
     *
     * @param profileUrl The URL to fetch
     * @param oForm The form to update    
     */
    public ProfileFetcher(String profileUrl, OptionsForm oForm)
    {
        // The URL is written to the info log.
        this.profileUrl_ = profileUrl;
        this.oForm_ = oForm;
        Log.info(this, profileUrl);
    }
    
    /**
     * Cleans all the room
     */
    public void cleanYourRoom()
    {
        this.oForm_ = null;
    }
    
    /**
     * Generates a URL from a device make and model
     *
     * @param deviceMake Device make
     * @param deviceModel Device model
     * @return URL for the given device
     */
    public static String generateFetchUrl(String deviceMake, String deviceModel)
    {
        // Make and model are lower-cased, for example "Make"/"Model2" gives prefix +
        // "make/model2/".
        return ProfileFetcher.DEVICE_PROFILE_REMOTE_URL_PREFIX
                + deviceMake.toLowerCase() + "/" + deviceModel.toLowerCase()
                + "/";
    }
    
    /**
     * Has the fetch finished?
     *
     * @return boolean True if finished
     */
    public boolean isFinished()
    {
        // Set in run()'s finally block, so this becomes true after both success and failure.
        return this.isFinished_;
    }
    
    /**
     * Main thread entry point
     */
    public void run()
    {            
        // Prepare connection
        HttpConnection conn = null;
        InputStreamReader isr = null;
        StringBuffer sb = new StringBuffer();
        
        try
        {
            // Start the connection
            this.oForm_.statusUpdate(Lang.get("fetch.status.connecting"));
            // The pause leaves each status message visible on the form for a moment.
            sleep(ProfileFetcher.STATUS_DELAY);
            // The third argument asks for timeout exceptions instead of blocking forever.
            conn = (HttpConnection)Connector.open(this.profileUrl_, Connector.READ_WRITE, true);
            
            // Check if the URL actually exists at any point
            if (conn.getResponseCode() != HttpConnection.HTTP_OK)
                throw new Exception(Lang.get("fetch.status.error.not_found"));
            else
                isr = new InputStreamReader(conn.openInputStream());
            
            // Building fetch buffer
            this.oForm_.statusUpdate(Lang.get("fetch.status.fetching"));
            sleep(ProfileFetcher.STATUS_DELAY / 2);
            
            int i = -1;               
     
            // Build the entire profile into one string
            while ((i = isr.read()) != -1)
                sb.append((char)i);
            
            // Verify the version of the profile
            ProfileParser parser = new ProfileParser();
            StringReader strReader = new StringReader(sb.toString());
            QDParser.parse(parser, strReader);
            DeviceConfig cfg = parser.getDeviceConfig();
            
            // Check for version compatibility
            boolean verIsValid = false;
            if (cfg.getVersionMajor() == 0
                    && cfg.getVersionMinor() == 10)
                verIsValid = true;
            if (!verIsValid)
                throw new Exception(Lang.get("form.options.profile.version_error"));
            
            // Update the options form with the profile
            this.oForm_.setFetchedProfile(sb.toString());
        }
        catch(Exception e)
        {
            // Any failure, including a parse or version error, is logged and shown on the form as
            // a status message.
            Log.error(this, "Error fetching profile", e);
            this.oForm_.statusUpdate(Lang.get("fetch.status.error") 
                  + " - " + e.getMessage());
        }
        finally
        {
            // The reader is closed before the connection. Errors while closing are ignored so both
            // get closed.
            if (isr != null)
            {
                try
                {
                    isr.close();
                } 
                catch(Exception e) {
                    // Doesn't matter
                }
            }
            
            if (conn != null)
            {
                try
                {
                    conn.close();
                } 
                catch(Exception e) {
                    // Doesn't matter
                }
            }
            
            // We're finished
            this.isFinished_ = true;
        }
    }       
}
