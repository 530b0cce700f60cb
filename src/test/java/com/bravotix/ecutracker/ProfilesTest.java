package com.bravotix.ecutracker;

import static com.bravotix.ecutracker.Dashboard.settings;
import static com.bravotix.ecutracker.Dashboard.store;
import static com.bravotix.ecutracker.Emulator.call;
import static com.bravotix.ecutracker.Emulator.command;
import static com.bravotix.ecutracker.Emulator.field;
import static com.bravotix.ecutracker.Emulator.waitFor;
import static com.bravotix.ecutracker.Emulator.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.web.ProfileSite;

/**
 * The settings list's Profile form: built-in configs, downloads from the profile site stand-in
 * (HTTPS on this machine under the code's host name), and keeping them across a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfilesTest {

    /**
     * Runs the JDK's own keytool and fails the setup on any nonzero exit code; inheritIO puts its
     * output in the test log.
     */
    static void keytool(String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(java.util.Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    @BeforeClass
    public static void startSiteAndDashboard() throws Exception {
        Path dir = Files.createDirectories(Paths.get("target/test-site"));
        String ks = dir.resolve("site.jks").toString();
        String trust = dir.resolve("trust.jks").toString();
        // The trust store marks a finished setup. If a run stopped after the key pair was made,
        // site.jks already holds the alias and -genkeypair fails, so delete target/test-site.
        if (!new File(trust).exists()) {
            // CN and SAN carry the host name the code downloads from, so the certificate passes
            // hostname checks against this machine.
            keytool("-genkeypair", "-keystore", ks, "-storepass", "changeit", "-keypass", "changeit",
                    "-alias", "site", "-keyalg", "RSA", "-dname", "CN=www.fuelgauge-app.example",
                    "-ext", "SAN=dns:www.fuelgauge-app.example");
            keytool("-exportcert", "-keystore", ks, "-storepass", "changeit", "-alias", "site",
                    "-file", dir.resolve("site.cer").toString());
            keytool("-importcert", "-noprompt", "-keystore", trust, "-storepass", "changeit",
                    "-alias", "site", "-file", dir.resolve("site.cer").toString());
        }
        // Sets the JVM-wide default trust store, so HTTPS in this process trusts the generated
        // certificate instead of the usual CA list. It must be set before anything in the JVM
        // first uses SSL.
        System.setProperty("javax.net.ssl.trustStore", trust);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // Paths under the root are username/device.xml; t3 types "JDoe" and "WRX" against the
        // lowercase jdoe/wrx.xml.
        Path root = Files.createDirectories(dir.resolve("root"));
        Files.createDirectories(root.resolve("jdoe"));
        Files.copy(Paths.get("stubs/site/jdoe/wrx.xml"), root.resolve("jdoe/wrx.xml"),
                   java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String wrx = new String(Files.readAllBytes(root.resolve("jdoe/wrx.xml")), "UTF-8");
        Files.createDirectories(root.resolve("old"));
        // These copies raise the version from 0.10 to 1.0 and 1.10. The replace must match
        // wrx.xml's attribute text exactly, or the copies keep 0.10 and t4 fails.
        Files.write(root.resolve("old/v1.xml"),
                    wrx.replace("version-major=\"0\" version-minor=\"10\"", "version-major=\"1\" version-minor=\"0\"").getBytes("UTF-8"));
        Files.write(root.resolve("old/v2.xml"),
                    wrx.replace("version-major=\"0\" version-minor=\"10\"", "version-major=\"1\" version-minor=\"10\"").getBytes("UTF-8"));
        Files.createDirectories(root.resolve("bad"));
        Files.copy(Paths.get("src/test/resources/broken.xml"), root.resolve("bad/broken.xml"),
                   java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 443 is the HTTPS default, so URLs without a port reach this server. On Unix, ports
        // below 1024 usually need extra privileges.
        ProfileSite.start(root, 443, ks, "changeit");

        Dashboard.start();
    }

    /**
     * Goes through the settings list unless a List is already shown, then opens the Profile form.
     */
    static Form profileForm() throws Exception {
        if (!(Emulator.current() instanceof List)) {
            settings();
        }
        command("Profile");
        return (Form) waitForScreen("OptionsForm", 5000);
    }

    /**
     * Form items: 0 username, 1 device id, 2 status text.
     */
    static void enter(Form form, String username, String device) {
        ((TextField) form.get(0)).setString(username);
        ((TextField) form.get(1)).setString(device);
    }

    static String formStatus(Form form) {
        return ((StringItem) form.get(2)).getText();
    }

    static java.util.List<String> profiles() throws Exception {
        // The main list shows one entry per profile of the loaded config.
        List list = (List) waitForScreen("MainControlForm", 15000);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }
        return names;
    }

    /** Tries a username and device that must fail, and checks the config is kept. */
    static void refused(String username, String device, String status) throws Exception {
        // Taken before the form opens, so the check covers the failed download and the Cancel.
        Object config = call(store(), "getDeviceConfig");
        Form form = profileForm();
        enter(form, username, device);
        command("Download");
        waitFor(() -> formStatus(form).contains(status), 10000);
        // Cancel is sent to the form itself, not to whatever screen is current.
        command(form, "Cancel");
        waitForScreen("MainControlForm", 5000);
        assertEquals(config, call(store(), "getDeviceConfig"));
    }

    @Test
    public void t1DefaultLoadsTheBuiltInConfig() throws Exception {
        Form form = profileForm();
        // The form opens filled with the built-in config's username and device.
        assertEquals("internal", ((TextField) form.get(0)).getString());
        assertEquals("demo", ((TextField) form.get(1)).getString());
        // The typed values must be ignored by Default.
        enter(form, "someone", "else");
        command("Default");
        assertEquals(java.util.Arrays.asList("Simulated", "ELM OBD-II", "Toyota ELM", "Subaru SSM"), profiles());
        assertEquals(0, ((List) Emulator.current()).getSelectedIndex());
    }

    @Test
    public void t2UnknownBuiltInConfigKeepsTheCurrent() throws Exception {
        refused("internal", "nosuch", "Device config not found");
    }

    @Test
    public void t3DownloadReplacesTheConfig() throws Exception {
        Form form = profileForm();
        enter(form, "JDoe", "WRX");
        command("Download");
        waitFor(() -> formStatus(form).contains("Fetching"), 5000);
        assertEquals(java.util.Arrays.asList("WRX Boost", "Trip"), profiles());
        assertEquals("jdoe", call(Dashboard.store(), "getUsername").toString().toLowerCase());
        assertEquals("WRX Boost", call(field(Dashboard.renderer(), "profile_"), "getName"));
    }

    @Test
    public void t4SiteRefusals() throws Exception {
        refused("nobody", "x", "Device config not found");
        refused("old", "v1", "needs a newer version");
        refused("old", "v2", "needs a newer version");
        refused("bad", "broken", "Error");
    }

    @Test
    public void t5ConfigAndSettingsAreKeptAcrossARestart() throws Exception {
        // Relies on t3 having loaded the WRX config; NAME_ASCENDING runs the tests in t1..t5
        // order.
        Emulator.select("Trip");
        waitForScreen("GaugeCanvas", 10000);
        settings();
        Dashboard.choosePort("COM2");
        command("Exit");
        // Keeps Dashboard.midlet pointing at the restarted midlet.
        Dashboard.midlet = Emulator.restart();
        waitForScreen("GaugeCanvas", 15000);
        assertEquals("Trip", call(field(Dashboard.renderer(), "profile_"), "getName"));
        assertEquals("comm:COM2", call(store(), "getCommPort"));
        assertEquals("JDoe", call(store(), "getUsername"));
        assertEquals("WRX", call(store(), "getDeviceId"));
        // "Trip" is the second profile of the WRX config.
        assertEquals(1, call(store(), "getActiveProfileIndex"));
        // This class never sets a push token.
        assertNull(call(store(), "getPushToken"));
        assertTrue(((String) call(store(), "getDeviceConfig")).contains("id=\"wrx\""));
    }
}
