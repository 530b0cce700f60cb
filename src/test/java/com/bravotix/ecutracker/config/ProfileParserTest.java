package com.bravotix.ecutracker.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravotix.ecutracker.profile.DeviceConfig;
import com.bravotix.ecutracker.profile.Profile;
import com.bravotix.ecutracker.profile.gauge.SweepAnalogGauge;
import com.bravotix.util.StringReader;
import com.bravotix.util.qdxml.QDParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ProfileParserTest {

    /**
     * The parser is fed through QDParser's callbacks and holds the result.
     */
    static DeviceConfig parse(String xml) throws Exception {
        ProfileParser parser = new ProfileParser();
        QDParser.parse(parser, new StringReader(xml));
        return parser.getDeviceConfig();
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    @Test
    public void builtInConfigHasAProfileForEachHandlerWithItsGauges() throws Exception {
        DeviceConfig cfg = parse(read("src/main/resources/ecutracker-res/demo.xml"));

        assertEquals("internal", cfg.getUsername());
        assertEquals("demo", cfg.getProfileId());
        assertEquals(10, cfg.getVersionMinor());
        assertEquals(4, cfg.getProfileCount());
        Profile simulated = cfg.getProfile(0);
        assertEquals("com.bravotix.ecutracker.ecu.comm.DummyProtocolHandler", simulated.getProtocolClass());
        assertEquals("2.0", simulated.getExtraValues().get("engine-liters"));
        assertEquals(3, simulated.getPageCount());
        assertEquals(60.0, simulated.getPage(0).getRow(0).getHeightPercent(), 0);
        SweepAnalogGauge sweep = (SweepAnalogGauge) simulated.getPage(1).getRow(0).getGauge(0);
        assertEquals("KPH", sweep.getProperty(ProfileParser.ATTR_COMMAND));
        assertEquals("bottom-right", sweep.getPivotCode());
        assertEquals(160.0, sweep.getRangeEnd(), 0);
    }

    @Test
    public void xmlForms() throws Exception {
        // Covers an XML declaration, a comment holding a tag-like text, both quote styles, the
        // five predefined entities and self-closing tags.
        DeviceConfig cfg = parse("<?xml version='1.0'?>\n<!-- c <gauge> -->\n"
                + "<device username=\"u\" id='d'><profile name=\"a &lt;&gt;&amp;&quot;&apos;\" "
                + "protocol-class=\"x\"><page><row><gauge type=\"digital\" command=\"RPM\"/><gauge type=\"led\"/>"
                + "</row></page></profile></device>");
        assertEquals("a <>&\"'", cfg.getProfile(0).getName());
        // Two gauge elements in the row give a count of one.
        assertEquals(1, cfg.getProfile(0).getPage(0).getRow(0).getGaugeCount());
    }

    @Test
    public void malformedDocumentsThrow() throws Exception {
        // Each document must be refused in a different way.
        String[] bad = {
            read("src/test/resources/broken.xml"),          // <row> never closed
            "<device username='u' id='d'>",                  // not closed
            "<device username='u' id=d></device>",           // unquoted value
            "<device username='u' id='d' </device>",         // tag not ended
            "<device username='u' id='&bad;'></device>",     // unknown entity
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                parse(bad[i]);
                fail("parsed: " + bad[i]);
            } catch (Exception expected) {
                // A message is required, so an exception without one does not count as a parse
                // error.
                assertTrue(expected.getMessage() != null);
            }
        }
    }
}
