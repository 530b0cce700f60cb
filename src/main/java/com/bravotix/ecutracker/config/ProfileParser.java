package com.bravotix.ecutracker.config;

import com.bravotix.ecutracker.profile.DeviceConfig;
import com.bravotix.ecutracker.profile.Profile;
import com.bravotix.ecutracker.profile.ProfilePage;
import com.bravotix.ecutracker.profile.ProfileRow;
import com.bravotix.ecutracker.profile.gauge.AnalogGauge;
import com.bravotix.ecutracker.profile.gauge.DigitalCummulativeAverageGauge;
import com.bravotix.ecutracker.profile.gauge.DigitalGauge;
import com.bravotix.ecutracker.profile.gauge.LineGraphGauge;
import com.bravotix.ecutracker.profile.gauge.ProfileGauge;
import com.bravotix.ecutracker.profile.gauge.SweepAnalogGauge;
import com.bravotix.util.Convert;
import com.bravotix.util.qdxml.DocHandler;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Takes a device configuration and extracts the information into a DeviceConfig
 * object.
 *
 * TODO: make a generic "object inflator" that will take XML data, check it against
 * the object model, and "inflate" the object automatically
 *
 * THESE CONSTANTS MUST MATCH THE XML FORMAT
 */
public class ProfileParser
        implements DocHandler
{

    // Node names
    public static final String NODE_DEVICE           = "device";
    public static final String NODE_PROFILE          = "profile";
    public static final String NODE_PAGE             = "page";
    public static final String NODE_ROW              = "row";
    public static final String NODE_GAUGE            = "gauge";

    // Device Attributes
    public static final String ATTR_VERSION_MAJOR    = "version-major";
    public static final String ATTR_VERSION_MINOR    = "version-minor";
    public static final String ATTR_USERNAME         = "username";
    public static final String ATTR_ID               = "id";

    // Profile Attributes
    public static final String ATTR_NAME             = "name";
    public static final String ATTR_PROTOCOL_CLASS   = "protocol-class";

    // Gauge Attributes
    public static final String ATTR_TYPE             = "type";
    public static final String ATTR_AUTO_CONNECT     = "auto-connect";
    public static final String ATTR_DEFAULT_PORT     = "default-port";
    public static final String ATTR_COMMAND          = "command";

    // Extra Profile Attributes
    public static final String ATTR_ENGINE_L         = "engine-liters";
    public static final String ATTR_ENGINE_VE        = "engine-ve";
    public static final String ATTR_ENGINE_NO_CYLS   = "engine-no-cyls";
    public static final String ATTR_ENGINE_FUEL_TYPE = "fuel-type";
    public static final String ATTR_INJECTOR_CC_PER_MIN   = "injector-ccpm";

    // Row Attributes
    public static final String ATTR_HEIGHT           = "height";

    // Values
    public static final String VALUE_DIGITAL         = "digital";
    public static final String VALUE_LINE_GRAPH      = "line-graph";
    public static final String VALUE_ANALOG          = "analog";
    public static final String VALUE_LED             = "led";
    public static final String VALUE_SWEEP           = "sweep";
    public static final String VALUE_DIGITAL_AVERAGE = "digital-average";

    /** The device configuration we are building */
    private DeviceConfig deviceConfig_               = null;

    /**
     * Gets the parsed device config
     *
     * @return Device config from the most recent ECUTracker document
     */
    public DeviceConfig getDeviceConfig()
    {
        return this.deviceConfig_;
    }

    /**
     * Called on document start
     */
    public void startDocument()
            throws Exception
    {
        // Each document starts a fresh config, so a parser instance reused for another document
        // drops the earlier result.
        this.deviceConfig_ = new DeviceConfig();
    }

    /**
     * Called at end of each document
     */
    public void endDocument()
            throws Exception
    {
    }

    /**
     * Called at start of an XML element
     *
     * @param elname The name of the Element
     * @param attributes Key/Value attribute pair
     */
    public void startElement(String elname, Hashtable attributes)
            throws Exception
    {
        AttributeList a = new AttributeList(attributes);
        // Tag names are matched case-insensitively; attribute names are still matched exactly.
        elname = elname.toLowerCase();

        // Device 
        if (NODE_DEVICE.equals(elname))
        {
            // Username and id are mandatory, so a device tag without them aborts parsing with
            // AttributeNotFoundException.
            this.deviceConfig_.setUsername(a.get(ATTR_USERNAME, true));
            this.deviceConfig_.setProfileId(a.get(ATTR_ID, true));

            String autoConnect = a.get(ATTR_AUTO_CONNECT, false);

            // The version tags are optional
            String versionMajor = a.get(ATTR_VERSION_MAJOR, false);
            String versionMinor = a.get(ATTR_VERSION_MINOR, false);

            // Integer.parseInt throws NumberFormatException for non-numeric version text.
            if (versionMajor != null)
            {
                this.deviceConfig_.setVersionMajor(
                        Integer.parseInt(versionMajor));
            }

            if (versionMinor != null)
            {
                this.deviceConfig_.setVersionMinor(
                        Integer.parseInt(versionMinor));
            }

            if (autoConnect != null)
            {
                autoConnect = autoConnect.toLowerCase();
                // Only "true", in any letter case, enables auto-connect; any other value disables
                // it.
                this.deviceConfig_.setAutoConnect("true".equals(autoConnect));
            }
        }
        // Profile
        else if (NODE_PROFILE.equals(elname))
        {
            Profile prof = new Profile();
            prof.setName(a.get(ATTR_NAME, true));
            prof.setProtocolClass(a.get(ATTR_PROTOCOL_CLASS, true));

            // DisplayProfile Extra Attributes
            prof.addExtraValue(ATTR_ENGINE_L, a.get(ATTR_ENGINE_L, false));
            prof.addExtraValue(ATTR_ENGINE_VE, a.get(ATTR_ENGINE_VE, false));
            prof.addExtraValue(ATTR_ENGINE_NO_CYLS,
                               a.get(ATTR_ENGINE_NO_CYLS, false));
            prof.addExtraValue(ATTR_ENGINE_FUEL_TYPE,
                               a.get(ATTR_ENGINE_FUEL_TYPE, false));
            prof.addExtraValue(ATTR_INJECTOR_CC_PER_MIN,
                               a.get(ATTR_INJECTOR_CC_PER_MIN, false));

            // Add the profile
            this.deviceConfig_.addProfile(prof);
        }
        // Page node (starting the ProfilePage)
        else if (NODE_PAGE.equals(elname))
        {
            // Add a ProfilePage with no attributes (currently)
            ProfilePage page = new ProfilePage();
            // A page attaches to the most recently added profile, so a profile tag must come
            // before it.
            this.deviceConfig_.getProfile(this.deviceConfig_.getProfileCount()
                                          - 1).addPage(page);
        }
        // Row node (starting the ProfileRow)
        else if (NODE_ROW.equals(elname))
        {
            // Add a ProfileRow with the row height
            Profile p = this.deviceConfig_.getProfile(this.deviceConfig_.getProfileCount()
                    - 1);
            ProfilePage page = p.getPage(p.getPageCount()
                                                  - 1);

            ProfileRow row = new ProfileRow();
            // Row height is optional; without it the row keeps its default height.
            String heightPercent = a.get(ATTR_HEIGHT);

            if (heightPercent != null)
            {
                row.setHeightPercent(Convert.toDouble(heightPercent));
            }

            page.addRow(row);
        }
        // Gauge (Add the gauge to the current Profile ProfilePage's current row)
        else if (NODE_GAUGE.equals(elname))
        {
            Profile p = this.deviceConfig_.getProfile(this.deviceConfig_.getProfileCount()
                    - 1);
            ProfilePage page = p.getPage(p.getPageCount()
                                                  - 1);
            // A gauge goes into the last row of the last page of the last profile, so profile,
            // page and row tags must come first in document order.
            ProfileRow row = page.getRow(page.getRowCount()
                                                  - 1);
            ProfileGauge gauge = this.createGauge(a);
            // A gauge with no implementation is left out of its row
            if (gauge != null)
                row.addGauge(gauge);
        }
        // Unknown node
        else
        {
            // Any unknown tag aborts the whole parse.
            throw new RuntimeException("Invalid XML Tag [" + elname
                                       + "] in profile");
        }
    }

    /**
     * Called at end of each element
     *
     * @param elname The name of the Element
     */
    public void endElement(String elname)
            throws Exception
    {
        // Not used right now
    }

    /**
     * Called at when Character data is encountered.  since the protocol
     * displays don't have data, this is ignored
     *
     * @param str The data between open and closing tags
     */
    public void text(String str)
            throws Exception
    {
        // Ignored
    }

    /**
     * Creates a gauge based on the value of the ATTR_TYPE in the given
     * AttributeList
     *
     * @param a Attribute listing
     * @return ProfileGauge Gauge display info, or null for an LED gauge
     */
    private ProfileGauge createGauge(AttributeList a)
    {
        ProfileGauge gauge = null;
        // The type is matched case-sensitively. A missing type is null and falls through to the
        // exception.
        String t = a.get(ATTR_TYPE);

        if (VALUE_DIGITAL.equals(t))
        {
            gauge = new DigitalGauge();
        }
        else if (VALUE_LINE_GRAPH.equals(t))
        {
            gauge = new LineGraphGauge();
        }
        else if (VALUE_ANALOG.equals(t))
        {
            gauge = new AnalogGauge();
        }
        else if (VALUE_LED.equals(t))
        {
            // No LED gauge implementation
            return null;
        }
        else if (VALUE_SWEEP.equals(t))
        {
            gauge = new SweepAnalogGauge();
        }
        else if (VALUE_DIGITAL_AVERAGE.equals(t))
        {
            gauge = new DigitalCummulativeAverageGauge();
        }
        else
        {
            throw new RuntimeException("Invalid Gauge Type " + t);
        }

        // Add extra attributes
        Vector keys = a.getKeys();

        // Every attribute, including type, is copied onto the gauge as a property.
        for (int i = 0; i < keys.size(); i++)
        {
            String key = (String) keys.elementAt(i);
            gauge.setProperty(key, a.get(key));
        }

        return gauge;
    }
}
